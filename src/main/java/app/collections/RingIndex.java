/*
 * Tracks slot indexes of a fixed ring buffer without storing any data: push advances head and
 * returns the new slot, and pop advances tail. One slot always stays unused so that head == tail
 * means empty, which leaves capacity-1 usable slots.
 */
package app.collections;

public class RingIndex {

	/**
	 * 最新一个位置
	 */
	private short head;
	/**
	 * 最旧的一个位置
	 */
	private short tail;

	private short capacity;

	private short count;

	public RingIndex(final short capacityIn) {
		this.capacity = capacityIn;
		reset();
	}

	public void dispose() {
	}

	/**
	 * 环状列表的元素数量
	 * @return
	 */
	public short size() {
		return this.count;
	}

	public boolean isEmpty() {
		if (this.count == 0) {
			return true;
		}

		return false;
	}

	public void reset() {
		this.head = this.tail = 0;
		this.count = 0;
	}

	private short nextIndex(final short idx) {
		short result;
		//不是环的尾部
		if (idx < this.capacity - 1) {
			//加到下一个位置
			result = (short) (idx + 1);
		} else {
			result = 0;
		}

		return result;
	}

	public short push() {
		final short index;

		//判断是否是环
		if ((index = nextIndex(this.head)) == this.tail) {
			return -1;
		} else {
			//在头部之后加个数据
			this.head = index;
			this.count = (short) (this.count + 1);
		}
		return index;
	}


	/**
	 * 获取尾部最旧的位置
	 * @return
	 */
	public short getTail() {
		return this.tail;
	}

	/**
	 * 去除尾部最旧的数据
	 * @return
	 */
	public boolean pop() {
		if (this.tail == this.head) {
			return false;
		}
		// After pop, tail equals the slot push returned for the removed entry, so getTail then
		// gives that slot.
		this.tail = nextIndex(this.tail);
		this.count = (short) (this.count - 1);

		return true;
	}
}
