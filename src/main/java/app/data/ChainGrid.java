/*
 * Keeps stacks of items in the inherited list of used entries. Each entry holds an item value and,
 * in extra[entry][0], its unit count, up to a per-item capacity that the listener's pickNext
 * reports. addItems asks probeAdd whether and how an amount fits, then tops up partial stacks and
 * opens new ones; removeItems and consumeUnits take units out. save and load move entries through
 * a SaveStore. A separate slots array holds item values, with -1 marking empty, and allocateSlots
 * must create it before any slot method runs.
 */
package app.data;

import app.font.SaveStore;

/**
 * 分组链表.
 */

public class ChainGrid extends SlotCursor {

	public int stamp;

	public static final byte ADD_NONE = (byte) 0;

	public static final byte ADD_ONE = (byte) 1;

	public static final byte ADD_TWO = (byte) 2;

	public static final byte ADD_ALL = (byte) 3;

	public static final byte ADD_ZERO = (byte) 0;

	private byte cellKind;

	private short[] slots;

	/* constructor */
	public ChainGrid(SlotListener vmClass, byte id, short limit, byte rows,
			byte maxStack) {
		init(vmClass, limit, rows);
		this.kind = id;
		this.cellKind = maxStack;
		stamp = 0;
	}

	/* Reset all flags */
	public void reset() {
		super.reset();
	}

	private short cellCapacity(short value) {
		return listener.pickNext(kind, value, cellKind);
	}

	/* user can obtain more items */
	public byte probeAdd(short value, short amount) {
		short itemId;
		// With capacity 1 every unit needs its own entry, so the only test is whether the used
		// count plus amount stays below limit.
		if (cellCapacity(value) == 1) {
			if (used.getCount() + amount < limit)
				return ADD_ONE;
			return ADD_NONE;
		}
		/* calculate more accurate */
		short amount2 = amount;
		itemId = find(value, used.getHead());
		// The walk ends when find returns the tail. With capacity 10, stacks of 7 and 10 and
		// amount 15, the first stack takes 3 and leaves 12. That needs two new entries, 10 and 2,
		// and if they fit the result is ADD_TWO because part went into an existing stack.
		for (; itemId != used.getTail(); itemId = find(value, used.getNext(itemId))) {
			int diff;
			if ((diff = cellCapacity(value) - extra[itemId][0]) > 0) {
				if (amount2 <= diff) {
					return ADD_TWO;
				}
				amount2 -= diff;
			}
		}
		int num = amount2 / cellCapacity(value);
		if (amount2 % cellCapacity(value) != 0)
			num++;
		// Strictly below limit; ADD_ALL means no existing stack could take anything.
		if (used.getCount() + num < limit) {
			if (amount2 == amount)
				return ADD_ALL;
			return ADD_TWO;
		}
		return ADD_NONE;
	}

	private void addUnits(short value, short amount2) {
		int num = amount2 / cellCapacity(value);
		for (int index = 0; index < num; index++) {
			placeUnit(value, cellCapacity(value));
		}
		int rem;
		if ((rem = amount2 % cellCapacity(value)) != 0) {
			placeUnit(value, (short) rem);
		}
	}

	private boolean placeUnit(short value, short amount) {
		short index;
		// When append2 returns the tail index no entry was taken, so this unit is dropped and
		// false returned, which addItems does not check.
		if ((index = append2(value, false)) == used.getTail()) {
			return false;
		}
		extra[index][0] = amount;
		listener.onSet(kind, index, value);
		return true;
	}

	/* give the user some items */
	public boolean addItems(short value, short amount) {
		byte count;
		if ((count = probeAdd(value, amount)) == ADD_NONE) {
			return false;
		}
		if (count == ADD_ALL) {
			addUnits(value, amount);
		} else if (count == ADD_ONE) {
			for (int index = 0; index < amount; index++) {
				placeUnit(value, (short) 1);
			}
		} else {
			// The same walk as probeAdd, now applied: in its example the stack of 7 becomes 10 and
			// addUnits opens stacks of 10 and 2.
			short amount2 = amount;
			short index = find(value, used.getHead());
			for (; index != used.getTail(); index = find(value, used.getNext(index))) {
				int diff;
				if ((diff = cellCapacity(value) - extra[index][0]) > 0) {
					if (amount2 <= diff) {
						extra[index][0] += amount2;
						return true;
					}
					extra[index][0] = cellCapacity(value);
					amount2 -= diff;
				}
			}
			addUnits(value, amount2);
		}
		return true;
	}

	/* take away the items from user */
	public boolean removeItems(short value, short amount) {
		if (countItems(value) < amount)
			return false;
		short amount2 = amount;
		short index = find(value, used.getHead());
		// Drains stacks from the head. A stack smaller than the remainder is released and the
		// search continues from the index release returns; stacks of 4 and 6 minus 7 release the 4
		// and leave 3 in the second.
		while (index != used.getTail()) {
			if (extra[index][0] < amount2) {
				amount2 -= extra[index][0];
				index = find(value, used.release(index));
				continue;
			}
			if (extra[index][0] == amount2) {
				used.release(index);
				return true;
			}
			extra[index][0] -= amount2;
			return true;
		}
		if (amount2 != 0)
			return false;
		return true;
	}

	public void consumeUnits(short amount) {
		// A stack holding no more than the amount is removed whole instead of being left at zero
		// or below.
		if (extra[currentSelected()][0] > amount) {
			extra[currentSelected()][0] -= amount;
		} else
			removeCurrent();
	}

	/* calculate items of a type */
	public int countItems(short value) {
		short count = 0;
		short index = find(value, used.getHead());
		while (index != used.getTail()) {
			count += extra[index][0];
			if ((index = used.getNext(index)) == used.getTail()) {
				break;
			}
			index = find(value, index);
		}
		return count;
	}

	public int getNilIndex() {
		return used.getTail();
	}

	public int getHeadIndex() {
		return used.getHead();
	}

	public int getNextIndex(int index) {
		return used.getNext(index);
	}

	/* save */
	public void save(String name) {
		// The header is int stamp, short count and byte width, 4 + 2 + 1 = 7 bytes, then each
		// entry's value and width shorts; 3 entries of width 2 need 7 + 6 + 12 = 25. extra must
		// have at least one row.
		int maxsize = 7 + (used.getCount() << 1);
		maxsize += (used.getCount() * extra[0].length << 1);

		SaveStore record = new SaveStore();
		record.createStore(name, maxsize);
		record.writeInt(stamp);
		record.writeShort(used.getCount());
		record.writeByte((byte) extra[0].length);
		for (short index = used.getHead(); used.getTail() != index; index = used
				.getNext(index)) {
			record.writeShort(values[index]);
			for (byte idx2 = 0; idx2 < extra[0].length; idx2++) {
				record.writeShort(extra[index][idx2]);
			}
		}
		record.closeStore();
	}

	/* load */
	public void load(String name) {
		short type;
		byte count;
		short index;
		SaveStore record = new SaveStore();
		record.openStore(name);
		stamp = record.readInt();
		type = record.readShort();
		count = record.readByte();
		for (short idx1 = 0; idx1 < type; idx1++) {
			// Entries are appended to those already held, and the stored width must match the
			// width of extra.
			index = append2(record.readShort(), false);
			for (byte idx2 = 0; idx2 < count; idx2++) {
				extra[index][idx2] = record.readShort();
			}
		}
		record.closeStore();
	}

	public void allocateSlots(byte length) {
		slots = new short[length];
		for (byte index = 0; index < slots.length; index++) {
			slots[index] = (short) -1;
		}
	}

	public void releaseSlots() {
		if (slots != null) {
			slots = null;
		}
	}

	public void setSlot(byte index, short value) {
		slots[index] = value;
	}

	public void fillSlot(byte index) {
		slots[index] = (short) currentValue();
	}

	public int getSlot(byte index) {
		return slots[index];
	}

	public int getSlotCount(byte index) {
		return countItems(slots[index]);
	}

	/**
	 * Only occupied slots whose item count has fallen to zero or below are reset to -1.
	 */
	public void dropEmptySlots() {
		for (byte index = 0; index < slots.length; index++) {
			if (slots[index] != -1) {
				if (getSlotCount(index) <= 0) {
					slots[index] = -1;
				}
			}
		}
	}

	public void saveSlots(String name) {
		SaveStore record = new SaveStore();
		record.createStore(name, slots.length << 1);
		for (byte index = 0; index < slots.length; index++) {
			record.writeShort(slots[index]);
		}
		record.closeStore();
	}

	/**
	 * Reads into the existing array, so allocateSlots must have run with the length used when
	 * saving.
	 */
	public void loadSlots(String name) {
		SaveStore record = new SaveStore();
		record.openStore(name);
		for (byte index = 0; index < slots.length; index++) {
			slots[index] = record.readShort();
		}
		record.closeStore();
	}

	/**
	 * The value that marks an empty slot, as allocateSlots and dropEmptySlots use it.
	 */
	public int getEmptyValue() {
		return -1;
	}
}
