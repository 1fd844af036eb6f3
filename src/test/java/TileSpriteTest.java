/*
 * Unit tests of TileSprite's setup and moveBy on a sprite built with a null argument, checked only
 * through its public fields.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A unit's AI slot as SceneLoader sets it up and UnitMover moves its home.
 */
public class TileSpriteTest {

	@Test
	public void setupPlacesHomeAndMoveByCarriesTheAreaAlong() {
		TileSprite unit = new TileSprite(null);
		unit.setup((short) 3, 100, 200, (byte) 1, 80, 150, 60, 90, (byte) 0, (byte) 2);
		assertEquals(1, unit.direction);
		assertEquals(2, unit.counter);
		// The expected area corner 110, 160 is setup's 80, 150 shifted by 30 and 10, the same step
		// as from 100, 200 to the point given here.
		unit.moveBy(130, 210);
		assertEquals(130, unit.offsetX);
		assertEquals(210, unit.offsetY);
		assertEquals(110, unit.posX);
		assertEquals(160, unit.posY);
		assertEquals(60, unit.startIndex);
		assertEquals(90, unit.speed);
	}

	@Test
	public void setupOfAReusedSlotClearsItsTimers() {
		TileSprite unit = new TileSprite(null);
		unit.setup((short) 3, 0, 0, (byte) 0, 0, 0, 10, 10, (byte) 0, (byte) 0);
		unit.flags = 8;
		unit.width = 20;
		unit.stepCount = 5;
		unit.frameList[LevelHeader.MAX_ENTRY_COUNT - 1] = 30;
		// The ninth argument becomes the flags (10 replaces the 8 set by hand), and width,
		// stepCount and the last frameList entry return to 0.
		unit.setup((short) 4, 0, 0, (byte) 0, 0, 0, 10, 10, (byte) 10, (byte) 0);
		assertEquals(10, unit.flags);
		assertEquals(0, unit.width);
		assertEquals(0, unit.stepCount);
		assertEquals(0, unit.frameList[LevelHeader.MAX_ENTRY_COUNT - 1]);
	}
}
