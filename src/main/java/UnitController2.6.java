/*
 * Runs the per-frame behaviour of units in the context's frameSet, each addressed by the pair
 * byId2 and byId. Most update methods start with a shared prelude: refresh the best target, settle
 * a pending kill, record nearby tiles, check bullet hits and skills, and keep Globals.player's
 * lock-on slot in step. Then, while aiEnabled holds and no cutscene is active, they advance a
 * phase machine whose phase is state slot 0 and whose frame counter is slot 7. A phase change
 * resets slot 7 to zero, writes a new slot 0 value and usually a new setState value. The unit
 * addressed by context.layerCount and context.mapId is the reference point for facing, effects,
 * damage boxes and distance checks.
 */
import game.core.path.PathMover;
import app.anim.res.AnimListener;
import app.anim.res.GameScene;
import app.collections.MathUtil;

/**
 * One instance serves every unit it is asked to update, so its fields are shared across all of
 * those units rather than kept per unit.
 */
public class UnitController2
implements AnimListener {
    byte facing;
    /**
     * Supplies frameSet, the viewport and the reference unit's address; every method dereferences
     * it at once, so it must be set before any update runs.
     */
    GameScene context;
    /**
     * Only moveTowardTarget sets this, to true, when a unit reaches or gives up on its chosen
     * position; nothing here sets it back to false.
     */
    boolean visible;
    /**
     * Written in moveTowardTarget phase 2 from the reference unit's position, with Y raised by 20,
     * and used as the spawn point of an effect.
     */
    short anchorX;
    short anchorY;
    /**
     * Overwritten whenever any unit picks a destination in moveTowardTarget. Two units in phase 1
     * at once both compare against the most recent pick.
     */
    short targetX;
    short targetY;
    /**
     * Read as rows of {x, y}. moveTowardTarget indexes it with MathUtil.randomInRange(0, 3), so it
     * needs a row for every value that call can return.
     */
    short[][] panelPositions;
    /**
     * Gates every phase machine here; being static, it switches all instances at once. The static
     * block starts it at true.
     */
    static boolean aiEnabled;
    public static int limit;
    byte actionId;
    byte mode;
    short[] scratch;
    short[] cooldowns;
    short[] frameIndices;

    /**
     * Full update for one unit. The prelude runs only when slot 0 is not 3, the kind is not 6 and
     * canAct allows it. After that, AI either drives the battle system or resets certain kinds,
     * and the animation always advances.
     */
    private void updateUnit2(byte byId2, short byId) {
        if (this.context.frameSet.getState(byId2, byId, (byte)0) != 3 && this.context.frameSet.getKind(byId2, byId) != 6 && this.context.frameSet.canAct(byId2, byId)) {
            this.updateBestTarget(byId2, byId);
            // A pending kill empties slot 3, plays action 2 and adds one to stat 142 of the
            // current player. This happens before the tile, mine and hit checks in the same frame.
            if (Globals.player.hasKill) {
                this.context.frameSet.applyMove(byId2, byId, (byte)3, (short)0);
                this.applyAction(byId2, byId, (byte)2);
                Globals.playerStats.getStats(Player.playerId)[142]++;
            }
            // tilesAround is computed from this unit and passed straight to recordSlot together
            // with byId.
            this.recordSlot(this.tilesAround(byId2, byId), byId);
            this.triggerMine(byId2, byId, true);
            // Bullet hits are tested only while the unit sits in phase 0.
            if (this.context.frameSet.getState(byId2, byId, (byte)0) == 0) {
                this.checkBulletHits(byId2, byId);
            }
            this.handleSkillUse(byId2, byId);
            // Lock-on: with no target held, the first unit that passes canLockOn claims
            // Globals.player.targetSlot. With a target held, only the unit owning that slot can
            // release it, and only by failing canLockOn.
            if (!Globals.player.hasTarget) {
                if (this.canLockOn(byId2, byId, (byte)0, this.context.layerCount, this.context.mapId, (byte)0)) {
                    Globals.player.targetSlot = byId;
                    Globals.player.hasTarget = true;
                }
            } else if (Globals.player.targetSlot != -1 && Globals.player.targetSlot == byId && !this.canLockOn(byId2, Globals.player.targetSlot, (byte)0, this.context.layerCount, this.context.mapId, (byte)0)) {
                Globals.player.targetSlot = -1;
                Globals.player.hasTarget = false;
            }
            // Contact damage fires only while slot 1 is zero. The amount comes from slot 8, with
            // damage kind 2. Setting slot 1 to 1 at the end blocks this branch on later frames
            // until something else clears the slot.
            if (this.context.frameSet.getState(byId2, byId, (byte)1) == 0 && !Globals.player.isBusy && this.canSee(byId2, byId, (byte)1, this.context.layerCount, this.context.mapId, (byte)0)) {
                Globals.player.applyDamage(this.context.frameSet.getState(byId2, byId, (byte)8), (byte)2);
                // The unit's group picks the reference unit's new direction: group 1 gives 0,
                // group 0 gives 1, group 2 gives 3, and any other group gives 2.
                if (this.context.frameSet.getGroup(byId2, byId) == 1) {
                    this.context.frameSet.setDirection(this.context.layerCount, this.context.mapId, (byte)0);
                } else if (this.context.frameSet.getGroup(byId2, byId) == 0) {
                    this.context.frameSet.setDirection(this.context.layerCount, this.context.mapId, (byte)1);
                } else if (this.context.frameSet.getGroup(byId2, byId) == 2) {
                    this.context.frameSet.setDirection(this.context.layerCount, this.context.mapId, (byte)3);
                } else {
                    this.context.frameSet.setDirection(this.context.layerCount, this.context.mapId, (byte)2);
                }
                this.context.frameSet.applyMove(byId2, byId, (byte)1, (short)1);
            }
            this.updateEnemyAttack(byId2, byId);
        }
        // With AI on and no cutscene, only phase-0 units reach the battle system.
        if (aiEnabled && !GameFlags.cutsceneActive) {
            if (this.context.frameSet.getState(byId2, byId, (byte)0) == 0) {
                Globals.battleSystem.updateBattle(byId2, byId, this.context.layerCount, this.context.mapId);
            }
        } else if (this.context.frameSet.getKind(byId2, byId) == 1 || this.context.frameSet.getKind(byId2, byId) == 2 || this.context.frameSet.getKind(byId2, byId) == 3) {
            this.context.frameSet.setState(byId2, byId, (byte)0);
        }
        // The animation advances every call, even when the prelude was skipped.
        Globals.animator3.updateAnim(byId2, byId);
    }

    /**
     * Counts slot 7 up on each AI frame. setState 2 is applied once the count passes 100, or as
     * soon as canSee succeeds or the viewport contains the unit, which contains reports as 1. Slot
     * 7 is never reset here, so past 100 setState 2 is reapplied every frame. The unit then turns
     * toward the reference unit.
     */
    private void tickCounter(byte byId2, short byId) {
        if (aiEnabled && !GameFlags.cutsceneActive) {
            this.context.frameSet.applyMove(byId2, byId, (byte)7, (short)(this.context.frameSet.getState(byId2, byId, (byte)7) + 1));
            if (this.context.frameSet.getState(byId2, byId, (byte)7) > 100) {
                this.context.frameSet.setState(byId2, byId, (byte)2);
            }
            if (this.canSee(byId2, byId, (byte)0, this.context.layerCount, this.context.mapId, (byte)0) || this.context.viewport.contains(this.context.frameSet.getX(byId2, byId), this.context.frameSet.getY(byId2, byId)) == 1) {
                this.context.frameSet.setState(byId2, byId, (byte)2);
            }
            this.setFacingToward(byId2, byId, this.context.layerCount, this.context.mapId);
        }
    }

    /**
     * Kind 4 units only cycle their animation from slot 7. Every other kind runs the prelude and
     * an attack cycle through phases 0, 1, 2 and 5.
     */
    private void updateStep(byte byId2, short byId) {
        if (this.context.frameSet.getKind(byId2, byId) == 4) {
            // Example: slot 7 = 13 gives s = 14, and 14 & 3 = 2, so anim 2 is set. Low bits 0 and
            // 1 give anim 1 and low bits 2 and 3 give anim 2, so above 10 the animation switches
            // every two frames. Up to 10 it is left as it was.
            short s = (short)(this.context.frameSet.getState(byId2, byId, (byte)7) + 1);
            if (s > 10) {
                if ((s & 3) == 2 || (s & 3) == 3) {
                    this.context.frameSet.setAnim(byId2, byId, (byte)2);
                } else {
                    this.context.frameSet.setAnim(byId2, byId, (byte)1);
                }
            }
            this.context.frameSet.applyMove(byId2, byId, (byte)7, s);
        } else {
            // The best target is refreshed even when canAct fails, unlike in updateUnit2, where it
            // sits inside the guard.
            this.updateBestTarget(byId2, byId);
            if (this.context.frameSet.canAct(byId2, byId)) {
                if (Globals.player.hasKill) {
                    this.context.frameSet.applyMove(byId2, byId, (byte)3, (short)0);
                    this.applyAction(byId2, byId, (byte)2);
                    Globals.playerStats.getStats(Player.playerId)[142]++;
                }
                // The order differs from updateUnit2: there is no mine trigger, bullet hits are
                // checked in every phase, and updateEnemyAttack runs before the lock-on check.
                this.recordSlot(this.tilesAround(byId2, byId), byId);
                this.checkBulletHits(byId2, byId);
                this.handleSkillUse(byId2, byId);
                this.updateEnemyAttack(byId2, byId);
                if (!Globals.player.hasTarget) {
                    if (this.canLockOn(byId2, byId, (byte)0, this.context.layerCount, this.context.mapId, (byte)0)) {
                        Globals.player.targetSlot = byId;
                        Globals.player.hasTarget = true;
                    }
                } else if (Globals.player.targetSlot != -1 && Globals.player.targetSlot == byId && !this.canLockOn(byId2, Globals.player.targetSlot, (byte)0, this.context.layerCount, this.context.mapId, (byte)0)) {
                    Globals.player.targetSlot = -1;
                    Globals.player.hasTarget = false;
                }
                // Phase 0 idles for 100 frames, then enters phase 1, takes aim and sets setState
                // 5. Phase 1 waits 20 frames, then enters phase 2 with setState 6. Phase 5 waits
                // 30 frames, then takes fresh aim in phase 1.
                if (aiEnabled && !GameFlags.cutsceneActive) {
                    if (this.context.frameSet.getState(byId2, byId, (byte)0) == 0) {
                        this.context.frameSet.applyMove(byId2, byId, (byte)7, (short)(this.context.frameSet.getState(byId2, byId, (byte)7) + 1));
                        if (this.context.frameSet.getState(byId2, byId, (byte)7) > 100) {
                            this.context.frameSet.applyMove(byId2, byId, (byte)7, (short)0);
                            this.context.frameSet.applyMove(byId2, byId, (byte)0, (short)1);
                            this.context.frameSet.setState(byId2, byId, (byte)5);
                            this.setFacingToward(byId2, byId, this.context.layerCount, this.context.mapId);
                            // The effect appears 20 above the reference unit. That same point is
                            // stored in slots 9 and 10, so the later hit test uses where the
                            // reference unit stood when aim was taken, not where it stands when
                            // the strike resolves.
                            this.context.frameSet.spawnEffect((byte)6, (short)20, (byte)4, (byte)0, (short)this.context.frameSet.getX(this.context.layerCount, this.context.mapId), (short)(this.context.frameSet.getY(this.context.layerCount, this.context.mapId) - 20), (short)0);
                            this.context.frameSet.applyMove(byId2, byId, (byte)9, (short)this.context.frameSet.getX(this.context.layerCount, this.context.mapId));
                            this.context.frameSet.applyMove(byId2, byId, (byte)10, (short)(this.context.frameSet.getY(this.context.layerCount, this.context.mapId) - 20));
                        }
                    } else if (this.context.frameSet.getState(byId2, byId, (byte)0) == 1) {
                        this.context.frameSet.applyMove(byId2, byId, (byte)7, (short)(this.context.frameSet.getState(byId2, byId, (byte)7) + 1));
                        if (this.context.frameSet.getState(byId2, byId, (byte)7) > 20) {
                            this.context.frameSet.applyMove(byId2, byId, (byte)7, (short)0);
                            this.context.frameSet.applyMove(byId2, byId, (byte)0, (short)2);
                            this.context.frameSet.setState(byId2, byId, (byte)6);
                        }
                    } else if (this.context.frameSet.getState(byId2, byId, (byte)0) == 2) {
                        // Phase 2 resolves only for kind 6 with flag 1; other kinds stay in phase
                        // 2 until something outside this method moves them.
                        if (this.context.frameSet.getKind(byId2, byId) == 6 && this.context.frameSet.getFlag(byId2, byId) == 1) {
                            // The stored point is tested against a box built from the reference
                            // unit's edges and target values. Inside, the reference takes slot-8
                            // damage of kind 0. Outside, an effect spawns at the point instead.
                            if (MathUtil.inRect(this.context.frameSet.getState(byId2, byId, (byte)9), this.context.frameSet.getState(byId2, byId, (byte)10), this.context.frameSet.getLeftEdge(this.context.layerCount, this.context.mapId, 0), this.context.frameSet.getTopEdge(this.context.layerCount, this.context.mapId, 0), this.context.frameSet.getTargetY(this.context.layerCount, this.context.mapId, 0), this.context.frameSet.getTargetX(this.context.layerCount, this.context.mapId, 0))) {
                                Globals.player.applyDamage(this.context.frameSet.getState(byId2, byId, (byte)8), (byte)0);
                            } else {
                                this.context.frameSet.spawnEffect((byte)6, (short)18, (byte)2, (byte)0, this.context.frameSet.getState(byId2, byId, (byte)9), this.context.frameSet.getState(byId2, byId, (byte)10), (short)0);
                            }
                            // Phase 3 is where the cycle stops; this method has no branch that
                            // leaves it.
                            this.context.frameSet.applyMove(byId2, byId, (byte)0, (short)3);
                        }
                    } else if (this.context.frameSet.getState(byId2, byId, (byte)0) == 5) {
                        this.context.frameSet.applyMove(byId2, byId, (byte)7, (short)(this.context.frameSet.getState(byId2, byId, (byte)7) + 1));
                        if (this.context.frameSet.getState(byId2, byId, (byte)7) > 30) {
                            this.context.frameSet.applyMove(byId2, byId, (byte)7, (short)0);
                            this.context.frameSet.applyMove(byId2, byId, (byte)0, (short)1);
                            this.context.frameSet.setState(byId2, byId, (byte)5);
                            this.context.frameSet.spawnEffect((byte)6, (short)20, (byte)4, (byte)0, (short)this.context.frameSet.getX(this.context.layerCount, this.context.mapId), (short)(this.context.frameSet.getY(this.context.layerCount, this.context.mapId) - 20), (short)0);
                            this.context.frameSet.applyMove(byId2, byId, (byte)9, (short)this.context.frameSet.getX(this.context.layerCount, this.context.mapId));
                            this.context.frameSet.applyMove(byId2, byId, (byte)10, (short)(this.context.frameSet.getY(this.context.layerCount, this.context.mapId) - 20));
                        }
                    }
                } else {
                    // With AI off or a cutscene running, the counter resets and the phase becomes
                    // 1. When AI resumes, the unit therefore starts at the 20-frame windup rather
                    // than the 100-frame idle.
                    this.context.frameSet.applyMove(byId2, byId, (byte)7, (short)0);
                    this.context.frameSet.applyMove(byId2, byId, (byte)0, (short)1);
                }
            } else {
                // A unit that cannot act is also reset to phase 1, and its setState returns to 0.
                this.context.frameSet.applyMove(byId2, byId, (byte)7, (short)0);
                this.context.frameSet.applyMove(byId2, byId, (byte)0, (short)1);
                this.context.frameSet.setState(byId2, byId, (byte)0);
            }
        }
    }

    /**
     * Same prelude as updateUnit2 without the kind-6 exclusion, plus an aim step for kind 5. The
     * AI branch here checks only aiEnabled, so it keeps running during cutscenes.
     */
    private void updateMovement(byte byId2, short byId) {
        if (this.context.frameSet.getState(byId2, byId, (byte)0) != 3 && this.context.frameSet.canAct(byId2, byId)) {
            this.updateBestTarget(byId2, byId);
            if (Globals.player.hasKill) {
                this.context.frameSet.applyMove(byId2, byId, (byte)3, (short)0);
                this.applyAction(byId2, byId, (byte)2);
                Globals.playerStats.getStats(Player.playerId)[142]++;
            }
            this.recordSlot(this.tilesAround(byId2, byId), byId);
            this.triggerMine(byId2, byId, true);
            if (this.context.frameSet.getState(byId2, byId, (byte)0) == 0) {
                this.checkBulletHits(byId2, byId);
            }
            // A kind 5 unit with flag 1 re-spawns the aim effect and rewrites the aim point in
            // slots 9 and 10 on every frame the condition holds.
            if (this.context.frameSet.getKind(byId2, byId) == 5 && this.context.frameSet.getFlag(byId2, byId) == 1) {
                this.context.frameSet.spawnEffect((byte)6, (short)20, (byte)4, (byte)0, (short)this.context.frameSet.getX(this.context.layerCount, this.context.mapId), (short)(this.context.frameSet.getY(this.context.layerCount, this.context.mapId) - 20), (short)0);
                this.context.frameSet.applyMove(byId2, byId, (byte)9, (short)this.context.frameSet.getX(this.context.layerCount, this.context.mapId));
                this.context.frameSet.applyMove(byId2, byId, (byte)10, (short)(this.context.frameSet.getY(this.context.layerCount, this.context.mapId) - 20));
            }
            this.handleSkillUse(byId2, byId);
            if (!Globals.player.hasTarget) {
                if (this.canLockOn(byId2, byId, (byte)0, this.context.layerCount, this.context.mapId, (byte)0)) {
                    Globals.player.targetSlot = byId;
                    Globals.player.hasTarget = true;
                }
            } else if (Globals.player.targetSlot != -1 && Globals.player.targetSlot == byId && !this.canLockOn(byId2, Globals.player.targetSlot, (byte)0, this.context.layerCount, this.context.mapId, (byte)0)) {
                Globals.player.targetSlot = -1;
                Globals.player.hasTarget = false;
            }
            this.updateEnemyAttack(byId2, byId);
        }
        // Unlike updateStep, kind 4 switches animation from the first tick, with no threshold.
        // Slot 7 = 5 gives s = 6, and 6 & 3 = 2, so anim 2.
        if (this.context.frameSet.getKind(byId2, byId) == 4) {
            short s = (short)(this.context.frameSet.getState(byId2, byId, (byte)7) + 1);
            if ((s & 3) == 2 || (s & 3) == 3) {
                this.context.frameSet.setAnim(byId2, byId, (byte)2);
            } else {
                this.context.frameSet.setAnim(byId2, byId, (byte)1);
            }
            this.context.frameSet.applyMove(byId2, byId, (byte)7, s);
        }
        if (aiEnabled) {
            if (this.context.frameSet.getState(byId2, byId, (byte)0) == 0) {
                Globals.battleSystem.updateBattle(byId2, byId, this.context.layerCount, this.context.mapId);
            }
        } else if (this.context.frameSet.getKind(byId2, byId) == 1 || this.context.frameSet.getKind(byId2, byId) == 6 || this.context.frameSet.getKind(byId2, byId) == 5) {
            this.context.frameSet.setState(byId2, byId, (byte)0);
        }
        Globals.animator3.updateAnim(byId2, byId);
    }

    /**
     * Slot 3 at zero or below ends the call at once. Such a unit gets no prelude, no phase update
     * and no animation.
     */
    private void updateTimers(byte byId2, short byId) {
        if (this.context.frameSet.getState(byId2, byId, (byte)3) <= 0) {
            return;
        }
        if (this.context.frameSet.canAct(byId2, byId)) {
            if (Globals.player.hasKill) {
                this.context.frameSet.applyMove(byId2, byId, (byte)3, (short)0);
                this.applyAction(byId2, byId, (byte)2);
                Globals.playerStats.getStats(Player.playerId)[142]++;
            }
            this.recordSlot(this.tilesAround(byId2, byId), byId);
            this.updateBestTarget(byId2, byId);
            this.triggerMine(byId2, byId, true);
            this.checkBulletHits(byId2, byId);
            // When canSee passes with the last argument 1, an effect spawns at a random offset of
            // up to 10 pixels each way around a point 20 above the unit, and slot 3 is then
            // reduced.
            if (this.canSee(byId2, byId, (byte)0, this.context.layerCount, this.context.mapId, (byte)1)) {
                this.context.frameSet.spawnEffect((byte)6, (short)18, (byte)MathUtil.randomInRange(0, 2), (byte)0, (short)(this.context.frameSet.getX(byId2, byId) + MathUtil.randomInRange(-10, 10)), (short)(this.context.frameSet.getY(byId2, byId) - 20 + MathUtil.randomInRange(-10, 10)), (short)0);
                // Lower slot 3 by the player's stat 13, never below zero.
                short s = (short)(this.context.frameSet.getState(byId2, byId, (byte)3) - Globals.playerStats.getStats(Player.playerId)[13]);
                if (s < 0) {
                    s = 0;
                }
                this.context.frameSet.applyMove(byId2, byId, (byte)3, s);
                // Example: slot 3 = 5 and stat 13 = 8 give s = -3, which clamps to 0, so action 2
                // plays. Slot 3 = 12 leaves 4, so action 0 plays instead.
                if (this.context.frameSet.getState(byId2, byId, (byte)3) > 0) {
                    this.applyAction(byId2, byId, (byte)0);
                } else {
                    this.applyAction(byId2, byId, (byte)2);
                }
            }
            // The same contact damage as elsewhere, but with no slot-1 latch, so it can apply on
            // every frame canSee passes.
            if (!Globals.player.isBusy && this.canSee(byId2, byId, (byte)1, this.context.layerCount, this.context.mapId, (byte)0)) {
                Globals.player.applyDamage(this.context.frameSet.getState(byId2, byId, (byte)8), (byte)2);
            }
        }
        if (aiEnabled && !GameFlags.cutsceneActive) {
            if (this.context.frameSet.getState(byId2, byId, (byte)0) == 0) {
                short s = this.context.frameSet.getState(byId2, byId, (byte)7);
                if (!GameFlags.cutsceneActive) {
                    ++s;
                }
                this.context.frameSet.applyMove(byId2, byId, (byte)7, s);
                // Once the phase-0 counter passes 40, a unit more than 100 below the reference
                // unit enters phase 9 with setState 4. Example: unit Y 300 and reference Y 150
                // give a gap of 150, which is over 100. Otherwise the counter keeps growing and
                // the test repeats each frame.
                if (this.context.frameSet.getState(byId2, byId, (byte)7) > 40) {
                    if (this.context.frameSet.getY(byId2, byId) - this.context.frameSet.getY(this.context.layerCount, this.context.mapId) > 100) {
                        this.context.frameSet.applyMove(byId2, byId, (byte)7, (short)0);
                        this.context.frameSet.applyMove(byId2, byId, (byte)0, (short)9);
                        this.context.frameSet.setState(byId2, byId, (byte)4);
                    }
                } else if (this.context.frameSet.getState(byId2, byId, (byte)7) > 80) {
                    if (this.context.frameSet.getY(this.context.layerCount, this.context.mapId) - this.context.frameSet.getY(byId2, byId) > 100) {
                        this.context.frameSet.applyMove(byId2, byId, (byte)7, (short)0);
                        this.context.frameSet.applyMove(byId2, byId, (byte)0, (short)8);
                        this.context.frameSet.setState(byId2, byId, (byte)4);
                    } else {
                        this.context.frameSet.setState(byId2, byId, (byte)10);
                        this.context.frameSet.applyMove(byId2, byId, (byte)7, (short)0);
                        this.context.frameSet.applyMove(byId2, byId, (byte)0, (short)10);
                    }
                }
            } else if (this.context.frameSet.getState(byId2, byId, (byte)0) == 8) {
                // Phase 8 ends its approach for kind 5 once the reference unit is less than 20
                // below it: setState 6 is applied and path entry 2 is cleared. Slot 0 is left at
                // 8.
                if (this.context.frameSet.getKind(byId2, byId) == 5 && this.context.frameSet.getY(this.context.layerCount, this.context.mapId) - this.context.frameSet.getY(byId2, byId) < 20) {
                    this.context.frameSet.setState(byId2, byId, (byte)6);
                    this.context.frameSet.getPathState(byId2, byId)[2] = 0;
                }
            } else if (this.context.frameSet.getState(byId2, byId, (byte)0) == 9) {
                // Phase 9 does the same once the unit is above the reference unit, meaning its Y
                // is smaller.
                if (this.context.frameSet.getKind(byId2, byId) == 5 && this.context.frameSet.getY(byId2, byId) - this.context.frameSet.getY(this.context.layerCount, this.context.mapId) < 0) {
                    this.context.frameSet.setState(byId2, byId, (byte)6);
                    this.context.frameSet.getPathState(byId2, byId)[2] = 0;
                }
            } else if (this.context.frameSet.getState(byId2, byId, (byte)0) == 10) {
                // Phase 10 counts only for kind 10, then returns to phase 0 after 30 frames. Phase
                // 2 returns after 50 frames for any kind.
                if (this.context.frameSet.getKind(byId2, byId) == 10) {
                    this.context.frameSet.applyMove(byId2, byId, (byte)7, (short)(this.context.frameSet.getState(byId2, byId, (byte)7) + 1));
                    if (this.context.frameSet.getState(byId2, byId, (byte)7) > 30) {
                        this.context.frameSet.setState(byId2, byId, (byte)0);
                        this.context.frameSet.applyMove(byId2, byId, (byte)7, (short)0);
                        this.context.frameSet.applyMove(byId2, byId, (byte)0, (short)0);
                    }
                }
            } else if (this.context.frameSet.getState(byId2, byId, (byte)0) == 2) {
                this.context.frameSet.applyMove(byId2, byId, (byte)7, (short)(this.context.frameSet.getState(byId2, byId, (byte)7) + 1));
                if (this.context.frameSet.getState(byId2, byId, (byte)7) > 50) {
                    this.context.frameSet.setState(byId2, byId, (byte)0);
                    this.context.frameSet.applyMove(byId2, byId, (byte)7, (short)0);
                    this.context.frameSet.applyMove(byId2, byId, (byte)0, (short)0);
                }
            }
            // This check runs after the transitions above, so a unit that returned to phase 0 this
            // frame reaches the battle system in the same frame.
            if (this.context.frameSet.getState(byId2, byId, (byte)0) == 0) {
                Globals.battleSystem.updateBattle(byId2, byId, this.context.layerCount, this.context.mapId);
            }
        } else if (Globals.player.audioReady) {
            this.context.frameSet.applyMove(byId2, byId, (byte)0, (short)0);
            this.context.frameSet.setState(byId2, byId, (byte)0);
        }
        // Kind 5 units are never animated by this method.
        if (this.context.frameSet.getKind(byId2, byId) != 5) {
            Globals.animator3.updateAnim(byId2, byId);
        }
    }

    /**
     * Ends a unit's current action according to its kind. A kind 4 unit gets a path toward the
     * reference unit, with step 8. A kind 6 unit is reset to phase 0 with a cleared counter. Kinds
     * 1 and 2 in phase 10 have setState 10 reapplied. Any unit left in phase 0 is then reported to
     * the battle system while AI is on, so kind 6 always qualifies.
     */
    public void finishUnit(byte byId2, short byId) {
        if (this.context.frameSet.getKind(byId2, byId) == 4) {
            PathMover.moveTo(this.context.frameSet.getPathState(byId2, byId), (short)this.context.frameSet.getX(this.context.layerCount, this.context.mapId), (short)this.context.frameSet.getY(this.context.layerCount, this.context.mapId), (short)8);
        } else if (this.context.frameSet.getKind(byId2, byId) == 6) {
            this.context.frameSet.applyMove(byId2, byId, (byte)7, (short)0);
            this.context.frameSet.applyMove(byId2, byId, (byte)0, (short)0);
        } else if (this.context.frameSet.getKind(byId2, byId) == 1) {
            if (this.context.frameSet.getState(byId2, byId, (byte)0) == 10) {
                this.context.frameSet.setState(byId2, byId, (byte)10);
            }
        } else if (this.context.frameSet.getKind(byId2, byId) == 2 && this.context.frameSet.getState(byId2, byId, (byte)0) == 10) {
            this.context.frameSet.setState(byId2, byId, (byte)10);
        }
        if (aiEnabled && this.context.frameSet.getState(byId2, byId, (byte)0) == 0) {
            Globals.battleSystem.onUnitEvent(byId2, byId);
        }
    }

    /**
     * Drives a move-and-strike cycle for units with slot 3 above zero. Phase 0 idles for 30
     * frames, then heads for a random stored position. Phase 1 travels there. Phase 2 waits 25
     * frames and marks the reference unit's position. Phase 3 waits 20 frames and then leaves for
     * phase 10, which this method does not handle.
     */
    private void moveTowardTarget(byte byId2, short byId) {
        if (this.context.frameSet.getState(byId2, byId, (byte)3) <= 0) {
            return;
        }
        this.updateBestTarget(byId2, byId);
        if (this.context.frameSet.canAct(byId2, byId)) {
            if (Globals.player.hasKill) {
                this.context.frameSet.applyMove(byId2, byId, (byte)3, (short)0);
                this.applyAction(byId2, byId, (byte)2);
                Globals.playerStats.getStats(Player.playerId)[142]++;
            }
            this.recordSlot(this.tilesAround(byId2, byId), byId);
            this.checkBulletHits(byId2, byId);
            // Contact damage here uses damage kind 1.
            if (!Globals.player.isBusy && this.canSee(byId2, byId, (byte)1, this.context.layerCount, this.context.mapId, (byte)0)) {
                Globals.player.applyDamage(this.context.frameSet.getState(byId2, byId, (byte)8), (byte)1);
            }
            this.updateEnemyAttack(byId2, byId);
        }
        if (!GameFlags.cutsceneActive && aiEnabled) {
            if (this.context.frameSet.getState(byId2, byId, (byte)0) == 0) {
                this.context.frameSet.applyMove(byId2, byId, (byte)7, (short)(this.context.frameSet.getState(byId2, byId, (byte)7) + 1));
                if (this.context.frameSet.getState(byId2, byId, (byte)7) > 30) {
                    this.context.frameSet.applyMove(byId2, byId, (byte)7, (short)0);
                    this.context.frameSet.applyMove(byId2, byId, (byte)0, (short)1);
                    // Pick one of the stored positions at random and head for it.
                    byte b = (byte)MathUtil.randomInRange(0, 3);
                    this.targetX = this.panelPositions[b][0];
                    this.targetY = this.panelPositions[b][1];
                    PathMover.moveTo(this.context.frameSet.getPathState(byId2, byId), this.targetX, this.targetY, (short)8);
                    // The unit faces direction 2 when the destination lies to its left and
                    // direction 3 otherwise, including when the X values are equal.
                    if (this.context.frameSet.getX(byId2, byId) > this.targetX) {
                        this.context.frameSet.setDirection(byId2, byId, (byte)2);
                    } else {
                        this.context.frameSet.setDirection(byId2, byId, (byte)3);
                    }
                    this.context.frameSet.setState(byId2, byId, (byte)4);
                }
            } else if (this.context.frameSet.getState(byId2, byId, (byte)0) == 1) {
                // Arrival needs an exact match on both coordinates. On arrival slot 7 is not
                // reset, so phase 2's 25-frame wait continues from whatever phase 1 counted.
                if (this.context.frameSet.getX(byId2, byId) == this.targetX && this.context.frameSet.getY(byId2, byId) == this.targetY) {
                    this.context.frameSet.setState(byId2, byId, (byte)1);
                    this.context.frameSet.getPathState(byId2, byId)[2] = 0;
                    this.context.frameSet.applyMove(byId2, byId, (byte)0, (short)2);
                    this.visible = true;
                } else {
                    this.context.frameSet.applyMove(byId2, byId, (byte)7, (short)(this.context.frameSet.getState(byId2, byId, (byte)7) + 1));
                    // After 100 frames without arriving, setDestination is called with the stored
                    // target and the unit moves on to phase 2 as if it had arrived. Slot 7 is then
                    // already above 25, so phase 2 completes on the next AI frame.
                    if (this.context.frameSet.getState(byId2, byId, (byte)7) > 100) {
                        this.context.frameSet.setDestination(byId2, (short)byId2, this.targetX, this.targetY);
                        this.context.frameSet.setState(byId2, byId, (byte)1);
                        this.context.frameSet.getPathState(byId2, byId)[2] = 0;
                        this.context.frameSet.applyMove(byId2, byId, (byte)0, (short)2);
                        this.visible = true;
                    }
                }
            } else if (this.context.frameSet.getState(byId2, byId, (byte)0) == 2) {
                this.context.frameSet.applyMove(byId2, byId, (byte)7, (short)(this.context.frameSet.getState(byId2, byId, (byte)7) + 1));
                if (this.context.frameSet.getState(byId2, byId, (byte)7) > 25) {
                    this.context.frameSet.applyMove(byId2, byId, (byte)7, (short)0);
                    this.context.frameSet.applyMove(byId2, byId, (byte)0, (short)3);
                    // The mark is taken from the reference unit's current position, 20 above it,
                    // and stored in anchorX and anchorY before the effect is spawned there.
                    this.anchorX = (short)this.context.frameSet.getX(this.context.layerCount, this.context.mapId);
                    this.anchorY = (short)(this.context.frameSet.getY(this.context.layerCount, this.context.mapId) - 20);
                    this.context.frameSet.spawnEffect((byte)6, (short)20, (byte)5, (byte)0, this.anchorX, this.anchorY, (short)0);
                }
            } else if (this.context.frameSet.getState(byId2, byId, (byte)0) == 3) {
                this.context.frameSet.applyMove(byId2, byId, (byte)7, (short)(this.context.frameSet.getState(byId2, byId, (byte)7) + 1));
                if (this.context.frameSet.getState(byId2, byId, (byte)7) > 20) {
                    this.context.frameSet.applyMove(byId2, byId, (byte)7, (short)0);
                    this.context.frameSet.applyMove(byId2, byId, (byte)0, (short)10);
                    this.context.frameSet.setState(byId2, byId, (byte)5);
                }
            }
        } else if (this.context.frameSet.getState(byId2, byId, (byte)0) != 1) {
            this.context.frameSet.applyMove(byId2, byId, (byte)0, (short)0);
        }
    }

    static {
        // Class loading turns AI on for every instance and sets limit to 999. Nothing in this
        // class reads limit.
        aiEnabled = true;
        limit = 999;
    }
}
