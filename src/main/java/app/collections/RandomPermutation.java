/*
 * Deals the values 0..size-1 in shuffled order. next swaps a randomly chosen remaining value to
 * the end of the live part of the array. Each round of size calls returns every value once, and
 * then the deal restarts.
 */
package app.collections;

import java.util.Random;

 class RandomPermutation {

	/**
	 * 剩余数
	 */
	short remaining;
	/**
	 * 总数
	 */
	short size;
	/**
	 * 随机排列
	 */
	short[] permutation;

	Random random;

	public RandomPermutation(short size) {
		super();
		this.size = size;
		this.permutation = new short[this.size];
		this.remaining = size;
		for (short i = 0; i < this.size; i++) {
			this.permutation[i] = i;
		}
		this.random = new Random();
		// The warm-up calls next size times and reseeds from a returned value whenever it exceeds
		// the loop counter.
		short seed = 0;
		//预热
		for (short i = 0; i < this.size; i++) {
			if (seed > i) {
				this.random.setSeed(seed);
			}
			seed = next();
		}
	}

	final short next() {
		short i;
		if (this.remaining > 1) {
			// nextInt() % remaining lies in (-remaining, remaining), so its absolute value is a
			// slot in [0, remaining).
			i = (short) MathUtil.absValue(this.random.nextInt() % this.remaining);
			final short num = this.permutation[i];
			this.remaining--;
			this.permutation[i] = this.permutation[this.remaining];
			this.permutation[this.remaining] = num;
			return num;
		} else {
			// With one value left it sits at slot 0, so the deal restarts and returns that value;
			// size must be at least 1.
			this.remaining = this.size;
		}
		return this.permutation[0];
	}
}
