/*
 * Answers spatial questions about one unit in the scene's frame set, all through the shared
 * GameScene context. isInRange tests the unit's position against the viewport. trySpriteMove tests
 * that position against the bounds of each layer-1 sprite and, on contact, spawns a sprite and
 * removes the unit. getDirection sorts the bearing from the sprite at (layerCount, mapId) to the
 * unit into one of eight direction codes.
 */
import app.anim.res.AnimListener;
import app.anim.res.GameScene;
import app.collections.MathUtil;

public class UnitController2 implements AnimListener {

	short anchorY;

	boolean visible;

	GameScene context;

	byte colorIndex;

	public static int limit = 999;

	byte facing;

	public boolean isInRange(byte unitType, short unitId) {

		return context.viewport.contains(context.frameSet
				.getX(unitType, unitId), context.frameSet.getY(
				unitType, unitId));
	}

	// Checks the unit against every sprite of layer 1; on the first hit an
	// effect is placed above that sprite and the unit is removed.
	public boolean trySpriteMove(byte unitType, short unitId) {
		short s = 745;
		try {

			// Walks layer 1 from firstIndex through nextIndex until endIndex; s keeps the last
			// index tried so the catch block can print it.
			for (s = context.frameSet.firstIndex((byte) 1); s != context.frameSet
					.endIndex((byte) 1); s = context.frameSet
					.nextIndex((byte) 1, s)) {
				if (MathUtil.inRect(context.frameSet.getX(unitType,
						unitId), context.frameSet.getY(unitType,
						unitId), context.frameSet.getBoundX(
						(byte) 1, s), context.frameSet
						.getBoundY((byte) 1, s),
						context.frameSet.getBoundWidth((byte) 1, s),
						context.frameSet.getBoundHeight((byte) 1,
								s))) {

					context.frameSet.addSprite((byte) 6, (short) 18, (byte) 0, (byte) 0,
									(short) context.frameSet.getX(
											(byte) 1, s),
									(short) (context.frameSet.getY(
											(byte) 1, s) - 20),
									(short) 0);
					// The unit is removed only after the new sprite is placed, and the return ends
					// the scan so one call handles at most one hit.
					context.frameSet.removeSprite(unitType, unitId);

					return true;
				}
			}
			return false;
		} catch (Exception e) {
			System.out.println((new StringBuffer())
					.append("SEGameDefine.SPRITELAYER_MIDDLE:").append(s)
					.toString());

			e.printStackTrace();
		}
		return false;
	}

	public byte getDirection(byte unitType, short unitId) {
		short s_mapId = (short) (context.frameSet.getX(context.layerCount,
				context.mapId));
		short s_mapId_y = (short) (context.frameSet.getY(
				context.layerCount, context.mapId));
		short s_unitId_x = (short) (context.frameSet.getX(unitType, unitId));
		short s_unitId_y = (short) (context.frameSet.getY(unitType, unitId));

		// tangents scaled by 1024
		int TAN30 = 591;
		int TAN60 = 1773;

		int deltaY = MathUtil.absValue((s_mapId_y - s_unitId_y));
		int deltaX = MathUtil.absValue((s_mapId - s_unitId_x));
		byte dir = 0;

		if (s_unitId_y < s_mapId_y) // 上方
		{
			// Shifting deltaY by 10 matches the scaled tangents without division: deltaX 100 and
			// deltaY 40 give 40960 against 59100, so the angle is under 30 degrees and the code is
			// 2 or 3.
			if (deltaY << 10 < TAN30 * deltaX) {// 0~30
				if (s_unitId_x > s_mapId) {
					dir = (byte) 3;
				} else {
					dir = (byte) 2;
				}
			} else if (deltaY << 10 > TAN60 * deltaX) {// 60~90
				dir = (byte) 1;
			} else {// 30~60
				if (s_unitId_x > s_mapId) {
					dir = (byte) 5;
				} else {
					dir = (byte) 4;
				}
			}
		} else {// 下方
			// A unit exactly at the reference point is not above it and fails both strict tests,
			// so it lands in the diagonal branch and gets 6.
			if (deltaY << 10 < TAN30 * deltaX) {
				if (s_unitId_x > s_mapId) {
					dir = (byte) 3;
				} else {
					dir = (byte) 2;
				}
			} else if (deltaY << 10 > TAN60 * deltaX) {
				dir = (byte) 0;
			} else {// 30~60
				if (s_unitId_x > s_mapId) {
					dir = (byte) 7;
				} else {
					dir = (byte) 6;
				}
			}
		}
		return dir;
	}

}
