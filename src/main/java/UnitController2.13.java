/*
 * Serves as the animation listener for a GameScene. The scene's frame set holds each entity's
 * position, direction, boxes and numbered params, and every callback here reads or writes them by
 * a (type, index) pair. canEnter and canLeave route each entity to a handler chosen by its layer
 * type. onEnter seeds params from per-slot tables and may acquire a playerStats handle, which
 * onExit releases. The two paint hooks draw bars, rings and sprites around entities, while
 * geometry helpers work out cones, facings, box overlaps and viewport edges. updateBestTarget
 * keeps one nearest target in two static fields that every instance shares.
 */
import app.collections.MathUtil;
import app.font.CanvasPainter;
import app.motion.MotionCurve;
import app.anim.res.AnimListener;
import app.anim.res.GameScene;

/**
 * Every method goes through context without a null check, so context must be assigned before the
 * scene delivers any callback.
 */
public class UnitController2 implements AnimListener {
    final byte forIndex;
    short targetX;
    short targetY;
    short anchorY;
    GameScene context;
    /**
     * Shared by all instances and calls. It holds the index of the current target, or -1 for none.
     * Only the entity index is stored, so updateBestTarget matches the held target by index alone,
     * without its layer type.
     */
    public static short bestIndex = -1;
    /**
     * Manhattan distance recorded when the current target was chosen. 999 is the reset value, so a
     * candidate at distance 999 or more can only win while bestIndex is -1.
     */
    public static int limit = 999;
    byte facing;
    short baseCol;
    short baseY;
    short cooldown;
    short[][] cellGrid;
    short[] cooldowns;
    final byte gridSize;
    /**
     * These four per-slot tables are indexed by an entity's param 2 in onEnter. frameIndices seeds
     * params 3 and 4, and scratch seeds param 8. damageTable (param 6) and effectIds (param 12)
     * are read for layer 1 only.
     */
    short[] frameIndices;
    short[] scratch;
    short[] damageTable;
    short[] effectIds;

    // Keeps the nearest entity inside the player's facing cone as the current target.
    public void updateBestTarget(final byte type, final short index) {
        int dy;
        int dx;
        int inCone;
        // The player is the entity at (context.layerCount, context.mapId), and its direction picks
        // the accepted half-plane. Direction 1 accepts targets with smaller Y, 0 accepts larger Y,
        // 2 accepts smaller X, and any other value accepts larger X.
        if (this.context.frameSet.getDirection(this.context.layerCount, this.context.mapId) == 1) {
            dy = MathUtil.absValue(this.context.frameSet.getY(this.context.layerCount, this.context.mapId) - this.context.frameSet.getY(type, index));
            dx = MathUtil.absValue(this.context.frameSet.getX(this.context.layerCount, this.context.mapId) - this.context.frameSet.getX(type, index));
            // Lock-on or free aim skips the cone test and accepts every entity, so the nearest one
            // overall wins.
            if (GameState.player.lockOnMode || GameState.player.freeAim) {
                inCone = 1;
            }
            else if (GameState.player.wideCone) {
                // (dy << 10) > 372 * dx compares dy/dx against 372/1024 without dividing. For dx =
                // 100 it needs dy * 1024 > 37200, so dy = 37 passes and dy = 36 fails. The
                // along-axis distance must also stay below half the screen height.
                if (this.context.frameSet.getY(type, index) < this.context.frameSet.getY(this.context.layerCount, this.context.mapId) && (dy << 10) > 372 * dx && dy < GameScene.HALF_SCREEN_HEIGHT) {
                    inCone = 1;
                }
                else {
                    inCone = 0;
                }
            }
            else if (this.context.frameSet.getY(type, index) < this.context.frameSet.getY(this.context.layerCount, this.context.mapId) && (dy << 10) > 2813 * dx && dy < GameScene.HALF_SCREEN_HEIGHT) {
                inCone = 1;
            }
            else {
                inCone = 0;
            }
        }
        else if (this.context.frameSet.getDirection(this.context.layerCount, this.context.mapId) == 0) {
            dy = MathUtil.absValue(this.context.frameSet.getY(type, index) - this.context.frameSet.getY(this.context.layerCount, this.context.mapId));
            dx = MathUtil.absValue(this.context.frameSet.getX(this.context.layerCount, this.context.mapId) - this.context.frameSet.getX(type, index));
            if (GameState.player.lockOnMode || GameState.player.freeAim) {
                inCone = 1;
            }
            else if (GameState.player.wideCone) {
                if (this.context.frameSet.getY(type, index) > this.context.frameSet.getY(this.context.layerCount, this.context.mapId) && (dy << 10) > 372 * dx && dy < GameScene.HALF_SCREEN_HEIGHT) {
                    inCone = 1;
                }
                else {
                    inCone = 0;
                }
            }
            else if (this.context.frameSet.getY(type, index) > this.context.frameSet.getY(this.context.layerCount, this.context.mapId) && (dy << 10) > 2813 * dx && dy < GameScene.HALF_SCREEN_HEIGHT) {
                inCone = 1;
            }
            else {
                inCone = 0;
            }
        }
        else if (this.context.frameSet.getDirection(this.context.layerCount, this.context.mapId) == 2) {
            // For horizontal facings the roles swap: dx is the distance along the facing axis and
            // dy the sideways offset. The range cap is still HALF_SCREEN_HEIGHT.
            dx = MathUtil.absValue(this.context.frameSet.getX(this.context.layerCount, this.context.mapId) - this.context.frameSet.getX(type, index));
            dy = MathUtil.absValue(this.context.frameSet.getY(this.context.layerCount, this.context.mapId) - this.context.frameSet.getY(type, index));
            if (GameState.player.lockOnMode || GameState.player.freeAim) {
                inCone = 1;
            }
            else if (GameState.player.wideCone) {
                if (this.context.frameSet.getX(type, index) < this.context.frameSet.getX(this.context.layerCount, this.context.mapId) && (dx << 10) > 372 * dy && dx < GameScene.HALF_SCREEN_HEIGHT) {
                    inCone = 1;
                }
                else {
                    inCone = 0;
                }
            }
            else if (this.context.frameSet.getX(type, index) < this.context.frameSet.getX(this.context.layerCount, this.context.mapId) && (dx << 10) > 2813 * dy && dx < GameScene.HALF_SCREEN_HEIGHT) {
                inCone = 1;
            }
            else {
                inCone = 0;
            }
        }
        else {
            // Any direction other than 0, 1 or 2 lands here and is treated as facing toward larger
            // X.
            dx = MathUtil.absValue(this.context.frameSet.getX(type, index) - this.context.frameSet.getX(this.context.layerCount, this.context.mapId));
            dy = MathUtil.absValue(this.context.frameSet.getY(this.context.layerCount, this.context.mapId) - this.context.frameSet.getY(type, index));
            if (GameState.player.lockOnMode || GameState.player.freeAim) {
                inCone = 1;
            }
            else if (GameState.player.wideCone) {
                if (this.context.frameSet.getX(type, index) > this.context.frameSet.getX(this.context.layerCount, this.context.mapId) && (dx << 10) > 372 * dy && dx < GameScene.HALF_SCREEN_HEIGHT) {
                    inCone = 1;
                }
                else {
                    inCone = 0;
                }
            }
            else if (this.context.frameSet.getX(type, index) > this.context.frameSet.getX(this.context.layerCount, this.context.mapId) && (dx << 10) > 2813 * dy && dx < GameScene.HALF_SCREEN_HEIGHT) {
                inCone = 1;
            }
            else {
                inCone = 0;
            }
        }
        // An entity in the cone replaces the target when its dx + dy is strictly below limit, or
        // when no target is held, so ties keep the earlier one. limit is not refreshed when the
        // held target moves farther away while still in the cone, so later candidates are measured
        // against the distance recorded when it was chosen.
        if (inCone != 0) {
            if (UnitController2.limit > dx + dy || UnitController2.bestIndex == -1) {
                UnitController2.limit = dx + dy;
                UnitController2.bestIndex = index;
            }
        }
        else if (UnitController2.bestIndex == index) {
            UnitController2.bestIndex = -1;
            UnitController2.limit = 999;
        }
    }

    // Maps the angle from the player to the entity onto one of eight directions.
    public byte getDirection2(final byte type, final short index) {
        byte direction = 0;
        // The player's position is passed first and the entity's second. The bands below are laid
        // out on a 0 to 360 range of the returned value.
        final short angle = (short)MotionCurve.angleBetween(this.context.frameSet.getX(this.context.layerCount, this.context.mapId), this.context.frameSet.getY(this.context.layerCount, this.context.mapId), this.context.frameSet.getX(type, index), this.context.frameSet.getY(type, index));
        // Anything below 30 or above 330 falls to direction 3. Open 60-wide bands centred on 90,
        // 180 and 270 give 1, 2 and 0. The closed bands between them give 7, 6, 4 and 5, so
        // boundary values such as 60 or 150 count as diagonals. For example, 100 gives 1, 45 gives
        // 7 and 345 gives 3.
        if (angle >= 30 && angle <= 330) {
            if (angle > 60 && angle < 120) {
                direction = 1;
            }
            else if (angle > 150 && angle < 210) {
                direction = 2;
            }
            else if (angle > 240 && angle < 300) {
                direction = 0;
            }
            else if (angle >= 30 && angle <= 60) {
                direction = 7;
            }
            else if (angle >= 120 && angle <= 150) {
                direction = 6;
            }
            else if (angle >= 210 && angle <= 240) {
                direction = 4;
            }
            else if (angle >= 300 && angle <= 330) {
                direction = 5;
            }
        }
        else {
            direction = 3;
        }
        return direction;
    }

    // Projects the line through both points onto the viewport edge along its major axis.
    public short[] computeOffsets(final short fromX, final short fromY, final short toX, final short toY) {
        final short[] offsets = new short[2];
        // Equal gaps take the horizontal branch. For from (10,10) to (20,50), the vertical gap 40
        // beats 10 and Y grows toward the target, so Y is pinned to the viewport height and X is
        // taken from interpolateInverse at that Y.
        if (MathUtil.absValue((short)(fromX - toX)) < MathUtil.absValue((short)(fromY - toY))) {
            if (fromY < toY) {
                offsets[1] = (short)this.context.viewport.getHeight();
            }
            else {
                offsets[1] = 0;
            }
            offsets[0] = (short)MathUtil.interpolateInverse(fromX, fromY, toX, toY, offsets[1]);
        }
        else {
            // The horizontal branch pins X to the left edge (0) or the right edge (viewport
            // width), depending on the direction toward the target. MathUtil.interpolate then
            // supplies Y for that X.
            if (fromX < toX) {
                offsets[0] = (short)this.context.viewport.getWidth();
            }
            else {
                offsets[0] = 0;
            }
            offsets[1] = (short)MathUtil.interpolate(fromX, fromY, toX, toY, offsets[0]);
        }
        // A new two-element array is built on every call, with X at index 0 and Y at index 1.
        return offsets;
    }

    /**
     * Runs the same test as canSee, but the first box is widened by 10 on each side (x - 10, width
     * + 20). Boxes whose horizontal gap is under 10 therefore still count; heights are unchanged.
     */
    public boolean checkLineOfSight(final byte type, final short index, final byte box, final byte otherType, final short otherIndex, final byte otherBox) {
        return overlaps(this.context.frameSet.getBoxX(type, index, box) - 10, this.context.frameSet.getBoxY(type, index, box), this.context.frameSet.getBoxWidth(type, index, box) + 20, this.context.frameSet.getBoxHeight(type, index, box), this.context.frameSet.getBoxX(otherType, otherIndex, otherBox), this.context.frameSet.getBoxY(otherType, otherIndex, otherBox), this.context.frameSet.getBoxWidth(otherType, otherIndex, otherBox), this.context.frameSet.getBoxHeight(otherType, otherIndex, otherBox));
    }

    /**
     * Compares box number box of one entity with box otherBox of another, using the rectangles the
     * frame set currently reports.
     */
    public boolean canSee(final byte type, final short index, final byte box, final byte otherType, final short otherIndex, final byte otherBox) {
        return overlaps(this.context.frameSet.getBoxX(type, index, box), this.context.frameSet.getBoxY(type, index, box), this.context.frameSet.getBoxWidth(type, index, box), this.context.frameSet.getBoxHeight(type, index, box), this.context.frameSet.getBoxX(otherType, otherIndex, otherBox), this.context.frameSet.getBoxY(otherType, otherIndex, otherBox), this.context.frameSet.getBoxWidth(otherType, otherIndex, otherBox), this.context.frameSet.getBoxHeight(otherType, otherIndex, otherBox));
    }

    /**
     * Boxes overlap when, on both axes, the distance between centres is strictly less than half
     * the summed sizes. + binds before >>, and >> 1 rounds down. Touching edges do not count: x 0
     * width 10 against x 10 width 10 gives centres 5 and 15, distance 10, not below 10, so false.
     * A box is rejected outright only when both its width and height are zero.
     */
    public static boolean overlaps(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {
        boolean result = false;
        if ((w1 == 0 && h1 == 0) || (w2 == 0 && h2 == 0)) {
            result = false;
        }
        else if (MathUtil.absValue(x1 + (w1 >> 1) - (x2 + (w2 >> 1))) < MathUtil.absValue(w1 + w2 >> 1) && MathUtil.absValue(y1 + (h1 >> 1) - (y2 + (h2 >> 1))) < MathUtil.absValue(h1 + h2 >> 1)) {
            result = true;
        }
        return result;
    }

    /**
     * Draws a 33 by 4 frame centred on x and raised offsetY above y. Inside it go a 3-pixel fill
     * and a 1-pixel highlight, each 32 * value / max wide in integer math. For example, value 5 of
     * max 20 gives 8 pixels. max must be nonzero.
     */
    public void drawBar(final CanvasPainter painter, final int x, final int y, final int value, final int max, final int offsetY) {
        final int width = 32;
        final int halfWidth = 16;
        painter.setColor(2631712);
        painter.fillRect(x - halfWidth, y - offsetY, width + 1, 4);
        painter.setColor(1707803);
        painter.drawRect(x - halfWidth, y - offsetY, width + 1, 4);
        painter.setColor(948898);
        // The fill starts one pixel right of the frame's left edge and one pixel below its top,
        // and the highlight sits one pixel lower still.
        painter.fillRect(x + 1 - halfWidth, y + 1 - offsetY, width * value / max, 3);
        painter.setColor(3991548);
        painter.fillRect(x + 1 - halfWidth, y + 2 - offsetY, width * value / max, 1);
    }

    /**
     * Tries table entries in order, giving each one a fresh roll against that entry's chance. It
     * returns the value of the first entry whose roll is below its chance, or -1 if none passes.
     * The loop ends once i reaches getCount: with a count of 3 only entries 0 and 1 are tried, and
     * a count of 1 or less returns -1 without testing any.
     */
    public int pickWeightedIndex(final int table) {
        int roll = MathUtil.randomInRange(0, 100);
        byte chance = GameState.roleTable.getChance(table, 0);
        int result = -1;
        int i = 1;
        while (true) {
            if (i < GameState.roleTable.getCount(table)) {
                if (roll < chance) {
                    result = GameState.roleTable.getValue(table, i - 1);
                    break;
                }
                roll = MathUtil.randomInRange(0, 100);
                chance = GameState.roleTable.getChance(table, i);
                ++i;
            }
            else {
                result = -1;
                break;
            }
        }
        return result;
    }

    /**
     * Turns the entity toward the other along whichever axis has the larger gap, using the codes
     * updateBestTarget reads: 2 when the other has smaller X, 3 larger X, 1 smaller Y, 0 larger Y.
     * Equal gaps go to the Y test, and identical positions leave the direction unchanged.
     */
    private void updateFacing(final byte type, final short index, final byte otherType, final short otherIndex) {
        if (MathUtil.absValue(this.context.frameSet.getX(type, index) - this.context.frameSet.getX(otherType, otherIndex)) > MathUtil.absValue(this.context.frameSet.getY(type, index) - this.context.frameSet.getY(otherType, otherIndex))) {
            if (this.context.frameSet.getX(type, index) > this.context.frameSet.getX(otherType, otherIndex)) {
                this.context.frameSet.setDirection(type, index, (byte)2);
            }
            else if (this.context.frameSet.getX(type, index) < this.context.frameSet.getX(otherType, otherIndex)) {
                this.context.frameSet.setDirection(type, index, (byte)3);
            }
        }
        else if (this.context.frameSet.getY(type, index) > this.context.frameSet.getY(otherType, otherIndex)) {
            this.context.frameSet.setDirection(type, index, (byte)1);
        }
        else if (this.context.frameSet.getY(type, index) < this.context.frameSet.getY(otherType, otherIndex)) {
            this.context.frameSet.setDirection(type, index, (byte)0);
        }
    }

    /**
     * Returns true when (x, y) lies strictly past the end point along the dominant axis of the
     * from-to segment, in the direction of travel. Only that one coordinate is checked, and equal
     * gaps use Y. For from (0,0) to (100,10), x = 101 gives true whatever y is. For from (0,50) to
     * (0,0), any y below 0 gives true.
     */
    public boolean isBetween(final int fromX, final int fromY, final int toX, final int toY, final int x, final int y) {
        boolean result = false;
        if (MathUtil.absValue(toX - fromX) > MathUtil.absValue(toY - fromY)) {
            if (toX > fromX) {
                if (x > toX) {
                    result = true;
                }
            }
            else if (x < toX) {
                result = true;
            }
        }
        else if (toY > fromY) {
            if (y > toY) {
                result = true;
            }
        }
        else if (y < toY) {
            result = true;
        }
        return result;
    }

    /**
     * Runs before an entity's own drawing. World positions go through viewport.toScreenX and
     * toScreenY before anything is drawn.
     */
    public void onPaintStart(final CanvasPainter painter, final byte type, final short index) {
        if (type == 2) {
            if (GameState.player.lockOnMode) {
                // The number shown is param 3 of the layer-0 entity at player.lockTargetIndex. It
                // is drawn at this entity's screen position.
                painter.drawNumber(this.context.frameSet.getParam((byte)0, GameState.player.lockTargetIndex, (byte)3), GameState.fontImage, 0, 7, 9, this.context.viewport.toScreenX(this.context.frameSet.getX(type, index)), this.context.viewport.toScreenY(this.context.frameSet.getY(type, index)), 17);
            }
        }
        else if (type == 1) {
            if (this.context.frameSet.getType(type, index) == 33) {
                // The bar appears only when param 3 is positive, raised 40 above the entity, with
                // params 3 and 4 passed as value and max.
                if (this.context.frameSet.getParam(type, index, (byte)3) > 0) {
                    this.drawBar(painter, this.context.viewport.toScreenX(this.context.frameSet.getX(type, index)), this.context.viewport.toScreenY(this.context.frameSet.getY(type, index)), this.context.frameSet.getParam(type, index, (byte)3), this.context.frameSet.getParam(type, index, (byte)4), 40);
                }
            }
            else if (this.context.frameSet.getType(type, index) == 42) {
                // Param 7 modulo 9 selects a scale following 1, 2, 3, 4, 4, 4, 3, 2, 1, which is
                // stored in param 8. The circle radius is 20 times that scale, so param 7 = 13
                // gives phase 4, scale 4 and radius 80. A negative param 7 gives a negative phase
                // and scale 1. Param 8 is overwritten here, so painting changes entity state.
                if (this.context.frameSet.getParam(type, index, (byte)0) == 1 || this.context.frameSet.getParam(type, index, (byte)1) == 10) {
                    painter.setColor(16711680);
                    final byte phase = (byte)(this.context.frameSet.getParam(type, index, (byte)7) % 9);
                    if (phase < 1) {
                        this.context.frameSet.setParam(type, index, (byte)8, (short)1);
                    }
                    else if (phase < 2) {
                        this.context.frameSet.setParam(type, index, (byte)8, (short)2);
                    }
                    else if (phase < 3) {
                        this.context.frameSet.setParam(type, index, (byte)8, (short)3);
                    }
                    else if (phase < 6) {
                        this.context.frameSet.setParam(type, index, (byte)8, (short)4);
                    }
                    else if (phase < 7) {
                        this.context.frameSet.setParam(type, index, (byte)8, (short)3);
                    }
                    else if (phase < 8) {
                        this.context.frameSet.setParam(type, index, (byte)8, (short)2);
                    }
                    else if (phase < 9) {
                        this.context.frameSet.setParam(type, index, (byte)8, (short)1);
                    }
                    painter.drawCircle(this.context.viewport.toScreenX(this.context.frameSet.getX(type, index)), this.context.viewport.toScreenY(this.context.frameSet.getY(type, index)), 20 * this.context.frameSet.getParam(type, index, (byte)8));
                }
            }
            else if (this.context.frameSet.getType(type, index) == 3) {
                // GameState.powerValue and cursorY are refreshed from params 3 and 4 each time
                // this entity is painted.
                GameState.powerValue = this.context.frameSet.getParam(type, index, (byte)3);
                GameState.cursorY = this.context.frameSet.getParam(type, index, (byte)4);
            }
        }
    }

    /**
     * Runs after the entity's own drawing, so the sprite at GameState.yzIndex and any bar are
     * drawn over it.
     */
    public void onPaintEnd(final CanvasPainter painter, final byte type, final short index) {
        if (type == 2) {
            // Layer 2 draws frame 0 of that sprite except in viewport modes 2 and 66.
            if (this.context.viewport.getMode() != 2 && this.context.viewport.getMode() != 66) {
                this.context.spriteBanks.getSprite(GameState.yzIndex).draw(painter, 0, this.context.viewport.toScreenX(this.context.frameSet.getX(type, index)), this.context.viewport.toScreenY(this.context.frameSet.getY(type, index)), 0);
            }
        }
        else if (type == 1 && this.context.frameSet.isVisible(type, index)) {
            // Subtypes 24, 25, 30, 31, 26 and 27 place the bar 48 above the entity. Subtypes 28
            // and 2 further down raise it to 55. Other subtypes draw nothing here.
            if (this.context.frameSet.getType(type, index) == 24) {
                this.context.spriteBanks.getSprite(GameState.yzIndex).draw(painter, 0, this.context.viewport.toScreenX(this.context.frameSet.getX(type, index)), this.context.viewport.toScreenY(this.context.frameSet.getY(type, index)), 0);
                if (this.context.frameSet.getParam(type, index, (byte)3) != 0) {
                    this.drawBar(painter, this.context.viewport.toScreenX(this.context.frameSet.getX(type, index)), this.context.viewport.toScreenY(this.context.frameSet.getY(type, index)), this.context.frameSet.getParam(type, index, (byte)3), this.context.frameSet.getParam(type, index, (byte)4), 48);
                }
            }
            else if (this.context.frameSet.getType(type, index) == 25 || this.context.frameSet.getType(type, index) == 30 || this.context.frameSet.getType(type, index) == 31) {
                this.context.spriteBanks.getSprite(GameState.yzIndex).draw(painter, 0, this.context.viewport.toScreenX(this.context.frameSet.getX(type, index)), this.context.viewport.toScreenY(this.context.frameSet.getY(type, index)), 0);
                if (this.context.frameSet.getParam(type, index, (byte)3) != 0) {
                    this.drawBar(painter, this.context.viewport.toScreenX(this.context.frameSet.getX(type, index)), this.context.viewport.toScreenY(this.context.frameSet.getY(type, index)), this.context.frameSet.getParam(type, index, (byte)3), this.context.frameSet.getParam(type, index, (byte)4), 48);
                }
            }
            else if (this.context.frameSet.getType(type, index) == 26) {
                this.context.spriteBanks.getSprite(GameState.yzIndex).draw(painter, 0, this.context.viewport.toScreenX(this.context.frameSet.getX(type, index)), this.context.viewport.toScreenY(this.context.frameSet.getY(type, index)), 0);
                if (this.context.frameSet.getParam(type, index, (byte)3) != 0) {
                    this.drawBar(painter, this.context.viewport.toScreenX(this.context.frameSet.getX(type, index)), this.context.viewport.toScreenY(this.context.frameSet.getY(type, index)), this.context.frameSet.getParam(type, index, (byte)3), this.context.frameSet.getParam(type, index, (byte)4), 48);
                }
            }
            else if (this.context.frameSet.getType(type, index) == 27) {
                this.context.spriteBanks.getSprite(GameState.yzIndex).draw(painter, 0, this.context.viewport.toScreenX(this.context.frameSet.getX(type, index)), this.context.viewport.toScreenY(this.context.frameSet.getY(type, index)), 0);
                if (this.context.frameSet.getParam(type, index, (byte)3) != 0) {
                    this.drawBar(painter, this.context.viewport.toScreenX(this.context.frameSet.getX(type, index)), this.context.viewport.toScreenY(this.context.frameSet.getY(type, index)), this.context.frameSet.getParam(type, index, (byte)3), this.context.frameSet.getParam(type, index, (byte)4), 48);
                }
            }
            else if (this.context.frameSet.getType(type, index) == 28) {
                this.context.spriteBanks.getSprite(GameState.yzIndex).draw(painter, 0, this.context.viewport.toScreenX(this.context.frameSet.getX(type, index)), this.context.viewport.toScreenY(this.context.frameSet.getY(type, index)), 0);
                if (this.context.frameSet.getParam(type, index, (byte)3) != 0) {
                    this.drawBar(painter, this.context.viewport.toScreenX(this.context.frameSet.getX(type, index)), this.context.viewport.toScreenY(this.context.frameSet.getY(type, index)), this.context.frameSet.getParam(type, index, (byte)3), this.context.frameSet.getParam(type, index, (byte)4), 55);
                }
            }
            else if (this.context.frameSet.getType(type, index) == 2) {
                this.context.spriteBanks.getSprite(GameState.yzIndex).draw(painter, 0, this.context.viewport.toScreenX(this.context.frameSet.getX(type, index)), this.context.viewport.toScreenY(this.context.frameSet.getY(type, index)), 0);
                if (this.context.frameSet.getParam(type, index, (byte)3) != 0) {
                    this.drawBar(painter, this.context.viewport.toScreenX(this.context.frameSet.getX(type, index)), this.context.viewport.toScreenY(this.context.frameSet.getY(type, index)), this.context.frameSet.getParam(type, index, (byte)3), this.context.frameSet.getParam(type, index, (byte)4), 55);
                }
            }
        }
    }

    /**
     * The player layer (context.layerCount) is tested first, so it wins if it equals one of the
     * numbered types. The method always returns true, so entry is never refused here.
     */
    @Override
    public boolean canEnter(final byte type, final short index) {
        if (type == this.context.layerCount) {
            GameState.player.handleEnter(type, index);
        }
        else if (type == 4) {
            this.dispatchAltAction(type, index);
        }
        else if (type == 5) {
            this.dispatchMoveType(type, index);
        }
        else if (type == 1) {
            this.dispatchMainAction(type, index);
        }
        else if (type == 10) {
            this.dispatchTypeThirtyNine(type, index);
        }
        else if (type == 7) {
            this.handleEventCheck(type, index);
        }
        else if (type == 0) {
            this.dispatchResourceAction(type, index);
        }
        else if (type == 11) {
            this.dispatchTypeElevenTwentyTwo(type, index);
        }
        else if (type == 3) {
            this.handleTargetSelect(type, index);
        }
        else if (type == 6) {
            this.handleSpawnTypes(type, index);
        }
        else if (type == 8) {
            this.handleStateDraw(type, index);
        }
        return true;
    }

    /**
     * Mirrors canEnter for the leave step, with a different handler per type. Layer 8 and unlisted
     * types do nothing, and the result is always true.
     */
    @Override
    public boolean canLeave(final byte type, final short index) {
        if (type == this.context.layerCount) {
            GameState.player.handleLeave(type, index);
        }
        else if (type == 4) {
            this.handleBuildCheck(type, index);
        }
        else if (type == 5) {
            this.skipFrame(type, index);
        }
        else if (type == 1) {
            this.dispatchSecondaryAction(type, index);
        }
        else if (type == 10) {
            this.handleTypeThirtyNine(type, index);
        }
        else if (type == 7) {
            this.handleTypeFifty(type, index);
        }
        else if (type == 0) {
            this.dispatchTypeSevenTen(type, index);
        }
        else if (type == 11) {
            this.onIdleTick(type, index);
        }
        else if (type == 3) {
            this.onIdleStep(type, index);
        }
        else if (type == 6) {
            this.clearAttackFlag(type, index);
        }
        return true;
    }

    /**
     * Passes both entity pairs to applyRule in the order received.
     */
    @Override
    public void onTransition(final byte type, final short index, final byte otherType, final short otherIndex) {
        this.applyRule(type, index, otherType, otherIndex);
    }

    @Override
    public void onEnter(final byte type, final short index) {
        // Resets params 0 and 7 for every entity on entry. This restarts the param-7 count that
        // the ring phase in onPaintStart reads.
        this.context.frameSet.setParam(type, index, (byte)0, (short)0);
        this.context.frameSet.setParam(type, index, (byte)7, (short)0);
        if (type == 1) {
            // Param 2 is narrowed to a byte and used as the slot. It must be a valid index into
            // every table read below. Params 3 and 4 both start at frameIndices[slot], so a bar
            // drawn right after entry is full: 32 * v / v = 32 pixels.
            final byte slot = (byte)this.context.frameSet.getParam(type, index, (byte)2);
            this.context.frameSet.setParam(type, index, (byte)3, this.frameIndices[slot]);
            this.context.frameSet.setParam(type, index, (byte)4, this.frameIndices[slot]);
            this.context.frameSet.setParam(type, index, (byte)6, this.damageTable[slot]);
            this.context.frameSet.setParam(type, index, (byte)8, this.scratch[slot]);
            this.context.frameSet.setParam(type, index, (byte)12, this.effectIds[slot]);
            // Subtypes 24 to 29 and 1 to 5 each acquire a playerStats handle of their own kind,
            // with 25, 30 and 31 sharing kind 2. The handle is stored on the entity so onExit can
            // release it.
            if (this.context.frameSet.getType(type, index) == 24) {
                final short handle = GameState.playerStats.acquire((byte)1);
                this.context.frameSet.setHandle(type, index, handle);
            }
            else if (this.context.frameSet.getType(type, index) == 25 || this.context.frameSet.getType(type, index) == 30 || this.context.frameSet.getType(type, index) == 31) {
                final short handle = GameState.playerStats.acquire((byte)2);
                this.context.frameSet.setHandle(type, index, handle);
            }
            else if (this.context.frameSet.getType(type, index) == 26) {
                final short handle = GameState.playerStats.acquire((byte)3);
                this.context.frameSet.setHandle(type, index, handle);
            }
            else if (this.context.frameSet.getType(type, index) == 27) {
                final short handle = GameState.playerStats.acquire((byte)4);
                this.context.frameSet.setHandle(type, index, handle);
            }
            else if (this.context.frameSet.getType(type, index) == 28) {
                final short handle = GameState.playerStats.acquire((byte)5);
                this.context.frameSet.setHandle(type, index, handle);
            }
            else if (this.context.frameSet.getType(type, index) == 29) {
                final short handle = GameState.playerStats.acquire((byte)6);
                this.context.frameSet.setHandle(type, index, handle);
            }
            else if (this.context.frameSet.getType(type, index) == 1) {
                final short handle = GameState.playerStats.acquire((byte)7);
                this.context.frameSet.setHandle(type, index, handle);
            }
            else if (this.context.frameSet.getType(type, index) == 2) {
                final short handle = GameState.playerStats.acquire((byte)8);
                this.context.frameSet.setHandle(type, index, handle);
            }
            else if (this.context.frameSet.getType(type, index) == 3) {
                final short handle = GameState.playerStats.acquire((byte)9);
                this.context.frameSet.setHandle(type, index, handle);
            }
            else if (this.context.frameSet.getType(type, index) == 4) {
                final short handle = GameState.playerStats.acquire((byte)10);
                this.context.frameSet.setHandle(type, index, handle);
            }
            else if (this.context.frameSet.getType(type, index) == 5) {
                final short handle = GameState.playerStats.acquire((byte)11);
                this.context.frameSet.setHandle(type, index, handle);
            }
            else if (this.context.frameSet.getType(type, index) == 17 || this.context.frameSet.getType(type, index) == 16) {
                this.context.frameSet.setParam(type, index, (byte)3, this.frameIndices[slot]);
                this.context.frameSet.setParam(type, index, (byte)4, this.frameIndices[slot]);
                this.context.frameSet.setParam(type, index, (byte)8, this.scratch[slot]);
            }
        }
        else if (type == 10) {
            // Layer 10 seeds only params 3, 4 and 8 from the slot tables. Layer 0 does the same
            // only for subtypes 16 and 17. Neither layer acquires a handle.
            final byte slot = (byte)this.context.frameSet.getParam(type, index, (byte)2);
            this.context.frameSet.setParam(type, index, (byte)3, this.frameIndices[slot]);
            this.context.frameSet.setParam(type, index, (byte)4, this.frameIndices[slot]);
            this.context.frameSet.setParam(type, index, (byte)8, this.scratch[slot]);
        }
        else if (type == 0) {
            if (this.context.frameSet.getType(type, index) == 17 || this.context.frameSet.getType(type, index) == 16) {
                final byte slot = (byte)this.context.frameSet.getParam(type, index, (byte)2);
                this.context.frameSet.setParam(type, index, (byte)3, this.frameIndices[slot]);
                this.context.frameSet.setParam(type, index, (byte)4, this.frameIndices[slot]);
                this.context.frameSet.setParam(type, index, (byte)8, this.scratch[slot]);
            }
        }
    }

    @Override
    public void onExit(final byte type, final short index) {
        // A held handle is released and then replaced by -1, so a second exit for the same entity
        // releases nothing. Entities that never acquired a handle must read back -1 here.
        final short handle = this.context.frameSet.getHandle(type, index);
        if (handle != -1) {
            GameState.playerStats.release(handle);
            this.context.frameSet.setHandle(type, index, (short)(-1));
        }
    }
}
