/*
 * Fixed-capacity stack of short values held in an array, with top counting the stored items.
 */
package app.collections;

/**
 * 栈
 */
public class ShortStack {

	/**
	 * 容量
	 */
	private short capacity;
	/**
	 * 数组
	 */
	private short[] items;
	/**
	 * 栈的顶部索引
	 */
	private short top;

	public ShortStack(short capacity) {
		super();
		this.capacity = capacity;
		this.items = new short[this.capacity];
		this.top = 0;
	}

	public void release() {
		this.items = null;
	}

	/**
	 * 元素为0重置
	 */
	public void clear() {
		// Only top is reset; old values stay in items until later pushes overwrite them.
		this.top = 0;
	}

	/**
	 * 出栈
	 *
	 * @return
	 */
	public short pop() {
		if (this.top == 0) {
			return -1;
		}
		this.top = (short) (this.top - 1);
		return this.items[this.top];
	}

	/**
	 * 入栈
	 *
	 * @param value
	 * @return
	 */
	public boolean push(short value) {
		//容量用完
		if (this.top >= this.capacity) {
			// A full stack leaves items unchanged and returns false.
			return false;
		}
		//注意顺序
		this.items[this.top] = value;
		this.top = (short) (this.top + 1);
		return true;
	}


}
