/*
 * Exposes the index ring as a pool of short handles. acquire and takeFromEnd hand out free indexes
 * through take, release returns one to the front of the free run, and get finds the handle at a
 * position in the used run. A bad index, releasing from an empty pool or acquiring from a full one
 * gives -1 whenever Log.logIf returns true for that check.
 */
package app.collections;

import app.font.Log;

public class PooledIndexList extends IndexLinkedList {

	public static final byte FROM_FRONT = FRONT;

	public static final byte FROM_BACK = BACK;


	public void clear() {
		head = 0;
		this.tail = 0;
		this.count = 0;
		// With the arrays dropped, reset and every link-based method need a freshly constructed
		// pool.
		this.next = null;
		this.prev = null;
	}

	/**
	 * 内存池
	 *
	 * @param capacity
	 */
	public PooledIndexList(short capacity) {
		super(capacity);
	}

	/**
	 * 尾部索引
	 *
	 * @return
	 */
	public final short getTail() {
		return tail;
	}

	/**
	 * 头的索引
	 *
	 * @return
	 */
	public final short getHead() {
		return head;
	}

	/**
	 * 列表容量值
	 *
	 * @return
	 */
	public final short getCapacity() {
		return capacity;
	}

	/**
	 * 已使用量
	 *
	 * @return
	 */
	public final short getCount() {
		return count;
	}

	/**
	 * 某一个位置的前一个节点索引值
	 *
	 * @param addr
	 * @return
	 */
	public short getPrev(final int addr) {
		return this.prev[addr];
	}

	/**
	 * 某一个位置的后一个节点索引值
	 *
	 * @param addr
	 * @return
	 */
	public short getNext(final int addr) {
		return this.next[addr];
	}

	/**
	 * 通过索引读取对应位置信息
	 *
	 * @param idx
	 * @return
	 */
	public short get(int idx) {
		if (Log.logIf(idx >= this.capacity || idx < 0, "索引越界 " + idx + "/" + this.capacity)) {
			return -1;
		}

		//通过索引找到位置信息
		final short node = nodeAt(idx);
		// nodeAt yields tail when idx is not a used position; that node is still returned after
		// the log line.
		if (node == this.tail) {
			Log.log("超出使用范围:" + this.count + "/" + this.capacity);
		}

		return node;
	}

	/**
	 * 重置索引列表
	 */
	public void reset() {
		// Rebuilds the same ring as the constructor, marking every index free.
		head = 0;
		this.tail = 0;
		this.count = 0;
		this.next[0] = 1;
		this.prev[0] = this.capacity;
		this.next[this.capacity] = 0;
		this.prev[this.capacity] = (short) (this.capacity - 1);
		for (int i = 1; i < this.capacity; i++) {
			this.next[i] = (short) (i + 1);
			this.prev[i] = (short) (i - 1);
		}
	}

	/**
	 * 从头部或者尾部获取一个节点
	 *
	 * @param fromFront
	 * @return
	 */
	public short takeFromEnd(final byte fromFront) {
		if (fromFront == PooledIndexList.FROM_FRONT) {
			return take(this.head);
		} else {
			return take(this.tail);
		}
	}

	/**
	 * 释放该索引位置的信息
	 *
	 * @param addr
	 * @return
	 */
	public short release(short addr) {
		//没有可用的索引了
		if (Log.logIf(this.count <= 0, "使用量为0:mUseCount==0")) {
			return -1;
		}

		if (Log.logIf(addr >= this.capacity || addr < 0, "索引越界 " + addr + "/" + this.capacity)) {
			return -1;
		}
		final short returnValue;
		//释放的是头部索引
		if (addr == this.head) {
			if (this.count > 1) {
				this.head = this.next[this.head];
			}
			//把这个数据之后在头顶放入。
			unlink(addr);
			linkBefore(addr, this.tail);
			this.tail = addr;
			returnValue = this.prev[this.head];
		} else {
			returnValue = this.prev[addr];
			//释放的是尾部索引。直接把尾部放进尾部就好了
			if (addr == this.prev[this.tail]) {
				this.tail = addr;
			} else {
				unlink(addr);
				linkBefore(addr, this.tail);
				this.tail = addr;
			}
		}

		this.count = (short) (this.count - 1);
		return returnValue;
	}

	/**
	 * 从第i个位置获取一个数据
	 *
	 * @param idx
	 * @return
	 */
	public short acquire(final int idx) {
		if (Log.logIf(this.count == this.capacity, "容量满了:" + this.count + "/" + this.capacity)) {
			// 超过范围了
			return -1;
		}
		if (Log.logIf(idx >= this.capacity || idx < 0, "索引越界 " + idx + "/" + this.capacity)) {
			return -1;
		}
		// idx is passed as a node address, not a position, so the new node goes just before node
		// idx unless idx is head or tail.
		return take((short) idx);
	}

}
