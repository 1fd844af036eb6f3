/*
 * Public face of the package-private permutation dealer, giving shuffled shorts and offsets into a
 * range.
 */
package app.collections;

public class ShuffleSource extends RandomPermutation {

	public ShuffleSource(short sizeIn) {
		super(sizeIn);
	}

	public void reset() {
		this.permutation = null;
		this.random = null;
		this.remaining = 0;
		this.size = 0;
	}

	/**
	 * 获取随机数
	 * @return
	 */
	public short nextShort() {
		return next();
	}


	public int nextInRange(final int start, final int end) {
		if (start == end) {
			return start;
		}
		// The offset is a dealt value modulo the range width, so (10, 20) gives 10 plus a value
		// from 0..9.
		return start + nextShort() % (end - start);
	}
}
