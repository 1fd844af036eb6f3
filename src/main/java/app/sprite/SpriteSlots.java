/*
 * Keeps per-record state for the objects of a TileMap. cells holds one key pair per record, with
 * -1 marking a free row, and flags holds one short per object for each record. selectSlot picks or
 * claims the row for a pair and resets its kindSet flags, and tickCounters counts kindCountdown
 * flags down. emitIfMatch tests the owner's current object against its flag and, when it fires,
 * passes the object's name and alternate name to the script manager. allocate must run before
 * everything else.
 */
package app.sprite;

import app.anim.res.TileMap;
import app.font.SaveStore;
import app.script.engine.ScriptManager;

/**
 * 物件存槽.
 */

public class SpriteSlots {

	public final byte kindNone = 0;

	public final byte kindSet = 1;

	public final byte kindCountdown = 2;

	public final byte kindFill = 3;

	public final byte kindMatch = 4;

	private short emptyValue = -1;

	private short[][] cells;

	private short[][] flags;

	private short currentIndex = 0;

	private TileMap owner;

	/* constructor */
	public SpriteSlots(TileMap event) {
		owner = event;
	}

	/* save event records */
	public void save(String name) {
		int size = 0;
		for (byte index = 0; index < flags.length; index++) {
			size++;// length
			if (flags[index] != null) {
				size += flags[index].length << 1;
			}
		}
		// One length byte per row plus two bytes per flag, then four bytes per cell pair.
		size += (cells.length << 1) << 1;

		SaveStore record = new SaveStore();
		record.createStore(name, size);
		for (byte idx = 0; idx < flags.length; idx++) {
			if (flags[idx] != null) {
				record.writeByte((byte) flags[idx].length);
				for (byte iIndex = 0; iIndex < flags[idx].length; iIndex++) {
					record.writeShort(flags[idx][iIndex]);
				}
			} else {
				record.writeByte((byte) 0);
			}
		}
		for (byte idx = 0; idx < cells.length; idx++) {
			for (byte iIndex = 0; iIndex < cells[idx].length; iIndex++) {
				record.writeShort(cells[idx][iIndex]);
			}
		}
		record.closeStore();
	}

	/* load event records */
	public void load(String name) {
		SaveStore record = new SaveStore();
		record.openStore(name);
		// Rows saved with length 0 keep their current flags; the cells loop needs allocate to have
		// run with the saved row count.
		for (byte idx = 0; idx < flags.length; idx++) {
			byte length = record.readByte();
			if (length > 0) {
				flags[idx] = new short[length];
				for (byte iIndex = 0; iIndex < length; iIndex++) {
					flags[idx][iIndex] = record.readShort();
				}
			}
		}
		for (byte idx = 0; idx < cells.length; idx++) {
			for (byte iIndex = 0; iIndex < 2; iIndex++) {
				cells[idx][iIndex] = record.readShort();
			}
		}
		record.closeStore();
	}

	public void allocate(int len) {
		cells = new short[len][2];
		flags = new short[len][];
		for (byte idx = 0; idx < cells.length; idx++) {
			for (byte iIndex = 0; iIndex < cells[idx].length; iIndex++) {
				cells[idx][iIndex] = emptyValue;
			}
		}
	}

	public void clear() {
		if (flags != null) {
			for (byte idx = 0; idx < flags.length; idx++) {
				if (flags[idx] != null) {
					flags[idx] = null;
				}
			}
			flags = null;
		}
		if (cells != null) {
			for (byte idx = 0; idx < cells.length; idx++) {
				if (cells[idx] != null) {
					cells[idx] = null;
				}
			}
			cells = null;
		}
	}

	public void selectSlot(int slot1, int slot2) {
		short s1 = (short) slot1;
		short s2 = (short) slot2;
		// A matching pair wins and stops the scan; otherwise the last free row seen is taken. With
		// neither, currentIndex keeps its previous value and that row is used as it stands.
		for (byte index = 0; index < cells.length; index++) {
			if (cells[index][0] == s1 && cells[index][1] == s2) {
				currentIndex = index;
				break;
			}
			if (cells[index][0] == emptyValue
					&& cells[index][1] == emptyValue) {
				currentIndex = index;
			}
		}
		if (cells[currentIndex][0] == emptyValue
				&& cells[currentIndex][1] == emptyValue) {
			cells[currentIndex][0] = s1;
			cells[currentIndex][1] = s2;
		}
		if (flags[currentIndex] == null) {
			flags[currentIndex] = new short[owner.getObjectCount()];
		}
		// Only kindSet flags restart at 0 here; kindFill flags stay set across selections.
		for (byte index = 0; index < owner.getObjectCount(); index++) {
			if (owner.getObjectKind(index) == kindSet) {
				flags[currentIndex][index] = 0;
			}
		}
	}

	public void tickCounters() {
		for (byte index = 0; index < owner.getObjectCount(); index++) {
			if (owner.getObjectKind(index) == kindCountdown) {
				if (flags[currentIndex][index] > 0)
					flags[currentIndex][index]--;
			}
		}
	}

	public void emitIfMatch(ScriptManager vmClass, int flag) {
		byte index = (byte) owner.getCurrentObject();
		byte kind = (byte) owner.getObjectKind(index);
        /*
         * check if occurs
         */
        if (kind == kindSet || kind == kindFill) {
			// kindSet and kindFill fire while their flag is 0 and then set it to 1. kindCountdown
			// fires at 0 and restarts from the object's value, which tickCounters lowers.
			// kindMatch fires when that value equals flag, and any other kind always fires.
			if (flags[currentIndex][index] != 0)
				return;
			flags[currentIndex][index] = 1;
        }
        else if (kind == kindCountdown) {
			if (flags[currentIndex][index] != 0)
				return;
			flags[currentIndex][index] = (short) owner.getObjectValue(index);
        }
        else if (kind == kindMatch) {
			if (owner.getObjectValue(index) != flag)
				return;
		}
		vmClass.addScript(owner.getObjectName(index));
		vmClass.resolveName(owner.getObjectAltName(index), false);
	}

}
