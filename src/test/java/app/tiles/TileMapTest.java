/*
 * Writes a two-kind stats file in the packed-short encoding, loads it into TileMap and checks how
 * records are filled, handed out, refilled and reset. After prepare, record 0 holds kind 0's
 * values, and acquire gives the next free index filled from the asked kind, or -1 once all records
 * are taken.
 */
package app.tiles;

import app.TestResources;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** The stats table as GameState and UnitController2 use it. */
public class TileMapTest {

	/** A packed short, as ResourceReader.readPackedShort reads it. */
	static void psh(ByteArrayOutputStream out, int value) {
		// Values 0 to 127 take one byte.
		if (value >= 0 && value < 128) {
			out.write(value);
			return;
		}
		// Otherwise two bytes: the low 7 bits with bit 7 set, then the rest, with bit 7 marking a
		// negative; -131 gives 0x83, 0x81.
		out.write(0x80 | (Math.abs(value) & 127));
		out.write((Math.abs(value) >> 7) | (value < 0 ? 0x80 : 0));
	}

	/** Kind 0 holds stat i = i and kind 1 stat i = -i. */
	static TileMap loaded(short records) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The leading value is the kind count.
		psh(out, 2);
		for (int kind = 0; kind < 2; kind++) {
			for (int i = 0; i < TileMap.STAT_COUNT; i++) {
				psh(out, kind == 0 ? i : -i);
			}
		}
		TileMap stats = new TileMap();
		stats.load(TestResources.write("t_property.dat", out.toByteArray()));
		// With 3 records, indexes 0 to 2 exist.
		stats.prepare(records);
		return stats;
	}

	@Test
	public void playerRecordComesFromKindZeroAndOthersAreTakenByKind() throws Exception {
		TileMap stats = loaded((short) 3);
		assertEquals(8, stats.getBuffer((short) 0)[8]);
		assertEquals(151, stats.getBuffer((short) 0)[151]);
		short enemy = stats.acquire((byte) 1);
		assertEquals(1, enemy);
		assertEquals(-14, stats.getBuffer(enemy)[14]);
		assertEquals(2, stats.acquire((byte) 0));
		// Records 0, 1 and 2 are all in use, so nothing is left.
		assertEquals(-1, stats.acquire((byte) 1));
	}

	@Test
	public void releasedRecordIsRefilledWhenTakenAgain() throws Exception {
		TileMap stats = loaded((short) 3);
		short enemy = stats.acquire((byte) 1);
		stats.getBuffer(enemy)[8] = 0;
		stats.release(enemy);
		assertEquals(enemy, stats.acquire((byte) 1));
		assertEquals(-8, stats.getBuffer(enemy)[8]);
	}

	@Test
	public void sceneResetFreesAllButThePlayersChangedRecord() throws Exception {
		TileMap stats = loaded((short) 3);
		// The player's stat 8 goes from 8 to 3.
		stats.getBuffer((short) 0)[8] -= 5;
		stats.acquire((byte) 1);
		stats.acquire((byte) 1);
		stats.reset((short) 1);
		assertEquals("the player's record", 0, stats.getStartIndex((byte) 0));
		// After reset the player's changed value survives while records 1 and 2 are free again.
		assertEquals(3, stats.getBuffer((short) 0)[8]);
		assertEquals(1, stats.acquire((byte) 0));
		assertEquals(2, stats.acquire((byte) 0));
	}
}
