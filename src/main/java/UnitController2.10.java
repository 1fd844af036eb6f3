/*
 * Runs per-frame behaviour for sprite slots kept in context.frameSet, where each slot is addressed
 * by a group byte and an index and carries small numbered attributes. Attribute 3 works as health,
 * since hits subtract from it and the slot is killed at zero. Attribute 8 holds a damage amount,
 * and attributes 0, 1 and 7 hold state flags and a tick counter. The collision methods walk
 * another group's slot list with firstIndex, endIndex and nextIndex, test overlap through canSee,
 * then damage, kill or release slots. updateHero runs a timed two-state trigger, and paint flashes
 * a screen border while visible. All methods read context and the global player and stats objects,
 * so context must be set before any of them runs.
 */
import app.anim.res.AnimListener;
import app.anim.res.GameScene;
import app.collections.MathUtil;
import app.font.CanvasPainter;

public class UnitController2
implements AnimListener
{
    /**
     * Every slot, viewport and layer lookup goes through this scene, so it must be non-null before
     * any method here is called.
     */
    GameScene context;
    public static int limit = 999;

    boolean visible;
    byte facing;
    short anchorX;
    short anchorY;
    byte mode;
    byte[] lookupBytes;
    /**
     * clearCooldowns overwrites every entry with zero, so this array must be allocated before that
     * call.
     */
    short[] cooldowns;
    // Pins the slot to a screen position picked by its frame and, after 50 ticks, may randomly trigger it.
    private void updateHero(byte slotGroup, short slotIndex) {
        // Returning here freezes the tick counter and blocks the damage check below, so nothing
        // advances during a cutscene.
        if (CommandExecutor.cutsceneActive) {
            return;
        }
        // Attribute 0 is the trigger state: 0 means waiting and 1 means triggered.
        if (this.context.frameSet.getAttr(slotGroup, slotIndex, (byte)0) == 0) {
            // Frames 200 to 203 keep their own x and sit 40 below the viewport base y, 204 and 205
            // use the fixed x values 130 and 368, and 190 to 192 sit 30, 120 and 210 right of the
            // viewport base x. Any other frame is not moved.
            if (this.context.frameSet.getFrame(slotGroup, slotIndex) == 200 ||
                this.context.frameSet.getFrame(slotGroup, slotIndex) == 201 || 
                this.context.frameSet.getFrame(slotGroup, slotIndex) == 202 || 
                this.context.frameSet.getFrame(slotGroup, slotIndex) == 203) {
                this.context.frameSet.setPosition(slotGroup, slotIndex, (short)this.context.frameSet.getX(slotGroup, slotIndex), (short)(this.context.viewport.getBaseY() + 40));
            } else if (this.context.frameSet.getFrame(slotGroup, slotIndex) == 204) {
                this.context.frameSet.setPosition(slotGroup, slotIndex, (short)130, (short)this.context.viewport.getBaseY());
            } else if (this.context.frameSet.getFrame(slotGroup, slotIndex) == 205) {
                this.context.frameSet.setPosition(slotGroup, slotIndex, (short)368, (short)this.context.viewport.getBaseY());
            } else if (this.context.frameSet.getFrame(slotGroup, slotIndex) == 190) {
                this.context.frameSet.setPosition(slotGroup, slotIndex, (short)(this.context.viewport.getBaseX() + 30), (short)(this.context.viewport.getBaseY() + 40));
            } else if (this.context.frameSet.getFrame(slotGroup, slotIndex) == 191) {
                this.context.frameSet.setPosition(slotGroup, slotIndex, (short)(this.context.viewport.getBaseX() + 120), (short)(this.context.viewport.getBaseY() + 40));
            } else if (this.context.frameSet.getFrame(slotGroup, slotIndex) == 192) {
                this.context.frameSet.setPosition(slotGroup, slotIndex, (short)(this.context.viewport.getBaseX() + 210), (short)(this.context.viewport.getBaseY() + 40));
            }
            // Attribute 7 counts calls made while waiting.
            short tick = (short)(this.context.frameSet.getAttr(slotGroup, slotIndex, (byte)7) + 1);
            this.context.frameSet.setAttr(slotGroup, slotIndex, (byte)7, tick);
            // The counter first exceeds 50 on the 51st waiting call. A failed roll sets it back to
            // 0, so a roll happens once every 51 calls.
            if (this.context.frameSet.getAttr(slotGroup, slotIndex, (byte)7) > 50) {
                // A value drawn from randomInRange(0, 100) below 30 gives roughly a 30 percent
                // chance of triggering.
                if ((short)MathUtil.randomInRange(0, 100) < 30) {
                    this.context.frameSet.setAttr(slotGroup, slotIndex, (byte)0, (short)1);
                    this.context.frameSet.setAttr(slotGroup, slotIndex, (byte)7, (short)0);
                    // Clearing attribute 1 lets the damage check at the end deal one hit during
                    // this new trigger.
                    this.context.frameSet.setAttr(slotGroup, slotIndex, (byte)1, (short)0);
                    this.context.frameSet.resetAttr(slotGroup, slotIndex, (byte)1);
                    // The camera move starts only when the viewport has nothing waiting or
                    // pending, and it keeps the current posX.
                    if (this.context.viewport.getWait() == 0 && this.context.viewport.getPending() == 0) {
                        this.context.viewport.startMove(this.context.viewport.posX, (byte)5, (byte)5, (short)0);
                    }
                } else {
                    this.context.frameSet.setAttr(slotGroup, slotIndex, (byte)7, (short)0);
                }
            }
        } else if (this.context.frameSet.getAttr(slotGroup, slotIndex, (byte)0) == 1 && !this.context.frameSet.isActive(slotGroup, slotIndex)) {
            this.context.frameSet.setAttr(slotGroup, slotIndex, (byte)0, (short)0);
            this.context.frameSet.setAttr(slotGroup, slotIndex, (byte)7, (short)0);
            this.context.frameSet.setAttr(slotGroup, slotIndex, (byte)1, (short)0);
            this.context.viewport.resetCycle();
        }
        // Attribute 1 works as a latch: after one hit it stays 1 until the next state change
        // zeroes it, so overlap deals attribute 8 damage once per cycle. The target is the slot
        // addressed by context.layerCount and context.mapId.
        if (this.context.frameSet.getAttr(slotGroup, slotIndex, (byte)1) == 0 && !GameGlobals.player.sceneData && this.canSee(slotGroup, slotIndex, (byte)0, this.context.layerCount, this.context.mapId, (byte)0)) {
            GameGlobals.player.applyDamage(this.context.frameSet.getAttr(slotGroup, slotIndex, (byte)8), (byte)2);
            this.context.frameSet.setAttr(slotGroup, slotIndex, (byte)1, (short)1);
        }
    }

    private void idleUpdate(byte slotGroup, short slotIndex) {
    }
    // Blinking red border around the screen while visible.
    public void paint(CanvasPainter g) {
        if (!this.visible) {
            return;
        }
        // actionId runs 1 to 40 and then wraps to 0, and it only advances while the border is
        // visible.
        ++this.actionId;
        if (this.actionId > 40) {
            this.actionId = 0;
        }
        // The remainders 0 and 1 skip drawing and 2 and 3 draw, so the border shows for two calls
        // and hides for two. For example, actionId 6 draws and 8 skips.
        if (this.actionId % 4 == 0 || this.actionId % 4 == 1) {
            return;
        }
        g.setColor(16711680);
        // Each rectangle is inset one pixel and two pixels narrower than the last, which stacks
        // them into a three-pixel border.
        g.drawRect(0, 0, GameScene.SCREEN_WIDTH - 1, GameScene.SCREEN_HEIGHT - 1);
        g.drawRect(1, 1, GameScene.SCREEN_WIDTH - 3, GameScene.SCREEN_HEIGHT - 3);
        g.drawRect(2, 2, GameScene.SCREEN_WIDTH - 5, GameScene.SCREEN_HEIGHT - 5);
    }
    /**
     * Blink counter owned by paint.
     */
    byte actionId;
    public void clearCooldowns() {
        for (int i = 0; i < this.cooldowns.length; ++i) {
            this.cooldowns[i] = 0;
        }
    }
    public boolean checkBulletHits(byte slotGroup, short slotIndex) {
        boolean hit = false;
        // The starting value gives the catch block an index to print if firstIndex itself throws.
        short bi = 745;
        try {
            bi = this.context.frameSet.firstIndex((byte)4);
            // The loop scans the whole list and does not stop at the first hit.
            while (bi != this.context.frameSet.endIndex((byte)4)) {
                // Units of kind 19 or 21 react only to kind-0 entries, and they use canSee mode 1.
                if (this.context.frameSet.getKind(slotGroup, slotIndex) == 19 || this.context.frameSet.getKind(slotGroup, slotIndex) == 21) {
                    if (this.context.frameSet.getKind((byte)4, bi) == 0 && this.canSee(slotGroup, slotIndex, (byte)1, (byte)4, bi, (byte)0)) {
                        // The unit's attribute 5 names an index in group 0, and that slot's
                        // attribute 7 is increased by one per hit.
                        short count = this.context.frameSet.getAttr((byte)0, this.context.frameSet.getAttr(slotGroup, slotIndex, (byte)5), (byte)7);
                        this.context.frameSet.setAttr((byte)0, this.context.frameSet.getAttr(slotGroup, slotIndex, (byte)5), (byte)7, (short)(count + 1));
                        GameGlobals.player.bagSlots = -1;
                        GameGlobals.player.paused = false;
                        // The group 6 slot held in targetSlot is released, then set to -1 so the
                        // release happens only once.
                        if (GameGlobals.player.targetSlot != -1) {
                            this.context.frameSet.releaseSlot((byte)6, GameGlobals.player.targetSlot);
                            GameGlobals.player.targetSlot = -1;
                        }
                        // Kind 19 is removed, while kind 21 stays and has attribute 1 reset.
                        if (this.context.frameSet.getKind(slotGroup, slotIndex) == 19) {
                            this.context.frameSet.kill(slotGroup, slotIndex);
                        } else {
                            this.context.frameSet.resetAttr(slotGroup, slotIndex, (byte)1);
                        }
                        hit = true;
                    }
                } else if (this.context.frameSet.getKind(slotGroup, slotIndex) == 3) {
                    if (this.canSee(slotGroup, slotIndex, (byte)1, (byte)4, bi, (byte)0)) {
                        this.updateUnit(slotGroup, slotIndex, bi);
                        hit = true;
                    }
                } else if (this.canSee(slotGroup, slotIndex, (byte)0, (byte)4, bi, (byte)0)) {
                    this.updateUnit(slotGroup, slotIndex, bi);
                    hit = true;
                }
                bi = this.context.frameSet.nextIndex((byte)4, bi);
            }
        }
        catch (Exception e) {
            System.out.println(new StringBuffer("SEGameDefine.SPRITELAYER_HERO_BULLET::").append(bi).toString());
            e.printStackTrace();
        }
        return hit;
    }

    public boolean applyBombDamage(byte slotGroup, short slotIndex) {
        boolean hit = false;
        short bi = 745;
        try {
            bi = this.context.frameSet.firstIndex((byte)5);
            while (bi != this.context.frameSet.endIndex((byte)5)) {
                if (this.canSee(slotGroup, slotIndex, (byte)0, (byte)5, bi, (byte)0)) {
                    short hitValue;
                    if (this.context.frameSet.getKind((byte)5, bi) == 41) {
                        // A kind-41 entry with sub-kind 3 counts as a hit but deals no damage and
                        // is not released.
                        if (this.context.frameSet.getSubKind((byte)5, bi) != 3) {
                            hitValue = this.context.frameSet.getAttr((byte)5, bi, (byte)8);
                            // For example, health 20 hit by attribute 8 value 25 drops to -5, is
                            // clamped to 0, and the unit is killed.
                            this.context.frameSet.setAttr(slotGroup, slotIndex, (byte)3, (short)(this.context.frameSet.getAttr(slotGroup, slotIndex, (byte)3) - hitValue));
                            if (this.context.frameSet.getAttr(slotGroup, slotIndex, (byte)3) <= 0) {
                                this.context.frameSet.setAttr(slotGroup, slotIndex, (byte)3, (short)0);
                                this.context.frameSet.kill(slotGroup, slotIndex);
                            }
                            // Releasing the kind-41 entry makes it hit only once. Kind-0 entries
                            // below stay in place and can damage again on later calls while they
                            // overlap.
                            this.context.frameSet.releaseSlot((byte)5, bi);
                        }
                    } else if (this.context.frameSet.getKind((byte)5, bi) == 0) {
                        hitValue = this.context.frameSet.getAttr((byte)5, bi, (byte)8);
                        this.context.frameSet.setAttr(slotGroup, slotIndex, (byte)3, (short)(this.context.frameSet.getAttr(slotGroup, slotIndex, (byte)3) - hitValue));
                        if (this.context.frameSet.getAttr(slotGroup, slotIndex, (byte)3) <= 0) {
                            this.context.frameSet.setAttr(slotGroup, slotIndex, (byte)3, (short)0);
                            this.context.frameSet.kill(slotGroup, slotIndex);
                        }
                    }
                    // hit becomes true for any overlapping entry, even one that dealt no damage.
                    hit = true;
                }
                bi = this.context.frameSet.nextIndex((byte)5, bi);
            }
        }
        catch (Exception e) {
            System.out.println(new StringBuffer("SEGameDefine.SPRITELAYER_HERO_BULLET::").append(bi).toString());
            e.printStackTrace();
        }
        return hit;
    }

    public boolean triggerMine(byte slotGroup, short slotIndex, boolean withEffect) {
        short bi = 745;
        try {
            bi = this.context.frameSet.firstIndex((byte)9);
            while (bi != this.context.frameSet.endIndex((byte)9)) {
                // Only the first overlapping kind-41, sub-kind-10 entry is handled, because every
                // path inside returns at once.
                if (this.context.frameSet.getKind((byte)9, bi) == 41 && this.context.frameSet.getSubKind((byte)9, bi) == 10 && this.canSee(slotGroup, slotIndex, (byte)0, (byte)9, bi, (byte)0)) {
                    if (withEffect) {
                        short itemId = 0;
                        // Stats slot 108 picks the spawned entry type: 1 or 2 gives 5, 3 or 4
                        // gives 12, and 5 gives 13. Any other value spawns nothing.
                        if (GameGlobals.playerStats.getStats(Player.playerId)[108] == 1 || GameGlobals.playerStats.getStats(Player.playerId)[108] == 2) {
                            itemId = this.context.frameSet.spawnEntry((byte)4, (short)0, (byte)5, (byte)0, (short)this.context.frameSet.getX((byte)9, bi), (short)this.context.frameSet.getY((byte)9, bi), (short)0);
                        } else if (GameGlobals.playerStats.getStats(Player.playerId)[108] == 3 || GameGlobals.playerStats.getStats(Player.playerId)[108] == 4) {
                            itemId = this.context.frameSet.spawnEntry((byte)4, (short)0, (byte)12, (byte)0, (short)this.context.frameSet.getX((byte)9, bi), (short)this.context.frameSet.getY((byte)9, bi), (short)0);
                        } else if (GameGlobals.playerStats.getStats(Player.playerId)[108] == 5) {
                            itemId = this.context.frameSet.spawnEntry((byte)4, (short)0, (byte)13, (byte)0, (short)this.context.frameSet.getX((byte)9, bi), (short)this.context.frameSet.getY((byte)9, bi), (short)0);
                        }
                        // Damage is stats[109] plus stats[109] shifted right by stats[126]. For
                        // example, 40 with a shift of 2 gives 40 + 10 = 50. The zero check keeps a
                        // shift of 0 from doubling the value.
                        this.context.frameSet.setAttr((byte)4, itemId, (byte)8, (short)(GameGlobals.playerStats.getStats(Player.playerId)[109] + (GameGlobals.playerStats.getStats(Player.playerId)[126] == 0 ? 0 : GameGlobals.playerStats.getStats(Player.playerId)[109] >> GameGlobals.playerStats.getStats(Player.playerId)[126])));
                        this.context.frameSet.releaseSlot((byte)9, bi);
                        return true;
                    }
                    // Without the effect, the mine is simply removed and still counts as
                    // triggered.
                    this.context.frameSet.releaseSlot((byte)9, bi);
                    return true;
                }


                bi = this.context.frameSet.nextIndex((byte)9, bi);
            }
        }
        catch (Exception e) {
            System.out.println(new StringBuffer("SEGameDefine.SPRITELAYER_BOMB_MINE:").append(bi).toString());
            e.printStackTrace();
        }
        return false;
    }
    public void updateEnemyAttack(byte slotGroup, short slotIndex) {
        // The body runs only while finalFlag is set, and then only on every fifth tick.
        if (GameGlobals.player.finalFlag && GameGlobals.player.tickCount % 5 == 0) {
            // i is always 0, so only parameter set 0 of the unit is tested.
            int i = 0;
            // The first rectangle belongs to the slot at context.layerCount and context.mapId. Its
            // tile index selects an x,y pair from offsetX and offsetY, both added to the slot
            // position, and a width,height pair from sizes.
            if (this.triggerArea(this.context.frameSet.getX(this.context.layerCount, this.context.mapId) + GameGlobals.player.offsetX[this.context.frameSet.getTileIndex(this.context.layerCount, this.context.mapId) * 2] + GameGlobals.player.offsetY[this.context.frameSet.getTileIndex(this.context.layerCount, this.context.mapId) * 2], this.context.frameSet.getY(this.context.layerCount, this.context.mapId) + GameGlobals.player.offsetX[this.context.frameSet.getTileIndex(this.context.layerCount, this.context.mapId) * 2 + 1] + GameGlobals.player.offsetY[this.context.frameSet.getTileIndex(this.context.layerCount, this.context.mapId) * 2 + 1], GameGlobals.player.sizes[this.context.frameSet.getTileIndex(this.context.layerCount, this.context.mapId) * 2], GameGlobals.player.sizes[this.context.frameSet.getTileIndex(this.context.layerCount, this.context.mapId) * 2 + 1], this.context.frameSet.getParamA(slotGroup, slotIndex, (byte)i), this.context.frameSet.getParamB(slotGroup, slotIndex, (byte)i), this.context.frameSet.getParamC(slotGroup, slotIndex, (byte)i), this.context.frameSet.getParamD(slotGroup, slotIndex, (byte)i))) {
                if (this.context.frameSet.getKind(slotGroup, slotIndex) == 42) {
                    // A kind-42 unit is switched to state 1 unless its attribute 1 equals 10, and
                    // its counter is always cleared.
                    if (this.context.frameSet.getAttr(slotGroup, slotIndex, (byte)1) != 10) {
                        this.context.frameSet.setAttr(slotGroup, slotIndex, (byte)0, (short)1);
                    }
                    this.context.frameSet.setAttr(slotGroup, slotIndex, (byte)7, (short)0);
                } else {
                    // The spawned group 6 entry is placed at the group 1 slot with this index,
                    // moved 20 up and jittered by up to 10 on each axis. Its variant comes from
                    // randomInRange(0, 2).
                    this.context.frameSet.spawnEntry((byte)6, (short)18, (byte)MathUtil.randomInRange(0, 2), (byte)0, (short)(this.context.frameSet.getX((byte)1, slotIndex) + MathUtil.randomInRange(-10, 10)), (short)(this.context.frameSet.getY((byte)1, slotIndex) - 20 + MathUtil.randomInRange(-10, 10)), (short)0);
                    // stats[65] is the crit threshold for the roll. For example, 25 doubles the
                    // damage about a quarter of the time.
                    short damage = GameGlobals.playerStats.getStats(Player.playerId)[61];
                    // Critical hit doubles the damage.
                    if (MathUtil.randomInRange(0, 100) <= GameGlobals.playerStats.getStats(Player.playerId)[65]) {
                        damage += damage;
                    }
                    this.context.frameSet.setAttr(slotGroup, slotIndex, (byte)3, (short)(this.context.frameSet.getAttr(slotGroup, slotIndex, (byte)3) - damage));
                    // For example, health 30 hit by a doubled 20 (40) drops to -10, is clamped to
                    // 0, and takes state 2 and the weapon-use update.
                    if (this.context.frameSet.getAttr(slotGroup, slotIndex, (byte)3) > 0) {
                        this.setUnitState(slotGroup, slotIndex, (byte)0);
                    } else {
                        this.context.frameSet.setAttr(slotGroup, slotIndex, (byte)3, (short)0);
                        this.setUnitState(slotGroup, slotIndex, (byte)2);
                        GameGlobals.player.addWeaponUse(-2, 0);
                    }
                }
            }
        }
    }
}
