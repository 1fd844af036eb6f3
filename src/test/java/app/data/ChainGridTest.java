/*
 * Checks how ChainGrid splits item counts into linked cells and how it saves to and loads from a
 * record store. Before the tests, an in-memory record store manager is installed behind a proxy
 * MicroEmulator. A listener that caps every stack at 3 and accepts every slot sets the grid's
 * rules. cells() walks the chain from head to nil and prints each cell's model with both extra
 * values, the first of which holds the stack size in these tests.
 */
package app.data;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

import app.font.CanvasPainter;

public class ChainGridTest {

	/** Stacks of up to 3 for every item; every slot passes the filter. */
	static class Listener implements SlotListener {
		public short pickNext(byte type, short now, short from) { return 3; }
		public void onSet(byte kind, short slot, short model) {}
		public boolean accepts(byte type, byte filter, short slot) { return true; }
		public void onVisit(CanvasPainter g, byte kind, short cx, short cy, byte byteA, byte byteB,
				short shortA, boolean shortB, byte section, byte selectedIndex, short listX, short listY) {}
	}

	@BeforeClass
	public static void inMemoryRecordStore() {
		final MemoryRecordStoreManager manager = new MemoryRecordStoreManager();
		// The proxy returns the memory manager for getRecordStoreManager and null for every other
		// method, so only record-store calls are served.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
				MicroEmulator.class.getClassLoader(), new Class[] { MicroEmulator.class },
				(proxy, method, args) -> method.getName().equals("getRecordStoreManager") ? manager : null));
	}

	static ChainGrid grid() {
		return new ChainGrid(new Listener(), (byte) 0, (short) 8, (byte) 2, (byte) 0);
	}

	static String cells(ChainGrid grid) {
		StringBuilder out = new StringBuilder();
		for (int i = grid.getHeadIndex(); i != grid.getNilIndex(); i = grid.getNextIndex(i)) {
			out.append(grid.getModel(i)).append(':').append(grid.extra[i][0]).append('/').append(grid.extra[i][1]).append(' ');
		}
		return out.toString();
	}

	@Test
	public void saveThenLoadRestoresStampValuesAndExtras() {
		ChainGrid grid = grid();
		assertTrue(grid.addItems((short) 5, (short) 7));   // cells of 3, 3, 1
		assertTrue(grid.addItems((short) 300, (short) 1));
		// The seven items sit as 3, 3 and 1; taking 3 leaves 3 and 1, which is why countItems
		// reports 4 after loading.
		assertTrue(grid.removeItems((short) 5, (short) 3)); // frees the head cell
		// A nonzero second extra on the new head checks that save and load carry extras as well as
		// counts.
		grid.extra[grid.getHeadIndex()][1] = -2;
		grid.stamp = 0x12345678;
		String saved = cells(grid);
		assertEquals("5:3/-2 5:1/0 300:1/0 ", saved);
		grid.save("cg-save");

		// A fresh grid built the same way shows that load alone restores the stamp, the cells and
		// their order.
		ChainGrid loaded = grid();
		loaded.load("cg-save");
		assertEquals(0x12345678, loaded.stamp);
		assertEquals(saved, cells(loaded));
		assertEquals(4, loaded.countItems((short) 5));
		assertEquals(1, loaded.countItems((short) 300));
	}

	@Test
	public void addingToPartStackFillsItThenOpensNewCell() {
		ChainGrid grid = grid();
		assertTrue(grid.addItems((short) 5, (short) 7));   // 3, 3, 1
		assertTrue(grid.addItems((short) 5, (short) 4));   // tops the 1 up to 3, then a cell of 2
		assertEquals(11, grid.countItems((short) 5));
		assertEquals("5:3/0 5:3/0 5:3/0 5:2/0 ", cells(grid));
	}
}
