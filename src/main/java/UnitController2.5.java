/*
 * Runs per-tick behaviour for units kept in context.frameSet, each addressed by a (layer, index)
 * pair whose state, per-unit value slots and position decide what happens this tick. Handlers mark
 * grid cells through context.viewport.setBulletSprite, damage the player through
 * GameState.player.applyDamage, grant items, gold or stat increases, and spawn or remove units.
 * The unit addressed by context.layerCount and context.mapId is the reference for every
 * comparison: its position, direction, state and terrain drive the reach checks and facing
 * choices. The three process methods share one order: stun handling, target refresh, slot
 * recording, mine trigger, hit checks, skill use, targeting, attack update, battle processing, and
 * then animator3.animate.
 */
import app.data.ItemData;
import app.motion.MotionCurve;
import app.anim.res.AnimListener;
import app.anim.res.GameScene;
import app.collections.MathUtil;

/**
 * Almost everything the handlers read comes from context and the static GameState, so context must
 * be assigned before any handler runs, or the first frameSet access throws a NullPointerException.
 */
public class UnitController2 implements AnimListener {

    short slotIndex;
    GameScene context;
    /**
     * Static, so one switch covers every instance; when false, the process methods skip
     * processBattle and instead reset some states to 0.
     */
    static boolean aiEnabled = true;
    byte currentState;
    public static int mapRows = 999;
    boolean pauseActive;
    byte remainingLives;
    /**
     * Final with no initializer, so Java requires every constructor to assign it exactly once.
     */
    final byte[][] directionTable;
    short[][] formationOffsets;
    short[] scratch;

    /**
     * In states 0 and 2, marks an eight-cell pattern around the unit once and then checks hits on
     * every tick; in state 3 it only moves the marker sprite, on frame 4.
     */
    private void advanceWave(byte layer, short index) {
        if (this.context.frameSet.getState(layer, index) != 0 && this.context.frameSet.getState(layer, index) != 2) {
            if (this.context.frameSet.getState(layer, index) == 3 && this.context.frameSet.getFrame(layer, index) == 4
                    && this.context.viewport.getCellsWide() == 0 && this.context.viewport.getSpawnCount() == 0) {
                // Runs only when getCellsWide and getSpawnCount are both 0, the same gate
                // handleSkillUse uses for its own moveSprite call.
                this.context.viewport.moveSprite(this.context.viewport.markerSprite, (byte)0, (byte)5, (short)8);
            }
        } else {
            // Slot 0 at 0 gates the marking; the block itself writes slot 7, not slot 0.
            if (this.context.frameSet.getValue(layer, index, (byte)0) == 0) {
                // checkWait turns the unit's x into a grid column and cellY turns its y into a
                // row; the later checks compare these against getGridWidth and getGridHeight.
                short ox = (short)this.context.viewport.checkWait(this.context.frameSet.getX(layer, index));
                short oy = (short)this.context.viewport.cellY(this.context.frameSet.getY(layer, index));
                // each cell is marked only when it lies inside the grid
                if (ox >= 0 && ox < this.context.viewport.getGridWidth() && oy >= 0 && oy < this.context.viewport.getGridHeight()) {
                    this.context.viewport.setBulletSprite(ox, oy, (byte)2);
                }
                // Example at the left edge: with ox = 0, ox - 1 is -1, which fails the >= 0 test,
                // so only the on-grid cells of the pattern are written.
                if (ox - 1 >= 0 && ox - 1 < this.context.viewport.getGridWidth() && oy >= 0 && oy < this.context.viewport.getGridHeight()) {
                    this.context.viewport.setBulletSprite((short)(ox - 1), oy, (byte)2);
                }
                if (ox >= 0 && ox < this.context.viewport.getGridWidth() && oy - 1 >= 0 && oy - 1 < this.context.viewport.getGridHeight()) {
                    this.context.viewport.setBulletSprite(ox, (short)(oy - 1), (byte)2);
                }
                if (ox - 1 >= 0 && ox - 1 < this.context.viewport.getGridWidth() && oy - 1 >= 0 && oy - 1 < this.context.viewport.getGridHeight()) {
                    this.context.viewport.setBulletSprite((short)(ox - 1), (short)(oy - 1), (byte)2);
                }
                // The pattern covers (0,0), (-1,0), (0,-1), (-1,-1), (1,-1), (1,-2), (-2,-1) and
                // (-2,-2) relative to (ox, oy), all with sprite value 2.
                if (ox + 1 >= 0 && ox + 1 < this.context.viewport.getGridWidth() && oy - 1 >= 0 && oy - 1 < this.context.viewport.getGridHeight()) {
                    this.context.viewport.setBulletSprite((short)(ox + 1), (short)(oy - 1), (byte)2);
                }
                if (ox + 1 >= 0 && ox + 1 < this.context.viewport.getGridWidth() && oy - 2 >= 0 && oy - 2 < this.context.viewport.getGridHeight()) {
                    this.context.viewport.setBulletSprite((short)(ox + 1), (short)(oy - 2), (byte)2);
                }
                // With ox = 1, ox - 2 is -1, so this cell and the next are skipped while the cells
                // nearer the unit are still marked.
                if (ox - 2 >= 0 && ox - 2 < this.context.viewport.getGridWidth() && oy - 1 >= 0 && oy - 1 < this.context.viewport.getGridHeight()) {
                    this.context.viewport.setBulletSprite((short)(ox - 2), (short)(oy - 1), (byte)2);
                }
                if (ox - 2 >= 0 && ox - 2 < this.context.viewport.getGridWidth() && oy - 2 >= 0 && oy - 2 < this.context.viewport.getGridHeight()) {
                    this.context.viewport.setBulletSprite((short)(ox - 2), (short)(oy - 2), (byte)2);
                }
                this.context.frameSet.setValue(layer, index, (byte)7, (short)1);
            }
            // Sits outside the slot-0 test, so hits are checked on every tick the unit spends in
            // state 0 or 2, not only on the tick it marks the cells.
            this.checkBulletHits(layer, index);
        }
    }

    /**
     * Deals one hit to the player when in sight, counts ticks in slot 7, may turn into a layer-5
     * unit every 31 ticks, and is removed once off-screen or when countDone reports 1.
     */
    private void tickCounter2(byte layer, short index) {
        if (this.context.frameSet.isActive(layer, index)) {
            // Slot 0 is set to 1 after the hit, so the player takes this damage at most once per
            // unit; slot 8 gives the amount and -1 is the code passed with it.
            if (this.context.frameSet.getValue(layer, index, (byte)0) == 0) {
                if (!GameState.player.locked && this.canSee(layer, index, (byte)0, this.context.layerCount, this.context.mapId, (byte)0)) {
                    GameState.player.applyDamage((short)this.context.frameSet.getValue(layer, index, (byte)8), (byte)-1);
                    this.context.frameSet.setValue(layer, index, (byte)0, (short)1);
                }
            }
            final short ticks = (short)(this.context.frameSet.getValue(layer, index, (byte)7) + 1);
            this.context.frameSet.setValue(layer, index, (byte)7, ticks);
            // The counter is reset when it passes 30. From 0 it reaches 31 on the 31st tick, so
            // the random roll runs once every 31 ticks.
            if (this.context.frameSet.getValue(layer, index, (byte)7) > 30) {
                this.context.frameSet.setValue(layer, index, (byte)7, (short)0);
                // The unit is replaced only when randomInRange(0, 3) returns 0; otherwise it keeps
                // counting from 0.
                if (MathUtil.randomInRange(0, 3) == 0) {
                    // The new unit takes this unit's x and y, and its slot 8 is set to 2 before
                    // the old unit is removed.
                    final short spawned = this.context.frameSet.spawnUnit((byte)5, (short)0, (byte)2, (byte)0, (short)this.context.frameSet.getX(layer, index), (short)this.context.frameSet.getY(layer, index), (short)0);
                    this.context.frameSet.setValue((byte)5, spawned, (byte)8, (short)2);
                    this.context.frameSet.removeUnit(layer, index);
                }
            }
        }
        // This test sits outside the isActive block, so inactive units are also removed once
        // countDone returns 1 or their y passes getScrollTarget() + SCREEN_HEIGHT.
        if (this.context.viewport.countDone(this.context.frameSet.getX(layer, index), this.context.frameSet.getY(layer, index)) == 1 || this.context.frameSet.getY(layer, index) > this.context.viewport.getScrollTarget() + GameScene.SCREEN_HEIGHT) {
            this.context.frameSet.removeUnit(layer, index);
        }
    }

    /**
     * Refreshes the target and checks hits, but only for an active unit in state 0 or 1; all other
     * states are left untouched.
     */
    private void handleIdleAction(byte layer, short index) {
        if (this.context.frameSet.isActive(layer, index) && (this.context.frameSet.getState(layer, index) == 0 || this.context.frameSet.getState(layer, index) == 1)) {
            this.updateBestTarget(layer, index);
            this.checkBulletHits(layer, index);
        }
    }

    /**
     * A state machine: state 2 waits until the reference is near, state 3 hits while in sight, and
     * states 5 and 6 hit on box overlap.
     */
    private void handleTargeting2(byte layer, short index) {
        if (this.context.frameSet.isActive(layer, index)) {
            if (this.context.frameSet.getState(layer, index) == 2) {
                // The difference is signed, so any reference to the right of the unit or fewer
                // than 48 units to its left triggers. Example: unit x 100 and reference x 60 give
                // 40, which triggers; reference x 40 gives 60, which does not. Subtype 13 never
                // leaves state 2 here.
                if (this.context.frameSet.getSubType(layer, index) != 13 && this.context.frameSet.getX(layer, index) - this.context.frameSet.getX(this.context.layerCount, this.context.mapId) < 48) {
                    // The layer-6 unit spawns at this unit's position, and the move to state 3
                    // stops this block from spawning again.
                    this.context.frameSet.spawnUnit((byte)6, (short)0, (byte)0, (byte)0, (short)this.context.frameSet.getX(layer, index), (short)this.context.frameSet.getY(layer, index), (short)0);
                    this.context.frameSet.setState(layer, index, (byte)3);
                }
            } else if (this.context.frameSet.getState(layer, index) == 3) {
                // Damage repeats on every tick the conditions hold; there is no once-only slot as
                // in tickCounter2.
                if (this.context.frameSet.getState(this.context.layerCount, this.context.mapId) != 4 && !GameState.player.locked && this.canSee(layer, index, (byte)0, this.context.layerCount, this.context.mapId, (byte)0)) {
                    GameState.player.applyDamage((short)this.context.frameSet.getValue(layer, index, (byte)8), (byte)2);
                    // Mode 3 is set only when this unit is right of the reference; otherwise its
                    // mode is left as it was.
                    if (this.context.frameSet.getX(layer, index) > this.context.frameSet.getX(this.context.layerCount, this.context.mapId)) {
                        this.context.frameSet.setMode(layer, index, (byte)3);
                    }
                }
            } else if ((this.context.frameSet.getState(layer, index) == 5 || this.context.frameSet.getState(layer, index) == 6) && this.context.frameSet.getState(this.context.layerCount, this.context.mapId) != 4 && !GameState.player.locked && this.overlaps(this.context.frameSet.getHp(layer, index, (byte)0), this.context.frameSet.getAtk(layer, index, (byte)0), this.context.frameSet.getDef(layer, index, (byte)0), this.context.frameSet.getEnergy(layer, index, (byte)0), this.context.frameSet.getBodyX(this.context.layerCount, this.context.mapId), this.context.frameSet.getBodyY(this.context.layerCount, this.context.mapId), this.context.frameSet.getBodyWidth(this.context.layerCount, this.context.mapId), this.context.frameSet.getSubState(this.context.layerCount, this.context.mapId))) {
                // The overlap test takes the four values this unit returns from getHp, getAtk,
                // getDef and getEnergy and the reference's body x, y, width and sub-state; it
                // applies only while the reference is not in state 4 and the player is not locked.
                GameState.player.applyDamage((short)this.context.frameSet.getValue(layer, index, (byte)8), (byte)2);
            }
        }
    }

    /**
     * States 1 and 12 mark a 2x2 core with sprite 6 and a ring of eight cells with 8 on every
     * tick. States 0, 6, 9, 15 and 18 mark a 3x2 core with 6 and a ring of ten cells with 8, and
     * only once.
     */
    private void markAttackArea(final byte layer, final short index) {
        if (this.context.frameSet.getState(layer, index) == 1 || this.context.frameSet.getState(layer, index) == 12) {
            final short ox = (short)this.context.viewport.checkWait(this.context.frameSet.getX(layer, index));
            final short oy = (short)this.context.viewport.cellY(this.context.frameSet.getY(layer, index));
            // The core spans columns ox-1..ox and rows oy..oy+1; the ring cells above, below, left
            // and right of it get value 8.
            this.context.viewport.setBulletSprite(ox, oy, (byte)6);
            this.context.viewport.setBulletSprite(ox, (short)(oy + 1), (byte)6);
            this.context.viewport.setBulletSprite((short)(ox - 1), oy, (byte)6);
            this.context.viewport.setBulletSprite((short)(ox - 1), (short)(oy + 1), (byte)6);
            this.context.viewport.setBulletSprite(ox, (short)(oy + 2), (byte)8);
            this.context.viewport.setBulletSprite((short)(ox - 1), (short)(oy + 2), (byte)8);
            this.context.viewport.setBulletSprite(ox, (short)(oy - 1), (byte)8);
            this.context.viewport.setBulletSprite((short)(ox - 1), (short)(oy - 1), (byte)8);
            this.context.viewport.setBulletSprite((short)(ox - 2), oy, (byte)8);
            this.context.viewport.setBulletSprite((short)(ox - 2), (short)(oy + 1), (byte)8);
            this.context.viewport.setBulletSprite((short)(ox + 1), oy, (byte)8);
            this.context.viewport.setBulletSprite((short)(ox + 1), (short)(oy + 1), (byte)8);
            // Hits are checked only while the player is not busy; damage from applyBombDamage is
            // the busy-player path instead.
            if (!GameState.player.isBusy) {
                this.checkBulletHits(layer, index);
            }
            // isActive is read again after checkBulletHits. Terrain 23 on the reference allows
            // bomb damage here even when the player is not busy, which the second branch does not
            // allow.
            if (this.context.frameSet.isActive(layer, index) && (GameState.player.isBusy || this.context.frameSet.getTerrain(this.context.layerCount, this.context.mapId) == 23)) {
                this.applyBombDamage(layer, index);
            }
        } else if (this.context.frameSet.getState(layer, index) == 0 || this.context.frameSet.getState(layer, index) == 6 || this.context.frameSet.getState(layer, index) == 9 || this.context.frameSet.getState(layer, index) == 15 || this.context.frameSet.getState(layer, index) == 18) {
            if (this.context.frameSet.getValue(layer, index, (byte)0) == 0) {
                final short ox = (short)this.context.viewport.checkWait(this.context.frameSet.getX(layer, index));
                final short oy = (short)this.context.viewport.cellY(this.context.frameSet.getY(layer, index));
                // Core is columns ox-1..ox+1 and rows oy..oy+1. The ring adds rows oy-1 and oy+2
                // over those columns plus columns ox-2 and ox+2 over the core rows.
                this.context.viewport.setBulletSprite(ox, oy, (byte)6);
                this.context.viewport.setBulletSprite(ox, (short)(oy + 1), (byte)6);
                this.context.viewport.setBulletSprite((short)(ox - 1), (short)(oy + 1), (byte)6);
                this.context.viewport.setBulletSprite((short)(ox - 1), oy, (byte)6);
                this.context.viewport.setBulletSprite((short)(ox + 1), (short)(oy + 1), (byte)6);
                this.context.viewport.setBulletSprite((short)(ox + 1), oy, (byte)6);
                this.context.viewport.setBulletSprite(ox, (short)(oy + 2), (byte)8);
                this.context.viewport.setBulletSprite((short)(ox - 1), (short)(oy + 2), (byte)8);
                this.context.viewport.setBulletSprite((short)(ox + 1), (short)(oy + 2), (byte)8);
                this.context.viewport.setBulletSprite(ox, (short)(oy - 1), (byte)8);
                this.context.viewport.setBulletSprite((short)(ox - 1), (short)(oy - 1), (byte)8);
                this.context.viewport.setBulletSprite((short)(ox + 1), (short)(oy - 1), (byte)8);
                this.context.viewport.setBulletSprite((short)(ox - 2), (short)(oy + 1), (byte)8);
                this.context.viewport.setBulletSprite((short)(ox - 2), oy, (byte)8);
                this.context.viewport.setBulletSprite((short)(ox + 2), (short)(oy + 1), (byte)8);
                this.context.viewport.setBulletSprite((short)(ox + 2), oy, (byte)8);
                // Slot 0 set to 1 keeps this larger pattern from being written again, while the
                // hit checks below still run on every tick.
                this.context.frameSet.setValue(layer, index, (byte)0, (short)1);
            }
            if (!GameState.player.isBusy) {
                this.checkBulletHits(layer, index);
            }
            if (this.context.frameSet.isActive(layer, index) && GameState.player.isBusy) {
                this.applyBombDamage(layer, index);
            }
        }
    }

    /**
     * Pickup handler: touching the reference collects it, while being within the wider mode-1
     * sight pulls its sprite toward the reference.
     */
    private void handleSpecialAbility(byte layer, short index) {
        if (this.context.frameSet.isActive(layer, index)) {
            if (this.canSee(layer, index, (byte)0, this.context.layerCount, this.context.mapId, (byte)0)) {
                // The item id is the state plus 15. Example: state 10 gives item 25, which is
                // added to the inventory; state 26 gives item 41, whose first stat value is added
                // to the player's stat at the key ItemData returns.
                final short itemId = (short)(this.context.frameSet.getState(layer, index) + 15);
                if (this.context.frameSet.getState(layer, index) < 26) {
                    GameState.inventory.addItem(itemId, (short)1);
                } else {
                    final short[] stats = GameState.playerStats.getStats(WeaponController.playerId);
                    final int statKey = ItemData.getStatKey(itemId, 0);
                    stats[statKey] += ItemData.getStatValue(itemId, 0);
                }
                // The bubble id is the state plus 5, so state 10 shows bubble 15; it is shown
                // before the unit is removed.
                GameState.bubble((byte)(this.context.frameSet.getState(layer, index) + 5), 0);
                this.context.frameSet.removeUnit(layer, index);
            } else if (this.canSee(layer, index, (byte)1, this.context.layerCount, this.context.mapId, (byte)0)) {
                // The target point is 10 above the reference's y, and 4 is passed as the last
                // argument to moveTo, so the pickup keeps moving each tick until the mode-0 check
                // succeeds.
                MotionCurve.moveTo(this.context.frameSet.getSprite(layer, index), (short)this.context.frameSet.getX(this.context.layerCount, this.context.mapId), (short)(this.context.frameSet.getY(this.context.layerCount, this.context.mapId) - 10), (short)4);
            }
        }
    }

    /**
     * Grants gold only in state 1 and, like handleSpecialAbility, pulls the sprite toward the
     * reference while it is in mode-1 sight.
     */
    private void applyGoldReward(final byte layer, final short index) {
        if (this.context.frameSet.getState(layer, index) == 1 && this.context.frameSet.isActive(layer, index)) {
            if (this.canSee(layer, index, (byte)0, this.context.layerCount, this.context.mapId, (byte)0)) {
                // Slot 12 is scaled by 100 for the gold but shown unscaled in the bubble. Example:
                // slot 12 = 3 adds 300 gold and passes 3 to bubble 44.
                GameState.inventory.gold += this.context.frameSet.getValue(layer, index, (byte)12) * 100;
                GameState.bubble((byte)44, this.context.frameSet.getValue(layer, index, (byte)12));
                this.context.frameSet.removeUnit(layer, index);
            } else if (this.canSee(layer, index, (byte)1, this.context.layerCount, this.context.mapId, (byte)0)) {
                MotionCurve.moveTo(this.context.frameSet.getSprite(layer, index), (short)this.context.frameSet.getX(this.context.layerCount, this.context.mapId), (short)(this.context.frameSet.getY(this.context.layerCount, this.context.mapId) - 10), (short)4);
            }
        }
    }

    /**
     * Applies the player's hit to this unit. It faces the unit by the reference's direction,
     * spawns hit effects, lowers slot 3 by stat 13 and calls applyAction with 0 while slot 3 stays
     * above 0 or 2 when it reaches 0. The second block repeats this for terrain 23, so both can
     * run in one call and lower slot 3 twice.
     */
    public void handleSkillUse(byte layer, short index) {
        if (this.canSee(layer, index, (byte)0, this.context.layerCount, this.context.mapId, (byte)1)) {
            // Direction maps to mode as follows: 1 gives 0, 0 gives 1, 2 gives 3, and any other
            // value gives 2.
            if (this.context.frameSet.getDir(this.context.layerCount, this.context.mapId) == 1) {
                this.context.frameSet.setMode(layer, index, (byte)0);
            } else if (this.context.frameSet.getDir(this.context.layerCount, this.context.mapId) == 0) {
                this.context.frameSet.setMode(layer, index, (byte)1);
            } else if (this.context.frameSet.getDir(this.context.layerCount, this.context.mapId) == 2) {
                this.context.frameSet.setMode(layer, index, (byte)3);
            } else {
                this.context.frameSet.setMode(layer, index, (byte)2);
            }
            if (this.context.viewport.getCellsWide() == 0 && this.context.viewport.getSpawnCount() == 0) {
                this.context.viewport.moveSprite(this.context.viewport.x, (byte)0, (byte)5, (short)5);
            }
            // The first spawn uses subtype 18 with a random variant from 0 to 2 and a jitter of up
            // to 10 on each axis around a point 20 above the unit. The second uses subtype 53 at
            // that exact point.
            this.context.frameSet.spawnUnit((byte)6, (short)18, (byte)MathUtil.randomInRange(0, 2), (byte)0, (short)(this.context.frameSet.getX(layer, index) + MathUtil.randomInRange(-10, 10)), (short)(this.context.frameSet.getY(layer, index) - 20 + MathUtil.randomInRange(-10, 10)), (short)0);
            this.context.frameSet.spawnUnit((byte)6, (short)53, (byte)0, (byte)0, (short)this.context.frameSet.getX(layer, index), (short)(this.context.frameSet.getY(layer, index) - 20), (short)0);
            final short damage = GameState.playerStats.getStats(WeaponController.playerId)[13];
            // Clamped so slot 3 never goes below 0. Example: slot 3 = 5 and damage 8 give -3,
            // which is stored as 0, so applyAction gets 2 and stat 142 is incremented.
            short remaining = (short)(this.context.frameSet.getValue(layer, index, (byte)3) - damage);
            if (remaining < 0) {
                remaining = 0;
            }
            this.context.frameSet.setValue(layer, index, (byte)3, remaining);
            if (this.context.frameSet.getValue(layer, index, (byte)3) > 0) {
                this.applyAction(layer, index, (byte)0);
            } else {
                this.applyAction(layer, index, (byte)2);
                // Stat 143 is incremented only for a defeat while the reference stands on terrain
                // 12; stat 142 counts every defeat in this block.
                if (this.context.frameSet.getTerrain(this.context.layerCount, this.context.mapId) == 12) {
                    final short[] stats = GameState.playerStats.getStats(WeaponController.playerId);
                    final int slot = 143;
                    ++stats[slot];
                }
                final short[] stats2 = GameState.playerStats.getStats(WeaponController.playerId);
                final int slot2 = 142;
                ++stats2[slot2];
            }
        }
        // Needs reference terrain 23, reference state 7 or 8, and sight using last argument 2 or
        // 3. This block spawns only the subtype-18 effect and never touches stat 143.
        if (this.context.frameSet.getTerrain(this.context.layerCount, this.context.mapId) == 23 && (this.context.frameSet.getState(this.context.layerCount, this.context.mapId) == 7 || this.context.frameSet.getState(this.context.layerCount, this.context.mapId) == 8) && (this.canSee(layer, index, (byte)0, this.context.layerCount, this.context.mapId, (byte)2) || this.canSee(layer, index, (byte)0, this.context.layerCount, this.context.mapId, (byte)3))) {
            if (this.context.frameSet.getDir(this.context.layerCount, this.context.mapId) == 1) {
                this.context.frameSet.setMode(layer, index, (byte)0);
            } else if (this.context.frameSet.getDir(this.context.layerCount, this.context.mapId) == 0) {
                this.context.frameSet.setMode(layer, index, (byte)1);
            } else if (this.context.frameSet.getDir(this.context.layerCount, this.context.mapId) == 2) {
                this.context.frameSet.setMode(layer, index, (byte)3);
            } else {
                this.context.frameSet.setMode(layer, index, (byte)2);
            }
            this.context.frameSet.spawnUnit((byte)6, (short)18, (byte)MathUtil.randomInRange(0, 2), (byte)0, (short)(this.context.frameSet.getX(layer, index) + MathUtil.randomInRange(-10, 10)), (short)(this.context.frameSet.getY(layer, index) - 20 + MathUtil.randomInRange(-10, 10)), (short)0);
            final short damage2 = GameState.playerStats.getStats(WeaponController.playerId)[13];
            short remaining2 = (short)(this.context.frameSet.getValue(layer, index, (byte)3) - damage2);
            if (remaining2 < 0) {
                remaining2 = 0;
            }
            this.context.frameSet.setValue(layer, index, (byte)3, remaining2);
            if (this.context.frameSet.getValue(layer, index, (byte)3) > 0) {
                this.applyAction(layer, index, (byte)0);
            } else {
                this.applyAction(layer, index, (byte)2);
                final short[] stats3 = GameState.playerStats.getStats(WeaponController.playerId);
                final int slot3 = 142;
                ++stats3[slot3];
            }
        }
    }

    /**
     * Turn handler. It adds a state-4 phase counter and checks hits only when slot 0 is 0, and
     * skill use runs after targeting here.
     */
    private void processUnitTurn(final byte layer, final short index) {
        if (this.context.frameSet.getValue(layer, index, (byte)0) != 3 && this.context.frameSet.isActive(layer, index)) {
            // While the player is stunned, each call zeroes slot 3, calls applyAction with 2 and
            // increments stat 142 for this unit.
            if (GameState.player.stunned) {
                this.context.frameSet.setValue(layer, index, (byte)3, (short)0);
                this.applyAction(layer, index, (byte)2);
                final short[] stats = GameState.playerStats.getStats(WeaponController.playerId);
                final int slot = 142;
                ++stats[slot];
            }
            this.updateBestTarget(layer, index);
            // Only one unit holds the player's target. The first unit processed that has line of
            // sight claims it, and only the unit that holds it can release it when its sight is
            // lost.
            if (!GameState.player.isTargeting) {
                if (this.checkLineOfSight(layer, index, (byte)0, this.context.layerCount, this.context.mapId, (byte)0)) {
                    GameState.player.targetId = index;
                    GameState.player.isTargeting = true;
                }
            } else if (GameState.player.targetId != -1 && GameState.player.targetId == index && !this.checkLineOfSight(layer, GameState.player.targetId, (byte)0, this.context.layerCount, this.context.mapId, (byte)0)) {
                GameState.player.targetId = -1;
                GameState.player.isTargeting = false;
            }
            // The unit's index is stored against whatever tilesAround returns for its current
            // position.
            this.recordSlot(this.tilesAround(layer, index), index);
            this.triggerMine(layer, index, true);
            if (this.context.frameSet.getValue(layer, index, (byte)0) == 0) {
                this.checkBulletHits(layer, index);
            }
            this.handleSkillUse(layer, index);
            this.updateEnemyAttack(layer, index);
        }
        if (this.context.frameSet.getState(layer, index) == 4) {
            // Slot 7 is incremented and stored on every tick in state 4. Example past 10: 11 (low
            // bits 3) gives phase 2, 12 (0) and 13 (1) give phase 1, and 14 and 15 give phase 2.
            final short ticks = (short)(this.context.frameSet.getValue(layer, index, (byte)7) + 1);
            // after ten ticks the phase alternates every two ticks
            if (ticks > 10) {
                if ((ticks & 0x3) == 0x2 || (ticks & 0x3) == 0x3) {
                    this.context.frameSet.setPhase(layer, index, (byte)2);
                } else {
                    this.context.frameSet.setPhase(layer, index, (byte)1);
                }
            }
            this.context.frameSet.setValue(layer, index, (byte)7, ticks);
        }
        // processBattle runs only for units whose slot 0 is 0. With AI off or a cutscene running,
        // states 1 and 5 fall back to 0 instead.
        if (aiEnabled && !CommandExecutor.cutsceneActive) {
            if (this.context.frameSet.getValue(layer, index, (byte)0) == 0) {
                GameState.battleSystem.processBattle(layer, index, this.context.layerCount, this.context.mapId);
            }
        } else if (this.context.frameSet.getState(layer, index) == 1 || this.context.frameSet.getState(layer, index) == 5) {
            this.context.frameSet.setState(layer, index, (byte)0);
        }
        // Runs unconditionally, so inactive units and units with slot 0 at 3 are still animated.
        GameState.animator3.animate(layer, index);
    }

    /**
     * Same flow as processUnitTurn, except checkBulletHits always runs, skill use comes before
     * targeting, there is no state-4 counter, and state 4 is also reset to 0 when AI is off.
     */
    private void processUnitMove(final byte layer, final short index) {
        if (this.context.frameSet.getValue(layer, index, (byte)0) != 3 && this.context.frameSet.isActive(layer, index)) {
            if (GameState.player.stunned) {
                this.context.frameSet.setValue(layer, index, (byte)3, (short)0);
                this.applyAction(layer, index, (byte)2);
                final short[] stats = GameState.playerStats.getStats(WeaponController.playerId);
                final int slot = 142;
                ++stats[slot];
            }
            this.updateBestTarget(layer, index);
            this.recordSlot(this.tilesAround(layer, index), index);
            this.triggerMine(layer, index, true);
            this.checkBulletHits(layer, index);
            this.handleSkillUse(layer, index);
            if (!GameState.player.isTargeting) {
                if (this.checkLineOfSight(layer, index, (byte)0, this.context.layerCount, this.context.mapId, (byte)0)) {
                    GameState.player.targetId = index;
                    GameState.player.isTargeting = true;
                }
            } else if (GameState.player.targetId != -1 && GameState.player.targetId == index && !this.checkLineOfSight(layer, GameState.player.targetId, (byte)0, this.context.layerCount, this.context.mapId, (byte)0)) {
                GameState.player.targetId = -1;
                GameState.player.isTargeting = false;
            }
            this.updateEnemyAttack(layer, index);
        }
        if (aiEnabled && !CommandExecutor.cutsceneActive) {
            if (this.context.frameSet.getValue(layer, index, (byte)0) == 0) {
                GameState.battleSystem.processBattle(layer, index, this.context.layerCount, this.context.mapId);
            }
        } else if (this.context.frameSet.getState(layer, index) == 1 || this.context.frameSet.getState(layer, index) == 5 || this.context.frameSet.getState(layer, index) == 4) {
            this.context.frameSet.setState(layer, index, (byte)0);
        }
        GameState.animator3.animate(layer, index);
    }

    /**
     * Same flow as processUnitTurn without the state-4 counter. It adds contact damage using
     * mode-1 sight, and only state 1 is reset when AI is off.
     */
    private void processUnitAttack(final byte layer, final short index) {
        if (this.context.frameSet.getValue(layer, index, (byte)0) != 3 && this.context.frameSet.isActive(layer, index)) {
            if (GameState.player.stunned) {
                this.context.frameSet.setValue(layer, index, (byte)3, (short)0);
                this.applyAction(layer, index, (byte)2);
                final short[] stats = GameState.playerStats.getStats(WeaponController.playerId);
                final int slot = 142;
                ++stats[slot];
            }
            this.updateBestTarget(layer, index);
            this.recordSlot(this.tilesAround(layer, index), index);
            this.triggerMine(layer, index, true);
            if (this.context.frameSet.getValue(layer, index, (byte)0) == 0) {
                this.checkBulletHits(layer, index);
            }
            this.handleSkillUse(layer, index);
            // Contact damage uses slot 8 as the amount and code 0, repeats on every tick the
            // player is unlocked and within sight, and is applied before targeting is updated.
            if (!GameState.player.locked && this.canSee(layer, index, (byte)1, this.context.layerCount, this.context.mapId, (byte)0)) {
                GameState.player.applyDamage((short)this.context.frameSet.getValue(layer, index, (byte)8), (byte)0);
            }
            if (!GameState.player.isTargeting) {
                if (this.checkLineOfSight(layer, index, (byte)0, this.context.layerCount, this.context.mapId, (byte)0)) {
                    GameState.player.targetId = index;
                    GameState.player.isTargeting = true;
                }
            } else if (GameState.player.targetId != -1 && GameState.player.targetId == index && !this.checkLineOfSight(layer, GameState.player.targetId, (byte)0, this.context.layerCount, this.context.mapId, (byte)0)) {
                GameState.player.targetId = -1;
                GameState.player.isTargeting = false;
            }
            this.updateEnemyAttack(layer, index);
        }
        if (aiEnabled && !CommandExecutor.cutsceneActive) {
            if (this.context.frameSet.getValue(layer, index, (byte)0) == 0) {
                GameState.battleSystem.processBattle(layer, index, this.context.layerCount, this.context.mapId);
            }
        } else if (this.context.frameSet.getState(layer, index) == 1) {
            this.context.frameSet.setState(layer, index, (byte)0);
        }
        GameState.animator3.animate(layer, index);
    }
}
