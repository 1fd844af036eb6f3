/*
 * Keeps a circular doubly linked list of short indexes in two arrays, with node capacity used as
 * an extra closing node. Nodes from head up to, but not including, tail are in use, and the ring
 * after tail holds the free nodes. take moves a free node into the used run; unlink and linkBefore
 * do the pointer splicing that take and the subclass rely on.
 */
package app.collections;

class IndexLinkedList {

	public static final byte FRONT = 0;

	public static final byte BACK = 1;

	short head;
	/**尾指向下一个可用的位置*/
	short tail;
	/**已经使用了多少个*/
	short count;
	/**容量*/
	short capacity;
	/**每个位置的下一个位置信息*/
	short[] next;
	/**每个位置的上一个位置信息*/
	short[] prev;

	/**
	 * The arrays get capacity+1 slots, and the loop plus the fixed links build the ring 0 -> 1 ->
	 * ... -> capacity -> 0.
	 */
	public IndexLinkedList(short capacity) {
		super();
		this.capacity = capacity;
		this.next = new short[this.capacity + 1];
		this.prev = new short[this.capacity + 1];

		this.head = 0;
		//tail == 后面的节点。因为放入的时候是从后面放入
		this.tail = 0;
		this.count = 0;
		//头的下一个是位置（1）。
		this.next[0] = 1;
		//头的上一个是容量。因为链表是循环的。最后一个位置是容量。容量位置存储的是最后一个位置。
		this.prev[0] = this.capacity;

		//容量的后一个位置是（0）。（0）位置存储的是head。
		this.next[this.capacity] = 0;
		//容量的前一个位置是容量 - 1。
		this.prev[this.capacity] = (short) (this.capacity - 1);

		/*
		* 0 -> 1,127
		* 1 -> 0 ,2
		* 2 -> 1 ,3
		*
		* 126 > 125 , 127
		* 127 -> 126 , 0
		* 0 -> 1/127
		* */
		for (int i = 1; i < this.capacity; i++) {
			this.next[i] = (short) (i + 1);
			this.prev[i] = (short) (i - 1);
		}
	}

	//访问列表中的第i个元素
	final short nodeAt(int idx) {
		//直接拿head，注意head和tail的区别
		short addr = this.head;
		short i = 0;
		// An idx that is negative or at or past count never matches, so the loop falls through and
		// tail, the first free node, is returned.
		while (i < this.count) {
			//找到了就返回该位置
			if (idx == i) {
				return addr;
			}
			//往下一个遍历
			i++;
			addr = this.next[addr];
		}

		return this.tail;
	}

	//将此元素从列表中解绑（所有与此关联的信息删除）
	final void unlink(int idx) {
		//把前面的next指向下一个
		this.next[this.prev[idx]] = this.next[idx];
		//把下一个prev指向前一个
		this.prev[this.next[idx]] = this.prev[idx];
	}

	//在filled 元素前面绑定newArrival
	final void linkBefore(int newArrival, int filled) {
		//将前一个元素的位置作为新增元素的前一个
		this.prev[newArrival] = this.prev[filled];
		//将filled的位置作为新增元素的下一个的位置
		this.next[newArrival] = (short) filled;
		//filled位置的上一个位置的下一个位置是newArrival在，等同于filled得到了newArrival
		this.next[this.prev[newArrival]] = (short) newArrival;
		//filled信息指向newArrival
		this.prev[this.next[newArrival]] = (short) newArrival;
	}

	final short take(int addr) {
		final short handle;
		//容量等于数量表示没有剩余的了，直接返回尾部的
		if (this.count == this.capacity) {
			return this.tail;
		}
		// Taking at tail extends the used run by its first free node.
		if (this.tail == addr) {
			handle = this.tail;
			this.tail = this.next[this.tail];
		} else {
			//head有变化
			if (this.head == addr) {
				// Inserting ahead of head would otherwise put the closing node into use, so the
				// free node just before the closer is moved in front of head instead. E.g.
				// capacity 4 after one take has ring 0->1->2->3->4 with head 0 and tail 1; take(0)
				// moves 3 before 0, giving ring 3->0->1->2->4->3, and head becomes 3.
				if (this.prev[this.head] == this.capacity) {
					final short s = this.prev[this.capacity];
					if (s == this.tail) this.tail = this.capacity; // the last free node: full lists end at the closer
					unlink(s);
					linkBefore(s, this.head);
				}
				this.head = this.prev[this.head];
				handle = this.head;
			} else {
				// Any other addr gets the first free node spliced in just before it, so the new
				// node takes that place in the used run.
				handle = this.tail;
				this.tail = this.next[this.tail];
				unlink(handle);
				linkBefore(handle, addr);
			}
		}

		this.count = (short) (this.count + 1);
		return handle;
	}

}
