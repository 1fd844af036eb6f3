import app.TestResources;
import static org.junit.Assert.*;


import org.junit.Test;

import app.font.ResourceReader;

/**
 * One AI type record of /ai/ai.dat, read under the names UnitMover uses: the parts, the contact
 * rectangle, the cooldowns and the strike slots.
 */
public class LevelHeaderTest {

	@Test
	public void readsTypeRecordAndItsSlots() throws Exception {
		ResourceReader reader = new ResourceReader();
		reader.open(TestResources.write("lh-record.bin", new int[] {
				2, 0, 1, 4, 5, 9,          // assignMode, idle, walk, strike, recover parts, one more byte
				0xF0, 0xFF, 0xE0, 0xFF,    // contact rectangle offset x -16, y -32
				0x20, 0x00, 0x30, 0x00,    // and its width 32, height 48
				7, 7,                      // two bytes UnitMover does not read
				0x14, 0x00, 3, 0, 9, 0,    // cooldown 20, step budget 3..9
				1, 1, 1, 1,                // four bytes UnitMover does not read
				2,                         // two strike slots
				6, 30, 40, 0xF8, 0xFF, 10, 0, 16, 0, 24, 0,  // part 6, reload 30, weight 40, far -8, near 10, 16 x 24
				7, 50, 60, 0, 0, 0, 0, 8, 0, 8, 0,
				0x5A }));                  // the next record's first byte
		LevelHeader header = new LevelHeader();
		header.readFrom(reader);

		assertEquals(2, header.assignMode);
		assertEquals(0, header.idlePart);
		assertEquals(1, header.walkPart);
		assertEquals(4, header.strikePart);
		assertEquals(5, header.recoverPart);
		assertEquals(-16, header.offsetX);
		assertEquals(-32, header.offsetY);
		assertEquals(32, header.rectWidth);
		assertEquals(48, header.rectHeight);
		assertEquals(20, header.cooldown);
		assertEquals(3, header.cooldownMin);
		assertEquals(9, header.cooldownMax);
		assertEquals(2, header.partCount);
		assertEquals(2, header.slots.length);
		assertEquals(6, header.slots[0].partType);
		assertEquals(30, header.slots[0].reloadTime);
		assertEquals(40, header.slots[0].weight);
		assertEquals(-8, header.slots[0].offsetFar);
		assertEquals(10, header.slots[0].offsetNear);
		assertEquals(16, header.slots[0].spacingA);
		assertEquals(24, header.slots[0].spacingB);
		assertEquals(7, header.slots[1].partType);
		assertEquals(60, header.slots[1].weight);
		// the record ends exactly after its last slot
		assertEquals(0x5A, reader.readByte());
		reader.close();

		header.releaseEntries();
		assertNull(header.slots);
	}
}
