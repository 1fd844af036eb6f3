/*
 * Runs one enemy's AI through the shared frame set reached via the GameScene context. Each enemy
 * is addressed by a (slot, actorId) pair, and its state lives in numbered values in that store
 * rather than in this object's fields: value 0 holds a state code and value 7 a tick counter. The
 * two update methods raise value 7 on each call and, once it passes a per-state limit, reset it,
 * store a new state code and set an AI state. onActionEnd maps the finished mode to a next mode or
 * resets the counters, while handleTargeting and processCommand act on the current mode by
 * spawning units through spawnByOffsets or by damaging the player. The static aiEnabled flag and
 * CommandExecutor.cutsceneActive stop the timers for every enemy at once.
 */
import app.motion.MotionCurve;
import app.anim.res.AnimListener;
import app.anim.res.GameScene;
import app.collections.MathUtil;

/* Per-enemy AI: state timers, contact damage and the units spawned from an
   enemy's position. */
public class UnitController2 implements AnimListener {


    /**
     * Every read and write goes through context.frameSet or context.viewport, so this must be
     * assigned before any method runs or the first call throws a NullPointerException.
     */
    GameScene context;

    /**
     * Static, so shared by all instances. While false, both update methods skip their timers and
     * onActionEnd does nothing.
     */
    static boolean aiEnabled = true;
    public static int limit = 999;

    /* x/y offsets added to a position when spawning units */
    short[][] formationOffsets;

    byte facing;

    byte mode;

    /**
     * Point tested against the player-side rectangle in processCommand, and used as the spawn
     * position when that test fails.
     */
    short anchorX, anchorY;

    /**
     * Written only in handleTargeting's mode 5 branch and passed straight to MotionCurve.moveTo.
     */
    short targetX, targetY;

    /**
     * Cleared by processCommand at the end of mode 5, on either branch.
     */
    boolean visible;

    /**
     * Returns at once when value 3 is zero or negative. updateActive sets that value to 0, so
     * after that call this method does nothing for the enemy.
     */
    public void processCommand(byte slot, short actorId) {
        int hp = context.frameSet.getValue(slot, actorId, (byte) 3);
        if (hp <= 0) return;

        int action = context.frameSet.getMode(slot, actorId);

        switch (action) {

            // Mode 2 clears only the state code. Counter 7 keeps its count, so the state 0 wait
            // resumes from wherever it was.
            case 2:
                context.frameSet.setValue(slot, actorId, (byte) 0, (short) 0);
                break;

            case 5:
                // Both counter and state code are zeroed, so the next update restarts the full
                // state 0 wait.
                context.frameSet.setValue(slot, actorId, (byte) 7, (short) 0);
                context.frameSet.setValue(slot, actorId, (byte) 0, (short) 0);
                // The rectangle is box 0 of the (layerCount, mapId) entry grown by 5 on every
                // side: left and top move out 5, and width and height grow by 10. A box at left
                // 100 with width 20 therefore covers 95 to 125.
                if (MathUtil.inRect(anchorX, anchorY,
                        context.frameSet.getLeft(context.layerCount, context.mapId, 0) - 5,
                        context.frameSet.getTop(context.layerCount, context.mapId, 0) - 5,
                        context.frameSet.getWidth(context.layerCount, context.mapId, 0) + 10,
                        context.frameSet.getHeight(context.layerCount, context.mapId, 0) + 10)) {
                    // Damage amount comes from value 8 and is sent with kind 1. The contact checks
                    // in the update methods use kind 2.
                    GameState.player.applyDamage(
                            (short) context.frameSet.getValue(slot, actorId, (byte) 8),
                            (byte) 1);
                } else {
                    // When the anchor lies outside the grown box, a unit is spawned at the anchor
                    // instead of dealing damage.
                    context.frameSet.spawnUnit(
                            (byte) 6,
                            (short) 18,
                            (byte) 2, (byte) 0, anchorX, anchorY, (short) 0);
                }

                visible = false;
                break;

            default:
                break;
        }
    }


    /**
     * Returns at once when value 9 equals 1. Bullet hits and contact damage run before the
     * aiEnabled and cutscene check, so they still apply while the AI is frozen.
     */
    private void updateBehavior(byte slot, short actorId) {
        if (context.frameSet.getValue(slot, actorId, (byte) 9) == 1) {
            return;
        }

        if (context.frameSet.isActive(slot, actorId)) {

        }

        // Hits are handled before contact damage, in the same call.
        checkBulletHits(slot, actorId);

        // Contact damage needs three things: player.sceneData is false, canSee passes for the
        // (layerCount, mapId) pair, and the player is not invulnerable. The amount is value 8.
        if (!GameState.player.sceneData && canSee(slot, actorId, (byte) 1, context.layerCount, context.mapId, (byte) 0)) {
            if (!GameState.player.invulnerable) {

                GameState.player.applyDamage(
                        (short) context.frameSet.getValue(slot, actorId, (byte) 8),
                        (byte) 2);


            }
        }

        // While frozen, counter and state code are zeroed on every call, so when the AI resumes
        // the enemy starts a fresh state 0 wait.
        if (!aiEnabled || CommandExecutor.cutsceneActive) {
            context.frameSet.setValue(slot, actorId, (byte) 7, (short) 0);
            context.frameSet.setValue(slot, actorId, (byte) 0, (short) 0);
            return;
        }

        // Count up the state timer; when it runs out, pick the next AI state.
        if (context.frameSet.getValue(slot, actorId, (byte) 0) == 0) {
            // State 0 waits 51 calls: the counter exceeds 50 on its 51st increment, is reset to 0
            // and a roll picks the next state.
            short cd0 = (short) (context.frameSet.getValue(slot, actorId, (byte) 7)
                    + 1);
            context.frameSet.setValue(slot, actorId, (byte) 7, cd0);
            if (context.frameSet.getValue(slot, actorId, (byte) 7) > 50) {
                context.frameSet.setValue(slot, actorId, (byte) 7, (short) 0);
                // A roll below 40 enters state 1, for example 39. A roll of 40 or more enters
                // state 10 with AI state 9. The roll is cast to short before the compare.
                int roll0 = (short) MathUtil.randomInRange(0, 100);
                if (roll0 < 40) {
                    context.frameSet.setValue(slot, actorId, (byte) 0,
                            (short) 1);
                    // The effect is requested only when the viewport reports zero busy and zero
                    // pending effects, so it is never queued behind one already waiting.
                    if (context.viewport.getBusyCount() == 0 && context.viewport.getPendingCount() == 0)
                        context.viewport.addEffect(context.viewport.x, (byte) 5,
                                (byte) 5, (short) 0);
                } else {
                    // The ladder below has no branch for code 10, so the counter stops. It
                    // restarts only when onActionEnd, processCommand or a freeze writes a new
                    // code.
                    context.frameSet.setValue(slot, actorId, (byte) 0,
                            (short) 10);
                    context.frameSet.setAiState(slot, actorId,
                            (byte) 9);
                }
            }
        }
        else if (context.frameSet.getValue(slot, actorId, (byte) 0) == 1) {
            // State 1 waits 26 calls (counter over 25), then parks in code 10 with AI state 6.
            short m1ticks = (short) (context.frameSet.getValue(slot, actorId, (byte) 7)
                    + 1);
            context.frameSet.setValue(slot, actorId, (byte) 7, m1ticks);
            if (context.frameSet.getValue(slot, actorId, (byte) 7) > 25) {
                context.frameSet.setValue(slot, actorId, (byte) 7, (short) 0);
                context.frameSet.setValue(slot, actorId, (byte) 0, (short) 10);
                context.frameSet.setAiState(slot, actorId, (byte) 6);
            }
        } else if (context.frameSet.getValue(slot, actorId, (byte) 0) == 2) {
            // State 2 also waits 26 calls and leads to AI state 7.
            short m2 = (short) (context.frameSet.getValue(slot, actorId, (byte) 7)
                    + 1);
            context.frameSet.setValue(slot, actorId, (byte) 7, m2);
            if (context.frameSet.getValue(slot, actorId, (byte) 7) > 25) {
                context.frameSet.setValue(slot, actorId, (byte) 7, (short) 0);
                context.frameSet.setValue(slot, actorId, (byte) 0, (short) 10);
                context.frameSet.setAiState(slot, actorId, (byte) 7);
            }
        } else if (context.frameSet.getValue(slot, actorId, (byte) 0) == 3) {
            // State 3 leads to the same AI state 7 as state 2, but after 51 calls.
            short m3 = (short) (context.frameSet.getValue(slot, actorId, (byte) 7)
                    + 1);
            context.frameSet.setValue(slot, actorId, (byte) 7, m3);
            if (context.frameSet.getValue(slot, actorId, (byte) 7) > 50) {
                context.frameSet.setValue(slot, actorId, (byte) 7, (short) 0);
                context.frameSet.setValue(slot, actorId, (byte) 0, (short) 10);
                context.frameSet.setAiState(slot, actorId, (byte) 7);
            }
        } else if (context.frameSet.getValue(slot, actorId, (byte) 0) == 4) {
            // State 4 waits 51 calls, then sets AI state 1.
            short m4 = (short) (context.frameSet.getValue(slot, actorId, (byte) 7)
                    + 1);
            context.frameSet.setValue(slot, actorId, (byte) 7, m4);
            if (context.frameSet.getValue(slot, actorId, (byte) 7) > 50) {
                context.frameSet.setValue(slot, actorId, (byte) 7, (short) 0);
                context.frameSet.setValue(slot, actorId, (byte) 0, (short) 10);
                context.frameSet.setAiState(slot, actorId, (byte) 1);
            }
        } else if (context.frameSet.getValue(slot, actorId, (byte) 0) == 5) {
            // State 5 has the longest wait, 81 calls, then sets AI state 2.
            short m5 = (short) (context.frameSet.getValue(slot, actorId, (byte) 7)
                    + 1);
            context.frameSet.setValue(slot, actorId, (byte) 7, m5);
            if (context.frameSet.getValue(slot, actorId, (byte) 7) > 80) {
                context.frameSet.setValue(slot, actorId, (byte) 7, (short) 0);
                context.frameSet.setValue(slot, actorId, (byte) 0, (short) 10);
                context.frameSet.setAiState(slot, actorId,
                        (byte) 2);
            }
        }

        // Speed depends on the current action; some follow the player's speed.
        if (context.frameSet.getMode(slot, actorId)
                == 9) {
            // Mode 9 moves at a fixed 6 and mode 6 at a fixed 12, with no link to the player.
            context.frameSet.setSpeed(slot, actorId, (byte) 0,
                    (byte) 6);
        } else if (context.frameSet.getMode(slot, actorId)
                == 10) {
            // Modes 10 and 7 scale with the player: at player speed 4, mode 10 gives -6 + 8 = 2
            // and mode 7 gives -12 + 8 = -4. The byte cast wraps values outside -128..127, so
            // player speed 70 in mode 7 gives 128, which becomes -128.
            context.frameSet.setSpeed(slot, actorId, (byte) 0,
                    (byte) (-6 + 2 * GameState.player.speed));
        } else if (context.frameSet.getMode(slot, actorId)
                == 6) {
            context.frameSet.setSpeed(slot, actorId, (byte) 0,
                    (byte) 12);
        } else if (context.frameSet.getMode(slot, actorId)
                == 7) {
            context.frameSet.setSpeed(slot, actorId, (byte) 0,
                    (byte) (-12 + 2 * GameState.player.speed));
        } else {
            // Any other mode copies the player's speed unchanged.
            context.frameSet.setSpeed(slot, actorId, (byte) 0, GameState.player.speed);
        }
    }

    /**
     * Maps the current mode to what follows it, for example 9 to 5 (by roll) to 10 to a state 0
     * restart. Only aiEnabled is checked, so this still runs during cutscenes.
     */
    public void onActionEnd(byte slot, short actorId) {
        if (aiEnabled) {
            if (context.frameSet.getMode(slot, actorId) == 9) {
                // A roll below 30 gives mode 5, 30 to 59 gives mode 8, and 60 or more gives mode
                // 1. For example, 45 selects mode 8.
                short roll = (short) MathUtil.randomInRange(0, 100);
                if (roll < 30) {
                    context.frameSet.setMode(slot, actorId, (byte) 5);
                } else if (roll < 60) {
                    context.frameSet.setMode(slot, actorId, (byte) 8);
                } else {
                    context.frameSet.setMode(slot, actorId, (byte) 1);
                }
            } else if (context.frameSet.getMode(slot, actorId) == 10) {
                // Resetting to state 0 reopens the 51-call wait in the updaters.
                context.frameSet.setValue(slot, actorId, (byte) 7, (short) 0);
                context.frameSet.setValue(slot, actorId, (byte) 0, (short) 0);
            } else if (context.frameSet.getMode(slot, actorId) == 5) {
                context.frameSet.setMode(slot, actorId, (byte) 10);
            } else if (context.frameSet.getMode(slot, actorId) == 8) {
                context.frameSet.setMode(slot, actorId, (byte) 10);
            } else if (context.frameSet.getMode(slot, actorId) == 6) {
                // State 2 makes updateBehavior wait 26 calls and then set AI state 7. Mode 0 is
                // stored right away.
                context.frameSet.setValue(slot, actorId, (byte) 7, (short) 0);
                context.frameSet.setValue(slot, actorId, (byte) 0, (short) 2);
                context.frameSet.setMode(slot, actorId, (byte) 0);
            } else if (context.frameSet.getMode(slot, actorId) == 7) {
                // Effects are cleared before the restart, so any effect queued during mode 7 is
                // dropped.
                context.viewport.clearEffects();
                context.frameSet.setValue(slot, actorId, (byte) 7, (short) 0);
                context.frameSet.setValue(slot, actorId, (byte) 0, (short) 0);
            } else if (context.frameSet.getMode(slot, actorId) == 1) {
                // State 5 leads, after 81 calls in updateBehavior, to AI state 2.
                context.frameSet.setValue(slot, actorId, (byte) 7, (short) 0);
                context.frameSet.setValue(slot, actorId, (byte) 0, (short) 5);
            } else if (context.frameSet.getMode(slot, actorId) == 2) {
                // Modes 5, 8 and 2 all go to mode 10, whose end restarts state 0.
                context.frameSet.setMode(slot, actorId, (byte) 10);
            }
        }
    }


    /**
     * Returns at once when value 9 equals 1. The per-call sequence runs only while isActive holds,
     * and its order is fixed: the offsetRight response, recordSlot, updateBestTarget, triggerMine,
     * bullet hits, contact damage, then updateEnemyAttack. Unlike updateBehavior, contact damage
     * here skips the invulnerable check but is suppressed during cutscenes.
     */
    private void updateActive(byte slot, short actorId) {
        if (context.frameSet.getValue(slot, actorId, (byte) 9) == 1) {
            return;
        }

        if (context.frameSet.isActive(slot, actorId)) {

            // Value 3 is set to 0, action 2 is applied, and counter 142 is raised for
            // WeaponController.playerId. After this, processCommand and handleTargeting return
            // early for this enemy.
            if (GameState.player.offsetRight) {
                context.frameSet.setValue(slot, actorId, (byte) 3, (short) 0);
                applyAction(slot, actorId, (byte) 2);
                GameState.playerStats.getCounters(
                        WeaponController.playerId)[142]++;
            }

            // The result of tilesAround is passed straight to recordSlot along with the actor id.
            recordSlot(tilesAround(slot, actorId), actorId);

            updateBestTarget(slot, actorId);

            triggerMine(slot, actorId, true);

            checkBulletHits(slot, actorId);

            // Same damage amount and kind 2 as in updateBehavior, but with the cutscene test in
            // the condition.
            if (!GameState.player.sceneData && canSee(slot, actorId, (byte) 1, context.layerCount, context.mapId, (byte) 0)
                    && !CommandExecutor.cutsceneActive) {

                GameState.player.applyDamage(
                        (short) context.frameSet.getValue(slot, actorId, (byte) 8),

                        (byte) 2);

            }

            updateEnemyAttack(slot, actorId);
        }

        // Unlike updateBehavior, the timers are left as they are while frozen. The state code, AI
        // state and element 2 of the getData array are zeroed only when player.stateReset is set.
        if (!aiEnabled || CommandExecutor.cutsceneActive) {
            if (GameState.player.stateReset) {
                context.frameSet.setValue(slot, actorId, (byte) 0, (short) 0);
                context.frameSet.setAiState(slot, actorId, (byte) 0);
                short[] resetData = context.frameSet.getData(slot, actorId);
                resetData[2] = 0;
            }
            return;
        }

        // State 0 waits 51 calls. Then a randomInRange(0, 5) result of exactly 0 leads to state 1,
        // and any other result leads to code 10 with AI state 5.
        if (context.frameSet.getValue(slot, actorId, (byte) 0) == 0) {
            short cd0 = (short) (context.frameSet.getValue(slot, actorId, (byte) 7)
                    + 1);
            context.frameSet.setValue(slot, actorId, (byte) 7, cd0);
            if (context.frameSet.getValue(slot, actorId, (byte) 7) > 50) {
                context.frameSet.setValue(slot, actorId, (byte) 7, (short) 0);

                if ((byte) MathUtil.randomInRange(0, 5) == 0) {
                    context.frameSet.setValue(slot, actorId, (byte) 0,
                            (short) 1);
                    context.frameSet.setAiState(slot, actorId,
                            (byte) 2);

                    // Both branches request the same effect under the same idle-viewport
                    // condition.
                    if (context.viewport.getBusyCount() == 0 && context.viewport.getPendingCount() == 0)
                        context.viewport.addEffect(context.viewport.x, (byte) 0,
                                (byte) 5, (short) 5);
                } else {
                    context.frameSet.setValue(slot, actorId, (byte) 0,
                            (short) 10);
                    context.frameSet.setAiState(slot, actorId,
                            (byte) 5);

                    if (context.viewport.getBusyCount() == 0 && context.viewport.getPendingCount() == 0)
                        context.viewport.addEffect(context.viewport.x, (byte) 0,
                                (byte) 5, (short) 5);
                }
            }
        }

        else if (context.frameSet.getValue(slot, actorId, (byte) 0) == 1) {
            // In state 1 the effect is requested on every call while the viewport is idle. After
            // 41 calls the code becomes 10 with AI state 4.
            if (context.viewport.getBusyCount() == 0 && context.viewport.getPendingCount() == 0)
                context.viewport.addEffect(context.viewport.x, (byte) 0,
                        (byte) 5, (short) 5);
            short m1ticks = (short) (context.frameSet.getValue(slot, actorId, (byte) 7)
                    + 1);
            context.frameSet.setValue(slot, actorId, (byte) 7, m1ticks);
            if (context.frameSet.getValue(slot, actorId, (byte) 7) > 40) {
                context.frameSet.setValue(slot, actorId, (byte) 7, (short) 0);
                context.frameSet.setValue(slot, actorId, (byte) 0, (short) 10);
                context.frameSet.setAiState(slot, actorId,
                        (byte) 4);
            }
        }

        else if (context.frameSet.getValue(slot, actorId, (byte) 0) == 3) {
            // This method has no branch for state 2, so an enemy in that state only runs the
            // sequence above.
            int tileX = context.frameSet.getTileX(slot, actorId);
            int tileY = context.frameSet.getTileY(slot, actorId);
            int baseY = context.frameSet.getBaseY(slot, actorId);
            // Fall back to state 1 when too far from the player or blocked by the terrain.
            if (context.frameSet.getCoord(slot, actorId) - context.frameSet.getCoord(context.layerCount, context.mapId) > 80
                    || GameState.terrain.collides(baseY + 8, tileX, tileY, 15, 2)) {
                // Falls back to state 1 when the enemy's coord exceeds the (layerCount, mapId)
                // coord by more than 80, or when the terrain collides at baseY + 8. The gap is
                // signed, so enemy 200 against 110 gives 90 and triggers the fallback, while 110
                // against 200 does not.
                if (context.viewport.getBusyCount() == 0 && context.viewport.getPendingCount() == 0)
                    context.viewport.addEffect(context.viewport.x, (byte) 0,
                            (byte) 5, (short) 5);
                context.frameSet.setValue(slot, actorId, (byte) 7, (short) 0);
                context.frameSet.setValue(slot, actorId, (byte) 0, (short) 1);
                // Flag 1 is set and element 2 of the data array is zeroed, matching the timeout
                // path below.
                context.frameSet.setFlag(slot, actorId, (byte) 1, (byte) 1);
                short[] fdata = context.frameSet.getData(slot, actorId);
                fdata[2] = 0;
            }
            // The counter is still raised after a fallback in the same call, so a fallback leaves
            // value 7 at 1, not 0.
            short m3 = (short) (context.frameSet.getValue(slot, actorId, (byte) 7)
                    + 1);
            context.frameSet.setValue(slot, actorId, (byte) 7, m3);
            // After 31 calls in state 3 the enemy returns to state 1. The effect is added here
            // without the idle-viewport check used everywhere else.
            if (context.frameSet.getValue(slot, actorId, (byte) 7) > 30) {
                context.viewport.addEffect(context.viewport.x, (byte) 0,
                        (byte) 5, (short) 5);
                context.frameSet.setValue(slot, actorId, (byte) 7, (short) 0);
                context.frameSet.setValue(slot, actorId, (byte) 0, (short) 1);
                context.frameSet.setFlag(slot, actorId, (byte) 1, (byte) 1);
                short[] fdata = context.frameSet.getData(slot, actorId);
                fdata[2] = 0;
            }
        }
    }

    /**
     * Returns when value 3 is zero or below. Modes 0 to 3 and 6 do nothing. Modes 4, 8 and 9 spawn
     * patterns 0, 1 and 2 at the enemy's getActionId and getCoord. Mode 5 starts a move toward the
     * (layerCount, mapId) entry.
     */
    public void handleTargeting(byte slot, short actorId) {
        if (context.frameSet.getValue(slot, actorId, (byte) 3) <= 0) {
            return;
        }

        if (context.frameSet.getMode(slot, actorId) == 0
                || context.frameSet.getMode(slot, actorId) == 1
                || context.frameSet.getMode(slot, actorId) == 2
                || context.frameSet.getMode(slot, actorId) == 3) {

        } else if (context.frameSet.getMode(slot, actorId)
                == 4) {


            if (context.viewport.getBusyCount() == 0 && context.viewport.getPendingCount() == 0)
                context.viewport.addEffect(context.viewport.x, (byte) 0,
                        (byte) 5, (short) 5);

            // getActionId serves as the x of the spawn origin and getCoord as its y.
            spawnByOffsets(context.frameSet.getActionId(slot, actorId),
                    context.frameSet.getCoord(slot, actorId), 0);
        }

        else if (context.frameSet.getMode(slot, actorId)
                == 8) {
            if (context.viewport.getBusyCount() == 0 && context.viewport.getPendingCount() == 0)
                context.viewport.addEffect(context.viewport.x, (byte) 0,
                        (byte) 5, (short) 5);

            spawnByOffsets(context.frameSet.getActionId(slot, actorId),
                    context.frameSet.getCoord(slot, actorId), 1);
        } else if (context.frameSet.getMode(slot, actorId)
                == 9) {

            if (context.viewport.getBusyCount() == 0 && context.viewport.getPendingCount() == 0)
                context.viewport.addEffect(context.viewport.x, (byte) 0,
                        (byte) 5, (short) 5);
            spawnByOffsets(context.frameSet.getActionId(slot, actorId),
                    context.frameSet.getCoord(slot, actorId), 2);

            // A result below 2 leads to the coord comparison. Any other result sets state 1 with
            // AI state 2.
            if ((byte) MathUtil.randomInRange(0, 4) < 2) {
                if (context.frameSet.getCoord(context.layerCount, context.mapId)
                        > context.frameSet.getCoord(slot, actorId)) {

                    // When the (layerCount, mapId) coord is greater, the enemy restarts the state
                    // 0 wait with AI state 2.
                    context.frameSet.setValue(slot, actorId, (byte) 7, (short) 0);
                    context.frameSet.setValue(slot, actorId, (byte) 0, (short) 0);
                    context.frameSet.setAiState(slot, actorId, (byte) 2);
                } else {

                    // Otherwise it enters state 1 with flag 1 set and element 2 cleared, as in
                    // updateActive's fallback.
                    if (context.viewport.getBusyCount() == 0 && context.viewport.getPendingCount() == 0)
                        context.viewport.addEffect(context.viewport.x, (byte) 0,
                                (byte) 5, (short) 5);
                    context.frameSet.setValue(slot, actorId, (byte) 7, (short) 0);
                    context.frameSet.setValue(slot, actorId, (byte) 0, (short) 1);
                    context.frameSet.setFlag(slot, actorId, (byte) 1, (byte) 1);
                    short[] fdata = context.frameSet.getData(slot, actorId);
                    fdata[2] = 0;
                }
            } else {
                // This branch leaves flag 1 and the data array unchanged.
                context.frameSet.setValue(slot, actorId, (byte) 7, (short) 0);
                context.frameSet.setValue(slot, actorId, (byte) 0, (short) 1);
                context.frameSet.setAiState(slot, actorId, (byte) 2);
            }
        } else if (context.frameSet.getMode(slot, actorId)
                == 5) {

            // The target uses the same two getters that give the spawn origin, read for the
            // (layerCount, mapId) entry.
            targetX = (short) context.frameSet.getActionId(context.layerCount, context.mapId);
            targetY = (short) context.frameSet.getCoord(context.layerCount, context.mapId);

            // The move uses the enemy's data array with step 8. State 3 then lets updateActive
            // check distance and terrain, ending after 31 calls.
            MotionCurve.moveTo(context.frameSet.getData(slot, actorId), targetX, targetY, (short) 8);

            context.frameSet.setValue(slot, actorId, (byte) 0, (short) 3);
            context.frameSet.setAiState(slot, actorId, (byte) 6);
        } else if (context.frameSet.getMode(slot, actorId)
                == 6) {
        }
    }

    /**
     * Spawns units with fixed arguments at the origin plus rows of formationOffsets. Pattern 0
     * uses rows 1, 2, 5 and 7, pattern 1 uses rows 0, 3, 4 and 6, and any other value uses rows 5,
     * 7 and 8. The array therefore needs at least nine rows of two entries, or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public void spawnByOffsets(int spawnSX, int spawnSY, int patternIndex)
    {

        if (patternIndex == 0) {

            // Each sum is cast to short and wraps above 32767. Origin (100, 40) with row 1 equal
            // to {-16, 0} spawns at (84, 40).
            context.frameSet.spawnUnit(
                    (byte) 5, (short) 44,
                    (byte) 0, (byte) 0,
                    (short) (spawnSX + formationOffsets[1][0]),

                    (short) (spawnSY + formationOffsets[1][1]), (short) 0);
            context.frameSet.spawnUnit(
                    (byte) 5, (short) 44,
                    (byte) 0, (byte) 0,
                    (short) (spawnSX + formationOffsets[2][0]),

                    (short) (spawnSY + formationOffsets[2][1]), (short) 0);
            context.frameSet.spawnUnit(
                    (byte) 5, (short) 44,
                    (byte) 0, (byte) 0,
                    (short) (spawnSX + formationOffsets[5][0]),

                    (short) (spawnSY + formationOffsets[5][1]), (short) 0);
            context.frameSet.spawnUnit(
                    (byte) 5, (short) 44,
                    (byte) 0, (byte) 0,
                    (short) (spawnSX + formationOffsets[7][0]),

                    (short) (spawnSY + formationOffsets[7][1]), (short) 0);
        } else if (patternIndex == 1) {

            // Pattern 1 uses the four rows among 0 to 7 that pattern 0 skips.
            context.frameSet.spawnUnit(
                    (byte) 5, (short) 44,
                    (byte) 0, (byte) 0,
                    (short) (spawnSX + formationOffsets[0][0]),

                    (short) (spawnSY + formationOffsets[0][1]), (short) 0);
            context.frameSet.spawnUnit(
                    (byte) 5, (short) 44,
                    (byte) 0, (byte) 0,
                    (short) (spawnSX + formationOffsets[3][0]),

                    (short) (spawnSY + formationOffsets[3][1]), (short) 0);
            context.frameSet.spawnUnit(
                    (byte) 5, (short) 44,
                    (byte) 0, (byte) 0,
                    (short) (spawnSX + formationOffsets[4][0]),

                    (short) (spawnSY + formationOffsets[4][1]), (short) 0);
            context.frameSet.spawnUnit(
                    (byte) 5, (short) 44,
                    (byte) 0, (byte) 0,
                    (short) (spawnSX + formationOffsets[6][0]),

                    (short) (spawnSY + formationOffsets[6][1]), (short) 0);
        } else {
            // Every patternIndex other than 0 or 1 lands here, negatives included, and it spawns
            // three units rather than four.
            context.frameSet.spawnUnit(
                    (byte) 5, (short) 44,
                    (byte) 0, (byte) 0,
                    (short) (spawnSX + formationOffsets[5][0]),

                    (short) (spawnSY + formationOffsets[5][1]), (short) 0);
            context.frameSet.spawnUnit(
                    (byte) 5, (short) 44,
                    (byte) 0, (byte) 0,
                    (short) (spawnSX + formationOffsets[7][0]),

                    (short) (spawnSY + formationOffsets[7][1]), (short) 0);
            context.frameSet.spawnUnit(
                    (byte) 5, (short) 44,
                    (byte) 0, (byte) 0,
                    (short) (spawnSX + formationOffsets[8][0]),

                    (short) (spawnSY + formationOffsets[8][1]), (short) 0);
        }
    }

}
