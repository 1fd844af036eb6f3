package app.tiles;

import app.TestResources;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The drop tables that UnitController2.pickWeightedIndex reads: per table a count, and per entry
 * a chance in percent and the value it gives.
 */
public class TileTableTest {

	@Test
	public void dropTableGivesCountChanceAndValue() throws Exception {
		TileTable table = new TileTable();
		table.loadRoles(TestResources.write("t_role.dat", new int[] { 1, 0 }));
		table.loadLoss(TestResources.write("t_loss.dat", new int[] {
				2,                     // two tables
				1, 50, 7,              // table 0: one entry, 50% gives 7
				3, 30, 20, 60, 0x95, 0x01, 100, 0x85, 0x80 }));  // table 1: 30% 20, 60% 149, 100% -5
		table.loadNpcs(TestResources.write("t_npc.dat", new int[] { 0 }));
		assertEquals(1, table.getCount(0));
		assertEquals(7, table.getValue(0, 0));
		assertEquals(3, table.getCount(1));
		assertEquals(30, table.getChance(1, 0));
		assertEquals(60, table.getChance(1, 1));
		assertEquals(149, table.getValue(1, 1));
		assertEquals(100, table.getChance(1, 2));
		assertEquals(-5, table.getValue(1, 2));
		// clear and reset drop the role and NPC tables; release drops the drop tables.
		table.clear();
		table.reset();
		assertEquals(20, table.getValue(1, 0));
		table.release();
		try {
			table.getCount(1);
			fail();
		} catch (NullPointerException expected) {
		}
	}
}
