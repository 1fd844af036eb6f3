package app.collections;

import static org.junit.Assert.*;

import org.junit.Test;

public class IndexListTest {

	/** Nodes from head up to, not including, tail: the walk every user of the pool does. */
	static String walk(PooledIndexList list) {
		StringBuilder out = new StringBuilder();
		for (short i = list.getHead(); i != list.getTail(); i = list.getNext(i)) {
			out.append(i);
		}
		return out.toString();
	}

	@Test
	public void takeFromBackUntilFullThenReleaseAndReuse() {
		PooledIndexList list = new PooledIndexList((short) 4);
		for (int i = 0; i < 4; i++) {
			assertEquals(i, list.takeFromEnd(PooledIndexList.FROM_BACK));
		}
		assertEquals("0123", walk(list));
		// Full: takeFromEnd hands back the tail marker and changes nothing; acquire says -1.
		assertEquals(list.getTail(), list.takeFromEnd(PooledIndexList.FROM_BACK));
		assertEquals(-1, list.acquire(0));
		assertEquals(4, list.getCount());

		// Releasing a middle node returns its predecessor, so a walk can go on from there.
		assertEquals(1, list.release((short) 2));
		// Releasing the head returns a node whose next is the new head.
		assertEquals(1, list.getNext(list.release((short) 0)));
		assertEquals("13", walk(list));
		assertEquals(2, list.getCount());

		// Freed nodes come back into use at the back.
		short a = list.takeFromEnd(PooledIndexList.FROM_BACK);
		short b = list.takeFromEnd(PooledIndexList.FROM_BACK);
		assertEquals(0, Math.min(a, b));   // the two freed nodes, 0 and 2, in some order
		assertEquals(2, Math.max(a, b));
		assertEquals("13" + a + b, walk(list));

		for (int n = 0; n < 4; n++) {
			list.release(list.getHead());
		}
		assertEquals(0, list.getCount());
		assertEquals("", walk(list));
		assertEquals(-1, list.release((short) 1));   // empty
	}

	@Test
	public void takeFromFrontAndAcquireInsertInOrder() {
		PooledIndexList list = new PooledIndexList((short) 4);
		short x = list.takeFromEnd(PooledIndexList.FROM_BACK);
		short y = list.takeFromEnd(PooledIndexList.FROM_FRONT);   // goes before x
		short z = list.acquire(x);                                // goes before x, after y
		assertEquals("" + y + z + x, walk(list));
		assertEquals(y, list.getHead());
		// The last free node taken at the front must leave a full list that still walks whole
		// (the sorted draw list fills this way).
		short w = list.takeFromEnd(PooledIndexList.FROM_FRONT);
		assertEquals(4, list.getCount());
		assertEquals("" + w + y + z + x, walk(list));
		assertEquals(-1, list.acquire(x));
		// And releasing from there returns to a consistent list.
		list.release(x);
		assertEquals("" + w + y + z, walk(list));
		assertEquals(x, list.takeFromEnd(PooledIndexList.FROM_BACK));
		assertEquals("" + w + y + z + x, walk(list));
	}

	@Test
	public void ringHoldsCapacityMinusOne() {
		RingIndex ring = new RingIndex((short) 3);
		assertFalse(ring.pop());
		assertEquals(1, ring.push());
		assertEquals(2, ring.push());
		assertEquals(-1, ring.push());   // full at capacity - 1
		assertEquals(2, ring.size());
		assertTrue(ring.pop());
		assertEquals(0, ring.push());    // wraps
		assertTrue(ring.pop());
		assertTrue(ring.pop());
		assertFalse(ring.pop());
		assertTrue(ring.isEmpty());
	}
}
