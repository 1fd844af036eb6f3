/*
 * Runs per-frame unit behaviour for one game scene. Each entry point reads a unit's kind code from
 * the scene's frame set and passes the unit, named by a group id and a slot, to a matching
 * handler. All state goes through the GameScene given to the constructor (frameSet for unit data,
 * viewport for camera, tiles and map state) and through static fields on GameState, GameState.player and
 * CommandExecutor. Summoner and guard handlers keep a step number in unit attribute 0 and advance it
 * over several frames: first they mark the tiles they cover, then they wait until they can see the
 * player. HUD sprite placement depends on whether the viewport is in state 100.
 */
import app.anim.res.AnimListener;
import app.anim.res.GameScene;
import app.collections.MathUtil;
import app.motion.MotionCurve;
import app.font.CanvasPainter;
import app.data.ItemData;

// Drives unit behaviour each frame: dispatches every unit to its handler by kind, places HUD
// sprites and marks the tiles taken by summoning and guard units.
public class UnitController2 implements AnimListener {

    final byte forIndex;
    final byte stateFirst;
    final byte stateSecond;
    /**
     * Nine x,y pairs stored flat. In handleStateDraw, slot n reads indices 2n-2 and 2n-1 for slots
     * 1 to 5, and slots 6 to 8 all reuse indices 8 and 9.
     */
    short[] slotOffsets;
    /**
     * Three x,y pairs, all at y 80 and 128 apart in x.
     * Read as rows of {x, y}. moveTowardTarget indexes it with MathUtil.randomInRange(0, 3), so it
     * needs a row for every value that call can return.
     */
    short[][] panelPositions;
    /**
     * Overwritten whenever any unit picks a destination in moveTowardTarget. Two units in phase 1
     * at once both compare against the most recent pick.
     * Also written in handleTargeting's mode 5 branch and passed straight to MotionCurve.moveTo.
     */
    short targetX;
    short targetY;
    /**
     * Written in moveTowardTarget phase 2 from the reference unit's position, with Y raised by 20,
     * and used as the spawn point of an effect.
     * Point tested against the player-side rectangle in processCommand, and used as the spawn
     * position when that test fails.
     */
    short anchorX;
    short anchorY;
    /**
     * Cleared by processCommand at the end of mode 5, on either branch.
     */
    boolean visible;
    /**
     * Scene whose frameSet and viewport every handler reads and writes. It is assigned only in the
     * constructor.
     */
    GameScene context;
    short[] gotoArray;
    /**
     * Static, so its value is shared by every instance and starts as true.
     * Gates the GameState.battleSystem.update call at the end of both ranged handlers; when false,
     * those handlers do only their type-specific work.
     * Static, so one switch covers every instance: it gates the battleSystem hand-off at the end
     * of several handlers and the sighting and direction logic in markWideArea.
     * Static, so one switch covers every instance; when false, the process methods skip
     * processBattle and instead reset some states to 0.
     * Static, so shared by all instances. While false, both update methods skip their timers and
     * onActionEnd does nothing.
     * Static, so the flag is shared by every instance and gates the phase logic in updateUnit.
     */
    static boolean aiEnabled = true;
    /**
     * Holds the side for the next kind-43 placement under a kind-3 source, toggling 0, 1, 0 across
     * calls; it persists per instance.
     */
    byte mode;
    /**
     * One counter shared by weapon slots 2 and 3, so a count started under one slot carries over
     * when the slot changes. Slot 2 wraps it after 4 and slot 3 after 2.
     */
    byte colorIndex;
    /**
     * Slot in unit group 1 that handleTargetSelect moves the sprite1Id actor onto. A value of -1
     * means no slot, and that actor then gets mode 2. Because it is static and public, one value
     * is shared everywhere.
     * Shared by all instances and calls. It holds the index of the current target, or -1 for none.
     * Only the entity index is stored, so updateBestTarget matches the held target by index alone,
     * without its layer type.
     * Shared by all instances; applyAction puts it back to -1 on most ending-step branches, always
     * together with limit.
     */
    public static short bestIndex = -1;
    /**
     * Manhattan distance of the current target, refreshed each time it is tested. 999 is the reset value, so a
     * candidate at distance 999 or more can only win while bestIndex is -1.
     * Reset to 999 in exactly the same places as bestIndex.
     */
    public static int limit = 999;
    /**
     * While true, each animate call advances the sequence; animate clears it when the sequence
     * stops.
     */
    boolean animating;
    /**
     * Direction of the last state 3 unit that stopped in processTile, stored together with
     * originX, colOffset and quality.
     * Chooses animate's spread axis: 0 or 1 spreads along X, 2 or 3 along Y, and any other value
     * stacks both effects on the centre.
     */
    byte facing;
    /**
     * Curve value 0 of that stopped unit, read just before it is removed.
     * X of the centre that animate spreads its effect pairs from.
     */
    short originX;
    /**
     * Curve value 1 of the same stopped unit, read alongside originX.
     * animate uses this as the Y coordinate of its centre, and pairs move along it when facing is
     * 2 or 3.
     */
    short colOffset;
    /**
     * Property 11 of that unit, narrowed to a byte.
     * Copied into field 11 of every effect animate spawns.
     */
    byte quality;
    /**
     * Step counter for animate. It is incremented before it is tested, so the first call after
     * animating is set sees 1; it is reset to 0 when the sequence ends.
     */
    short frameCount;
    /**
     * Read as pairs, with the x offset at direction*2 and the y offset at direction*2+1, so it
     * needs at least two entries per direction value in use. For example, direction 3 reads
     * indexes 6 and 7.
     */
    byte[] lookupBytes;
    /**
     * While true, the next clearMarkers call spawns its pair and clears the flag, so setting it
     * once yields one pair.
     */
    boolean dirty;
    /**
     * Direction of the state 3 unit being split in processTargetTile; it picks the axis the 25 px
     * offset is applied along.
     * Chooses clearMarkers' axis the same way facing does for animate: 0 or 1 splits the pair
     * along X, 2 or 3 along Y.
     */
    byte corner;
    /**
     * Curve value 0 of the unit being split, the centre of the split on the first axis.
     * X of the point that clearMarkers spawns its pair around.
     */
    short baseCol;
    /**
     * Curve value 1 of that unit, the centre on the second axis.
     * Y of clearMarkers' point; the pair is split along it when corner is 2 or 3.
     */
    short baseY;
    /**
     * Set back to 0 by clearMarkers.
     */
    short cooldown;
    /**
     * Seven rows of 20 shorts; the row count matches gridSize and the length of cooldowns.
     * Row t lists the entity indices that recordSlot filed under tile t, in the order they
     * arrived.
     */
    short[][] cellGrid;
    /**
     * Indexed by tile number. recordSlot uses entry t as the next free column of cellGrid row t
     * and adds one after each write.
     * clearCooldowns overwrites every entry with zero, so this array must be allocated before that
     * call.
     */
    short[] cooldowns;
    /**
     * Four rows of three bytes; every row ends in 6, and the last row is all 6.
     * Indexed as [row][column], with both taken from a distance to the viewport offset divided by
     * 128. It needs a row and a column for every distance a unit can reach, or the lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    final byte[][] directionTable;
    final short maxWidth;
    final short cursorX;
    final byte gridSize;
    /**
     * Nine x,y pairs stored flat; each component is 0, 20 or -20.
     * Flat table of x,y pairs read by addOffsetMarker: pair k sits at dirOffsets[2k] and dirOffsets[2k+1],
     * so it must hold at least 2k+2 entries for every k passed.
     */
    short[] dirOffsets;
    /* x/y offsets added to a position when spawning units */
    /**
     * Nine x,y offset pairs stored as separate two-element rows.
     */
    short[][] formationOffsets;
    /**
     * Blink counter owned by paint.
     */
    byte actionId;
    /**
     * frameIndices, scratch, damageTable and effectIds are parallel 26-entry tables.
     * handleSummonFlow indexes all four with the summoner's attribute 8, so that attribute must
     * stay within 0 to 25 or the lookup throws.
     * Indexed by a parent's field 2 in spawnSprite; the entry fills fields 3 and 4 of the spawned
     * unit.
     * These four per-slot tables are indexed by an entity's param 2 in onEnter. frameIndices seeds
     * params 3 and 4, and scratch seeds param 8. damageTable (param 6) and effectIds (param 12)
     * are read for layer 1 only.
     */
    short[] frameIndices;
    /**
     * Indexed the same way; the entry becomes field 8, which is the spawned unit's contact damage.
     */
    short[] scratch;
    /**
     * Indexed the same way; the entry fills field 6 of the spawned unit.
     */
    short[] damageTable;
    /**
     * Indexed the same way; the entry fills field 12 of the spawned unit.
     */
    short[] effectIds;


    /**
     * Fills every lookup table with fixed values and stores the scene last. No handler does
     * anything useful until context is set, because each one reads the frame set and viewport
     * through it.
     */
    public UnitController2(GameScene context) {
        forIndex = 0x00;
        stateFirst = 0x01;
        stateSecond = 0x02;
        slotOffsets = new short[] { 106, 228, 116, 228, 126, 228, 136, 228, 146, 228, 156, 228, 166, 228, 176, 228, 186,
                228 };
        panelPositions = new short[][] { { 112, 80 }, { 240, 80 }, { 368, 80 } };
        gotoArray = new short[2];
        colorIndex = 0x00;
        frameCount = 0x00;
        lookupBytes = new byte[]{ 0, 50, 0, -50, -50, 0, 50, 0 };
        cooldown = 0x00;
        cellGrid = new short[7][20];
        cooldowns = new short[7];
        directionTable = new byte[][] { { 0, 1, 6 }, { 2, 3, 6 }, { 4, 5, 6 }, { 6, 6, 6 } };
        maxWidth = 128;
        cursorX = 128;
        gridSize = 7;
        dirOffsets = new short[] { 0, 0, 0, -20, -20, 0, 0, 20, 20, 0, -20, -20, 20, -20, -20, 20, 20, 20 };
        formationOffsets = new short[][] { { 0, -110 }, { -120, -60 }, { 140, -60 }, { -120, 10 }, { 140, 10 },
                { -120, 90 }, { 0, 60 }, { 140, 90 }, { 0, 130 } };
        frameIndices = new short[] { 1, 4, 6, 10, 16, 50, 18, 20, 22, 24, 80, 30, 35, 40, 45, 50, 55, 60, 65, 70, 100,
                200, 250, 300, 400, 500 };
        scratch = new short[] { 1, 2, 5, 8, 10, 20, 12, 14, 16, 18, 30, 20, 22, 25, 28, 30, 32, 34, 36, 38, 40, 40, 40,
                40, 40, 50 };
        damageTable = new short[] { 1, 6, 9, 13, 17, 100, 22, 35, 48, 56, 200, 69, 78, 90, 105, 300, 136, 158, 175,
                190, 240, 500, 700, 900, 1200, 2000 };
        effectIds = new short[] { 1, 3, 5, 7, 9, 200, 11, 14, 17, 20, 400, 25, 30, 35, 40, 600, 46, 52, 58, 64, 800,
                100, 150, 200, 250, 300 };
        this.context = context;
    }

    /**
     * Picks the handler by kind: 41 goes to processTile, 55 to setTileStats, and any other kind is
     * ignored. getUnitKind is called again for each test, so the kind is re-read rather than
     * cached.
     */
    private void dispatchAltAction(byte unitId, short slot) {
        if (context.frameSet.getUnitKind(unitId, slot) == 41) {
            this.processTile(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 55) {
            this.setTileStats(unitId, slot);
        }
    }

    /**
     * Only kind 0 units are affected, and they are removed on every call whatever their state.
     * Before removal, states 3, 10 and 11 additionally reset a second unit and release the
     * player's input lock.
     */
    private void handleBuildCheck(byte unitId, short slot) {
        if ((context.frameSet.getUnitKind(unitId, slot) == 0)) {
            if ((context.frameSet.getUnitState(unitId, slot) == 3)
                    || (context.frameSet.getUnitState(unitId, slot) == 10)
                    || (context.frameSet.getUnitState(unitId, slot) == 11)) {
                // The unit that gets reset is the one addressed by the scene's layerCount and
                // mapId, not the unit being removed. The same pair then selects the viewport's map
                // layer.
                context.frameSet.setUnitState(context.layerCount,
                        context.mapId, (byte) 0);
                context.viewport.followEntity((short) context.layerCount,
                        context.mapId);
                // Input is unlocked only in these three states. For other states of a kind 0 unit,
                // inputLocked keeps whatever value it had.
                GameState.player.endFlag = false;
            }
            // Runs after the state check, so the state is read while the unit still exists.
            context.frameSet.removeUnit(unitId, slot);
        }
    }

    /**
     * Routes movement-type kinds 41, 0, 43 and 44 to their handlers. Kind 0 here goes to
     * applyModifier, not to removal as in handleBuildCheck.
     */
    private void dispatchMoveType(byte unitId, short slot) {
        if (context.frameSet.getUnitKind(unitId, slot) == 41) {
            this.processTargetTile(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 0) {
            this.applyModifier(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 43) {
            this.processUnitAction(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 44) {
            this.handleAttackStart(unitId, slot);
        }
    }

    /**
     * Empty body: calling it changes no state for any unit.
     */
    private void skipFrame(byte unitId, short slot) {
    }

    /**
     * Main per-frame dispatcher. The first branch whose kind matches wins, and kinds with no
     * branch fall through untouched. Kinds 24 and 25 share one handler, and kinds 2 and 4 also
     * start the unit's animation after their update.
     */
    private void dispatchMainAction(byte unitId, short slot) {
        if (context.frameSet.getUnitKind(unitId, slot) == 36) {
            this.markAreaAndHighlight(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 6) {
            this.tryStartAction(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 19) {
            this.updateTargetingState(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 21) {
            this.updateSelectState(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 33) {
            this.markWideArea(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 45) {
            this.advanceWave(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 8) {
            this.tickCounter2(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 48) {
            this.handleIdleAction(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 16) {
            this.handleTargeting2(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 11) {
            this.handleSpecialAbility(unitId, slot);
        } else if ((context.frameSet.getUnitKind(unitId, slot) == 24)
                || (context.frameSet.getUnitKind(unitId, slot) == 25)) {
            this.processUnitTurn(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 26) {
            this.processUnitMove(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 27) {
            this.processUnitAttack(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 28) {
            this.updateUnit2(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 29) {
            this.tickCounter(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 30) {
            this.updateStep(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 31) {
            this.updateMovement(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 1) {
            this.updateTimers(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 2) {
            this.moveTowardTarget(unitId, slot);
            // The animation starts after moveTowardTarget, so it plays from the position just
            // updated this frame.
            GameState.blockSearch.refineMotion(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 3) {
            this.updateBehavior(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 4) {
            this.updateActive(unitId, slot);
            // As with kind 2, the update runs first and playUnitAnim second.
            GameState.blockSearch.refineMotion(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 5) {
            this.updateUnit(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 42) {
            this.updateTargeting(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 50) {
            this.markTilesForAttack(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 52) {
            this.moveToCorner(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 38) {
            this.updateHero(unitId, slot);
        }
    }

    /**
     * Secondary pass over many of the same kind codes as dispatchMainAction, mapped to different
     * handlers. For example, kind 24 goes to handleRangedAttack here but to processUnitTurn there.
     * Kinds 24 and 25 get separate handlers in this pass.
     */
    private void dispatchSecondaryAction(byte unitId, short slot) {
        if (context.frameSet.getUnitKind(unitId, slot) == 33) {
            this.resetSelection(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 36) {
            this.markAdjacentTiles2(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 24) {
            this.handleRangedAttack(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 25) {
            this.handleRangedAttackAlt(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 26) {
            this.updateWaitState(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 27) {
            this.updateMoveState(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 28) {
            this.updateAttackState(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 29) {
            this.updateSpawnState(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 30) {
            this.updateRetreatState(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 31) {
            this.updateHealState(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 1) {
            this.finishUnit(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 2) {
            this.processCommand(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 3) {
            this.onActionEnd(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 4) {
            this.handleTargeting(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 5) {
            this.advanceState(unitId, slot);
        }
    }

    /**
     * Kind 16 reaches handleTargeting2 here as well as from dispatchMainAction, so a unit routed
     * through both dispatchers in one frame runs it twice.
     */
    private void dispatchResourceAction(byte unitId, short slot) {
        if (context.frameSet.getUnitKind(unitId, slot) == 17) {
            this.handleMoveTarget(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 16) {
            this.handleTargeting2(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 9) {
            this.markAdjacentTiles(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 7) {
            this.markBuildingArea(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 10) {
            this.markRangeArea(unitId, slot);
        }
    }

    /**
     * Kinds 7 and 10 map to area-marking handlers that differ from those in dispatchResourceAction
     * for the same kinds.
     */
    private void dispatchTypeSevenTen(byte unitId, short slot) {
        if (context.frameSet.getUnitKind(unitId, slot) == 7) {
            this.markWideArea2(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 10) {
            this.markBandArea(unitId, slot);
        }
    }

    /**
     * Kind 11 reaches handleSpecialAbility as in dispatchMainAction; kind 22 applies a gold
     * reward.
     */
    private void dispatchTypeElevenTwentyTwo(byte unitId, short slot) {
        if (context.frameSet.getUnitKind(unitId, slot) == 11) {
            this.handleSpecialAbility(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 22) {
            this.applyGoldReward(unitId, slot);
        }
    }

    /**
     * Empty body: calling it changes no state.
     */
    private void onIdleTick(byte unitId, short slot) {
    }

    /**
     * The second argument is compared against three actor ids from GameState, and each id gets its own
     * rule for mode and position. An id matching none of them is left unchanged. Mode 1 is set
     * together with a new position, and mode 2 marks the fallback branches.
     */
    private void handleTargetSelect(byte unitId, short actorId) {
        if (actorId == GameState.sprite1Id) {
            // All three conditions must hold. Otherwise the actor drops to mode 2 and keeps its
            // previous position.
            if ((bestIndex != -1)
                    && !GameState.player.cutsceneFlag
                    && !CommandExecutor.cutsceneActive) {
                context.frameSet.setUnitMode(unitId, actorId, (byte) 0x01);
                // Moves the actor onto the x and y of the unit in group 1 at slot bestIndex.
                context.frameSet.setUnitPos(unitId, actorId, (short) context.frameSet
                        .getUnitX((byte) 0x01, bestIndex), (short) context.frameSet.getUnitY((byte) 0x01, bestIndex));
            } else {
                context.frameSet.setUnitMode(unitId, actorId, (byte) 0x02);
            }
        } else if (actorId == GameState.cursorX) {
            if (GameState.player.moveSent) {
                // refreshTarget runs before targetX and targetY are read, so the actor lands on
                // the freshly computed target.
                GameState.player.moveTarget();
                context.frameSet.setUnitMode(unitId, actorId, (byte) 0x01);
                context.frameSet.setUnitPos(unitId, actorId, GameState.player.destX, GameState.player.destY);
            } else {
                context.frameSet.setUnitMode(unitId, actorId, (byte) 0x02);
            }
        } else if (actorId == GameState.sprite3Id) {
            // Mode 2 is set in both branches; only the busy branch also moves the actor to the
            // player's aim point.
            if (GameState.player.cutsceneFlag) {
                context.frameSet.setUnitMode(unitId, actorId, (byte) 0x02);
                context.frameSet.setUnitPos(unitId, actorId, (short) GameState.player.targetX, (short) GameState.player.targetY);
            } else {
                context.frameSet.setUnitMode(unitId, actorId, (byte) 0x02);
            }
        }
    }

    /**
     * Empty body: calling it changes no state.
     */
    private void onIdleStep(byte unitId, short slot) {
    }

    /**
     * First dispatches event-type kinds, then separately checks the guarded-unit countdown. The
     * second check runs even when a dispatch branch already fired.
     */
    private void handleEventCheck(byte unitId, short slot) {
        if (context.frameSet.getUnitKind(unitId, slot) == 35) {
            this.handleSummonFlow(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 34) {
            this.handleMoveFlow(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 47) {
            this.updateTrigger(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 16) {
            this.markNeighbours(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 50) {
            this.markTilesForAttack(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 51) {
            this.jumpAction(unitId, slot);
        }
        // In state 10, unit 101 of kind 13 must stay active; while it is not, the lock runs and
        // at a lock count of zero the game state is switched.
        if (((context.viewport
                .getSceneId() == 10)
                && (context.frameSet.getUid(unitId, slot) == 101))
                && (context.frameSet.getUnitKind(unitId, slot) == 13)
                && (context.frameSet.getUnitState(unitId, slot) == 1)) {
            // An inactive guarded unit starts the countdown. HUD visibility doubles as a
            // "countdown already started" flag, so the counters are reset to 5 only on the first
            // inactive frame, not on every frame.
            if (!context.frameSet.isActive(unitId, slot)) {
                if (!GameState.hudVisible) {
                    visible = true;
                    GameState.hudVisible = true;
                    GameState.frameCounter = 0;
                    GameState.lockLevel = 0;
                    GameState.lockCount = 5;
                }
                // This method only ever sets lockCount to 5; it reaches 0 only through code
                // outside this file.
                if (GameState.lockCount == 0) {
                    GameState.cheatUsed = true;
                    GameState.reset2();
                    GameState.setState((byte) 4);
                    // A spawn is queued only when both the queue and the pending count are empty,
                    // so repeated frames at lockCount 0 do not stack spawns.
                    if (((context.viewport
                            .getEffectTimer() == 0)
                            && (context.viewport
                            .getPendingCount() == 0)))
                        context.viewport
                                .startShake(context.viewport.SHAKE_FADE, (byte) 0,
                                        (byte) 5, (short) 0);
                    // Writes a fixed marker line to standard output when the state switch happens.
                    System.out.println("============保护失败===========");
                }
            } else {
                // While the guarded unit is active, the countdown is reset to 5 and the HUD is
                // hidden every frame. Any later inactivity therefore starts again from a full
                // count.
                GameState.frameCounter = 0;
                GameState.lockLevel = 0;
                GameState.lockCount = 5;
                visible = false;
                GameState.hudVisible = false;
            }
        }
    }

    /**
     * Public entry point: only kind 50 units spawn a sprite; all other kinds are ignored.
     */
    public void handleTypeFifty(byte unitId, short slot) {
        if (context.frameSet.getUnitKind(unitId, slot) == 50) {
            this.spawnSprite(unitId, slot);
        }
    }

    /**
     * Kind 39 marks an attack area here, while handleTypeThirtyNine sends the same kind to
     * markDiamondArea.
     */
    private void dispatchTypeThirtyNine(byte unitId, short slot) {
        if (context.frameSet.getUnitKind(unitId, slot) == 39) {
            this.markAttackArea(unitId, slot);
        }
    }

    private void handleTypeThirtyNine(byte unitId, short slot) {
        if (context.frameSet.getUnitKind(unitId, slot) == 39) {
            this.markDiamondArea(unitId, slot);
        }
    }

    /**
     * Kind 37 units are pinned to the camera each frame and raise the visible flag.
     * clearAttackFlag lowers it again for the same kind. Kind 41 units in state 27 are culled
     * above the screen and randomly spawn group 6 units.
     */
    private void handleSpawnTypes(byte unitId, short slot) {
        if (context.frameSet.getUnitKind(unitId, slot) == 37) {
            visible = true;
            // Screen-fixed placement: camera x plus 18, camera y plus 130. For example, with the
            // camera at (200, 50), the unit goes to (218, 180).
            context.frameSet.setUnitPos(unitId, slot,
                    (short) (18 + context.viewport.getCameraX()), (short)
                            (130 + context.viewport.getCameraY()));
        } else if ((context.frameSet.getUnitKind(unitId, slot) == 41)
                && (context.frameSet.getUnitState(unitId, slot) == 27)) {
            // The unit is removed once it is 40 or more pixels above the camera's top edge. With
            // camera y 100, that means unit y 60 or less.
            if (context.frameSet.getUnitY(unitId, slot) <= (context.viewport.getCameraY() - 40))
                context.frameSet.removeUnit(unitId, slot);
            // Spawns when the random value is below 10 out of the range 0 to 100. The new group 6
            // unit gets kind 0, a random third argument from 0 to 8, and this unit's position.
            if (MathUtil.randomInRange(0, 100) < 10)
                context.frameSet.spawnUnit((byte) 6, (short) 0,
                        (byte) MathUtil.randomInRange(0, 8),
                        (byte) 0, (short) context.frameSet
                                .getUnitX(unitId, slot),
                        (short) context.frameSet.getUnitY(unitId,
                                slot), (short) 0);
        }
    }

    /**
     * Counterpart of the kind 37 branch in handleSpawnTypes: it lowers the visible flag that
     * branch raised.
     */
    private void clearAttackFlag(byte unitId, short slot) {
        if (context.frameSet.getUnitKind(unitId, slot) == 37) {
            visible = false;
        }
    }

    /**
     * In viewport state 100, kind 15 units act as weapon-level markers. Otherwise the pending menu
     * sprite and kind 54 units are pinned relative to the camera.
     */
    public void handleStateDraw(byte unitId, short slot) {
        if (context.viewport.getSceneId() == 100) {
            if (context.frameSet.getUnitKind(unitId, slot) == 15) {
                // Slot 0 follows GameState.hitX and hitY. Slots 1 to 8 appear only when the current
                // weapon's level reaches the slot number, and otherwise they are parked at (0,
                // -16).
                if (slot == 0) {
                    context.frameSet.setUnitPos(unitId, slot, GameState.hitX, GameState.hitY);
                } else if (slot == 1) {
                    // Worked example: at weapon level 3, slots 1 to 3 sit at x 106, 116 and 126
                    // with y 228, and slots 4 to 8 go to (0, -16).
                    if (GameState.weaponBase[GameState.currentWeapon] >= 1)
                        context.frameSet.setUnitPos(unitId, slot, slotOffsets[0],
                                slotOffsets[1]);
                    else
                        context.frameSet.setUnitPos(unitId, slot, (short) 0, (short) -16);
                } else if (slot == 2) {
                    if (GameState.weaponBase[GameState.currentWeapon] >= 2)
                        context.frameSet.setUnitPos(unitId, slot, slotOffsets[2],
                                slotOffsets[3]);
                    else
                        context.frameSet.setUnitPos(unitId, slot, (short) 0, (short) -16);
                } else if (slot == 3) {
                    if (GameState.weaponBase[GameState.currentWeapon] >= 3)
                        context.frameSet.setUnitPos(unitId, slot, slotOffsets[4],
                                slotOffsets[5]);
                    else
                        context.frameSet.setUnitPos(unitId, slot, (short) 0, (short) -16);
                } else if (slot == 4) {
                    if (GameState.weaponBase[GameState.currentWeapon] >= 4)
                        context.frameSet.setUnitPos(unitId, slot, slotOffsets[6],
                                slotOffsets[7]);
                    else
                        context.frameSet.setUnitPos(unitId, slot, (short) 0, (short) -16);
                } else if (slot == 5) {
                    if (GameState.weaponBase[GameState.currentWeapon] >= 5)
                        context.frameSet.setUnitPos(unitId, slot, slotOffsets[8],
                                slotOffsets[9]);
                    else
                        context.frameSet.setUnitPos(unitId, slot, (short) 0, (short) -16);
                } else if (slot == 6) {
                    // Slots 6, 7 and 8 read the same pair as slot 5, indices 8 and 9, which is
                    // (146, 228).
                    if (GameState.weaponBase[GameState.currentWeapon] >= 6)
                        context.frameSet.setUnitPos(unitId, slot, slotOffsets[8],
                                slotOffsets[9]);
                    else
                        context.frameSet.setUnitPos(unitId, slot, (short) 0, (short) -16);
                } else if (slot == 7) {
                    if (GameState.weaponBase[GameState.currentWeapon] >= 7)
                        context.frameSet.setUnitPos(unitId, slot, slotOffsets[8],
                                slotOffsets[9]);
                    else
                        context.frameSet.setUnitPos(unitId, slot, (short) 0, (short) -16);
                } else if (slot == 8) {
                    if (GameState.weaponBase[GameState.currentWeapon] >= 8)
                        context.frameSet.setUnitPos(unitId, slot, slotOffsets[8],
                                slotOffsets[9]);
                    else
                        context.frameSet.setUnitPos(unitId, slot, (short) 0, (short) -16);
                }
            }
        } else {
            // Uses CommandExecutor.pendingMenuId as the slot, not the slot passed in, and places it 15
            // pixels in from the right edge and 10 up from the bottom. It runs for whatever unit
            // kind this call received.
            if (CommandExecutor.pendingMenuId != -1) {
                context.frameSet.setUnitPos(unitId, CommandExecutor.pendingMenuId,
                        (short) (context.viewport.getCameraX() + GameScene.SCREEN_WIDTH - 15),
                        (short) (context.viewport.getCameraY() + GameScene.SCREEN_HEIGHT - 10));
            }
            // Kind 54 is placed 156 right of and 30 below the camera origin.
            if (context.frameSet.getUnitKind(unitId, slot) == 54) {
                context.frameSet.setUnitPos(unitId, slot,
                        (short) (context.viewport.getCameraX() + 156), (short)
                                (context.viewport.getCameraY() + 30));
            }
        }
    }

    /**
     * Multi-frame summoner driven by attribute 0. Step 0 marks tiles. Step 1 waits for sight of
     * the target and arms the timer. Step 2 spawns a wave unit whenever the timer passes 20. Step
     * 3 waits between waves, and step 10 is set when no waves remain.
     */
    private void handleSummonFlow(byte unitId, short slot) {
        if (context.frameSet.getUnitAttr(unitId, slot, (byte) 0) == 0) {
            // The unit position is converted with toPixelX and toPixelY, and the results are used
            // as the tile coordinates given to setTileAt.
            final short tileX = (short) context.viewport.toPixelX(context.frameSet.getUnitX(unitId, slot));
            final short tileY = (short) context.viewport.toPixelY(context.frameSet.getUnitY(unitId, slot));
            // The twelve calls mark a block 4 wide and 3 high with value 2, from x-2 to x+1 and
            // from y-2 to y. For example, tile (10, 5) covers x 8 to 11 and y 3 to 5.
            context.viewport.setTileAt((short) (tileX - 2), tileY, (byte) 2);
            context.viewport.setTileAt((short) (tileX - 1), tileY, (byte) 2);
            context.viewport.setTileAt(tileX, tileY, (byte) 2);
            context.viewport.setTileAt((short) (tileX + 1), tileY, (byte) 2);
            context.viewport.setTileAt((short) (tileX - 2),
                    (short) (tileY - 1), (byte) 2);
            context.viewport.setTileAt((short) (tileX - 1),
                    (short) (tileY - 1), (byte) 2);
            context.viewport.setTileAt(tileX, (short) (tileY - 1),
                    (byte) 2);
            context.viewport.setTileAt((short) (tileX + 1),
                    (short) (tileY - 1), (byte) 2);
            context.viewport.setTileAt((short) (tileX - 2),
                    (short) (tileY - 2), (byte) 2);
            context.viewport.setTileAt((short) (tileX - 1),
                    (short) (tileY - 2), (byte) 2);
            context.viewport.setTileAt(tileX, (short) (tileY - 2),
                    (byte) 2);
            context.viewport.setTileAt((short) (tileX + 1),
                    (short) (tileY - 2), (byte) 2);
            // Moving to step 1 ensures the tiles are marked only once.
            context.frameSet.setUnitAttr(unitId, slot, (byte) 0, (short) 1);
        } else if (context.frameSet.getUnitAttr(unitId, slot, (byte) 0) == 1) {
            // canSee is checked against group 1 at the scene's layerCount and mapId; the step
            // stays at 1 until that returns true.
            if (this.canSee(unitId, slot, (byte) 1,
                    context.layerCount, context.mapId, (byte) 0)) {
                // A unit still in state 0 moves to state 1; any other state moves to state 4.
                if (context.frameSet.getUnitState(unitId, slot) == 0)
                    context.frameSet.setUnitState(unitId, slot, (byte) 1);
                else
                    context.frameSet.setUnitState(unitId, slot, (byte) 4);
                context.frameSet.setUnitAttr(unitId, slot, (byte) 0,
                        (short) 2);
                // Setting the timer to 90 puts it above the threshold of 20, so the first wave
                // unit spawns on the next step 2 frame that passes the state check.
                context.frameSet.setUnitAttr(unitId, slot, (byte) 7,
                        (short) 90);
            }
        } else if (context.frameSet.getUnitAttr(unitId, slot, (byte) 0) == 2) {
            // Spawning only advances while the unit is in state 2 or 5. In any other state, step 2
            // does nothing.
            if ((context.frameSet.getUnitState(unitId, slot) == 2)
                    || (context.frameSet.getUnitState(unitId, slot) == 5)) {
                // Attribute 2 counts the waves remaining. When it is not above 0, the flow goes to
                // step 10 instead.
                if (context.frameSet.getUnitAttr(unitId, slot, (byte) 2) > 0) {
                    final short nextTimer = (short) (context.frameSet
                            .getUnitAttr(unitId, slot, (byte) 7) + 1);
                    context.frameSet.setUnitAttr(unitId, slot, (byte) 7,
                            nextTimer);
                    // After a spawn the timer is reset to 0 and then grows by 1 per frame, so the
                    // next spawn comes 21 qualifying frames later.
                    if (context.frameSet.getUnitAttr(unitId, slot, (byte) 7) > 20) {
                        // Attribute 3 selects the spawned kind: values 0 to 4 give 24 to 28, 5
                        // gives 30, and 6 gives 31. Any other value keeps 24.
                        int unitType = 24;
                        if (context.frameSet.getUnitAttr(unitId, slot, (byte) 3) == 0)
                            unitType = 24;
                        else if (context.frameSet.getUnitAttr(unitId, slot, (byte) 3) == 1)
                            unitType = 25;
                        else if (context.frameSet.getUnitAttr(unitId, slot, (byte) 3) == 2)
                            unitType = 26;
                        else if (context.frameSet.getUnitAttr(unitId, slot, (byte) 3) == 3)
                            unitType = 27;
                        else if (context.frameSet.getUnitAttr(unitId, slot, (byte) 3) == 4)
                            unitType = 28;
                        else if (context.frameSet.getUnitAttr(unitId, slot, (byte) 3) == 5)
                            unitType = 30;
                        else if (context.frameSet.getUnitAttr(unitId, slot, (byte) 3) == 6)
                            unitType = 31;
                        // The new group 1 unit spawns at this unit's x, below it by attribute 4
                        // times 20 plus 20. For example, with two units already spawned in this
                        // wave, it is 60 pixels lower.
                        final short spawned = context.frameSet.spawnUnit((byte) 1,
                                (short) unitType, (byte) 0, (byte) 0, (short) context.frameSet.getUnitX(unitId, slot),
                                (short) (context.frameSet
                                        .getUnitY(unitId, slot)
                                        + ((context.frameSet
                                        .getUnitAttr(unitId, slot, (byte) 4) * 20) + 20)),
                                (short) 0);
                        // The battle sprite gets the same lowered y offset, added again to the
                        // spawned unit's y. Its 240 by 320 box is centred 120 left and 160 above
                        // the spawned unit.
                        GameState.battleSystem.addSprite((byte) 1,
                                spawned, (short) unitType,
                                context.frameSet
                                        .getUnitX((byte) 1, spawned),
                                context.frameSet.getUnitY((byte) 1, spawned)
                                        + (((context.frameSet
                                        .getUnitAttr(unitId, slot, (byte) 4) * 20) + 20)),
                                (byte) 0, context.frameSet
                                        .getUnitX((byte) 1, spawned)
                                        - (120),
                                context.frameSet.getUnitY((byte) 1, spawned)
                                        - (160), 240, 320,
                                (byte) 0, (byte) 0);
                        // The spawned unit takes this unit's attribute 8 as its own attribute 2.
                        // The table lookups that follow use the same index.
                        context.frameSet.setUnitAttr((byte) 1, spawned,
                                (byte) 2,
                                context.frameSet.getUnitAttr(unitId, slot, (byte) 8));
                        // Attributes 3 and 4 of the spawned unit both come from frameIndices. For
                        // example, index 2 gives 6.
                        context.frameSet
                                .setUnitAttr(
                                        (byte) 1,
                                        spawned,
                                        (byte) 3,
                                        this.frameIndices[context.frameSet
                                                .getUnitAttr(unitId, slot, (byte) 8)]);
                        context.frameSet
                                .setUnitAttr(
                                        (byte) 1,
                                        spawned,
                                        (byte) 4,
                                        this.frameIndices[context.frameSet
                                                .getUnitAttr(unitId, slot, (byte) 8)]);
                        // Continuing with index 2: damageTable gives 9 for attribute 6, scratch
                        // gives 5 for attribute 8, and effectIds gives 5 for attribute 12.
                        context.frameSet
                                .setUnitAttr(
                                        (byte) 1,
                                        spawned,
                                        (byte) 6,
                                        this.damageTable[context.frameSet
                                                .getUnitAttr(unitId, slot, (byte) 8)]);
                        context.frameSet
                                .setUnitAttr(
                                        (byte) 1,
                                        spawned,
                                        (byte) 8,
                                        this.scratch[context.frameSet
                                                .getUnitAttr(unitId, slot, (byte) 8)]);
                        context.frameSet
                                .setUnitAttr(
                                        (byte) 1,
                                        spawned,
                                        (byte) 12,
                                        this.effectIds[context.frameSet
                                                .getUnitAttr(unitId, slot, (byte) 8)]);
                        // Stores the summoner's slot in the spawned unit's attribute 5, linking
                        // the child back to its parent.
                        context.frameSet
                                .setUnitAttr((byte) 1, spawned,
                                        (byte) 5, slot);
                        // Attribute 4 counts units spawned in the current wave and also drives the
                        // vertical offset of the next spawn.
                        final short spawnCount = (short) (context.frameSet
                                .getUnitAttr(unitId, slot, (byte) 4) + 1);
                        context.frameSet.setUnitAttr(unitId, slot, (byte) 4,
                                spawnCount);
                        // When the count reaches the wave size in attribute 1, the flow moves to
                        // step 3 and one wave is taken from attribute 2.
                        if (context.frameSet.getUnitAttr(unitId, slot, (byte) 4) >= context.frameSet
                                .getUnitAttr(unitId, slot, (byte) 1)) {
                            context.frameSet.setUnitAttr(unitId, slot,
                                    (byte) 0, (short) 3);
                            final short wavesLeft = (short) (context.frameSet
                                    .getUnitAttr(unitId, slot, (byte) 2) - 1);
                            context.frameSet.setUnitAttr(unitId, slot,
                                    (byte) 2, wavesLeft);
                        }
                        // The timer resets after every spawn, whether or not the wave ended.
                        context.frameSet.setUnitAttr(unitId, slot, (byte) 7,
                                (short) 0);
                    }
                } else {
                    // With no waves left, attribute 0 becomes 10, which none of this method's
                    // branches handle, so the unit stops here.
                    context.frameSet.setUnitAttr(unitId, slot, (byte) 0,
                            (short) 10);
                }
            }
        } else if (context.frameSet.getUnitAttr(unitId, slot, (byte) 0) == 3) {
            // Step 3 returns to step 2 only when the target is seen again and attribute 4 reads 0.
            // In this method, attribute 4 only ever increases.
            if (this.canSee(unitId, slot, (byte) 1,
                    context.layerCount, context.mapId, (byte) 0))
                if (context.frameSet.getUnitAttr(unitId, slot, (byte) 4) == 0)
                    context.frameSet.setUnitAttr(unitId, slot, (byte) 0,
                            (short) 2);
        }
    }

    /**
     * Guard unit flow. On the first call it marks its tiles. After that, while active, it claims
     * the player's guard slot when it sees the target, and releases the slot with its marker
     * sprite once the guarded slot is no longer seen.
     */
    private void handleMoveFlow(byte unitId, short slot) {
        if (context.frameSet.getUnitAttr(unitId, slot, (byte) 0) == 0) {
            // Same conversion as in handleSummonFlow; the results are used as tile coordinates for
            // setTileAt.
            final short tileX = (short) context.viewport.toPixelX(context.frameSet.getUnitX(unitId, slot));
            final short tileY = (short) context.viewport.toPixelY(context.frameSet.getUnitY(unitId, slot));
            // Marks a block 4 wide and 2 high with value 2, from x-2 to x+1 and from y-1 to y.
            // That is one row fewer than the summoner's block.
            context.viewport.setTileAt((short) (tileX - 2), tileY, (byte) 2);
            context.viewport.setTileAt((short) (tileX - 1), tileY, (byte) 2);
            context.viewport.setTileAt(tileX, tileY, (byte) 2);
            context.viewport.setTileAt((short) (tileX + 1), tileY, (byte) 2);
            context.viewport.setTileAt((short) (tileX - 2),
                    (short) (tileY - 1), (byte) 2);
            context.viewport.setTileAt((short) (tileX - 1),
                    (short) (tileY - 1), (byte) 2);
            context.viewport.setTileAt(tileX, (short) (tileY - 1),
                    (byte) 2);
            context.viewport.setTileAt((short) (tileX + 1),
                    (short) (tileY - 1), (byte) 2);
            // After this, attribute 0 is no longer 0, so later calls go to the active branch and
            // the tiles are never marked again.
            context.frameSet.setUnitAttr(unitId, slot, (byte) 0, (short) 1);
        } else if (context.frameSet.isActive(unitId, slot)) {
            // Only one guard is tracked at a time. A unit can claim the slot only while
            // GameState.player.fireKeyCheck is false.
            if (!GameState.player.fireKeyCheck) {
                if (this.canSee(unitId, slot, (byte) 0,
                        context.layerCount, context.mapId, (byte) 0)) {
                    // Records this unit's slot and sets guarding, which blocks other guard units
                    // from claiming the slot until it is released.
                    GameState.player.targetIdx = slot;
                    GameState.player.fireKeyCheck = true;
                    // The marker sprite, group 6 kind 32, is placed 40 pixels above the guard and
                    // is spawned only when no marker id is stored, so repeated claims do not
                    // duplicate it.
                    if (GameState.player.targetIdx2 == -1)
                        GameState.player.targetIdx2 = context.frameSet.spawnUnit((byte) 6,
                                (short) 32, (byte) 5, (byte) 3, (short) context.frameSet
                                        .getUnitX(unitId, slot),
                                (short) (context.frameSet.getUnitY(unitId, slot) - 40), (short) 0);
                }
            } else if (GameState.player.targetIdx != -1) {
                // The check passes the stored guardUnit as the slot, with this call's group id,
                // rather than the slot of this call.
                if (!this.canSee(unitId, GameState.player.targetIdx,
                        (byte) 0, context.layerCount,
                        context.mapId, (byte) 0)) {
                    GameState.player.targetIdx = -1;
                    GameState.player.fireKeyCheck = false;
                    // The marker is removed only if one was spawned, and its id is reset to -1 so
                    // the next claim spawns a fresh one.
                    if (GameState.player.targetIdx2 != -1) {
                        context.frameSet.removeUnit((byte) 6,
                                GameState.player.targetIdx2);
                        GameState.player.targetIdx2 = -1;
                    }
                }
            }
        }
    }

/*
 * Advances units kept in context.frameSet, each addressed by a layer byte and a slot number, against
 * the tile grid in context.viewport, where tile value 1 stops projectiles like a wall. The trigger
 * and stamping methods write tile values around a unit once, using property 0 as a done flag. The
 * projectile methods check each unit's state and, on a wall hit, a reached curve target or player
 * contact, remove it and often spawn impact units in its place. Damage travels in property 8:
 * processTile computes it from player stats and writes it onto the impacts it spawns, and
 * processTargetTile copies it onward or applies it to the player. Player-side slots and flags are
 * shared through GameState.player, where -1 means no slot.
 */

// ═══════════════════════════════════════════════════════════════════════
//  TRIGGER UPDATE — state 0 trigger units
//  On the first tick, stamps tile value 2 around the trigger tile.
//  Afterwards, while active, shows a marker above the trigger on contact
//  with the player and moves the trigger to state 1 on the second check.
// ═══════════════════════════════════════════════════════════════════════

    private void updateTrigger(byte b, short type) {
        // Everything below runs only while the trigger is in state 0; once the last contact check
        // moves it to state 1, this method no longer acts on it.
        if (
                context.frameSet.getPartIndex(b, type) == 0) {

            // Property 0 works as a one-time flag. The first call only stamps tiles and sets it to
            // 1, so stamping and the contact logic never run in the same call.
            if (context.frameSet.getAttribute(b, type, (byte) 0) == 0) {
                // Pixel position is converted to a grid cell. Each of the three stamps is
                // bounds-checked on its own, so a trigger on row 0 stamps only its own tile.
                short col = (short) (context.viewport.pixelToTileX(context.frameSet.getX(b, type)));
                short row = (short) (context.viewport.pixelToTileY(context.frameSet.getY(b, type)));

                // Stamp terrain markers around the trigger tile
                if (col >= 0 && col < context.viewport.getColumns() && row >= 0 && row < context.viewport.getRows())
                    context.viewport.setTile(col, row, (byte) 2);
                // The cell up and to the left. For example, at col 5, row 8 the three stamps write
                // value 2 to (5,8), (4,7) and (5,7).
                if (col - 1 >= 0 && col - 1 < context.viewport.getColumns() && row - 1 >= 0 && row - 1 < context.viewport.getRows())
                    context.viewport.setTile((short) (col - 1), (short) (row - 1), (byte) 2);
                if (col >= 0 && col < context.viewport.getColumns() && row - 1 >= 0 && row - 1 < context.viewport.getRows())
                    context.viewport.setTile(col, (short) (row - 1), (byte) 2);

                // Marks the trigger as stamped, so later calls go to the contact branch instead.
                context.frameSet.setAttribute(b, type, (byte) 0, (short) 1);
            } else if (context.frameSet.isActive(b, type)) {
                // Contact with the player shows a marker above the trigger
                if (
                        !GameState.player.fireKeyCheck) {
                    // While no trigger is engaged, the first one found in contact claims
                    // triggerSlot and sets triggerEngaged. Other triggers then skip this branch
                    // until the owner releases the engagement.
                    if (canSee(b, type, (byte) (1), context.layerCount, context.mapId, (byte) 0)) {

                        GameState.player.targetIdx = type;
                        GameState.player.fireKeyCheck = true;

                        // -1 means no marker exists, so only one marker unit is spawned however
                        // many ticks contact lasts.
                        if (GameState.player.targetIdx2 == -1) {
                            // The marker goes on layer 6 at the trigger's X and 40 px above its Y.
                            // Its slot is kept so the release code can remove it.
                            GameState.player.targetIdx2 = context.frameSet.spawn((byte) 6, (short) 32, (byte) 5, (byte) 3,
                                    (short) context.frameSet.getX(b, type),
                                    (short) (context.frameSet.getY(b, type) - 40),
                                    (short) 0);
                        }
                    }
                } else if (
                        GameState.player.targetIdx != -1 && GameState.player.targetIdx == type) {
                    // Only the trigger whose slot is stored in triggerSlot can release the
                    // engagement, and only when its contact check fails.
                    if (canSee(b, GameState.player.targetIdx, (byte) (1), context.layerCount, context.mapId, (byte) 0) == false) {
                        // Removes the marker and resets the -1 sentinel, so the next engagement
                        // spawns a fresh marker.
                        if (GameState.player.targetIdx2 != -1) {
                            context.frameSet.remove((byte) 6, GameState.player.targetIdx2);
                            GameState.player.targetIdx2 = -1;
                        }

                        // Clearing both fields lets the player engage a trigger again on a later
                        // call.
                        GameState.player.targetIdx = -1;
                        GameState.player.fireKeyCheck = false;
                    }
                }

                // Second contact check: clear the marker and move the trigger to state 1
                if (canSee(b, type, (byte) (0), context.layerCount, context.mapId, (byte) 1)) {
                    // Same release as above, done whoever owns the slot. It runs before the state
                    // change, so no marker or claimed slot outlives a trigger leaving state 0.
                    GameState.player.targetIdx = -1;
                    GameState.player.fireKeyCheck = false;

                    if (GameState.player.targetIdx2 != -1) {
                        context.frameSet.remove((byte) 6, GameState.player.targetIdx2);
                        GameState.player.targetIdx2 = -1;
                    }

                    // State 1 ends this method's handling of the unit, because the outer check
                    // accepts only state 0.
                    context.frameSet.setPartType(b, type, (byte) 1);
                }
            }
        }
    }

// ═══════════════════════════════════════════════════════════════════════
//  TILE STATS — state 0 only
//  data[4] = player X, data[5] = player Y minus 17,
//  data[6] = 0 during a cutscene, else 16.
// ═══════════════════════════════════════════════════════════════════════

    private void setTileStats(byte b, short type) {
        // Refreshed on every call while in state 0, so the data follows the player each tick; in
        // other states the last written values stay. For example, a player at (120, 200) gives
        // data[4] = 120 and data[5] = 183.
        if (
                context.frameSet.getPartIndex(b, type) == 0) {

            context.frameSet.getData(b, type)[4] = (short) context.frameSet.getX(context.layerCount, context.mapId);
            context.frameSet.getData(b, type)[5] = (short) (context.frameSet.getY(context.layerCount, context.mapId) - 17);
            if (CommandExecutor.cutsceneActive) {
                context.frameSet.getData(b, type)[6] = 0;
            } else {
                context.frameSet.getData(b, type)[6] = 16;
            }
        }
    }

// ═══════════════════════════════════════════════════════════════════════
//  TERRAIN STAMP — stamp surrounding tiles on the first tick
//  For columns -2..+1: value 2 on the unit's row and the row above,
//  value 1 on the two rows above those.
//  Only runs on state 0/1.
// ═══════════════════════════════════════════════════════════════════════

    private void markNeighbours(byte b, short type) {
        // Property 0, set at the end, makes the stamp happen once per unit: on the first call that
        // finds it in state 0 or 1. A unit that stamped in state 0 is not stamped again after
        // moving to state 1.
        if (
                (context.frameSet.getPartIndex(b, type) == 0 ||
                        context.frameSet.getPartIndex(b, type) == 1) &&
                        context.frameSet.getAttribute(b, type, (byte) 0) == 0) {

            // Each of the sixteen cells is bounds-checked separately, so near an edge only part of
            // the block is written. For example, at col 1 the column -2 cells (col -1) are
            // skipped, while cols 0, 1 and 2 are stamped.
            short col = (short) (context.viewport.pixelToTileX(context.frameSet.getX(b, type)));
            short row = (short) (context.viewport.pixelToTileY(context.frameSet.getY(b, type)));

            // Same column
            if (
                    col >= 0 && col < context.viewport.getColumns() &&
                    row >= 0 && row < context.viewport.getRows())
                context.viewport.setTile(col, row, (byte) 2);
            if (
                    col >= 0 && col < context.viewport.getColumns() &&
                    row - 1 >= 0 && row - 1 < context.viewport.getRows())
                context.viewport.setTile(col, (short) (row - 1), (byte) 2);
            // The two upper rows get value 1, the value that processTile and processTargetTile
            // treat as a wall; the unit's row and the row above get 2.
            if (
                    col >= 0 && col < context.viewport.getColumns() &&
                    row - 2 >= 0 && row - 2 < context.viewport.getRows())
                context.viewport.setTile(col, (short) (row - 2), (byte) 1);
            if (
                    col >= 0 && col < context.viewport.getColumns() &&
                    row - 3 >= 0 && row - 3 < context.viewport.getRows())
                context.viewport.setTile(col, (short) (row - 3), (byte) 1);

            // Column +1
            if (
                    col + 1 >= 0 && col + 1 < context.viewport.getColumns() &&
                    row >= 0 && row < context.viewport.getRows())
                context.viewport.setTile((short) (col + 1), row, (byte) 2);
            if (
                    col + 1 >= 0 && col + 1 < context.viewport.getColumns() &&
                    row - 1 >= 0 && row - 1 < context.viewport.getRows())
                context.viewport.setTile((short) (col + 1), (short) (row - 1), (byte) 2);
            if (
                    col + 1 >= 0 && col + 1 < context.viewport.getColumns() &&
                    row - 2 >= 0 && row - 2 < context.viewport.getRows())
                context.viewport.setTile((short) (col + 1), (short) (row - 2), (byte) 1);
            if (
                    col + 1 >= 0 && col + 1 < context.viewport.getColumns() &&
                    row - 3 >= 0 && row - 3 < context.viewport.getRows())
                context.viewport.setTile((short) (col + 1), (short) (row - 3), (byte) 1);

            // Column -1
            if (
                    col - 1 >= 0 && col - 1 < context.viewport.getColumns() &&
                    row >= 0 && row < context.viewport.getRows())
                context.viewport.setTile((short) (col - 1), row, (byte) 2);
            if (
                    col - 1 >= 0 && col - 1 < context.viewport.getColumns() &&
                    row - 1 >= 0 && row - 1 < context.viewport.getRows())
                context.viewport.setTile((short) (col - 1), (short) (row - 1), (byte) 2);
            if (
                    col - 1 >= 0 && col - 1 < context.viewport.getColumns() &&
                    row - 2 >= 0 && row - 2 < context.viewport.getRows())
                context.viewport.setTile((short) (col - 1), (short) (row - 2), (byte) 1);
            if (
                    col - 1 >= 0 && col - 1 < context.viewport.getColumns() &&
                    row - 3 >= 0 && row - 3 < context.viewport.getRows())
                context.viewport.setTile((short) (col - 1), (short) (row - 3), (byte) 1);

            // Column -2
            if (
                    col - 2 >= 0 && col - 2 < context.viewport.getColumns() &&
                    row >= 0 && row < context.viewport.getRows())
                context.viewport.setTile((short) (col - 2), row, (byte) 2);
            if (
                    col - 2 >= 0 && col - 2 < context.viewport.getColumns() &&
                    row - 1 >= 0 && row - 1 < context.viewport.getRows())
                context.viewport.setTile((short) (col - 2), (short) (row - 1), (byte) 2);
            if (
                    col - 2 >= 0 && col - 2 < context.viewport.getColumns() &&
                    row - 2 >= 0 && row - 2 < context.viewport.getRows())
                context.viewport.setTile((short) (col - 2), (short) (row - 2), (byte) 1);
            if (
                    col - 2 >= 0 && col - 2 < context.viewport.getColumns() &&
                    row - 3 >= 0 && row - 3 < context.viewport.getRows())
                context.viewport.setTile((short) (col - 2), (short) (row - 3), (byte) 1);

            // Written after all sixteen stamps, so calling again on the same unit changes nothing.
            context.frameSet.setAttribute(b, type, (byte) 0, (short) 1);
        }
    }

// ═══════════════════════════════════════════════════════════════════════
//  PROJECTILE TILE CHECK
//  Removes inactive units. Projectiles that hit a wall tile (value 1)
//  or reach their target are replaced by their impact units, whose
//  damage (property 8) comes from the player's stats.
// ═══════════════════════════════════════════════════════════════════════

    private void processTile(byte b, short type) {
        // An inactive unit is removed and nothing else runs for it on this call, whatever its
        // state.
        if (context.frameSet.isActive(b, type) == false) {
            context.frameSet.remove(b, type);
        } else if (
                context.frameSet.getPartIndex(b, type) == 0 ||
                        context.frameSet.getPartIndex(b, type) == 11 ||
                        context.frameSet.getPartIndex(b, type) == 12 ||
                        context.frameSet.getPartIndex(b, type) == 1 ||
                        context.frameSet.getPartIndex(b, type) == 8 ||
                        context.frameSet.getPartIndex(b, type) == 9 ||
                        context.frameSet.getPartIndex(b, type) == 13 ||
                        context.frameSet.getPartIndex(b, type) == 14 ||
                        context.frameSet.getPartIndex(b, type) == 15 ||
                        context.frameSet.getPartIndex(b, type) == 16 ||
                        context.frameSet.getPartIndex(b, type) == 17 ||
                        context.frameSet.getPartIndex(b, type) == 18 ||
                        context.frameSet.getPartIndex(b, type) == 2 ||
                        context.frameSet.getPartIndex(b, type) == 19 ||
                        context.frameSet.getPartIndex(b, type) == 20) {
            // In these states a wall is the only exit. The unit is replaced by a layer 6 unit
            // spawned with (18, 2, 0) at its position, and no damage property is written.
            if (context.viewport.getCell(context.frameSet.getX(b, type),
                    context.frameSet.getY(b, type)) == 1) {
                context.frameSet.spawn((byte) 6, (short) 18, (byte) 2, (byte) 0,
                        (short) context.frameSet.getX(b, type),
                        (short) context.frameSet.getY(b, type),
                        (short) 0);
                context.frameSet.remove(b, type);
            }
        } else if (
                context.frameSet.getPartIndex(b, type) == 5) {
            // State 5 — impact kind chosen by stats[100]
            if (isBetween(
                    MotionCurve.getValue(context.frameSet.getData(b, type), (short) 4),
                    MotionCurve.getValue(context.frameSet.getData(b, type), (short) 5),
                    MotionCurve.getValue(context.frameSet.getData(b, type), (short) 6),
                    MotionCurve.getValue(context.frameSet.getData(b, type), (short) 7),
                    MotionCurve.getValue(context.frameSet.getData(b, type), (short) 0),
                    MotionCurve.getValue(context.frameSet.getData(b, type), (short) 1)) ||
                    context.viewport.getCell(context.frameSet.getX(b, type),
                            context.frameSet.getY(b, type)) == 1) {
                short newValue = (short) 0;

                // stats[100] picks the third spawn argument: 1 or 2 gives 0, 3 or 4 gives 6, and 5
                // or more gives 7. The impact appears at the curve's current values 0 and 1, not
                // at the unit's pixel position.
                if (
                        GameState.playerStats.getStats(WeaponController.playerId)[100] == 1 ||
                                GameState.playerStats.getStats(WeaponController.playerId)[100] == 2) {
                    newValue = context.frameSet.spawn((byte) 4, (short) 0, (byte) 0, (byte) 0,
                            MotionCurve.getValue(context.frameSet.getData(b, type), (short) 0),
                            MotionCurve.getValue(context.frameSet.getData(b, type), (short) 1),
                            (short) 0);
                } else if (
                        GameState.playerStats.getStats(WeaponController.playerId)[100] == 3 ||
                                GameState.playerStats.getStats(WeaponController.playerId)[100] == 4) {
                    newValue = context.frameSet.spawn((byte) 4, (short) 0, (byte) 6, (byte) 0,
                            MotionCurve.getValue(context.frameSet.getData(b, type), (short) 0),
                            MotionCurve.getValue(context.frameSet.getData(b, type), (short) 1),
                            (short) 0);
                } else if (
                        GameState.playerStats.getStats(WeaponController.playerId)[100] >= 5) {
                    newValue = context.frameSet.spawn((byte) 4, (short) 0, (byte) 7, (byte) 0,
                            MotionCurve.getValue(context.frameSet.getData(b, type), (short) 0),
                            MotionCurve.getValue(context.frameSet.getData(b, type), (short) 1),
                            (short) 0);
                }

                // Property 11 is passed on only when it is exactly 1; for any other value the new
                // unit keeps what spawn gave it.
                if (context.frameSet.getAttribute(b, type, (byte) 11) == 1) {
                    context.frameSet.setAttribute((byte) 4, newValue, (byte) 11, (short) 1);
                }
                // Damage is base + (base >> shift), with base stats[101] and shift stats[126]. For
                // example, base 40 with shift 2 gives 40 + 10 = 50, and shift 1 gives 60. Shift 0
                // is handled apart because base >> 0 is base itself and would double the value.
                // The int sum is narrowed to short, so totals above 32767 wrap.
                context.frameSet.setAttribute((byte) 4, newValue, (byte) 8,
                        (short) ((GameState.playerStats.getStats(WeaponController.playerId)[101]) +
                                (GameState.playerStats.getStats(WeaponController.playerId)[126] ==
                                        0 ? 0 : GameState.playerStats
                                        .getStats(WeaponController.playerId)[
                                                101] >>
                                        GameState.playerStats.getStats(WeaponController.playerId)[126])));

                // Removal comes last because the steps above still read this unit's curve values
                // and property 11.
                context.frameSet.remove(b, type);
            }
        } else if (
                context.frameSet.getPartIndex(b, type) == 3) {
            // State 3 — remember where and how it hit, then remove it
            if (context.viewport.getCell(context.frameSet.getX(b, type),
                    context.frameSet.getY(b, type)) == 1
                    || MotionCurve.hasReachedTarget(context.frameSet.getData(b, type))
            ) {
                // State 3 spawns nothing here. It only copies its curve values, property 11 and
                // direction into the fields, before remove, while the unit still exists.
                animating = true;
                originX = MotionCurve.getValue(context.frameSet.getData(b, type), (short) 0);
                colOffset = MotionCurve.getValue(context.frameSet.getData(b, type), (short) 1);
                quality = (byte) context.frameSet.getAttribute(b, type, (byte) 11);
                facing = context.frameSet.getDirection(b, type);
                context.frameSet.remove(b, type);
            }
        } else if (
                context.frameSet.getPartIndex(b, type) == 4) {
            // State 4 — impact kind chosen by stats[76]
            if (context.viewport.getCell(context.frameSet.getX(b, type),
                    context.frameSet.getY(b, type)) == 1) {
                short newValue = (short) 0;

                // stats[76] picks the third spawn argument: 1 or 2 gives 2, 3 or 4 gives 8, and
                // exactly 5 gives 9. Unlike state 5, values above 5 match no branch.
                if (
                        GameState.playerStats.getStats(WeaponController.playerId)[76] == 1 ||
                                GameState.playerStats.getStats(WeaponController.playerId)[76] == 2) {
                    newValue = context.frameSet.spawn((byte) 4, (short) 0, (byte) 2, (byte) 0,
                            (short) context.frameSet.getX((byte) 4, type),
                            (short) context.frameSet.getY((byte) 4, type),
                            (short) 0);
                } else if (
                        GameState.playerStats.getStats(WeaponController.playerId)[76] == 3 ||
                                GameState.playerStats.getStats(WeaponController.playerId)[76] == 4) {
                    newValue = context.frameSet.spawn((byte) 4, (short) 0, (byte) 8, (byte) 0,
                            (short) context.frameSet.getX((byte) 4, type),
                            (short) context.frameSet.getY((byte) 4, type),
                            (short) 0);
                } else if (
                        GameState.playerStats.getStats(WeaponController.playerId)[76] == 5) {
                    newValue = context.frameSet.spawn((byte) 4, (short) 0, (byte) 9, (byte) 0,
                            (short) context.frameSet.getX((byte) 4, type),
                            (short) context.frameSet.getY((byte) 4, type),
                            (short) 0);
                }

                // Same damage rule as state 5, with base stats[77]. For example, base 30 with
                // shift 1 gives 30 + 15 = 45.
                context.frameSet.setAttribute((byte) 4, newValue, (byte) 8,
                        (short) (GameState.playerStats.getStats(WeaponController.playerId)[77] +
                                (GameState.playerStats.getStats(WeaponController.playerId)[126] ==
                                        0 ? 0 : GameState.playerStats
                                        .getStats(WeaponController.playerId)[
                                                77] >>
                                        GameState.playerStats.getStats(WeaponController.playerId)[126])));

                context.frameSet.remove(b, type);
            }
        } else if (
                context.frameSet.getPartIndex(b, type) == 6 ||
                        context.frameSet.getPartIndex(b, type) == 21 ||
                        context.frameSet.getPartIndex(b, type) == 22) {
            // States 6/21/22 — rotate by direction; on a wall, spawn a burst at the player's target slot
            if (
                    context.frameSet.getDirection(b, type) == 1) {
                // Direction maps to an angle: 1 gives 90, 0 gives 270, 2 gives 180 and 3 gives 0.
                // Any other direction leaves the rotation as it was. The rotation is set on every
                // call, before the wall check.
                MotionCurve.setRotation(context.frameSet.getData(b, type), (byte) 2, (short) 90, (short) 4);
            } else if (
                    context.frameSet.getDirection(b, type) == 0) {
                MotionCurve.setRotation(context.frameSet.getData(b, type), (byte) 2, (short) 270, (short) 4);
            } else if (
                    context.frameSet.getDirection(b, type) == 2) {
                MotionCurve.setRotation(context.frameSet.getData(b, type), (byte) 2, (short) 180, (short) 4);
            } else if (
                    context.frameSet.getDirection(b, type) == 3) {
                MotionCurve.setRotation(context.frameSet.getData(b, type), (byte) 2, (short) 0, (short) 4);
            }
            if (context.viewport.getCell(context.frameSet.getX(b, type),
                    context.frameSet.getY(b, type)) == 1) {

                // The burst's position comes from the player's targetSlot on layer 4, not from
                // this projectile. Its slot is kept in GameState.player.spawnedRef and bound in the
                // viewport under 4.
                GameState.player.spawnedRef = context.frameSet.spawn((byte) 4, (short) 0, (byte) 3, (byte) 0,
                        (short) context.frameSet.getX((byte) 4,
                                GameState.player.targetEntity),
                        (short) context.frameSet.getY((byte) 4,
                                GameState.player.targetEntity),
                        (short) 0);

                context.viewport.followEntity((short) 4,
                        GameState.player.spawnedRef);
                // Same damage rule, with base stats[85]. For example, base 16 with shift 3 gives
                // 16 + 2 = 18.
                context.frameSet.setAttribute((byte) 4,
                        GameState.player.spawnedRef, (byte) 8,
                        (short) (GameState.playerStats.getStats(WeaponController.playerId)[85] +
                                (GameState.playerStats.getStats(WeaponController.playerId)[126] ==
                                        0 ? 0 : GameState.playerStats
                                        .getStats(WeaponController.playerId)[
                                                85] >>
                                        GameState.playerStats.getStats(WeaponController.playerId)[126])));
                context.frameSet.remove(
                        (byte) 4,
                        type);
                // Both flags change only on a wall hit; a beam that never reaches a wall leaves
                // them untouched here.
                GameState.player.lowerActive = false;
                GameState.player.endFlag = true;

            }
        } else if (
                context.frameSet.getPartIndex(b, type) == 23) {
            // State 23 has no rotation step. A wall hit spawns a (2, 0) impact at its own
            // position, carrying the same stats[85] damage as states 6, 21 and 22.
            if (context.viewport.getCell(context.frameSet.getX(b, type),
                    context.frameSet.getY(b, type)) == 1) {
                short newValue = context.frameSet.spawn((byte) 4, (short) 0, (byte) 2, (byte) 0,
                        (short) context.frameSet.getX(b, type),
                        (short) context.frameSet.getY(b, type),
                        (short) 0);
                context.frameSet.setAttribute((byte) 4, newValue, (byte) 8,
                        (short) (GameState.playerStats.getStats(WeaponController.playerId)[85] +
                                (GameState.playerStats.getStats(WeaponController.playerId)[126] ==
                                        0 ? 0 : GameState.playerStats
                                        .getStats(WeaponController.playerId)[
                                                85] >>
                                        GameState.playerStats.getStats(WeaponController.playerId)[126])));
                context.frameSet.remove(b, type);
            }
        }
    }

// ═══════════════════════════════════════════════════════════════════════
//  PROJECTILE TARGET CHECK
//  Projectiles that reach their target or hit a wall spawn their impact
//  units, which inherit the damage in property 8. On contact with the
//  player, the damage is applied unless the player is immune.
// ═══════════════════════════════════════════════════════════════════════

    private void processTargetTile(byte b, short type) {
        // Branch order matters. States 3 and 5 are handled before the contact test, so they never
        // damage the player directly. Every other state is tested for player contact first and
        // only then for walls, so a projectile touching the player on a wall tile deals its
        // damage.
        if (
                context.frameSet.getPartIndex(b, type) == 3) {
            // State 3 — splits into two impacts offset by 25 px across its direction
            if (MotionCurve.hasReachedTarget(context.frameSet.getData(b, type))
                    || context.viewport.getCell(context.frameSet.getX(b, type), context.frameSet
                    .getY(b, type)) == 1
            ) {
                // baseCol, baseY and corner are kept in fields, but only this branch reads them.
                baseCol = MotionCurve.getValue(context.frameSet.getData(b, type), (short) 0);

                baseY = MotionCurve.getValue(context.frameSet.getData(b, type), (short) 1);

                corner = context.frameSet.getDirection(b, type);
                // Direction 0 or 1 spreads the two impacts along the first axis, and 2 or 3 along
                // the second. For example, centre (100, 60) with direction 1 gives (75, 60) and
                // (125, 60); with direction 3 it gives (100, 35) and (100, 85). Any other
                // direction puts both impacts on the centre.
                short newValue = context.frameSet.spawn(
                        (byte) 5, (short) 0,
                        (byte) 0, (byte) 0,
                        (short) (baseCol - (
                                corner ==
                                        1 ||
                                        corner ==
                                                0 ? 25 : 0)),
                        (short) (baseY - (
                                corner == 2 ||
                                        corner ==
                                                3 ? 25 : 0)),
                        (short) 0);
                // Each half copies the parent's full property 8; the value is not split between
                // them.
                context.frameSet.setAttribute((byte) 5, newValue,
                        (byte) 8,
                        context.frameSet.getAttribute(b, type, (byte) 8));
                newValue = context.frameSet.spawn(
                        (byte) 5, (short) 0,
                        (byte) 0, (byte) 0,
                        (short) (baseCol + (corner == 1 ||
                                corner ==
                                        0 ? 25 : 0)),
                        (short) (baseY + (corner == 2 ||
                                corner ==
                                        3 ? 25 : 0)),
                        (short) 0);
                context.frameSet.setAttribute((byte) 5, newValue,
                        (byte) 8,
                        context.frameSet.getAttribute(b, type, (byte) 8));
                // Removed only after both copies, because property 8 is read from this unit for
                // each.
                context.frameSet.remove(b, type);
            }
        } else if (
                context.frameSet.getPartIndex(b, type) == 5) {
            // Same stop test as processTile state 5: the isBetween test over curve values 4 to 7
            // and the current values 0 and 1, or a wall tile.
            if (isBetween(
                    MotionCurve.getValue(context.frameSet.getData(b, type), (short) 4),
                    MotionCurve.getValue(context.frameSet.getData(b, type), (short) 5),
                    MotionCurve.getValue(context.frameSet.getData(b, type), (short) 6),
                    MotionCurve.getValue(context.frameSet.getData(b, type), (short) 7),
                    MotionCurve.getValue(context.frameSet.getData(b, type), (short) 0),
                    MotionCurve.getValue(context.frameSet.getData(b, type), (short) 1)) ||
                    context.viewport.getCell(context.frameSet.getX(b, type),
                            context.frameSet.getY(b, type)) == 1) {
                short newValue = (short) 0;

                // A single impact is spawned on layer 5 at the curve's current values.
                newValue = context.frameSet.spawn((byte) 5, (short) 0, (byte) 0, (byte) 0,
                        MotionCurve.getValue(context.frameSet.getData(b, type), (short) 0),
                        MotionCurve.getValue(context.frameSet.getData(b, type), (short) 1),
                        (short) 0);

                context.frameSet.setAttribute((byte) 4, newValue, (byte) 8,
                        context.frameSet.getAttribute(b, type, (byte) 8));

                context.frameSet.remove(b, type);
            }
        } else if (!GameState.player.noEnemyActive && canSee(b, type, (byte) 0, context.layerCount, context.mapId, (byte) 0)) {

            // With the player not immune and in contact, beam states 6, 21 and 22 turn into a (3,
            // 0) impact and state 10 into a (5, 0) impact on layer 5, each carrying property 8.
            // All other states skip the impact.
            if (
                    context.frameSet.getPartIndex(b, type) == 6 ||
                            context.frameSet.getPartIndex(b, type) == 22 ||
                            context.frameSet.getPartIndex(b, type) == 21) {
                short newValue = context.frameSet.spawn(
                        (byte) 5, (short) 0,
                        (byte) 3, (byte) 0,
                        (short) context.frameSet.getX(b, type),
                        (short) context.frameSet.getY(b, type),
                        (short) 0);
                context.frameSet.setAttribute((byte) 5, newValue,
                        (byte) 8,
                        context.frameSet.getAttribute(b, type, (byte) 8));
                context.frameSet.remove(b, type);
            } else if (
                    context.frameSet.getPartIndex(b, type) == 10) {
                short newValue = context.frameSet.spawn(
                        (byte) 5, (short) 0,
                        (byte) 5, (byte) 0,
                        (short) context.frameSet.getX(b, type),
                        (short) context.frameSet.getY(b, type),
                        (short) 0);
                context.frameSet.setAttribute((byte) 5, newValue,
                        (byte) 8,
                        context.frameSet.getAttribute(b, type, (byte) 8));
                context.frameSet.remove(b, type);
            } else {
                // Property 8 goes straight to the player with second argument 0. The unit is
                // removed at once, so it can hit only once.
                GameState.player
                        .applyDamage(
                                context.frameSet.getAttribute(b, type, (byte) 8),
                                (byte) 0);

                context.frameSet.remove(b, type);
            }
        } else if (
                GameState.player.specialOn &&
                        !GameState.player
                                .flameOn &&
                        !GameState.player.attacking &&
                        !GameState.player.cameraTwo) {

            // Tile value 6 also stops projectiles here
            if (context.viewport.getCell(context.frameSet.getX(b, type),
                    context.frameSet.getY(b, type)) == 1
                    ||
                    context.viewport.getCell(context.frameSet.getX(b, type),
                            context.frameSet.getY(b, type)) == 6
            ) {

                // Reached only when softTilesSolid is set and collisionSuspended, collisionIgnored
                // and collisionDisabled are all clear; then tile value 6 stops projectiles as a
                // wall does. Beam states leave a (3, 0) unit on layer 5, others a layer 6 (18, 2,
                // 0) unit; neither gets a damage property.
                if (
                        context.frameSet.getPartIndex(b, type) == 6 ||
                                context.frameSet.getPartIndex(b, type) == 22 ||
                                context.frameSet.getPartIndex(b, type) == 21) {
                    context.frameSet.spawn((byte) 5, (short) 0, (byte) 3, (byte) 0,
                            (short) context.frameSet.getX(b, type),
                            (short) context.frameSet.getY(b, type),
                            (short) 0);
                    context.frameSet.remove(b, type);
                } else {
                    context.frameSet.spawn((byte) 6, (short) 18, (byte) 2, (byte) 0,
                            (short) context.frameSet.getX(b, type),
                            (short) context.frameSet.getY(b, type),
                            (short) 0);
                    context.frameSet.remove(b, type);
                }
            }
        } else {
            // In every other case only value 1 stops the projectile, with the same two outcomes as
            // above.
            if (context.viewport.getCell(context.frameSet.getX(b, type),
                    context.frameSet.getY(b, type)) == 1) {
                if (
                        context.frameSet.getPartIndex(b, type) == 6 ||
                                context.frameSet.getPartIndex(b, type) == 22 ||
                                context.frameSet.getPartIndex(b, type) == 21) {
                    context.frameSet.spawn((byte) 5, (short) 0, (byte) 3, (byte) 0,
                            (short) context.frameSet.getX(b, type),
                            (short) context.frameSet.getY(b, type),
                            (short) 0);
                    context.frameSet.remove(b, type);
                } else {
                    context.frameSet.spawn((byte) 6, (short) 18, (byte) 2, (byte) 0,
                            (short) context.frameSet.getX(b, type),
                            (short) context.frameSet.getY(b, type),
                            (short) 0);
                    context.frameSet.remove(b, type);
                }
            }
        }

    }

// ═══════════════════════════════════════════════════════════════════════
//  CONTACT DAMAGE — applied once per unit
//  On first contact with the player (unless immune), applies the damage
//  in property 8 with damage kind 2 and marks property 0.
// ═══════════════════════════════════════════════════════════════════════

    private void applyModifier(byte b, short type) {
        // Property 0 is the once flag. Unlike processTargetTile, this method does not remove the
        // unit on contact, so the flag alone limits it to one hit. Immunity is checked only at
        // contact time, so a unit touched while the player is immune can still deal damage on a
        // later call.
        if (
                context.frameSet.getAttribute(b, type, (byte) 0) == 0 && !GameState.player
                .noEnemyActive && canSee(b, type, (byte) (0), context.layerCount, context.mapId, (byte) 0)) {
            GameState.player
                    .applyDamage(
                            context.frameSet
                                    .getAttribute(b, type,
                                            (byte) 8),
                            (byte) 2);

            // Set only after damage is applied, so a call without contact leaves the unit armed.
            context.frameSet.setAttribute(b, type, (byte) 0, (short) 1);
        }
    }

/*
 * Per-unit update handlers that each take a unitId and layer pair, branch on the unit's type, and
 * use attribute 0 as a stage counter. Most follow the same order: on the first call (attribute 0
 * is 0) they stamp tile values into context.viewport around the unit's column and row, then set attribute
 * 0 to 1. Later calls test the unit's hit box against the unit addressed by context.layerCount and
 * context.mapId, or wait for attribute 7 to equal attribute 2. They report contact or capture
 * through GameState.player. They add follow-up units and offset markers through context.frameSet.
 */

  /**
   * Three types form a chain: type 2 waits until off screen, aims its motion and becomes type 1;
   * type 1 runs the motion and replaces itself with a group 5 unit when MotionCurve.advance
   * reports true; type 0 is removed on sight of the player or on reaching a tile of value 1.
   */
  private void processUnitAction(byte unitId, short layer) {
    if (context.frameSet.getPartIndex(unitId, layer) == 0) {
      // Contact happens only while the player is not invisible and canSee passes; the unit then
      // reports its attribute 8 with mode 0 and is removed, so it can hit at most once.
      if (!GameState.player.noEnemyActive && canSee(unitId, layer, (byte) 0, context.layerCount, context.mapId, (byte) 0)) {
        GameState.player.applyDamage(context.frameSet.getAttr(unitId, layer, (byte) 8), (byte) 0);
        context.frameSet.remove(unitId, layer);
      } else if (context.viewport.getCell(context.frameSet.getX(unitId, layer), context.frameSet.getY(unitId, layer)) == 1) {
        context.frameSet.remove(unitId, layer);
      }
    } else if (context.frameSet.getPartIndex(unitId, layer) == 1) {
      // The unit stays in place, advancing its motion array each call, until advance returns true;
      // only then is the replacement spawned and this unit removed.
      if (MotionCurve.hasReachedTarget(context.frameSet.getMotion(unitId, layer))) {
        final short spawned = context.frameSet.spawn((byte) 5, (short) 0, (byte) 2, (byte) 0, (short) context.frameSet.getX(unitId, layer),
            (short) context.frameSet.getY(unitId, layer), (short) 0);
        // Attribute 8 of the spawned unit is set to 2; type 0 units pass attribute 8 to onContact,
        // so this value travels with the replacement.
        context.frameSet.setAttr((byte) 5, spawned, (byte) 8, (short) 2);
        context.frameSet.remove(unitId, layer);
      }
    } else if (context.frameSet.getPartIndex(unitId, layer) == 2) {
      // Returning while on screen leaves the unit as type 2, so the aiming below happens only on
      // the first call where it is off screen.
      if (context.frameSet.isVisible(unitId, layer)) {
        return;
      }
      // 更新目标点
      context.frameSet.setPosition(unitId, layer, (short) context.frameSet.getX(context.layerCount, context.mapId), (short) context.frameSet.getY(unitId, layer));
      // Slots 4 and 5 of the motion array receive the unit's current position before aim is
      // called, so the motion starts from where the unit is now.
      context.frameSet.getMotion(unitId, layer)[4] = (short) context.frameSet.getX(unitId, layer);
      context.frameSet.getMotion(unitId, layer)[5] = (short) context.frameSet.getY(unitId, layer);
      MotionCurve.moveTo(context.frameSet.getMotion(unitId, layer), (short) context.frameSet.getX(context.layerCount, context.mapId),
          (short) context.frameSet.getY(context.layerCount, context.mapId), (short) 8);
      // A group 6 unit is placed at the position of the unit addressed by context.layerCount and
      // context.mapId, the same point passed to aim.
      context.frameSet.spawn((byte) 6, (short) 20, (byte) 5, (byte) 0, (short) context.frameSet.getX(context.layerCount, context.mapId),
          (short) context.frameSet.getY(context.layerCount, context.mapId), (short) 0);
      context.frameSet.setAttr(unitId, layer, (byte) 7, (short) 0);
      // Clearing attribute 7 and switching to type 1 hands the unit to the motion branch on the
      // next call.
      context.frameSet.setPartType(unitId, layer, (byte) 1);
    }
  }

  /**
   * One-shot check: attribute 0 goes from 0 to 1 on the first successful sight, so onContact with
   * mode 2 fires at most once per unit. The other unit's facing is changed only when it is 0, and
   * then it becomes 1.
   */
  private void handleAttackStart(byte unitId, short layer) {
    if (context.frameSet.getAttr(unitId, layer, (byte) 0) == 0) {
      if (!GameState.player.noEnemyActive && canSee(unitId, layer, (byte) 0, context.layerCount,
          context.mapId, (byte) 0)) {
        context.frameSet.setAttr(unitId, layer, (byte) 0, (short) 1);
        GameState.player.applyDamage(context.frameSet.getAttr(unitId, layer, (byte) 8), (byte) 2);
        if (context.frameSet.getDirection(context.layerCount, context.mapId) == 0) {
          context.frameSet.setFacing(context.layerCount, context.mapId,
              (byte) 1);
        }
      }
    }
  }

  /**
   * The first call writes value 2 into two tiles and advances attribute 0; every later call
   * repeats the overlap test, so contact is reported on each call while the boxes overlap.
   */
  private void handleMoveTarget(byte unitId, short layer) {
    // 首次更新：占用地图格子
    if (context.frameSet.getAttr(unitId, layer, (byte) 0) == 0) {
      short e = (short) context.viewport.pixelToTileX(context.frameSet.getX(unitId, layer));
      short f = (short) context.viewport.pixelToTileY(context.frameSet.getY(unitId, layer));
      // Types up to 2 mark the unit's tile and the tile six rows below it; types 3 to 5 mark it
      // and the tile nine columns to the right. Larger types write no tiles but still advance
      // attribute 0.
      if (context.frameSet.getPartIndex(unitId, layer) <= 2) {
        context.viewport.setTile(e, f, (byte) 2);
        context.viewport.setTile(e, (short) (f + 6), (byte) 2);
      } else if (context.frameSet.getPartIndex(unitId, layer) <= 5) {
        context.viewport.setTile(e, f, (byte) 2);
        context.viewport.setTile((short) (e + 9), f, (byte) 2);
      }
      context.frameSet.setAttr(unitId, layer, (byte) 0, (short) 1);
    } else {
      // The overlap test runs only while this unit is on screen and the player is not invisible.
      // It compares this unit's hit box 0 with the body box of the context.layerCount and
      // context.mapId unit.
      if (context.frameSet.isVisible(unitId, layer) && !GameState.player.noEnemyActive) {
        if (overlaps(context.frameSet.getBoxX(unitId, layer, (byte) 0), context.frameSet.getBoxY(unitId, layer, (byte) 0), context.frameSet.getBoxWidth(unitId, layer, (byte) 0), context.frameSet.getBoxHeight(unitId, layer, (byte) 0), context.frameSet.getBoundX(context.layerCount, context.mapId), context.frameSet.getBoundY(context.layerCount, context.mapId),
            context.frameSet.getBoundWidth(context.layerCount, context.mapId), context.frameSet.getBoundHeight(context.layerCount, context.mapId))) {
          // No contact is reported while the other unit has type 4, even when the boxes overlap.
          if (context.frameSet.getPartIndex(context.layerCount, context.mapId) != 4) {
            GameState.player.applyDamage(context.frameSet.getAttr(unitId, layer, (byte) 8),
                (byte) 2);
          }
        }
      }
    }
  }

  /**
   * Types 2 and 3 only move attribute 0 from 1 back to 0, which lets the battleSystem call at the
   * end run on this same call.
   */
  private void handleRangedAttack(byte unitId, short layer) {
    if (context.frameSet.getPartIndex(unitId, layer) == 3
        || context.frameSet.getPartIndex(unitId, layer) == 2) {

        if (context.frameSet.getAttr(unitId, layer, (byte) 0) == 1) {
          context.frameSet.setAttr(unitId, layer, (byte) 0, (short) 0);
        }
    } else if (context.frameSet.getPartIndex(unitId, layer) == 4) {
        // Type 4 fires trigger 24 with attribute 2, then lowers GameState.actionCount when active2
        // is set.
        GameState.recordKill(context.frameSet.getAttr(unitId, layer, (byte) 2), 24);
        if (GameState.active2) {
          GameState.extraShort--;
        }

        // A result of -1 places only a marker using offset pair 0. Any other index spawns a group
        // 1 unit whose third argument is index minus 15 (index 20 gives 5) and places a marker
        // using offset pair 1.
        final int index = pickWeightedIndex(1);
        if (index == -1) {
          addOffsetMarker(context.frameSet.getAttr(unitId, layer, (byte) 12), (short) (context.frameSet.getX(unitId, layer)), (short) context.frameSet.getY(unitId, layer), (byte) 0);
        } else {
          context.frameSet.spawn((byte) 1, (short) 11, (byte) (index - 15), (byte) 0, (short) (context.frameSet.getX(unitId, layer)), (short) context.frameSet.getY(unitId, layer), (short) 0);
          addOffsetMarker(context.frameSet.getAttr(unitId, layer, (byte) 12), (short) (context.frameSet.getX(unitId, layer)), (short) context.frameSet.getY(unitId, layer), (byte) 1);
        }
        // The reward from attribute 6 is added on every call that reaches the type 4 branch,
        // whichever pick result came back.
        GameState.player.notifyRequest(context.frameSet.getAttr(unitId, layer, (byte) 6));

    }
    // Runs for any type whose attribute 0 is 0 after the branches above, including types 2 and 3
    // just reset from 1.
    if (aiEnabled && context.frameSet.getAttr(unitId, layer, (byte) 0) == 0) {
       GameState.battleSystem.update(unitId, layer, context.layerCount, context.mapId);
    }
  }

  /**
   * Same flow as handleRangedAttack, with trigger 25 in place of 24 and pickWeightedIndex(2) in
   * place of 1.
   */
  private void handleRangedAttackAlt(byte unitId, short layer) {
    if (context.frameSet.getPartIndex(unitId, layer) == 3
        || context.frameSet.getPartIndex(unitId, layer) == 2) {

        if (context.frameSet.getAttr(unitId, layer, (byte) 0) == 1) {
          context.frameSet.setAttr(unitId, layer, (byte) 0, (short) 0);
        }
    } else if (context.frameSet.getPartIndex(unitId, layer) == 4) {
        GameState.recordKill(context.frameSet.getAttr(unitId, layer, (byte) 2), 25);
        if (GameState.active2) {
          GameState.extraShort--;
        }

        final int index = pickWeightedIndex(2);
        if (index == -1) {
          addOffsetMarker(context.frameSet.getAttr(unitId, layer, (byte) 12), (short) (context.frameSet.getX(unitId, layer)), (short) context.frameSet.getY(unitId, layer), (byte) 0);
        } else {
          context.frameSet.spawn((byte) 1, (short) 11, (byte) (index - 15), (byte) 0, (short) (context.frameSet.getX(unitId, layer)), (short) context.frameSet.getY(unitId, layer), (short) 0);
          // Unlike handleRangedAttack, the offset pair 1 marker here is placed 20 pixels above the
          // unit's y.
          addOffsetMarker(context.frameSet.getAttr(unitId, layer, (byte) 12), (short) (context.frameSet.getX(unitId, layer)), (short) (context.frameSet.getY(unitId, layer) - 20), (byte) 1);
        }
        GameState.player.notifyRequest(context.frameSet.getAttr(unitId, layer, (byte) 6));

    }
    if (aiEnabled && context.frameSet.getAttr(unitId, layer, (byte) 0) == 0) {
       GameState.battleSystem.update(unitId, layer, context.layerCount, context.mapId);
    }
  }

  /**
   * The first call writes value 7 into the 2x2 block of columns R-1..R and rows S-1..S. Each tile
   * is checked against the map bounds, so a unit in column 0 or row 0 marks only the tiles that
   * fall inside. Later calls handle capture.
   */
  private void markAdjacentTiles(byte unitId, short layer) {
    // 首次更新：占用地图格子
    if (context.frameSet.getAttr(unitId, layer, (byte) 0) == 0) {
      short R;
      short S;
      R = (short) context.viewport.pixelToTileX(context.frameSet.getX(unitId, layer));
      S = (short) context.viewport.pixelToTileY(context.frameSet.getY(unitId, layer));

      if (R >= 0 && R < context.viewport.getTileCountX() && S >= 0
          && S < context.viewport.getTileCountY()) {
        context.viewport.setTile(R, S, (byte) 7);
      }
      if (R - 1 >= 0 && R - 1 < context.viewport.getTileCountX() && S >= 0
          && S < context.viewport.getTileCountY()) {
        context.viewport.setTile((short) (R - 1), S, (byte) 7);
      }
      if (R >= 0 && R < context.viewport.getTileCountX() && S - 1 >= 0
          && S - 1 < context.viewport.getTileCountY()) {
        context.viewport.setTile(R, (short) (S - 1), (byte) 7);
      }
      if (R - 1 >= 0 && R - 1 < context.viewport.getTileCountX() && S - 1 >= 0
          && S - 1 < context.viewport.getTileCountY()) {
        context.viewport.setTile((short) (R - 1), (short) (S - 1), (byte) 7);
      }
      // Advancing attribute 0 means the tiles are written only once; every later call goes to the
      // capture branch.
      context.frameSet.setAttr(unitId, layer, (byte) 0, (short) 1);
    } else {
      if (context.frameSet.isVisible(unitId, layer)) {
        if (context.frameSet.getAttr(unitId, layer, (byte) 3) > 0) {
          // Capture needs this unit on screen, attribute 3 above 0, the player not already
          // captured, and the other unit's type not 4, 29, 32 or 33. The captured flag blocks a
          // second capture while one is in effect.
          if (!GameState.player.pendingRefill) {
            if (context.frameSet.getPartIndex(context.layerCount, context.mapId) != 4 && context.frameSet.getPartIndex(context.layerCount, context.mapId) != 33 && context.frameSet.getPartIndex(context.layerCount, context.mapId) != 32 && context.frameSet.getPartIndex(context.layerCount, context.mapId) != 29) {
              if (overlaps(context.frameSet.getBoxX(unitId, layer, (byte) 0), context.frameSet.getBoxY(unitId, layer, (byte) 0), context.frameSet.getBoxWidth(unitId, layer, (byte) 0), context.frameSet.getBoxHeight(unitId, layer, (byte) 0), context.frameSet.getBoundX(context.layerCount, context.mapId), context.frameSet.getBoundY(context.layerCount, context.mapId), context.frameSet.getBoundWidth(context.layerCount, context.mapId), context.frameSet.getBoundHeight(context.layerCount, context.mapId))) {
                // 保存当前状态后被抓住
                GameState.player.pendingSlot = GameState.player.weaponSlots[GameState.player.weaponIndex];
                GameState.player.weaponSlots[GameState.player.weaponIndex] = 1;
                // The captured unit's type becomes 20 and its target becomes this unit's position,
                // and captorIndex keeps this unit's layer.
                context.frameSet.setPartType(context.layerCount, context.mapId, (byte) 20);
                context.frameSet.setPosition(context.layerCount, context.mapId, (short) context.frameSet.getX(unitId, layer), (short) context.frameSet.getY(unitId, layer));
                GameState.player.angleOffset = layer;
                GameState.player.pendingRefill = true;
              }
            }
          }
        }
      }
    }
  }

  /**
   * Three stages held in attribute 0. Stage 0 stamps the footprint for type 0 or 3, and stage 1
   * waits for attribute 7 to equal attribute 2. Stage 2 is the end, where no branch matches.
   */
  private void markRangeArea(byte unitId, short layer) {
    // 首次更新：占用地图格子
    if (context.frameSet.getAttr(unitId, layer, (byte) 0) == 0) {
      short R = (short) context.viewport.pixelToTileX(context.frameSet.getX(unitId, layer));
      short S = (short) context.viewport.pixelToTileY(context.frameSet.getY(unitId, layer));

      if (context.frameSet.getPartIndex(unitId, layer) == 0) {
        // Footprint seven columns wide and six rows deep from (R,S). Row 0 gets 1 only at its two
        // end columns, rows 1 to 3 get 1 across, and rows 4 and 5 get 2. With R=10 and S=4: (10,4)
        // and (16,4) become 1, columns 10..16 of rows 5..7 become 1, and rows 8..9 become 2. These
        // writes have no bounds check.
        for (int i = 0, j; i < 7; i++) {
          for (j = 0; j < 6; j++) {
            if (j < 4) {
              if (j == 0) {
                if (i == 0 || i == 6) {
                  context.viewport.setTile((short) (R + i), (short) (S + j),
                      (byte) 1);
                }
              } else {
                context.viewport.setTile((short) (R + i), (short) (S + j),
                    (byte) 1);
              }
            } else {
              context.viewport.setTile((short) (R + i), (short) (S + j),
                  (byte) 2);
            }
          }
        }
      } else if (context.frameSet.getPartIndex(unitId, layer) == 3) {
        // Type 3 writes 1 into column R for rows S to S+9, skipping any tile outside the map.
        for (int i = 0; i < 10; i++) {
          if (R >= 0 && R < context.viewport.getTileCountX() && S + i >= 0
              && S + i < context.viewport.getTileCountY()) {
            context.viewport.setTile(R, (short) (S + i),
                (byte) 1);
          }
        }
      }
      context.frameSet.setAttr(unitId, layer, (byte) 0, (short) 1);
    } else if (context.frameSet.getAttr(unitId, layer, (byte) 0) == 1) {
      // Stage 1 completes when attribute 7 equals attribute 2. Type 0 becomes 1 and type 3 becomes
      // 4, and other types keep their type.
      if (context.frameSet.getAttr(unitId, layer, (byte) 7) == context.frameSet.getAttr(unitId, layer, (byte) 2)) {
        if (context.frameSet.getPartIndex(unitId, layer) == 0) {
          context.frameSet.setPartType(unitId, layer, (byte) 1);
        } else if (context.frameSet.getPartIndex(unitId, layer) == 3) {
          context.frameSet.setPartType(unitId, layer, (byte) 4);
        }
        // An event is queued only when the map has no events or dialogs pending, so completion
        // never stacks a second event.
        if (context.viewport.getEffectTimer() == 0 && context.viewport.getEffectCount() == 0) {
          context.viewport.startShake(context.viewport.SHAKE_RANDOM, (byte) 0, (byte) 5, (short) 20);
        }
        GameState.addBubble((byte) 45, 0);
        // Setting attribute 0 to 2 stops the completion step and trigger 45 from running again for
        // this unit.
        context.frameSet.setAttr(unitId, layer, (byte) 0, (short) 2);
      }
    }
  }

   /**
    * Stateless clear, run on every call. Type 1 writes 0 into columns R+1..R+5 and rows S+1..S+5,
    * the inner block of the seven-column type 0 footprint from markRangeArea. Type 4 clears rows
    * S+6..S+8 of column R, inside the type 3 column that markRangeArea writes.
    */
   private void markBandArea(byte unitId, short layer) {
    if (context.frameSet.getPartIndex(unitId, layer) == 1) {
      short R = (short) context.viewport.pixelToTileX(context.frameSet.getX(unitId, layer));
      short S = (short) context.viewport.pixelToTileY(context.frameSet.getY(unitId, layer));
      for(int i=1,j;i<6;i++){
        for(j=1;j<6;j++){
          context.viewport.setTile((short)(R+i), (short)(S+j), (byte)0);
        }
      }
    }else if (context.frameSet.getPartIndex(unitId, layer) == 4) {
      short R = (short) context.viewport.pixelToTileX(context.frameSet.getX(unitId, layer));
      short S = (short) context.viewport.pixelToTileY(context.frameSet.getY(unitId, layer));
      for(int i=6;i<9;i++){
        context.viewport.setTile(R, (short)(S+i), (byte)0);
      }
    }
  }

  /**
   * Same stage flow as markRangeArea, but the footprint is six rows deep: row 0 gets 1 at its two
   * end columns, rows 1 and 2 get 1 across, and rows 3 to 5 get 2. The width depends on type: 6
   * columns for type 0, 9 for type 3 and 10 for type 6.
   */
  private void markBuildingArea(byte unitId, short layer) {
    // 首次更新：占用地图格子
    if (context.frameSet.getAttr(unitId, layer, (byte) 0) == 0) {
      short R = (short) context.viewport.pixelToTileX(context.frameSet.getX(unitId, layer));
      short S = (short) context.viewport.pixelToTileY(context.frameSet.getY(unitId, layer));

      if (context.frameSet.getPartIndex(unitId, layer) == 0) {
        for (int i = 0, j; i < 6; i++) {
          for (j = 0; j < 6; j++) {
            if (j < 3) {
              if (j == 0) {
                if (i == 0 || i == 5) {
                  context.viewport.setTile((short) (R + i), (short) (S + j),
                      (byte) 1);
                }
              } else {
                context.viewport.setTile((short) (R + i), (short) (S + j),
                    (byte) 1);
              }
            } else {
              context.viewport.setTile((short) (R + i), (short) (S + j),
                  (byte) 2);
            }
          }
        }
      } else if (context.frameSet.getPartIndex(unitId, layer) == 3) {
        // Type 3 uses the nine-column form: with R=0, row S gets 1 only at columns 0 and 8.
        for (int i = 0, j; i < 9; i++) {
          for (j = 0; j < 6; j++) {
            if (j < 3) {
              if (j == 0) {
                if (i == 0 || i == 8) {
                  context.viewport.setTile((short) (R + i), (short) (S + j),
                      (byte) 1);
                }
              } else {
                context.viewport.setTile((short) (R + i), (short) (S + j),
                    (byte) 1);
              }
            } else {
              context.viewport.setTile((short) (R + i), (short) (S + j),
                  (byte) 2);
            }
          }
        }
      } else if (context.frameSet.getPartIndex(unitId, layer) == 6) {
        // Type 6 uses the ten-column form, with end columns R and R+9; none of these writes is
        // bounds-checked.
        for (int i = 0, j; i < 10; i++) {
          for (j = 0; j < 6; j++) {
            if (j < 3) {
              if (j == 0) {
                if (i == 0 || i == 9) {
                  context.viewport.setTile((short) (R + i), (short) (S + j),
                      (byte) 1);
                }
              } else {
                context.viewport.setTile((short) (R + i), (short) (S + j),
                    (byte) 1);
              }
            } else {
              context.viewport.setTile((short) (R + i), (short) (S + j),
                  (byte) 2);
            }
          }
        }
      }
      context.frameSet.setAttr(unitId, layer, (byte) 0, (short) 1);
    } else if (context.frameSet.getAttr(unitId, layer, (byte) 0) == 1) {
      // Completion maps 0 to 1, 3 to 4 and 6 to 7, then queues the event and fires trigger 45
      // exactly as markRangeArea does.
      if (context.frameSet.getAttr(unitId, layer, (byte) 7) == context.frameSet.getAttr(unitId, layer, (byte) 2)) {
        if (context.frameSet.getPartIndex(unitId, layer) == 0) {
          context.frameSet.setPartType(unitId, layer, (byte) 1);
        } else if (context.frameSet.getPartIndex(unitId, layer) == 3) {
          context.frameSet.setPartType(unitId, layer, (byte) 4);
        } else if (context.frameSet.getPartIndex(unitId, layer) == 6) {
          context.frameSet.setPartType(unitId, layer, (byte) 7);
        }
        if (context.viewport.getEffectTimer() == 0 && context.viewport.getEffectCount() == 0) {
          context.viewport.startShake(context.viewport.SHAKE_RANDOM, (byte) 0, (byte) 5, (short) 20);
        }
        GameState.addBubble((byte) 45, 0);
        context.frameSet.setAttr(unitId, layer, (byte) 0, (short) 2);
      }
    }
  }

  /**
   * Clears rows S..S+5 between the edge columns of each markBuildingArea footprint. Type 1 clears
   * R+1..R+4 of the six-column shape, type 4 clears R+1..R+7 of the nine-column one, and type 7
   * clears R+1..R+8 of the ten-column one. The tiles run again on every call.
   */
  private void markWideArea2(byte unitId, short layer) {
    if (context.frameSet.getPartIndex(unitId, layer) == 1) {
      short R = (short) context.viewport.pixelToTileX(context.frameSet.getX(unitId, layer));
      short S = (short) context.viewport.pixelToTileY(context.frameSet.getY(unitId, layer));
      for (int i = 1, j; i < 5; i++) {
        for (j = 0; j < 6; j++) {
          context.viewport.setTile((short) (R + i), (short) (S + j), (byte) 0);
        }
      }
    } else if (context.frameSet.getPartIndex(unitId, layer) == 4) {
      short R = (short) context.viewport.pixelToTileX(context.frameSet.getX(unitId, layer));
      short S = (short) context.viewport.pixelToTileY(context.frameSet.getY(unitId, layer));
      for (int i = 1, j; i < 8; i++) {
        for (j = 0; j < 6; j++) {
          context.viewport.setTile((short) (R + i), (short) (S + j), (byte) 0);
        }
      }
    } else if (context.frameSet.getPartIndex(unitId, layer) == 7) {
      short R = (short) context.viewport.pixelToTileX(context.frameSet.getX(unitId, layer));
      short S = (short) context.viewport.pixelToTileY(context.frameSet.getY(unitId, layer));
      for (int i = 1, j; i < 9; i++) {
        for (j = 0; j < 6; j++) {
          context.viewport.setTile((short) (R + i), (short) (S + j), (byte) 0);
        }
      }
    }
  }

  /**
   * Types 1 and 2 get the same reset: animation 1, attribute 7 set to 0 and stage 1. Other types
   * are left unchanged.
   */
  private void resetSelection(byte unitId, short layer) {
    if (context.frameSet.getPartIndex(unitId, layer) == 1) {
      // 复原
      context.frameSet.setPartType(unitId, layer, (byte) 1);
      context.frameSet.setAttr(unitId, layer, (byte) 7, (short) 0);
      context.frameSet.setAttr(unitId, layer, (byte) 0, (short) 1);
    } else if (context.frameSet.getPartIndex(unitId, layer) == 2) {
      // 复原
      context.frameSet.setPartType(unitId, layer, (byte) 1);
      context.frameSet.setAttr(unitId, layer, (byte) 7, (short) 0);
      context.frameSet.setAttr(unitId, layer, (byte) 0, (short) 1);
    }
  }

  /**
   * Clears a plus-shaped tile block around the unit, spawns a replacement at its position and
   * removes the unit, so the work happens once per unit.
   */
  private void markDiamondArea(byte unitId, short layer) {
    if (context.frameSet.getPartIndex(unitId, layer) == 4 || context.frameSet.getPartIndex(unitId, layer) == 13) {
      short R = (short) context.viewport.pixelToTileX(context.frameSet.getX(unitId, layer));
      short S = (short) context.viewport.pixelToTileY(context.frameSet.getY(unitId, layer));
      // Types 4 and 13 clear the two-column block R-1..R over rows S-1..S+2, plus R-2 and R+1 on
      // rows S and S+1, for 12 tiles.
      context.viewport.setTile(R, S, (byte) 0);
      context.viewport.setTile(R, (short) (S + 1), (byte) 0);
      context.viewport.setTile((short) (R - 1), S, (byte) 0);
      context.viewport.setTile((short) (R - 1), (short) (S + 1),(byte) 0);
      context.viewport.setTile(R, (short) (S + 2), (byte) 0);
      context.viewport.setTile((short) (R - 1), (short) (S + 2), (byte) 0);
      context.viewport.setTile(R, (short) (S - 1), (byte) 0);
      context.viewport.setTile((short) (R - 1), (short) (S - 1), (byte) 0);
      context.viewport.setTile((short) (R - 2), S, (byte) 0);
      context.viewport.setTile((short) (R - 2), (short) (S + 1), (byte) 0);
      context.viewport.setTile((short) (R + 1), S, (byte) 0);
      context.viewport.setTile((short) (R + 1), (short) (S + 1), (byte) 0);

      // Either branch passes the type plus one as the third spawn argument: type 4 gives 5 and
      // type 13 gives 14.
      if (context.frameSet.getPartIndex(unitId, layer) == 4) {
        context.frameSet.spawn((byte) 0, (short) 39, (byte) 5, (byte) 0, (short) (context.frameSet.getX(unitId, layer)), (short) context.frameSet.getY(unitId, layer), (short) 0);
      } else {
        context.frameSet.spawn((byte) 0, (short) 39, (byte) (context.frameSet.getPartIndex(unitId, layer) + 1), (byte) 0, (short) (context.frameSet.getX(unitId, layer)), (short) context.frameSet.getY(unitId, layer), (short) 0);
      }
      // The bonus counter rises only on stage 57.
      if (context.viewport.getSceneId() == 57) {
        GameState.killCount++;
      }
      context.frameSet.remove(unitId, layer);

    } else if (context.frameSet.getPartIndex(unitId, layer) == 2 || context.frameSet.getPartIndex(unitId, layer) == 7
          || context.frameSet.getPartIndex(unitId, layer) == 10
          || context.frameSet.getPartIndex(unitId, layer) == 16 || context.frameSet.getPartIndex(unitId, layer) == 19) {
      // Types 2, 7, 10, 16 and 19 clear a wider block: columns R-1..R+1 over rows S-1..S+2, plus
      // R-2 and R+2 on rows S and S+1, for 16 tiles.
      short R = (short) context.viewport.pixelToTileX(context.frameSet.getX(unitId, layer));
      short S = (short) context.viewport.pixelToTileY(context.frameSet.getY(unitId, layer));
      context.viewport.setTile(R, S, (byte) 0);
      context.viewport.setTile(R, (short) (S + 1), (byte) 0);
      context.viewport.setTile((short) (R - 1), (short) (S + 1), (byte) 0);
      context.viewport.setTile((short) (R - 1), S, (byte) 0);

      context.viewport.setTile((short) (R + 1), (short) (S + 1), (byte) 0);
      context.viewport.setTile((short) (R + 1), S, (byte) 0);
      context.viewport.setTile(R, (short) (S + 2), (byte) 0);
      context.viewport.setTile((short) (R - 1), (short) (S + 2), (byte) 0);
      context.viewport.setTile((short) (R + 1), (short) (S + 2), (byte) 0);

      context.viewport.setTile(R, (short) (S - 1), (byte) 0);
      context.viewport.setTile((short) (R - 1), (short) (S - 1), (byte) 0);
      context.viewport.setTile((short) (R + 1), (short) (S - 1), (byte) 0);

      context.viewport.setTile((short) (R - 2), (short) (S + 1), (byte) 0);
      context.viewport.setTile((short) (R - 2), S, (byte) 0);
      context.viewport.setTile((short) (R + 2), (short) (S + 1), (byte) 0);
      context.viewport.setTile((short) (R + 2), S, (byte) 0);

      // As above, the spawn argument is the type plus one: type 2 gives 3 and type 19 gives 20.
      if (context.frameSet.getPartIndex(unitId, layer) == 2) {
        context.frameSet.spawn((byte) 0, (short) 39, (byte) 3, (byte) 0,(short) (context.frameSet.getX(unitId, layer)),(short) context.frameSet.getY(unitId, layer), (short) 0);
      } else {
        context.frameSet.spawn((byte) 0, (short) 39, (byte) (context.frameSet.getPartIndex(unitId, layer) + 1), (byte) 0, (short) (context.frameSet.getX(unitId, layer)), (short) context.frameSet.getY(unitId, layer), (short) 0);
      }
      context.frameSet.remove(unitId, layer);
    }
  }

  // 在偏移表指定的位置生成标记
  public void addOffsetMarker(short attr,short targetX,short targetY,byte offsetX){
       final int spriteId = 0x16;
        // Spawns sprite 0x16 in group 0x0b, shifted by offset pair offsetX. An offsetX of 1 adds
        // dirOffsets[2] to x and dirOffsets[3] to y. The returned handle then gets attribute 0x0c set to
        // attr.
        final short handle =context.frameSet.spawn((byte)0x0b, (short)spriteId, (byte)0, (byte)0, (short)(targetX+dirOffsets[offsetX*2]) , (short)(targetY+dirOffsets[offsetX*2+1]), (short) 0);
        context.frameSet.setAttr((byte)0x0b, handle, (byte)0x0c,attr);

   }

/*
 * Runs per-tick behaviour for units stored in context.frameSet, each addressed by a team byte and
 * an index short. Each handler reads the unit's state and attribute 0 and then writes attributes,
 * states, spawns or viewport tiles. Attribute 0 works as a per-unit phase: several handlers stamp
 * tiles around the unit while it is 0 and then set it to 1, so the stamp happens once. Others hand
 * units whose attribute 0 is 0 to GameState.battleSystem when aiEnabled is set. Many states share
 * one reward sequence, and the sight handlers share the player's hasTarget, targetIndex and
 * alertMarker, so a unit can claim the target only while no unit holds it.
 */

    /**
     * State 4 sets attribute 0 to 4 and state 5 sets it to 0, so a unit enqueues on the same tick
     * it reaches state 5 but not while it sits in state 4.
     */
    private void updateWaitState(byte team, short frame) {
        if (context.frameSet.getPartIndex(team, frame) == 4) {
            context.frameSet.setAttr(team, frame, (byte) 0, (short) 4);
        } else if (context.frameSet.getPartIndex(team, frame) == 5) {
            context.frameSet.setAttr(team, frame, (byte) 0, (short) 0);
        } else if (context.frameSet.getPartIndex(team, frame) == 3) {
            // Reward sequence for state 3, repeated in the other handlers with a different bubble
            // id and a different pickWeightedIndex argument.
            GameState.recordKill(context.frameSet.getAttr(team, frame, (byte) 2), 26);
            if (GameState.active2) {
                GameState.extraShort--;
            }

            // A result of -1 places only the marker with flag 0. Any other result also spawns a
            // team-1 object whose byte argument is the index minus 15, so an index of 20 passes 5,
            // and the marker then gets flag 1.
            int pick = pickWeightedIndex(3);
            if (pick == -1) {
                addOffsetMarker(context.frameSet.getAttr(team, frame, (byte) 12), (short) context.frameSet.getX(team, frame), (short) context.frameSet.getY(team, frame), (byte)0);
            } else {
                context.frameSet.spawn((byte) 1, (short) 11, (byte) (pick - 15), (byte) 0, (short) context.frameSet.getX(team, frame), (short) context.frameSet.getY(team, frame), (short) 0);
                addOffsetMarker(context.frameSet.getAttr(team, frame, (byte) 12), (short) context.frameSet.getX(team, frame), (short) context.frameSet.getY(team, frame), (byte)1);
            }

            // Attribute 6 of the unit is what gets reported to the player, whichever branch ran
            // above.
            GameState.player.notifyRequest(context.frameSet.getAttr(team, frame, (byte) 6));
        }

        // This runs after the state branches, so it sees attribute 0 as they just left it. A unit
        // in a state none of the branches touch is still enqueued while its attribute 0 stays 0.
        if (aiEnabled && context.frameSet.getAttr(team, frame, (byte) 0) == 0) {
            GameState.battleSystem.update(team, frame, context.layerCount, context.mapId);
        }
    }

    /**
     * Steps a unit through a chain of queued states, 4 to 5 to 6 or 7. Each step records its own
     * value in attribute 0, and states 6 and 7 return it to 0 so the unit can be enqueued again.
     */
    private void updateMoveState(byte team, short frame) {
        if (context.frameSet.getPartIndex(team, frame) == 2) {
            context.frameSet.setAttr(team, frame, (byte) 0, (short) 0);

        } else if (context.frameSet.getPartIndex(team, frame) == 4) {
            context.frameSet.setAttr(team, frame, (byte) 0, (short) 4);
            // Moves the unit onto the position of the entity at (layerCount, mapId), the same one
            // tryStartAction tests for overlap, before queuing state 5.
            context.frameSet.setPosition(team, frame, (short) context.frameSet.getX(context.layerCount, context.mapId), (short) context.frameSet.getY(context.layerCount, context.mapId));
            context.frameSet.queueState(team, frame, (byte) 5);
        } else if (context.frameSet.getPartIndex(team, frame) == 5) {
            context.frameSet.setAttr(team, frame, (byte) 0, (short) 5);

            // 40% chance for state 7, else state 6
            int newFrame = (MathUtil.randomInRange(0, 100) > 60) ? 7 : 6;

            // queueState is used here rather than setState, so the next state is handed to
            // frameSet and this handler does not act on it in the same call.
            context.frameSet.queueState(team, frame, (byte) newFrame);

        } else if (context.frameSet.getPartIndex(team, frame) == 6) {
            context.frameSet.setAttr(team, frame, (byte) 0, (short) 0);

        }
        else if (context.frameSet.getPartIndex(team, frame) == 7) {
            context.frameSet.setAttr(team, frame, (byte) 0, (short) 0);
            // Only the state-7 branch spawns a team-5 object at the unit's position. State 6 just
            // clears attribute 0.
            context.frameSet.spawn((byte) 5, (short) 41, (byte) 10, (byte) 0, (short) context.frameSet.getX(team, frame), (short) context.frameSet.getY(team, frame), (short) 0);

        }
        else if (context.frameSet.getPartIndex(team, frame) == 3) {
            GameState.recordKill(context.frameSet.getAttr(team, frame, (byte) 2), 27);
            if (GameState.active2) {
                GameState.extraShort--;
            }

            // Same reward sequence as updateWaitState, but the weighted draw is made over 4 and
            // the bubble id is 27.
            int pick = pickWeightedIndex(4);
            if (pick == -1) {
                addOffsetMarker(context.frameSet.getAttr(team, frame, (byte) 12), (short) context.frameSet.getX(team, frame), (short) context.frameSet.getY(team, frame), (byte)0);

            } else {
                context.frameSet.spawn((byte) 1, (short) 11, (byte) (pick - 15), (byte) 0, (short) context.frameSet.getX(team, frame), (short) context.frameSet.getY(team, frame), (short) 0);
                addOffsetMarker(context.frameSet.getAttr(team, frame, (byte) 12), (short) context.frameSet.getX(team, frame), (short) context.frameSet.getY(team, frame), (byte)1);
            }

            GameState.player.notifyRequest(context.frameSet.getAttr(team, frame, (byte) 6));
        }

        if (aiEnabled && context.frameSet.getAttr(team, frame, (byte) 0) == 0) {
            GameState.battleSystem.update(team, frame, context.layerCount, context.mapId);
        }
    }

    /**
     * States 2 and 3 clear attribute 1, not attribute 0. State 4 clears attribute 0 only when it
     * is 1, and the reward runs in state 6 instead of state 3.
     */
    private void updateAttackState(byte team, short frame) {

        if (context.frameSet.getPartIndex(team, frame) == 4) {
            // done. reset
            if (context.frameSet.getAttr(team, frame, (byte) 0) == 1) {
                // The value 1 is required, so any other phase held in attribute 0 survives state 4
                // unchanged.
                context.frameSet.setAttr(team, frame, (byte) 0, (short) 0);
            }
        } else if (context.frameSet.getPartIndex(team, frame) != 2 && context.frameSet.getPartIndex(team, frame) != 3) {
            if (context.frameSet.getPartIndex(team, frame) == 6) {
                GameState.recordKill(context.frameSet.getAttr(team, frame, (byte) 2), 28);

                if (GameState.active2) {
                    GameState.extraShort--;
                }

                int pick = pickWeightedIndex(5);
                if (pick == -1) {
                    addOffsetMarker(context.frameSet.getAttr(team, frame, (byte) 12), (short) (context.frameSet.getX(team, frame)), (short) context.frameSet.getY(team, frame), (byte)0);
                } else {
                    context.frameSet.spawn((byte) 1, (short) 11, (byte) (pick - 15), (byte) 0, (short) (context.frameSet.getX(team, frame)), (short) (context.frameSet.getY(team, frame)), (short) 0);
                    addOffsetMarker(context.frameSet.getAttr(team, frame, (byte) 12), (short) (context.frameSet.getX(team, frame)), (short) context.frameSet.getY(team, frame), (byte)1);

                }

                GameState.player.notifyRequest(context.frameSet.getAttr(team, frame, (byte) 6));
            }
        } else {
            // Only attribute 1 is written here, so attribute 0 and the enqueue test below are not
            // affected by states 2 and 3.
            context.frameSet.setAttr(team, frame, (byte) 1, (short) 0);
        }

        if (aiEnabled && context.frameSet.getAttr(team, frame, (byte) 0) == 0) {
            GameState.battleSystem.update(team, frame, context.layerCount, context.mapId);
        }
    }

    /**
     * Nothing here changes the unit's state or sets a flag, so each call made while the state is 2
     * spawns another team-5 object.
     */
    private void updateSpawnState(byte team, short frame) {
        if (context.frameSet.getPartIndex(team, frame) == 2) {
            // spawn

            short newMob = context.frameSet.spawn((byte) 5, (short) 0, (byte) 0, (byte) 0, (short) context.frameSet.getX(team, frame), (short) context.frameSet.getY(team, frame), (short) 0);
            // The new object inherits attribute 8 of the spawning unit. The index returned by
            // spawn addresses it within team 5.
            context.frameSet.setAttr((byte) 5, newMob, (byte) 8, context.frameSet.getAttr(team, frame, (byte) 8));
        }
    }

    /**
     * Has no battleSystem hand-off at the end, unlike the neighbouring handlers. State 6 is moved
     * to 5 with setState, which takes effect at once instead of being queued.
     */
    private void updateRetreatState(byte team, short frame) {
        if (context.frameSet.getPartIndex(team, frame) == 6) {
            context.frameSet.setAttr(team, frame, (byte) 7, (short) 0);
            // Attribute 7 is cleared alongside attribute 0, which becomes 5 to match the new
            // state.
            context.frameSet.setAttr(team, frame, (byte) 0, (short) 5);
            context.frameSet.setPartType(team, frame, (byte) 5);
        } else if (context.frameSet.getPartIndex(team, frame) == 4) {

            GameState.recordKill(context.frameSet.getAttr(team, frame, (byte) 2), 30);
            if (GameState.active2) {
                GameState.extraShort--;
            }

            // The reward here runs in state 4, with bubble id 30 and a weighted draw over 2.
            int pick = pickWeightedIndex(2);
            if (pick == -1) {
                addOffsetMarker(context.frameSet.getAttr(team, frame, (byte) 12), (short) (context.frameSet.getX(team, frame)), (short) context.frameSet.getY(team, frame), (byte)0);
            } else {
                context.frameSet.spawn((byte) 1, (short) 11, (byte) (pick - 15), (byte) 0, (short) (context.frameSet.getX(team, frame)), (short) (context.frameSet.getY(team, frame)), (short) 0);
                addOffsetMarker(context.frameSet.getAttr(team, frame, (byte) 12), (short) (context.frameSet.getX(team, frame)), (short) context.frameSet.getY(team, frame), (byte)1);

            }

            GameState.player.notifyRequest(context.frameSet.getAttr(team, frame, (byte) 6));
        }

    }

    /**
     * States 2 and 3 return a unit whose attribute 0 is 1 to 0, which makes it eligible for the
     * enqueue at the end on the same call.
     */
    private void updateHealState(byte team, short frame) {

        if (context.frameSet.getPartIndex(team, frame) == 3 || context.frameSet.getPartIndex(team, frame) == 2) {
            if (context.frameSet.getAttr(team, frame, (byte) 0) == 1) {
                context.frameSet.setAttr(team, frame, (byte) 0, (short) 0);
            }
        } else if (context.frameSet.getPartIndex(team, frame) == 4) {
            GameState.recordKill(context.frameSet.getAttr(team, frame, (byte) 2), 31);
            if (GameState.active2) {
                GameState.extraShort--;
            }

            // Same draw over 2 as updateRetreatState, but this path uses bubble id 31.
            int pick = pickWeightedIndex(2);
            if (pick == -1) {
                addOffsetMarker(context.frameSet.getAttr(team, frame, (byte) 12), (short) (context.frameSet.getX(team, frame)), (short) context.frameSet.getY(team, frame), (byte)0);
            } else {
                context.frameSet.spawn((byte) 1, (short) 11, (byte) (pick - 15), (byte) 0, (short) (context.frameSet.getX(team, frame)), (short) (context.frameSet.getY(team, frame)), (short) 0);
                addOffsetMarker(context.frameSet.getAttr(team, frame, (byte) 12), (short) (context.frameSet.getX(team, frame)), (short) context.frameSet.getY(team, frame), (byte)1);
            }

            GameState.player.notifyRequest(context.frameSet.getAttr(team, frame, (byte) 6));
        }

        if (aiEnabled && context.frameSet.getAttr(team, frame, (byte) 0) == 0) {
            GameState.battleSystem.update(team, frame, context.layerCount, context.mapId);
        }
    }

    /**
     * Writes tile value 0 over the same 2x2 block that markAreaAndHighlight fills with 2, so it
     * undoes that stamp while the unit is in state 1, 4 or 7.
     */
    private void markAdjacentTiles2(byte team, short frame) {
        if (context.frameSet.getPartIndex(team, frame) == 1 || context.frameSet.getPartIndex(team, frame) == 4 || context.frameSet.getPartIndex(team, frame) == 7) {
            // Pixel position is converted to a tile column and row. The block covers that tile and
            // the ones to its left, above and diagonally up-left.
            short checkX = (short) context.viewport.toTileX(context.frameSet.getX(team, frame));
            short checkY = (short) context.viewport.toTileY(context.frameSet.getY(team, frame));

            // clear the 2x2 tile block under the unit
            if (checkX >= 0 && checkX < context.viewport.getColumns() && checkY >= 0 && checkY < context.viewport.getRows()) {
                context.viewport.setTile(checkX, checkY, (byte) 0);
            }
            // Each tile is bounds-checked on its own, so a unit in column 0 writes only column 0,
            // and the tiles at column -1 are skipped rather than failing.
            if (checkX - 1 >= 0 && checkX - 1 < context.viewport.getColumns() && checkY >= 0 && checkY < context.viewport.getRows()) {
                context.viewport.setTile((short) (checkX - 1), checkY, (byte) 0);
            }
            if (checkX >= 0 && checkX < context.viewport.getColumns() && checkY - 1 >= 0 && checkY - 1 < context.viewport.getRows()) {
                context.viewport.setTile(checkX, (short) (checkY - 1), (byte) 0);
            }
            if (checkX - 1 >= 0 && checkX - 1 < context.viewport.getColumns() && checkY - 1 >= 0 && checkY - 1 < context.viewport.getRows()) {
                context.viewport.setTile((short) (checkX - 1), (short) (checkY - 1), (byte) 0);
            }
        }
    }

    /**
     * While attribute 0 is 0 the 2x2 block is stamped with 2 and the phase moves to 1. Later calls
     * skip the stamp and, if the unit is active, record its tile slot and run bullet checks.
     */
    private void markAreaAndHighlight(byte team, short frame) {
        if (context.frameSet.getAttr(team, frame, (byte) 0) == 0) {
            short checkX = (short) context.viewport.toTileX(context.frameSet.getX(team, frame));
            short checkY = (short) context.viewport.toTileY(context.frameSet.getY(team, frame));

            if (checkX >= 0 && checkX < context.viewport.getColumns() && checkY >= 0 && checkY < context.viewport.getRows()) {
                context.viewport.setTile(checkX, checkY, (byte) 2);
            }
            if (checkX - 1 >= 0 && checkX - 1 < context.viewport.getColumns() && checkY >= 0 && checkY < context.viewport.getRows()) {
                context.viewport.setTile((short) (checkX - 1), checkY, (byte) 2);
            }
            if (checkX >= 0 && checkX < context.viewport.getColumns() && checkY - 1 >= 0 && checkY - 1 < context.viewport.getRows()) {
                context.viewport.setTile(checkX, (short) (checkY - 1), (byte) 2);
            }
            if (checkX - 1 >= 0 && checkX - 1 < context.viewport.getColumns() && checkY - 1 >= 0 && checkY - 1 < context.viewport.getRows()) {
                context.viewport.setTile((short) (checkX - 1), (short) (checkY - 1), (byte) 2);
            }

            // Setting attribute 0 to 1 keeps the stamp to one time. The else-branch work starts on
            // the next call, not this one.
            context.frameSet.setAttr(team, frame, (byte) 0, (short) 1);
        } else if (context.frameSet.isActive(team, frame)) {
            recordSlot(tilesAround(team, frame), frame);
            checkBulletHits(team, frame);


        }
    }

    /**
     * Only a unit that is active and in state 0 can start. The first box index 0 of the unit is
     * compared with the full bounds of the (layerCount, mapId) entity.
     */
    private void tryStartAction(byte team, short frame) {
        // start when this unit's box overlaps the player's box
        if (context.frameSet.isActive(team, frame) && context.frameSet.getPartIndex(team, frame) == 0 && overlaps(context.frameSet.getBoxX(team, frame, (byte) 0),
                context.frameSet.getBoxY(team, frame, (byte) 0), context.frameSet.getBoxWidth(team, frame, (byte) 0), context.frameSet.getBoxHeight(team, frame, (byte) 0),
                context.frameSet.getBoundX(context.layerCount, context.mapId), context.frameSet.getBoundY(context.layerCount, context.mapId), context.frameSet.getBoundWidth(context.layerCount, context.mapId),
                context.frameSet.getBoundHeight(context.layerCount, context.mapId))) {
            context.frameSet.setPartType(team, frame, (byte) 1);
        }
    }

    /**
     * Acts only in states 0 and 8. After its one-time stamp of the unit's tile and the one to its
     * left, it handles sighting and the exit check each tick.
     */
    private void updateTargetingState(byte team, short frame) {
        if (context.frameSet.getPartIndex(team, frame) == 0 || context.frameSet.getPartIndex(team, frame) == 8) {


            if (context.frameSet.getAttr(team, frame, (byte) 0) == 0) {
                short checkX = (short) context.viewport.toTileX(context.frameSet.getX(team, frame));
                short checkY = (short) context.viewport.toTileY(context.frameSet.getY(team, frame));

                if (checkX >= 0 && checkX < context.viewport.getColumns() && checkY >= 0 && checkY < context.viewport.getRows()) {
                    context.viewport.setTile(checkX, checkY, (byte) 2);
                }
                if (checkX - 1 >= 0 && checkX - 1 < context.viewport.getColumns() && checkY >= 0 && checkY < context.viewport.getRows()) {
                    context.viewport.setTile((short) (checkX - 1), checkY, (byte) 2);
                }

                // Only two tiles in one row are stamped here, not the 2x2 block used by
                // markAreaAndHighlight.
                context.frameSet.setAttr(team, frame, (byte) 0, (short) 1);
            } else if (context.frameSet.isActive(team, frame)) {
                recordSlot(tilesAround(team, frame), frame);

                // check to see if the player is visible
                if (!GameState.player.hasTarget) {
                    // Sight check with arguments 1 and 0. On success this unit becomes
                    // targetIndex, and an alert marker is spawned 30 pixels above it unless one
                    // already exists.
                    if (canSee(team, frame, (byte) 1, context.layerCount, context.mapId, (byte) 0)) {
                        GameState.player.targetIndex = frame;
                        GameState.player.hasTarget = true;
                        if (GameState.player.alertMarker == -1) {
                            GameState.player.alertMarker = context.frameSet.spawn((byte) 6, (short) 32, (byte) 5, (byte) 3, (short) (context.frameSet.getX(team, frame)), (short) (context.frameSet.getY(team, frame) - 30), (short) 0);
                        }
                    }
                } else {
                    // if this was last known target and it is no longer visible, then leave
                    if (GameState.player.targetIndex != -1 && GameState.player.targetIndex == frame && !canSee(team, GameState.player.targetIndex, (byte) 1, context.layerCount, context.mapId, (byte) 0)) {
                        GameState.player.targetIndex = -1;
                        GameState.player.hasTarget = false;
                        if (GameState.player.alertMarker != -1) {
                            context.frameSet.remove((byte) 6, GameState.player.alertMarker);
                            GameState.player.alertMarker = -1;
                        }
                    }
                }

                // A second sight check with the last arguments 0 and 1. On success the unit
                // increments attribute 7 of the team-0 entity whose index is its own attribute 5,
                // then drops any target and marker state it affects.
                if (canSee(team, frame, (byte) 0, context.layerCount, context.mapId, (byte) 1)) {
                    short pt = context.frameSet.getAttr((byte) 0, context.frameSet.getAttr(team, frame, (byte) 5), (byte) 7);
                    // Read-modify-write of a short: a stored 32767 plus 1 wraps to -32768 on the
                    // cast.
                    context.frameSet.setAttr((byte) 0, context.frameSet.getAttr(team, frame, (byte) 5), (byte) 7, (short) (pt + 1));

                    GameState.player.targetIndex = -1;
                    GameState.player.hasTarget = false;
                    if (GameState.player.alertMarker != -1) {
                        context.frameSet.remove((byte) 6, GameState.player.alertMarker);
                        GameState.player.alertMarker = -1;
                    }

                    // The unit is despawned after the target fields are cleared, so no targetIndex
                    // is left pointing at a removed index.
                    context.frameSet.removeEntity(team, frame);
                }

                // Runs after the despawn above as well, so it sees the unit on the same call it is
                // removed.
                checkBulletHits(team, frame);
            }
        }
    }

    /**
     * Mirrors updateTargetingState with three differences: it acts only in state 0, it runs the
     * bullet checks before the sight checks, and the exit moves the unit to state 1 instead of
     * despawning it.
     */
    private void updateSelectState(byte team, short frame) {
        if (context.frameSet.getPartIndex(team, frame) == 0) {
            if (context.frameSet.getAttr(team, frame, (byte) 0) == 0) {
                short checkX = (short) context.viewport.toTileX(context.frameSet.getX(team, frame));
                short checkY = (short) context.viewport.toTileY(context.frameSet.getY(team, frame));

                if (checkX >= 0 && checkX < context.viewport.getColumns() && checkY >= 0 && checkY < context.viewport.getRows()) {
                    context.viewport.setTile(checkX, checkY, (byte) 2);
                }
                if (checkX - 1 >= 0 && checkX - 1 < context.viewport.getColumns() && checkY >= 0 && checkY < context.viewport.getRows()) {
                    context.viewport.setTile((short) (checkX - 1), checkY, (byte) 2);
                }

                context.frameSet.setAttr(team, frame, (byte) 0, (short) 1);
            } else if (context.frameSet.isActive(team, frame)) {
                recordSlot(tilesAround(team, frame), frame);


                checkBulletHits(team, frame);

                // check to see if the player is visible
                if (!GameState.player.hasTarget) {
                    if (canSee(team, frame, (byte) 1, context.layerCount, context.mapId, (byte) 0)) {
                        GameState.player.targetIndex = frame;
                        GameState.player.hasTarget = true;
                        if (GameState.player.alertMarker == -1) {
                            GameState.player.alertMarker = context.frameSet.spawn((byte) 6, (short) 32, (byte) 5, (byte) 3, (short) (context.frameSet.getX(team, frame)), (short) (context.frameSet.getY(team, frame) - 30), (short) 0);
                        }
                    }
                } else {
                    // if this was last known target and it is no longer visible, then leave
                    if (GameState.player.targetIndex != -1 && GameState.player.targetIndex == frame && !canSee(team, GameState.player.targetIndex, (byte) 1, context.layerCount, context.mapId, (byte) 0)) {
                        GameState.player.targetIndex = -1;
                        GameState.player.hasTarget = false;
                        if (GameState.player.alertMarker != -1) {
                            context.frameSet.remove((byte) 6, GameState.player.alertMarker);
                            GameState.player.alertMarker = -1;
                        }
                    }
                }

                if (canSee(team, frame, (byte) 0, context.layerCount, context.mapId, (byte) 1)) {
                    short pt = context.frameSet.getAttr((byte) 0, context.frameSet.getAttr(team, frame, (byte) 5), (byte) 7);
                    context.frameSet.setAttr((byte) 0, context.frameSet.getAttr(team, frame, (byte) 5), (byte) 7, (short) (pt + 1));

                    GameState.player.targetIndex = -1;
                    GameState.player.hasTarget = false;
                    if (GameState.player.alertMarker != -1) {
                        context.frameSet.remove((byte) 6, GameState.player.alertMarker);
                        GameState.player.alertMarker = -1;
                    }

                    // The unit stays alive in state 1. updateTargetingState despawns it at this
                    // point instead.
                    context.frameSet.setPartType(team, frame, (byte) 1);
                }
            }
        }
    }

    /**
     * The one-time stamp covers a 4-wide, 3-tall block: columns checkX-2 to checkX+1 and rows
     * checkY-2 to checkY, each tile bounds-checked alone. With checkX=1 and checkY=1 the column -1
     * and row -1 tiles are skipped, so 6 of the 12 are written.
     */
    private void markWideArea(byte team, short frame) {
        if (context.frameSet.getAttr(team, frame, (byte) 0) == 0) {
            short checkX = (short) context.viewport.toTileX(context.frameSet.getX(team, frame));
            short checkY = (short) context.viewport.toTileY(context.frameSet.getY(team, frame));


            if (checkX >= 0 && checkX < context.viewport.getColumns() && checkY >= 0 && checkY < context.viewport.getRows()) {
                context.viewport.setTile(checkX, checkY, (byte) 2);
            }
            if (checkX - 1 >= 0 && checkX - 1 < context.viewport.getColumns() && checkY >= 0 && checkY < context.viewport.getRows()) {
                context.viewport.setTile((short) (checkX - 1), checkY, (byte) 2);
            }
            if (checkX - 2 >= 0 && checkX - 2 < context.viewport.getColumns() && checkY >= 0 && checkY < context.viewport.getRows()) {
                context.viewport.setTile((short) (checkX - 2), checkY, (byte) 2);
            }

            if (checkX + 1 >= 0 && checkX + 1 < context.viewport.getColumns() && checkY >= 0 && checkY < context.viewport.getRows()) {
                context.viewport.setTile((short) (checkX + 1), checkY, (byte) 2);
            }

            if (checkX >= 0 && checkX < context.viewport.getColumns() && checkY - 1 >= 0 && checkY - 1 < context.viewport.getRows()) {
                context.viewport.setTile(checkX, (short) (checkY - 1), (byte) 2);
            }
            if (checkX - 1 >= 0 && checkX - 1 < context.viewport.getColumns() && checkY - 1 >= 0 && checkY - 1 < context.viewport.getRows()) {
                context.viewport.setTile((short) (checkX - 1), (short) (checkY - 1), (byte) 2);
            }
            if (checkX - 2 >= 0 && checkX - 2 < context.viewport.getColumns() && checkY - 1 >= 0 && checkY - 1 < context.viewport.getRows()) {
                context.viewport.setTile((short) (checkX - 2), (short) (checkY - 1), (byte) 2);
            }
            if (checkX + 1 >= 0 && checkX + 1 < context.viewport.getColumns() && checkY - 1 >= 0 && checkY - 1 < context.viewport.getRows()) {
                context.viewport.setTile((short) (checkX + 1), (short) (checkY - 1), (byte) 2);
            }


            if (checkX >= 0 && checkX < context.viewport.getColumns() && checkY - 2 >= 0 && checkY - 2 < context.viewport.getRows()) {
                context.viewport.setTile(checkX, (short) (checkY - 2), (byte) 2);
            }
            if (checkX - 1 >= 0 && checkX - 1 < context.viewport.getColumns() && checkY - 2 >= 0 && checkY - 2 < context.viewport.getRows()) {
                context.viewport.setTile((short) (checkX - 1), (short) (checkY - 2), (byte) 2);
            }
            if (checkX - 2 >= 0 && checkX - 2 < context.viewport.getColumns() && checkY - 2 >= 0 && checkY - 2 < context.viewport.getRows()) {
                context.viewport.setTile((short) (checkX - 2), (short) (checkY - 2), (byte) 2);
            }

            if (checkX + 1 >= 0 && checkX + 1 < context.viewport.getColumns() && checkY - 2 >= 0 && checkY - 2 < context.viewport.getRows()) {
                context.viewport.setTile((short) (checkX + 1), (short) (checkY - 2), (byte) 2);
            }

            context.frameSet.setAttr(team, frame, (byte) 0, (short) 1);
        }

        // The stamp above has already run, so a unit that is inactive or in state 3 or 4 still
        // gets its tiles marked once but skips the minigame, bullet and AI steps.
        if (context.frameSet.getPartIndex(team, frame) == 3 || context.frameSet.getPartIndex(team, frame) == 4 || !context.frameSet.isActive(team, frame)) {
            return;
        }

        if (GameState.player.exitFlag) {
            // minigame

            context.frameSet.setAttr(team, frame, (byte) 3, (short) 0);
            // Runs every call while the minigame flag is on, so the stats counter below rises once
            // per tick for each unit that reaches this point.
            applyAction(team, frame, (byte) 2);
            GameState.playerStats.getStats(WeaponController.playerId)[142]++;
        }

        checkBulletHits(team, frame);


        // The AI steps run only outside cutscenes and only when the static aiEnabled is set. Phase
        // 1 counts sightings, and phase 2 runs a timed direction wobble.
        if (!CommandExecutor.cutsceneActive && aiEnabled) {
            if (context.frameSet.getAttr(team, frame, (byte) 0) == 1) {
                if (canSee(team, frame, (byte) 1, context.layerCount, context.mapId, (byte) 0)) {
                    // Attribute 7 is never reset here when sight is lost, so sightings add up
                    // across ticks that need not be consecutive. The 51st one triggers the branch
                    // below.
                    short aCnt = (short) (context.frameSet.getAttr(team, frame, (byte) 7) + 1);
                    context.frameSet.setAttr(team, frame, (byte) 7, aCnt);
                    if (context.frameSet.getAttr(team, frame, (byte) 7) > 50) {
                        context.frameSet.setAttr(team, frame, (byte) 7, (short) 0);
                        context.frameSet.setAttr(team, frame, (byte) 0, (short) 10);
                        // The roll moves the unit to state 1 when it is below 4 and to state 2
                        // otherwise. Attribute 0 becomes 10, which matches neither 1 nor 2, so
                        // these branches stop running for this unit.
                        byte chance = (byte) MathUtil.randomInRange(0, 6);

                        if (chance < 4) {
                            context.frameSet.setPartType(team, frame, (byte) 1);
                        } else {
                            context.frameSet.setPartType(team, frame, (byte) 2);
                        }

                    }
                }
            } else if (context.frameSet.getAttr(team, frame, (byte) 0) == 2) {

                // alternate direction while the counter runs
                short cnt = (short)(context.frameSet.getAttr(team, frame, (byte) 7) + 1);
                // Counts 1, 5, 9, 13 and 17 face direction 2 and all others face 1. The count
                // reaches 21 on the twenty-first call, which restores direction 1 and returns the
                // phase to 1.
                if ((cnt & 3) == 1) {
                    context.frameSet.setDirection(team, frame, (byte)2);
                } else {
                    context.frameSet.setDirection(team, frame, (byte)1);
                }

                // The new count is stored before the limit test, so the test reads the value just
                // written.
                context.frameSet.setAttr(team, frame, (byte) 7, cnt);
                if (context.frameSet.getAttr(team, frame, (byte) 7) > 20) {
                    context.frameSet.setDirection(team, frame, (byte)1);
                    context.frameSet.setAttr(team, frame, (byte) 7, (short)0);
                    context.frameSet.setAttr(team, frame, (byte) 0, (short) 1);
                }

            }
        }
    }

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
/**
 * Almost everything the handlers read comes from context and the static GameState, so context must
 * be assigned before any handler runs, or the first frameSet access throws a NullPointerException.
 */

    /**
     * In states 0 and 2, marks an eight-cell pattern around the unit once and then checks hits on
     * every tick; in state 3 it only moves the marker sprite, on frame 4.
     */
    private void advanceWave(byte layer, short index) {
        if (this.context.frameSet.getPartIndex(layer, index) != 0 && this.context.frameSet.getPartIndex(layer, index) != 2) {
            if (this.context.frameSet.getPartIndex(layer, index) == 3 && this.context.frameSet.getFrameIndex(layer, index) == 4
                    && this.context.viewport.getCellsWide() == 0 && this.context.viewport.getSpawnCount() == 0) {
                // Runs only when getCellsWide and getSpawnCount are both 0, the same gate
                // handleSkillUse uses for its own moveSprite call.
                this.context.viewport.startShake(this.context.viewport.SHAKE_RANDOM, (byte)0, (byte)5, (short)8);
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
                if (!GameState.player.noEnemyActive && this.canSee(layer, index, (byte)0, this.context.layerCount, this.context.mapId, (byte)0)) {
                    GameState.player.applyDamage(this.context.frameSet.getValue(layer, index, (byte)8), (byte)-1);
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
        if (this.context.viewport.getCell(this.context.frameSet.getX(layer, index), this.context.frameSet.getY(layer, index)) == 1 || this.context.frameSet.getY(layer, index) > this.context.viewport.getCameraY() + GameScene.SCREEN_HEIGHT) {
            this.context.frameSet.removeUnit(layer, index);
        }
    }

    /**
     * Refreshes the target and checks hits, but only for an active unit in state 0 or 1; all other
     * states are left untouched.
     */
    private void handleIdleAction(byte layer, short index) {
        if (this.context.frameSet.isActive(layer, index) && (this.context.frameSet.getPartIndex(layer, index) == 0 || this.context.frameSet.getPartIndex(layer, index) == 1)) {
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
            if (this.context.frameSet.getPartIndex(layer, index) == 2) {
                // The difference is signed, so any reference to the right of the unit or fewer
                // than 48 units to its left triggers. Example: unit x 100 and reference x 60 give
                // 40, which triggers; reference x 40 gives 60, which does not. Subtype 13 never
                // leaves state 2 here.
                if (this.context.frameSet.getUid(layer, index) != 13 && this.context.frameSet.getX(layer, index) - this.context.frameSet.getX(this.context.layerCount, this.context.mapId) < 48) {
                    // The layer-6 unit spawns at this unit's position, and the move to state 3
                    // stops this block from spawning again.
                    this.context.frameSet.spawnUnit((byte)6, (short)0, (byte)0, (byte)0, (short)this.context.frameSet.getX(layer, index), (short)this.context.frameSet.getY(layer, index), (short)0);
                    this.context.frameSet.setPartType(layer, index, (byte)3);
                }
            } else if (this.context.frameSet.getPartIndex(layer, index) == 3) {
                // Damage repeats on every tick the conditions hold; there is no once-only slot as
                // in tickCounter2.
                if (this.context.frameSet.getPartIndex(this.context.layerCount, this.context.mapId) != 4 && !GameState.player.noEnemyActive && this.canSee(layer, index, (byte)0, this.context.layerCount, this.context.mapId, (byte)0)) {
                    GameState.player.applyDamage(this.context.frameSet.getValue(layer, index, (byte)8), (byte)2);
                    // Mode 3 is set only when this unit is right of the reference; otherwise its
                    // mode is left as it was.
                    if (this.context.frameSet.getX(layer, index) > this.context.frameSet.getX(this.context.layerCount, this.context.mapId)) {
                        this.context.frameSet.setMode(layer, index, (byte)3);
                    }
                }
            } else if ((this.context.frameSet.getPartIndex(layer, index) == 5 || this.context.frameSet.getPartIndex(layer, index) == 6) && this.context.frameSet.getPartIndex(this.context.layerCount, this.context.mapId) != 4 && !GameState.player.noEnemyActive && this.overlaps(this.context.frameSet.getBoxX(layer, index, (byte)0), this.context.frameSet.getBoxY(layer, index, (byte)0), this.context.frameSet.getBoxWidth(layer, index, (byte)0), this.context.frameSet.getBoxHeight(layer, index, (byte)0), this.context.frameSet.getBoundX(this.context.layerCount, this.context.mapId), this.context.frameSet.getBoundY(this.context.layerCount, this.context.mapId), this.context.frameSet.getBoundWidth(this.context.layerCount, this.context.mapId), this.context.frameSet.getBoundHeight(this.context.layerCount, this.context.mapId))) {
                // The overlap test takes the four values this unit returns from getHp, getAtk,
                // getDef and getEnergy and the reference's body x, y, width and sub-state; it
                // applies only while the reference is not in state 4 and the player is not locked.
                GameState.player.applyDamage(this.context.frameSet.getValue(layer, index, (byte)8), (byte)2);
            }
        }
    }

    /**
     * States 1 and 12 mark a 2x2 core with sprite 6 and a ring of eight cells with 8 on every
     * tick. States 0, 6, 9, 15 and 18 mark a 3x2 core with 6 and a ring of ten cells with 8, and
     * only once.
     */
    private void markAttackArea(final byte layer, final short index) {
        if (this.context.frameSet.getPartIndex(layer, index) == 1 || this.context.frameSet.getPartIndex(layer, index) == 12) {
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
            if (!GameState.player.specialOn) {
                this.checkBulletHits(layer, index);
            }
            // isActive is read again after checkBulletHits. Terrain 23 on the reference allows
            // bomb damage here even when the player is not busy, which the second branch does not
            // allow.
            if (this.context.frameSet.isActive(layer, index) && (GameState.player.specialOn || this.context.frameSet.getTerrain(this.context.layerCount, this.context.mapId) == 23)) {
                this.applyBombDamage(layer, index);
            }
        } else if (this.context.frameSet.getPartIndex(layer, index) == 0 || this.context.frameSet.getPartIndex(layer, index) == 6 || this.context.frameSet.getPartIndex(layer, index) == 9 || this.context.frameSet.getPartIndex(layer, index) == 15 || this.context.frameSet.getPartIndex(layer, index) == 18) {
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
            if (!GameState.player.specialOn) {
                this.checkBulletHits(layer, index);
            }
            if (this.context.frameSet.isActive(layer, index) && GameState.player.specialOn) {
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
                final short itemId = (short)(this.context.frameSet.getPartIndex(layer, index) + 15);
                if (this.context.frameSet.getPartIndex(layer, index) < 26) {
                    GameState.inventory.addItems(itemId, (short)1);
                } else {
                    final short[] stats = GameState.playerStats.getStats(WeaponController.playerId);
                    final int statKey = ItemData.getStatKey(itemId, 0);
                    stats[statKey] += ItemData.getStatValue(itemId, 0);
                }
                // The bubble id is the state plus 5, so state 10 shows bubble 15; it is shown
                // before the unit is removed.
                GameState.addBubble((byte)(this.context.frameSet.getPartIndex(layer, index) + 5), 0);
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
        if (this.context.frameSet.getPartIndex(layer, index) == 1 && this.context.frameSet.isActive(layer, index)) {
            if (this.canSee(layer, index, (byte)0, this.context.layerCount, this.context.mapId, (byte)0)) {
                // Slot 12 is scaled by 100 for the gold but shown unscaled in the bubble. Example:
                // slot 12 = 3 adds 300 gold and passes 3 to bubble 44.
                GameState.inventory.stamp += this.context.frameSet.getValue(layer, index, (byte)12) * 100;
                GameState.addBubble((byte)44, this.context.frameSet.getValue(layer, index, (byte)12));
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
                this.context.viewport.startShake(this.context.viewport.SHAKE_RANDOM, (byte)0, (byte)5, (short)5);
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
                    ++stats[143];
                }
                final short[] stats2 = GameState.playerStats.getStats(WeaponController.playerId);
                ++stats2[142];
            }
        }
        // Needs reference terrain 23, reference state 7 or 8, and sight using last argument 2 or
        // 3. This block spawns only the subtype-18 effect and never touches stat 143.
        if (this.context.frameSet.getTerrain(this.context.layerCount, this.context.mapId) == 23 && (this.context.frameSet.getPartIndex(this.context.layerCount, this.context.mapId) == 7 || this.context.frameSet.getPartIndex(this.context.layerCount, this.context.mapId) == 8) && (this.canSee(layer, index, (byte)0, this.context.layerCount, this.context.mapId, (byte)2) || this.canSee(layer, index, (byte)0, this.context.layerCount, this.context.mapId, (byte)3))) {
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
                ++stats3[142];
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
            if (GameState.player.exitFlag) {
                this.context.frameSet.setValue(layer, index, (byte)3, (short)0);
                this.applyAction(layer, index, (byte)2);
                final short[] stats = GameState.playerStats.getStats(WeaponController.playerId);
                ++stats[142];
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
        if (this.context.frameSet.getPartIndex(layer, index) == 4) {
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
                GameState.battleSystem.update(layer, index, this.context.layerCount, this.context.mapId);
            }
        } else if (this.context.frameSet.getPartIndex(layer, index) == 1 || this.context.frameSet.getPartIndex(layer, index) == 5) {
            this.context.frameSet.setPartType(layer, index, (byte)0);
        }
        // Runs unconditionally, so inactive units and units with slot 0 at 3 are still animated.
        GameState.blockSearch.refineMotion(layer, index);
    }

    /**
     * Same flow as processUnitTurn, except checkBulletHits always runs, skill use comes before
     * targeting, there is no state-4 counter, and state 4 is also reset to 0 when AI is off.
     */
    private void processUnitMove(final byte layer, final short index) {
        if (this.context.frameSet.getValue(layer, index, (byte)0) != 3 && this.context.frameSet.isActive(layer, index)) {
            if (GameState.player.exitFlag) {
                this.context.frameSet.setValue(layer, index, (byte)3, (short)0);
                this.applyAction(layer, index, (byte)2);
                final short[] stats = GameState.playerStats.getStats(WeaponController.playerId);
                ++stats[142];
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
                GameState.battleSystem.update(layer, index, this.context.layerCount, this.context.mapId);
            }
        } else if (this.context.frameSet.getPartIndex(layer, index) == 1 || this.context.frameSet.getPartIndex(layer, index) == 5 || this.context.frameSet.getPartIndex(layer, index) == 4) {
            this.context.frameSet.setPartType(layer, index, (byte)0);
        }
        GameState.blockSearch.refineMotion(layer, index);
    }

    /**
     * Same flow as processUnitTurn without the state-4 counter. It adds contact damage using
     * mode-1 sight, and only state 1 is reset when AI is off.
     */
    private void processUnitAttack(final byte layer, final short index) {
        if (this.context.frameSet.getValue(layer, index, (byte)0) != 3 && this.context.frameSet.isActive(layer, index)) {
            if (GameState.player.exitFlag) {
                this.context.frameSet.setValue(layer, index, (byte)3, (short)0);
                this.applyAction(layer, index, (byte)2);
                final short[] stats = GameState.playerStats.getStats(WeaponController.playerId);
                ++stats[142];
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
            if (!GameState.player.noEnemyActive && this.canSee(layer, index, (byte)1, this.context.layerCount, this.context.mapId, (byte)0)) {
                GameState.player.applyDamage(this.context.frameSet.getValue(layer, index, (byte)8), (byte)0);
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
                GameState.battleSystem.update(layer, index, this.context.layerCount, this.context.mapId);
            }
        } else if (this.context.frameSet.getPartIndex(layer, index) == 1) {
            this.context.frameSet.setPartType(layer, index, (byte)0);
        }
        GameState.blockSearch.refineMotion(layer, index);
    }

/*
 * Runs the per-frame behaviour of units in the context's frameSet, each addressed by the pair
 * byId2 and byId. Most update methods start with a shared prelude: refresh the best target, settle
 * a pending kill, record nearby tiles, check bullet hits and skills, and keep GameState.player's
 * lock-on slot in step. Then, while aiEnabled holds and no cutscene is active, they advance a
 * phase machine whose phase is state slot 0 and whose frame counter is slot 7. A phase change
 * resets slot 7 to zero, writes a new slot 0 value and usually a new setState value. The unit
 * addressed by context.layerCount and context.mapId is the reference point for facing, effects,
 * damage boxes and distance checks.
 */
/**
 * One instance serves every unit it is asked to update, so its fields are shared across all of
 * those units rather than kept per unit.
 */

    /**
     * Full update for one unit. The prelude runs only when slot 0 is not 3, the kind is not 6 and
     * canAct allows it. After that, AI either drives the battle system or resets certain kinds,
     * and the animation always advances.
     */
    private void updateUnit2(byte byId2, short byId) {
        if (this.context.frameSet.getState(byId2, byId, (byte)0) != 3 && this.context.frameSet.getPartIndex(byId2, byId) != 6 && this.context.frameSet.canAct(byId2, byId)) {
            this.updateBestTarget(byId2, byId);
            // A pending kill empties slot 3, plays action 2 and adds one to stat 142 of the
            // current player. This happens before the tile, mine and hit checks in the same frame.
            if (GameState.player.exitFlag) {
                this.context.frameSet.applyMove(byId2, byId, (byte)3, (short)0);
                this.applyAction(byId2, byId, (byte)2);
                GameState.playerStats.getStats(WeaponController.playerId)[142]++;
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
            // Lock-on: with no target held, the first unit that passes checkLineOfSight claims
            // GameState.player.targetId. With a target held, only the unit owning that slot can
            // release it, and only by failing checkLineOfSight.
            if (!GameState.player.isTargeting) {
                if (this.checkLineOfSight(byId2, byId, (byte)0, this.context.layerCount, this.context.mapId, (byte)0)) {
                    GameState.player.targetId = byId;
                    GameState.player.isTargeting = true;
                }
            } else if (GameState.player.targetId != -1 && GameState.player.targetId == byId && !this.checkLineOfSight(byId2, GameState.player.targetId, (byte)0, this.context.layerCount, this.context.mapId, (byte)0)) {
                GameState.player.targetId = -1;
                GameState.player.isTargeting = false;
            }
            // Contact damage fires only while slot 1 is zero. The amount comes from slot 8, with
            // damage kind 2. Setting slot 1 to 1 at the end blocks this branch on later frames
            // until something else clears the slot.
            if (this.context.frameSet.getState(byId2, byId, (byte)1) == 0 && !GameState.player.noEnemyActive && this.canSee(byId2, byId, (byte)1, this.context.layerCount, this.context.mapId, (byte)0)) {
                GameState.player.applyDamage(this.context.frameSet.getState(byId2, byId, (byte)8), (byte)2);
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
        if (aiEnabled && !CommandExecutor.cutsceneActive) {
            if (this.context.frameSet.getState(byId2, byId, (byte)0) == 0) {
                GameState.battleSystem.update(byId2, byId, this.context.layerCount, this.context.mapId);
            }
        } else if (this.context.frameSet.getPartIndex(byId2, byId) == 1 || this.context.frameSet.getPartIndex(byId2, byId) == 2 || this.context.frameSet.getPartIndex(byId2, byId) == 3) {
            this.context.frameSet.setPartType(byId2, byId, (byte)0);
        }
        // The animation advances every call, even when the prelude was skipped.
        GameState.blockSearch.refineMotion(byId2, byId);
    }

    /**
     * Counts slot 7 up on each AI frame. setState 2 is applied once the count passes 100, or as
     * soon as canSee succeeds or the viewport contains the unit, which contains reports as 1. Slot
     * 7 is never reset here, so past 100 setState 2 is reapplied every frame. The unit then turns
     * toward the reference unit.
     */
    private void tickCounter(byte byId2, short byId) {
        if (aiEnabled && !CommandExecutor.cutsceneActive) {
            this.context.frameSet.applyMove(byId2, byId, (byte)7, (short)(this.context.frameSet.getState(byId2, byId, (byte)7) + 1));
            if (this.context.frameSet.getState(byId2, byId, (byte)7) > 100) {
                this.context.frameSet.setPartType(byId2, byId, (byte)2);
            }
            if (this.canSee(byId2, byId, (byte)0, this.context.layerCount, this.context.mapId, (byte)0) || this.context.viewport.getCell(this.context.frameSet.getX(byId2, byId), this.context.frameSet.getY(byId2, byId)) == 1) {
                this.context.frameSet.setPartType(byId2, byId, (byte)2);
            }
            this.updateFacing(byId2, byId, this.context.layerCount, this.context.mapId);
        }
    }

    /**
     * Kind 4 units only cycle their animation from slot 7. Every other kind runs the prelude and
     * an attack cycle through phases 0, 1, 2 and 5.
     */
    private void updateStep(byte byId2, short byId) {
        if (this.context.frameSet.getPartIndex(byId2, byId) == 4) {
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
                if (GameState.player.exitFlag) {
                    this.context.frameSet.applyMove(byId2, byId, (byte)3, (short)0);
                    this.applyAction(byId2, byId, (byte)2);
                    GameState.playerStats.getStats(WeaponController.playerId)[142]++;
                }
                // The order differs from updateUnit2: there is no mine trigger, bullet hits are
                // checked in every phase, and updateEnemyAttack runs before the lock-on check.
                this.recordSlot(this.tilesAround(byId2, byId), byId);
                this.checkBulletHits(byId2, byId);
                this.handleSkillUse(byId2, byId);
                this.updateEnemyAttack(byId2, byId);
                if (!GameState.player.isTargeting) {
                    if (this.checkLineOfSight(byId2, byId, (byte)0, this.context.layerCount, this.context.mapId, (byte)0)) {
                        GameState.player.targetId = byId;
                        GameState.player.isTargeting = true;
                    }
                } else if (GameState.player.targetId != -1 && GameState.player.targetId == byId && !this.checkLineOfSight(byId2, GameState.player.targetId, (byte)0, this.context.layerCount, this.context.mapId, (byte)0)) {
                    GameState.player.targetId = -1;
                    GameState.player.isTargeting = false;
                }
                // Phase 0 idles for 100 frames, then enters phase 1, takes aim and sets setState
                // 5. Phase 1 waits 20 frames, then enters phase 2 with setState 6. Phase 5 waits
                // 30 frames, then takes fresh aim in phase 1.
                if (aiEnabled && !CommandExecutor.cutsceneActive) {
                    if (this.context.frameSet.getState(byId2, byId, (byte)0) == 0) {
                        this.context.frameSet.applyMove(byId2, byId, (byte)7, (short)(this.context.frameSet.getState(byId2, byId, (byte)7) + 1));
                        if (this.context.frameSet.getState(byId2, byId, (byte)7) > 100) {
                            this.context.frameSet.applyMove(byId2, byId, (byte)7, (short)0);
                            this.context.frameSet.applyMove(byId2, byId, (byte)0, (short)1);
                            this.context.frameSet.setPartType(byId2, byId, (byte)5);
                            this.updateFacing(byId2, byId, this.context.layerCount, this.context.mapId);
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
                            this.context.frameSet.setPartType(byId2, byId, (byte)6);
                        }
                    } else if (this.context.frameSet.getState(byId2, byId, (byte)0) == 2) {
                        // Phase 2 resolves only for kind 6 with flag 1; other kinds stay in phase
                        // 2 until something outside this method moves them.
                        if (this.context.frameSet.getPartIndex(byId2, byId) == 6 && this.context.frameSet.getFlag(byId2, byId) == 1) {
                            // The stored point is tested against a box built from the reference
                            // unit's edges and target values. Inside, the reference takes slot-8
                            // damage of kind 0. Outside, an effect spawns at the point instead.
                            if (MathUtil.inRect(this.context.frameSet.getState(byId2, byId, (byte)9), this.context.frameSet.getState(byId2, byId, (byte)10), this.context.frameSet.getBoxX(this.context.layerCount, this.context.mapId, (byte) 0), this.context.frameSet.getBoxY(this.context.layerCount, this.context.mapId, (byte) 0), this.context.frameSet.getBoxWidth(this.context.layerCount, this.context.mapId, (byte) 0), this.context.frameSet.getBoxHeight(this.context.layerCount, this.context.mapId, (byte) 0))) {
                                GameState.player.applyDamage(this.context.frameSet.getState(byId2, byId, (byte)8), (byte)0);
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
                            this.context.frameSet.setPartType(byId2, byId, (byte)5);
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
                this.context.frameSet.setPartType(byId2, byId, (byte)0);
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
            if (GameState.player.exitFlag) {
                this.context.frameSet.applyMove(byId2, byId, (byte)3, (short)0);
                this.applyAction(byId2, byId, (byte)2);
                GameState.playerStats.getStats(WeaponController.playerId)[142]++;
            }
            this.recordSlot(this.tilesAround(byId2, byId), byId);
            this.triggerMine(byId2, byId, true);
            if (this.context.frameSet.getState(byId2, byId, (byte)0) == 0) {
                this.checkBulletHits(byId2, byId);
            }
            // A kind 5 unit with flag 1 re-spawns the aim effect and rewrites the aim point in
            // slots 9 and 10 on every frame the condition holds.
            if (this.context.frameSet.getPartIndex(byId2, byId) == 5 && this.context.frameSet.getFlag(byId2, byId) == 1) {
                this.context.frameSet.spawnEffect((byte)6, (short)20, (byte)4, (byte)0, (short)this.context.frameSet.getX(this.context.layerCount, this.context.mapId), (short)(this.context.frameSet.getY(this.context.layerCount, this.context.mapId) - 20), (short)0);
                this.context.frameSet.applyMove(byId2, byId, (byte)9, (short)this.context.frameSet.getX(this.context.layerCount, this.context.mapId));
                this.context.frameSet.applyMove(byId2, byId, (byte)10, (short)(this.context.frameSet.getY(this.context.layerCount, this.context.mapId) - 20));
            }
            this.handleSkillUse(byId2, byId);
            if (!GameState.player.isTargeting) {
                if (this.checkLineOfSight(byId2, byId, (byte)0, this.context.layerCount, this.context.mapId, (byte)0)) {
                    GameState.player.targetId = byId;
                    GameState.player.isTargeting = true;
                }
            } else if (GameState.player.targetId != -1 && GameState.player.targetId == byId && !this.checkLineOfSight(byId2, GameState.player.targetId, (byte)0, this.context.layerCount, this.context.mapId, (byte)0)) {
                GameState.player.targetId = -1;
                GameState.player.isTargeting = false;
            }
            this.updateEnemyAttack(byId2, byId);
        }
        // Unlike updateStep, kind 4 switches animation from the first tick, with no threshold.
        // Slot 7 = 5 gives s = 6, and 6 & 3 = 2, so anim 2.
        if (this.context.frameSet.getPartIndex(byId2, byId) == 4) {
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
                GameState.battleSystem.update(byId2, byId, this.context.layerCount, this.context.mapId);
            }
        } else if (this.context.frameSet.getPartIndex(byId2, byId) == 1 || this.context.frameSet.getPartIndex(byId2, byId) == 6 || this.context.frameSet.getPartIndex(byId2, byId) == 5) {
            this.context.frameSet.setPartType(byId2, byId, (byte)0);
        }
        GameState.blockSearch.refineMotion(byId2, byId);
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
            if (GameState.player.exitFlag) {
                this.context.frameSet.applyMove(byId2, byId, (byte)3, (short)0);
                this.applyAction(byId2, byId, (byte)2);
                GameState.playerStats.getStats(WeaponController.playerId)[142]++;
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
                short s = (short)(this.context.frameSet.getState(byId2, byId, (byte)3) - GameState.playerStats.getStats(WeaponController.playerId)[13]);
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
            if (!GameState.player.noEnemyActive && this.canSee(byId2, byId, (byte)1, this.context.layerCount, this.context.mapId, (byte)0)) {
                GameState.player.applyDamage(this.context.frameSet.getState(byId2, byId, (byte)8), (byte)2);
            }
        }
        if (aiEnabled && !CommandExecutor.cutsceneActive) {
            if (this.context.frameSet.getState(byId2, byId, (byte)0) == 0) {
                short s = this.context.frameSet.getState(byId2, byId, (byte)7);
                if (!CommandExecutor.cutsceneActive) {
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
                        this.context.frameSet.setPartType(byId2, byId, (byte)4);
                    }
                } else if (this.context.frameSet.getState(byId2, byId, (byte)7) > 80) {
                    if (this.context.frameSet.getY(this.context.layerCount, this.context.mapId) - this.context.frameSet.getY(byId2, byId) > 100) {
                        this.context.frameSet.applyMove(byId2, byId, (byte)7, (short)0);
                        this.context.frameSet.applyMove(byId2, byId, (byte)0, (short)8);
                        this.context.frameSet.setPartType(byId2, byId, (byte)4);
                    } else {
                        this.context.frameSet.setPartType(byId2, byId, (byte)10);
                        this.context.frameSet.applyMove(byId2, byId, (byte)7, (short)0);
                        this.context.frameSet.applyMove(byId2, byId, (byte)0, (short)10);
                    }
                }
            } else if (this.context.frameSet.getState(byId2, byId, (byte)0) == 8) {
                // Phase 8 ends its approach for kind 5 once the reference unit is less than 20
                // below it: setState 6 is applied and path entry 2 is cleared. Slot 0 is left at
                // 8.
                if (this.context.frameSet.getPartIndex(byId2, byId) == 5 && this.context.frameSet.getY(this.context.layerCount, this.context.mapId) - this.context.frameSet.getY(byId2, byId) < 20) {
                    this.context.frameSet.setPartType(byId2, byId, (byte)6);
                    this.context.frameSet.getPathState(byId2, byId)[2] = 0;
                }
            } else if (this.context.frameSet.getState(byId2, byId, (byte)0) == 9) {
                // Phase 9 does the same once the unit is above the reference unit, meaning its Y
                // is smaller.
                if (this.context.frameSet.getPartIndex(byId2, byId) == 5 && this.context.frameSet.getY(byId2, byId) - this.context.frameSet.getY(this.context.layerCount, this.context.mapId) < 0) {
                    this.context.frameSet.setPartType(byId2, byId, (byte)6);
                    this.context.frameSet.getPathState(byId2, byId)[2] = 0;
                }
            } else if (this.context.frameSet.getState(byId2, byId, (byte)0) == 10) {
                // Phase 10 counts only for kind 10, then returns to phase 0 after 30 frames. Phase
                // 2 returns after 50 frames for any kind.
                if (this.context.frameSet.getPartIndex(byId2, byId) == 10) {
                    this.context.frameSet.applyMove(byId2, byId, (byte)7, (short)(this.context.frameSet.getState(byId2, byId, (byte)7) + 1));
                    if (this.context.frameSet.getState(byId2, byId, (byte)7) > 30) {
                        this.context.frameSet.setPartType(byId2, byId, (byte)0);
                        this.context.frameSet.applyMove(byId2, byId, (byte)7, (short)0);
                        this.context.frameSet.applyMove(byId2, byId, (byte)0, (short)0);
                    }
                }
            } else if (this.context.frameSet.getState(byId2, byId, (byte)0) == 2) {
                this.context.frameSet.applyMove(byId2, byId, (byte)7, (short)(this.context.frameSet.getState(byId2, byId, (byte)7) + 1));
                if (this.context.frameSet.getState(byId2, byId, (byte)7) > 50) {
                    this.context.frameSet.setPartType(byId2, byId, (byte)0);
                    this.context.frameSet.applyMove(byId2, byId, (byte)7, (short)0);
                    this.context.frameSet.applyMove(byId2, byId, (byte)0, (short)0);
                }
            }
            // This check runs after the transitions above, so a unit that returned to phase 0 this
            // frame reaches the battle system in the same frame.
            if (this.context.frameSet.getState(byId2, byId, (byte)0) == 0) {
                GameState.battleSystem.update(byId2, byId, this.context.layerCount, this.context.mapId);
            }
        } else if (GameState.player.exiting) {
            this.context.frameSet.applyMove(byId2, byId, (byte)0, (short)0);
            this.context.frameSet.setPartType(byId2, byId, (byte)0);
        }
        // Kind 5 units are never animated by this method.
        if (this.context.frameSet.getPartIndex(byId2, byId) != 5) {
            GameState.blockSearch.refineMotion(byId2, byId);
        }
    }

    /**
     * Ends a unit's current action according to its kind. A kind 4 unit gets a path toward the
     * reference unit, with step 8. A kind 6 unit is reset to phase 0 with a cleared counter. Kinds
     * 1 and 2 in phase 10 have setState 10 reapplied. Any unit left in phase 0 is then reported to
     * the battle system while AI is on, so kind 6 always qualifies.
     */
    public void finishUnit(byte byId2, short byId) {
        if (this.context.frameSet.getPartIndex(byId2, byId) == 4) {
            MotionCurve.moveTo(this.context.frameSet.getPathState(byId2, byId), (short)this.context.frameSet.getX(this.context.layerCount, this.context.mapId), (short)this.context.frameSet.getY(this.context.layerCount, this.context.mapId), (short)8);
        } else if (this.context.frameSet.getPartIndex(byId2, byId) == 6) {
            this.context.frameSet.applyMove(byId2, byId, (byte)7, (short)0);
            this.context.frameSet.applyMove(byId2, byId, (byte)0, (short)0);
        } else if (this.context.frameSet.getPartIndex(byId2, byId) == 1) {
            if (this.context.frameSet.getState(byId2, byId, (byte)0) == 10) {
                this.context.frameSet.setPartType(byId2, byId, (byte)10);
            }
        } else if (this.context.frameSet.getPartIndex(byId2, byId) == 2 && this.context.frameSet.getState(byId2, byId, (byte)0) == 10) {
            this.context.frameSet.setPartType(byId2, byId, (byte)10);
        }
        if (aiEnabled && this.context.frameSet.getState(byId2, byId, (byte)0) == 0) {
            GameState.battleSystem.handleEvent(byId2, byId);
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
            if (GameState.player.exitFlag) {
                this.context.frameSet.applyMove(byId2, byId, (byte)3, (short)0);
                this.applyAction(byId2, byId, (byte)2);
                GameState.playerStats.getStats(WeaponController.playerId)[142]++;
            }
            this.recordSlot(this.tilesAround(byId2, byId), byId);
            this.checkBulletHits(byId2, byId);
            // Contact damage here uses damage kind 1.
            if (!GameState.player.noEnemyActive && this.canSee(byId2, byId, (byte)1, this.context.layerCount, this.context.mapId, (byte)0)) {
                GameState.player.applyDamage(this.context.frameSet.getState(byId2, byId, (byte)8), (byte)1);
            }
            this.updateEnemyAttack(byId2, byId);
        }
        if (!CommandExecutor.cutsceneActive && aiEnabled) {
            if (this.context.frameSet.getState(byId2, byId, (byte)0) == 0) {
                this.context.frameSet.applyMove(byId2, byId, (byte)7, (short)(this.context.frameSet.getState(byId2, byId, (byte)7) + 1));
                if (this.context.frameSet.getState(byId2, byId, (byte)7) > 30) {
                    this.context.frameSet.applyMove(byId2, byId, (byte)7, (short)0);
                    this.context.frameSet.applyMove(byId2, byId, (byte)0, (short)1);
                    // Pick one of the stored positions at random and head for it.
                    byte b = (byte)MathUtil.randomInRange(0, 3);
                    this.targetX = this.panelPositions[b][0];
                    this.targetY = this.panelPositions[b][1];
                    MotionCurve.moveTo(this.context.frameSet.getPathState(byId2, byId), this.targetX, this.targetY, (short)8);
                    // The unit faces direction 2 when the destination lies to its left and
                    // direction 3 otherwise, including when the X values are equal.
                    if (this.context.frameSet.getX(byId2, byId) > this.targetX) {
                        this.context.frameSet.setDirection(byId2, byId, (byte)2);
                    } else {
                        this.context.frameSet.setDirection(byId2, byId, (byte)3);
                    }
                    this.context.frameSet.setPartType(byId2, byId, (byte)4);
                }
            } else if (this.context.frameSet.getState(byId2, byId, (byte)0) == 1) {
                // Arrival needs an exact match on both coordinates. On arrival slot 7 is not
                // reset, so phase 2's 25-frame wait continues from whatever phase 1 counted.
                if (this.context.frameSet.getX(byId2, byId) == this.targetX && this.context.frameSet.getY(byId2, byId) == this.targetY) {
                    this.context.frameSet.setPartType(byId2, byId, (byte)1);
                    this.context.frameSet.getPathState(byId2, byId)[2] = 0;
                    this.context.frameSet.applyMove(byId2, byId, (byte)0, (short)2);
                    this.visible = true;
                } else {
                    this.context.frameSet.applyMove(byId2, byId, (byte)7, (short)(this.context.frameSet.getState(byId2, byId, (byte)7) + 1));
                    // After 100 frames without arriving, setDestination is called with the stored
                    // target and the unit moves on to phase 2 as if it had arrived. Slot 7 is then
                    // already above 25, so phase 2 completes on the next AI frame.
                    if (this.context.frameSet.getState(byId2, byId, (byte)7) > 100) {
                        this.context.frameSet.setPosition(byId2, (short)byId2, this.targetX, this.targetY);
                        this.context.frameSet.setPartType(byId2, byId, (byte)1);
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
                    this.context.frameSet.setPartType(byId2, byId, (byte)5);
                }
            }
        } else if (this.context.frameSet.getState(byId2, byId, (byte)0) != 1) {
            this.context.frameSet.applyMove(byId2, byId, (byte)0, (short)0);
        }
    }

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
/* Per-enemy AI: state timers, contact damage and the units spawned from an
   enemy's position. */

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
                        context.frameSet.getBoxX(context.layerCount, context.mapId, (byte) 0) - 5,
                        context.frameSet.getBoxY(context.layerCount, context.mapId, (byte) 0) - 5,
                        context.frameSet.getBoxWidth(context.layerCount, context.mapId, (byte) 0) + 10,
                        context.frameSet.getBoxHeight(context.layerCount, context.mapId, (byte) 0) + 10)) {
                    // Damage amount comes from value 8 and is sent with kind 1. The contact checks
                    // in the update methods use kind 2.
                    GameState.player.applyDamage(
                            context.frameSet.getValue(slot, actorId, (byte) 8),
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
        if (!GameState.player.noEnemyActive && canSee(slot, actorId, (byte) 1, context.layerCount, context.mapId, (byte) 0)) {
            if (!GameState.player.noEnemyActive) {

                GameState.player.applyDamage(
                        context.frameSet.getValue(slot, actorId, (byte) 8),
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
                        context.viewport.startShake(context.viewport.SHAKE_RANDOM, (byte) 5,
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
                    (byte) (-6 + 2 * GameState.player.dyHint));
        } else if (context.frameSet.getMode(slot, actorId)
                == 6) {
            context.frameSet.setSpeed(slot, actorId, (byte) 0,
                    (byte) 12);
        } else if (context.frameSet.getMode(slot, actorId)
                == 7) {
            context.frameSet.setSpeed(slot, actorId, (byte) 0,
                    (byte) (-12 + 2 * GameState.player.dyHint));
        } else {
            // Any other mode copies the player's speed unchanged.
            context.frameSet.setSpeed(slot, actorId, (byte) 0, GameState.player.dyHint);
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
                    context.frameSet.setPartType(slot, actorId, (byte) 5);
                } else if (roll < 60) {
                    context.frameSet.setPartType(slot, actorId, (byte) 8);
                } else {
                    context.frameSet.setPartType(slot, actorId, (byte) 1);
                }
            } else if (context.frameSet.getMode(slot, actorId) == 10) {
                // Resetting to state 0 reopens the 51-call wait in the updaters.
                context.frameSet.setValue(slot, actorId, (byte) 7, (short) 0);
                context.frameSet.setValue(slot, actorId, (byte) 0, (short) 0);
            } else if (context.frameSet.getMode(slot, actorId) == 5) {
                context.frameSet.setPartType(slot, actorId, (byte) 10);
            } else if (context.frameSet.getMode(slot, actorId) == 8) {
                context.frameSet.setPartType(slot, actorId, (byte) 10);
            } else if (context.frameSet.getMode(slot, actorId) == 6) {
                // State 2 makes updateBehavior wait 26 calls and then set AI state 7. Mode 0 is
                // stored right away.
                context.frameSet.setValue(slot, actorId, (byte) 7, (short) 0);
                context.frameSet.setValue(slot, actorId, (byte) 0, (short) 2);
                context.frameSet.setPartType(slot, actorId, (byte) 0);
            } else if (context.frameSet.getMode(slot, actorId) == 7) {
                // Effects are cleared before the restart, so any effect queued during mode 7 is
                // dropped.
                context.viewport.stopShake();
                context.frameSet.setValue(slot, actorId, (byte) 7, (short) 0);
                context.frameSet.setValue(slot, actorId, (byte) 0, (short) 0);
            } else if (context.frameSet.getMode(slot, actorId) == 1) {
                // State 5 leads, after 81 calls in updateBehavior, to AI state 2.
                context.frameSet.setValue(slot, actorId, (byte) 7, (short) 0);
                context.frameSet.setValue(slot, actorId, (byte) 0, (short) 5);
            } else if (context.frameSet.getMode(slot, actorId) == 2) {
                // Modes 5, 8 and 2 all go to mode 10, whose end restarts state 0.
                context.frameSet.setPartType(slot, actorId, (byte) 10);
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
            if (GameState.player.exitFlag) {
                context.frameSet.setValue(slot, actorId, (byte) 3, (short) 0);
                applyAction(slot, actorId, (byte) 2);
                GameState.playerStats.getStats(
                        WeaponController.playerId)[142]++;
            }

            // The result of tilesAround is passed straight to recordSlot along with the actor id.
            recordSlot(tilesAround(slot, actorId), actorId);

            updateBestTarget(slot, actorId);

            triggerMine(slot, actorId, true);

            checkBulletHits(slot, actorId);

            // Same damage amount and kind 2 as in updateBehavior, but with the cutscene test in
            // the condition.
            if (!GameState.player.noEnemyActive && canSee(slot, actorId, (byte) 1, context.layerCount, context.mapId, (byte) 0)
                    && !CommandExecutor.cutsceneActive) {

                GameState.player.applyDamage(
                        context.frameSet.getValue(slot, actorId, (byte) 8),

                        (byte) 2);

            }

            updateEnemyAttack(slot, actorId);
        }

        // Unlike updateBehavior, the timers are left as they are while frozen. The state code, AI
        // state and element 2 of the getData array are zeroed only when player.exiting is set.
        if (!aiEnabled || CommandExecutor.cutsceneActive) {
            if (GameState.player.exiting) {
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
                        context.viewport.startShake(context.viewport.SHAKE_RANDOM, (byte) 0,
                                (byte) 5, (short) 5);
                } else {
                    context.frameSet.setValue(slot, actorId, (byte) 0,
                            (short) 10);
                    context.frameSet.setAiState(slot, actorId,
                            (byte) 5);

                    if (context.viewport.getBusyCount() == 0 && context.viewport.getPendingCount() == 0)
                        context.viewport.startShake(context.viewport.SHAKE_RANDOM, (byte) 0,
                                (byte) 5, (short) 5);
                }
            }
        }

        else if (context.frameSet.getValue(slot, actorId, (byte) 0) == 1) {
            // In state 1 the effect is requested on every call while the viewport is idle. After
            // 41 calls the code becomes 10 with AI state 4.
            if (context.viewport.getBusyCount() == 0 && context.viewport.getPendingCount() == 0)
                context.viewport.startShake(context.viewport.SHAKE_RANDOM, (byte) 0,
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
            int left = context.frameSet.getBoundX(slot, actorId);
            int right = context.frameSet.getBoundRight(slot, actorId);
            int bottom = context.frameSet.getBoundBottom(slot, actorId);
            // Fall back to state 1 when too far from the player or blocked by the terrain.
            if (context.frameSet.getCoord(slot, actorId) - context.frameSet.getCoord(context.layerCount, context.mapId) > 80
                    || GameState.blockSearch.hasFlagInColumn(bottom + 8, left, right, 15, 2)) {
                // Falls back to state 1 when the enemy's coord exceeds the (layerCount, mapId)
                // coord by more than 80, or when the terrain collides at bottom + 8. The gap is
                // signed, so enemy 200 against 110 gives 90 and triggers the fallback, while 110
                // against 200 does not.
                if (context.viewport.getBusyCount() == 0 && context.viewport.getPendingCount() == 0)
                    context.viewport.startShake(context.viewport.SHAKE_RANDOM, (byte) 0,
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
                context.viewport.startShake(context.viewport.SHAKE_RANDOM, (byte) 0,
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
                context.viewport.startShake(context.viewport.SHAKE_RANDOM, (byte) 0,
                        (byte) 5, (short) 5);

            // getActionId serves as the x of the spawn origin and getCoord as its y.
            spawnByOffsets(context.frameSet.getActionId(slot, actorId),
                    context.frameSet.getCoord(slot, actorId), 0);
        }

        else if (context.frameSet.getMode(slot, actorId)
                == 8) {
            if (context.viewport.getBusyCount() == 0 && context.viewport.getPendingCount() == 0)
                context.viewport.startShake(context.viewport.SHAKE_RANDOM, (byte) 0,
                        (byte) 5, (short) 5);

            spawnByOffsets(context.frameSet.getActionId(slot, actorId),
                    context.frameSet.getCoord(slot, actorId), 1);
        } else if (context.frameSet.getMode(slot, actorId)
                == 9) {

            if (context.viewport.getBusyCount() == 0 && context.viewport.getPendingCount() == 0)
                context.viewport.startShake(context.viewport.SHAKE_RANDOM, (byte) 0,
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
                        context.viewport.startShake(context.viewport.SHAKE_RANDOM, (byte) 0,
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

/*
 * Runs per-frame behaviour for units kept in context.frameSet. Each unit is addressed by a (layer,
 * index) pair and holds its state in numbered short fields: field 0 acts as a phase and field 7 as
 * a frame counter. The private update methods read and write these fields, move units, mark tiles
 * on context.viewport and spawn new units or effects. advanceState writes a fresh phase and zeroes
 * the counter, so the counting in updateUnit starts over. Shared state lives in context and in
 * GameState.player; updateTargeting and moveToCorner both set and clear GameState.player.isTargeting and
 * blinkCounter.
 */
/**
 * Keeps no per-unit state of its own beyond the lookup tables below; everything that persists
 * between frames is written back into context.frameSet or GameState.player.
 */

   /**
    * The early return on field 3 at zero or below skips everything for that unit, including the
    * phase counter. An active unit then runs its helpers in a fixed order, and the contact-damage
    * check runs last in the active block.
    */
   private void updateUnit(byte layer, short index) {
      if(this.context.frameSet.getAttribute(layer, index, (byte) 3) <= 0) {
         return;
      }

      if(this.context.frameSet.isActive(layer, index)) {
         // Zeroing field 3 here means the early return above drops this unit from every later
         // call, so stat slot 142 rises once per unit rather than once per frame.
         if(GameState.player.exitFlag) {
            this.context.frameSet.setAttribute(layer, index, (byte) 3, (short) 0);
            this.applyAction(layer, index, (byte) 2);
            GameState.playerStats.getStats(WeaponController.playerId)[142]++;
         }

         this.recordSlot(this.tilesAround(layer, index), index);
         this.updateBestTarget(layer, index);
         this.triggerMine(layer, index, true);
         this.checkBulletHits(layer, index);
         // The three canSee calls differ only in the mode byte (1, 2, 3), and any one of them is
         // enough. Field 8 of this unit is the damage amount, and it is applied again on every
         // call while the condition holds.
         if(!GameState.player.noEnemyActive && (this.canSee(layer, index, (byte)1, this.context.layerCount, this.context.mapId, (byte)0) || this.canSee(layer, index, (byte)2, this.context.layerCount, this.context.mapId, (byte)0) || this.canSee(layer, index, (byte)3, this.context.layerCount, this.context.mapId, (byte)0))) {
            short damage = this.context.frameSet.getAttribute(layer, index, (byte) 8);
            GameState.player.applyDamage(damage, (byte)2);
         }
      }

      // aiEnabled is static, so turning it off stops phase counting for every instance. When AI is
      // off or a cutscene runs, the reset branch below fires only if GameState.player.exiting is set;
      // otherwise the unit is left as it is.
      if(aiEnabled && !CommandExecutor.cutsceneActive) {
         // Field 7 counts frames; after 50 the unit switches to its next state
         if(this.context.frameSet.getAttribute(layer, index, (byte) 0) == 0) {
            this.context.frameSet.setAttribute(layer, index, (byte) 7, (short)(this.context.frameSet.getAttribute(layer, index, (byte) 7) + 1));
            if(this.context.frameSet.getAttribute(layer, index, (byte) 7) > 50) {
               // Because && short-circuits, busyCount is only called when releaseSprite returned
               // 0. If either is nonzero, the state change below still happens, just without the
               // effect.
               if(this.context.viewport.getEffectTimer() == 0 && this.context.viewport.getEffectCount() == 0) {
                  this.context.viewport.startShake(this.context.viewport.SHAKE_RANDOM, (byte) 0, (byte) 5, (short) 10);
               }

               // Worked count: with field 7 reset to 0, the 51st call brings it to 51 and lands
               // here. Phase 10 matches none of these branches, so the counter stays frozen until
               // advanceState writes a new phase.
               this.context.frameSet.setAttribute(layer, index, (byte) 7, (short) 0);
               this.context.frameSet.setAttribute(layer, index, (byte) 0, (short) 10);
               this.context.frameSet.setPartType(layer, index, (byte) 5);
            }
         } else if(this.context.frameSet.getAttribute(layer, index, (byte) 0) == 1) {
            this.context.frameSet.setAttribute(layer, index, (byte) 7, (short)(this.context.frameSet.getAttribute(layer, index, (byte) 7) + 1));
            if(this.context.frameSet.getAttribute(layer, index, (byte) 7) > 50) {
               if(this.context.viewport.getEffectTimer() == 0 && this.context.viewport.getEffectCount() == 0) {
                  this.context.viewport.startShake(this.context.viewport.SHAKE_RANDOM, (byte) 0, (byte) 5, (short) 10);
               }

               this.context.frameSet.setAttribute(layer, index, (byte) 7, (short) 0);
               this.context.frameSet.setAttribute(layer, index, (byte) 0, (short) 10);
               this.context.frameSet.setPartType(layer, index, (byte) 6);
            }
         } else if(this.context.frameSet.getAttribute(layer, index, (byte) 0) == 2) {
            this.context.frameSet.setAttribute(layer, index, (byte) 7, (short)(this.context.frameSet.getAttribute(layer, index, (byte) 7) + 1));
            if(this.context.frameSet.getAttribute(layer, index, (byte) 7) > 50) {
               if(this.context.viewport.getEffectTimer() == 0 && this.context.viewport.getEffectCount() == 0) {
                  this.context.viewport.startShake(this.context.viewport.SHAKE_RANDOM, (byte) 0, (byte) 5, (short) 10);
               }

               this.context.frameSet.setAttribute(layer, index, (byte) 7, (short) 0);
               this.context.frameSet.setAttribute(layer, index, (byte) 0, (short) 10);
               this.context.frameSet.setPartType(layer, index, (byte) 7);
            }
         } else if(this.context.frameSet.getAttribute(layer, index, (byte) 0) == 3) {
         }

         // The test looks only at kind and stage, so a spawn on layer 5, 50 rows below this unit,
         // happens on every call made while the stage reads 3.
         if(this.context.frameSet.getPartIndex(layer, index) == 6) {
            if(this.context.frameSet.getFrameIndex(layer, index) == 3) {
               this.context.frameSet.spawnUnit((byte)5, (short)44, (byte)2, (byte) 0, (short)this.context.frameSet.getX(layer, index), (short)(this.context.frameSet.getY(layer, index) + 50), (short) 0);
               if(this.context.viewport.getEffectTimer() == 0 && this.context.viewport.getEffectCount() == 0) {
                  this.context.viewport.startShake(this.context.viewport.SHAKE_RANDOM, (byte) 0, (byte) 5, (short) 5);
               }
            }
         } else if(this.context.frameSet.getPartIndex(layer, index) == 7 && (this.context.frameSet.getFrameIndex(layer, index) == 3 || this.context.frameSet.getFrameIndex(layer, index) == 5 || this.context.frameSet.getFrameIndex(layer, index) == 7 || this.context.frameSet.getFrameIndex(layer, index) == 9 || this.context.frameSet.getFrameIndex(layer, index) == 11)) {
            short spawned = this.context.frameSet.spawnUnit((byte)1, (short)29, (byte)1, (byte) 0, (short)this.context.frameSet.getX(layer, index), (short)(this.context.frameSet.getY(layer, index) + 50), (short) 0);
            this.context.frameSet.setAttribute((byte)1, spawned, (byte) 7, (short) 0);
            this.context.frameSet.setAttribute((byte)1, spawned, (byte) 8, this.context.frameSet.getAttribute(layer, index, (byte) 8));
            if(this.context.viewport.getEffectTimer() == 0 && this.context.viewport.getEffectCount() == 0) {
               this.context.viewport.startShake(this.context.viewport.SHAKE_RANDOM, (byte) 0, (byte) 5, (short) 5);
            }
         }
      } else if(GameState.player.exiting) {
         this.context.frameSet.setAttribute(layer, index, (byte) 0, (short) 0);
         this.context.frameSet.setAttribute(layer, index, (byte) 7, (short) 0);
         this.context.frameSet.setPartType(layer, index, (byte) 2);
      }

   }

   /**
    * Kinds 0 to 4 and any kind above 7 are left unchanged. Kind 5 gets phase 1, kind 6 phase 2 and
    * kind 7 phase 0, each with the counter zeroed. Through updateUnit they therefore end, 51 calls
    * later, in state 6, 7 and 5 respectively.
    */
   public void advanceState(byte layer, short index) {
      if(this.context.frameSet.getPartIndex(layer, index) != 0 && this.context.frameSet.getPartIndex(layer, index) != 1 && this.context.frameSet.getPartIndex(layer, index) != 2 && this.context.frameSet.getPartIndex(layer, index) != 3 && this.context.frameSet.getPartIndex(layer, index) != 4) {
         if(this.context.frameSet.getPartIndex(layer, index) == 5) {
            this.context.frameSet.setAttribute(layer, index, (byte) 7, (short) 0);
            this.context.frameSet.setAttribute(layer, index, (byte) 0, (short) 1);
            if(this.context.viewport.getEffectTimer() == 0 && this.context.viewport.getEffectCount() == 0) {
               this.context.viewport.startShake(this.context.viewport.SHAKE_RANDOM, (byte) 0, (byte) 5, (short) 5);
            }
         } else if(this.context.frameSet.getPartIndex(layer, index) == 6) {
            this.context.frameSet.setAttribute(layer, index, (byte) 7, (short) 0);
            this.context.frameSet.setAttribute(layer, index, (byte) 0, (short) 2);
            if(this.context.viewport.getEffectTimer() == 0 && this.context.viewport.getEffectCount() == 0) {
               this.context.viewport.startShake(this.context.viewport.SHAKE_RANDOM, (byte) 0, (byte) 5, (short) 5);
            }
         } else if(this.context.frameSet.getPartIndex(layer, index) == 7) {
            this.context.frameSet.setAttribute(layer, index, (byte) 7, (short) 0);
            this.context.frameSet.setAttribute(layer, index, (byte) 0, (short) 0);
            if(this.context.viewport.getEffectTimer() == 0 && this.context.viewport.getEffectCount() == 0) {
               this.context.viewport.startShake(this.context.viewport.SHAKE_RANDOM, (byte) 0, (byte) 5, (short) 5);
            }
         }
      }

   }

   /**
    * Only kind 1 is handled. Engagement holds while the phase is 1 or field 1 is 10.
    * GameState.player.isTargeting marks that some unit holds the lock, and blinkCounter stores that unit's
    * index, with -1 meaning no owner.
    */
   private void updateTargeting(byte layer, short index) {
      if(this.context.frameSet.getPartIndex(layer, index) == 1) {
         if(this.context.frameSet.getAttribute(layer, index, (byte) 0) == 1 || this.context.frameSet.getAttribute(layer, index, (byte) 1) == 10) {
            // A free lock is claimed only if canSee mode 1 succeeds; otherwise the lock stays free
            // for another unit to claim.
            if(!GameState.player.isTargeting) {
               if(this.canSee(layer, index, (byte)1, this.context.layerCount, this.context.mapId, (byte)0)) {
                  GameState.player.targetId = index;
                  GameState.player.isTargeting = true;
               }
            } else if(GameState.player.targetId != -1 && GameState.player.targetId == index) {
               if(!this.canSee(layer, GameState.player.targetId, (byte)1, this.context.layerCount, this.context.mapId, (byte)0)) {
                  GameState.player.targetId = -1;
                  GameState.player.isTargeting = false;
               }
            }

            this.context.frameSet.setAttribute(layer, index, (byte) 7, (short)(this.context.frameSet.getAttribute(layer, index, (byte) 7) + 1));
            // Worked count: from 0, the 101st call reaches 101 and drops the unit back to phase 0.
            // When field 1 is 10 this never fires, so such a unit stays engaged until the caller
            // changes field 1.
            if(this.context.frameSet.getAttribute(layer, index, (byte) 7) > 100 && this.context.frameSet.getAttribute(layer, index, (byte) 1) != 10) {
               this.context.frameSet.setAttribute(layer, index, (byte) 0, (short) 0);
               this.context.frameSet.setAttribute(layer, index, (byte) 7, (short) 0);
               // Dropping back to phase 0 also releases the lock, but only when this unit owns it.
               if(GameState.player.isTargeting) {
                  if(GameState.player.targetId == index) {
                     GameState.player.targetId = -1;
                     GameState.player.isTargeting = false;
                  }
               }
            }
         } else if(GameState.player.targetId != -1 && GameState.player.targetId == index) {
            if(!this.canSee(layer, GameState.player.targetId, (byte)1, this.context.layerCount, this.context.mapId, (byte)0)) {
               GameState.player.targetId = -1;
               GameState.player.isTargeting = false;
            }
         }

         // The attack update depends only on isActive, not on whether this unit holds the lock.
         if(this.context.frameSet.isActive(layer, index)) {
            this.updateEnemyAttack(layer, index);
         }
      }

   }

   /**
    * Phase 0 places the unit at its corner, phase 1 chases the target, phase 2 retreats to the
    * corner while the lock is held, and phase 3 deals periodic damage. Cutscenes freeze all of
    * this.
    */
   private void moveToCorner(byte layer, short index) {
      if(CommandExecutor.cutsceneActive) {
         return;
      }

      if(this.context.frameSet.getAttribute(layer, index, (byte) 0) == 0) {
         // Subtypes 200..203 stand for the four corners just outside the screen
         if(this.context.frameSet.getUid(layer, index) == 200) {
            // The corner sits 30 outside the screen rectangle. With getCenterX() = 100, subtype
            // 200 gets x = 70 and subtype 201 gets x = 100 + SCREEN_WIDTH + 30. Subtypes outside
            // 200–203 are not moved.
            this.context.frameSet.setPosition(layer, index, (short)(this.context.viewport.getCameraX() - 30), (short)(this.context.viewport.getCameraY() - 30));
         } else if(this.context.frameSet.getUid(layer, index) == 201) {
            this.context.frameSet.setPosition(layer, index, (short)(this.context.viewport.getCameraX() + GameScene.SCREEN_WIDTH + 30), (short)(this.context.viewport.getCameraY() - 30));
         } else if(this.context.frameSet.getUid(layer, index) == 202) {
            this.context.frameSet.setPosition(layer, index, (short)(this.context.viewport.getCameraX() - 30), (short)(this.context.viewport.getCameraY() + GameScene.SCREEN_HEIGHT + 30));
         } else if(this.context.frameSet.getUid(layer, index) == 203) {
            this.context.frameSet.setPosition(layer, index, (short)(this.context.viewport.getCameraX() + GameScene.SCREEN_WIDTH + 30), (short)(this.context.viewport.getCameraY() + GameScene.SCREEN_HEIGHT + 30));
         }

         // If the lock is held, the unit stays in phase 0 and is re-placed at its corner on every
         // call.
         if(!GameState.player.isTargeting) {
            this.context.frameSet.setAttribute(layer, index, (byte) 0, (short) 1);
         }
      } else if(this.context.frameSet.getAttribute(layer, index, (byte) 0) == 1) {
         if(!GameState.player.isTargeting) {
            // The chase target is the unit addressed by context.layerCount and context.mapId,
            // taken as a (layer, index) pair, with the aim point 20 rows above it.
            MotionCurve.moveTo(this.context.frameSet.getMotion(layer, index), (short)this.context.frameSet.getX(this.context.layerCount, this.context.mapId), (short)(this.context.frameSet.getY(this.context.layerCount, this.context.mapId) - 20), (short) 10);
         } else {
            this.context.frameSet.setAttribute(layer, index, (byte) 0, (short) 2);
         }

         // This check runs after the lock test in the same call, so seeing the target with mode 0
         // overrides a switch to phase 2 made just above and moves straight to phase 3.
         if(this.canSee(layer, index, (byte)0, this.context.layerCount, this.context.mapId, (byte)0)) {
            this.context.frameSet.setAttribute(layer, index, (byte) 0, (short) 3);
            this.context.frameSet.setAttribute(layer, index, (byte) 7, (short) 0);
         }
      } else if(this.context.frameSet.getAttribute(layer, index, (byte) 0) == 2) {
         if(!GameState.player.isTargeting) {
            this.context.frameSet.setAttribute(layer, index, (byte) 0, (short) 1);
         } else if(this.context.frameSet.getUid(layer, index) == 200) {
            MotionCurve.moveTo(this.context.frameSet.getMotion(layer, index), (short)(this.context.viewport.getCameraX() - 30), (short)(this.context.viewport.getCameraY() - 30), (short) 10);
         } else if(this.context.frameSet.getUid(layer, index) == 201) {
            MotionCurve.moveTo(this.context.frameSet.getMotion(layer, index), (short)(this.context.viewport.getCameraX() + GameScene.SCREEN_WIDTH + 30), (short)(this.context.viewport.getCameraY() - 30), (short) 10);
         } else if(this.context.frameSet.getUid(layer, index) == 202) {
            MotionCurve.moveTo(this.context.frameSet.getMotion(layer, index), (short)(this.context.viewport.getCameraX() - 30), (short)(this.context.viewport.getCameraY() + GameScene.SCREEN_HEIGHT + 30), (short) 10);
         } else if(this.context.frameSet.getUid(layer, index) == 203) {
            MotionCurve.moveTo(this.context.frameSet.getMotion(layer, index), (short)(this.context.viewport.getCameraX() + GameScene.SCREEN_WIDTH + 30), (short)(this.context.viewport.getCameraY() + GameScene.SCREEN_HEIGHT + 30), (short) 10);
         }

         // Once inactive, the unit returns to phase 0, which snaps it back to its corner on the
         // next call.
         if(!this.context.frameSet.isActive(layer, index)) {
            this.context.frameSet.setAttribute(layer, index, (byte) 0, (short) 0);
         }
      } else if(this.context.frameSet.getAttribute(layer, index, (byte) 0) == 3) {
         if(!GameState.player.isTargeting) {
            // Each call turns the unit to match the direction and offset of the same target unit
            // used in phase 1.
            this.context.frameSet.setVelocity(layer, index, (byte)this.context.frameSet.getWidth(this.context.layerCount, this.context.mapId), (byte)this.context.frameSet.getHeight(this.context.layerCount, this.context.mapId));
            this.context.frameSet.setAttribute(layer, index, (byte) 7, (short)(this.context.frameSet.getAttribute(layer, index, (byte) 7) + 1));
            if(this.context.frameSet.getAttribute(layer, index, (byte) 7) > 20) {
               // Uses integer division. With stats[9] = 250 and stats[14] = 7 the damage is 25 + 7
               // = 32, dealt every 21 calls because the counter resets after passing 20.
               short damage = (short)(GameState.playerStats.getStats(WeaponController.playerId)[9] / 10 + GameState.playerStats.getStats(WeaponController.playerId)[14]);
               GameState.player.applyDamage(damage, (byte)-1);
               this.context.frameSet.setAttribute(layer, index, (byte) 7, (short) 0);
            }
         } else {
            // A held lock sends the unit to retreat and restarts its counter, so a later return to
            // phase 3 waits the full 21 calls again.
            this.context.frameSet.setAttribute(layer, index, (byte) 0, (short) 2);
            this.context.frameSet.setAttribute(layer, index, (byte) 7, (short) 0);
         }
      }

   }

   /**
    * In phase 0, marks a rectangle of tiles with value 2 around the unit, sized by kind, then sets
    * phase 1 so the marking happens once. Kinds that match no branch keep phase 0 and are checked
    * again on every call.
    */
   private void markTilesForAttack(byte layer, short index) {
      short tileCol;
      short tileRow;
      int row;
      int col;
      if(this.context.frameSet.getAttribute(layer, index, (byte) 0) == 0) {
         if(this.context.frameSet.getPartIndex(layer, index) != 4 && this.context.frameSet.getPartIndex(layer, index) != 5 && this.context.frameSet.getPartIndex(layer, index) != 6 && this.context.frameSet.getPartIndex(layer, index) != 14) {
            if(this.context.frameSet.getPartIndex(layer, index) == 3) {
               // The anchor tile comes from viewport.checkWait on the column and getTileRow on the
               // row. Kind 3 covers rows -1..+3 and columns -4..+3, which is 5 × 8 = 40 tiles.
               tileCol = (short)this.context.viewport.checkWait(this.context.frameSet.getX(layer, index));
               tileRow = (short)this.context.viewport.pixelToTileY(this.context.frameSet.getY(layer, index));

               for(row = tileRow - 1; row < tileRow + 4; ++row) {
                  for(col = tileCol - 4; col < tileCol + 4; ++col) {
                     this.context.viewport.setCellFlag((short)col, (short)row, (byte) 2);
                  }
               }

               this.context.frameSet.setAttribute(layer, index, (byte) 0, (short) 1);
            } else if(this.context.frameSet.getPartIndex(layer, index) != 7 && this.context.frameSet.getPartIndex(layer, index) != 8) {
               if(this.context.frameSet.getPartIndex(layer, index) == 9) {
                  tileCol = (short)this.context.viewport.checkWait(this.context.frameSet.getX(layer, index));
                  tileRow = (short)this.context.viewport.pixelToTileY(this.context.frameSet.getY(layer, index));
                  // Kind 9 marks just two tiles: the anchor and the one to its left.
                  this.context.viewport.setCellFlag((short)(tileCol - 1), tileRow, (byte) 2);
                  this.context.viewport.setCellFlag(tileCol, tileRow, (byte) 2);
                  this.context.frameSet.setAttribute(layer, index, (byte) 0, (short) 1);
               }
            } else {
               tileCol = (short)this.context.viewport.checkWait(this.context.frameSet.getX(layer, index));
               tileRow = (short)this.context.viewport.pixelToTileY(this.context.frameSet.getY(layer, index));

               // Kinds 7 and 8 cover rows -1..+4 and columns -4..+3, which is 6 × 8 = 48 tiles.
               for(row = tileRow - 1; row < tileRow + 5; ++row) {
                  for(col = tileCol - 4; col < tileCol + 4; ++col) {
                     this.context.viewport.setCellFlag((short)col, (short)row, (byte) 2);
                  }
               }

               this.context.frameSet.setAttribute(layer, index, (byte) 0, (short) 1);
            }
         } else {
            tileCol = (short)this.context.viewport.checkWait(this.context.frameSet.getX(layer, index));
            tileRow = (short)this.context.viewport.pixelToTileY(this.context.frameSet.getY(layer, index));

            // Kinds 4, 5, 6 and 14 cover rows -1..+4 and columns -3..+2, which is 6 × 6 = 36
            // tiles.
            for(row = tileRow - 1; row < tileRow + 5; ++row) {
               for(col = tileCol - 3; col < tileCol + 3; ++col) {
                  this.context.viewport.setCellFlag((short)col, (short)row, (byte) 2);
               }
            }

            this.context.frameSet.setAttribute(layer, index, (byte) 0, (short) 1);
         }
      } else if(layer == 7) {
         if(this.context.frameSet.getPartIndex(layer, index) == 4) {
            if(this.context.frameSet.isActive(layer, index) && this.context.frameSet.getAttribute(layer, index, (byte) 0) == 1 && this.canSee(layer, index, (byte)1, this.context.layerCount, this.context.mapId, (byte)0)) {
               this.context.frameSet.setPartType(layer, index, (byte) 6);
               if(this.context.viewport.getEffectTimer() == 0 && this.context.viewport.getEffectCount() == 0) {
                  this.context.viewport.startShake(this.context.viewport.SHAKE_FADE, (byte) 0, (byte) 5, (short) 5);
               }
            }
         } else if(this.context.frameSet.getPartIndex(layer, index) == 6) {
         }
      }

   }

   /**
    * Like the marking above, but with value 1 and run once per unit through the phase-1 switch.
    * Kind 0 covers rows -1..+1 and columns -2..+2 (15 tiles); kinds 7 and 8 cover rows -2..0 and
    * columns -2..+1 (12 tiles).
    */
   private void jumpAction(byte layer, short index) {
      short tileCol;
      short tileRow;
      int row;
      int col;
      if(this.context.frameSet.getAttribute(layer, index, (byte) 0) == 0) {
         if(this.context.frameSet.getPartIndex(layer, index) == 0) {
            tileCol = (short)this.context.viewport.checkWait(this.context.frameSet.getX(layer, index));
            tileRow = (short)this.context.viewport.pixelToTileY(this.context.frameSet.getY(layer, index));

            for(row = tileRow - 1; row < tileRow + 2; ++row) {
               for(col = tileCol - 2; col < tileCol + 3; ++col) {
                  this.context.viewport.setCellFlag((short)col, (short)row, (byte) 1);
               }
            }

            this.context.frameSet.setAttribute(layer, index, (byte) 0, (short) 1);
         } else if(this.context.frameSet.getPartIndex(layer, index) == 7 || this.context.frameSet.getPartIndex(layer, index) == 8) {
            tileCol = (short)this.context.viewport.checkWait(this.context.frameSet.getX(layer, index));
            tileRow = (short)this.context.viewport.pixelToTileY(this.context.frameSet.getY(layer, index));

            for(row = tileRow - 2; row < tileRow + 1; ++row) {
               for(col = tileCol - 2; col < tileCol + 2; ++col) {
                  this.context.viewport.setCellFlag((short)col, (short)row, (byte) 1);
               }
            }

            this.context.frameSet.setAttribute(layer, index, (byte) 0, (short) 1);
         }
      }

   }

   /**
    * Only kind 6 acts. Its field 2 indexes all four tables below, so it must lie within their
    * lengths. The parent then goes to state 14.
    */
   private void spawnSprite(byte layer, short index) {
      if(this.context.frameSet.getPartIndex(layer, index) == 6) {
         short spawned = this.context.frameSet.spawnUnit((byte)1, (short)28, (byte)9, (byte) 0, (short)this.context.frameSet.getX(layer, index), (short)(this.context.frameSet.getY(layer, index) + 80), (short) 0);
         // The rectangle offsets -120 and -160 are half of 240 and 320, so the area is centred on
         // the spawned unit. The position argument adds another 80 to the child's row, which puts
         // it 160 below the parent.
         GameState.battleSystem.addSprite((byte)1, spawned, (short)28, this.context.frameSet.getX((byte)1, spawned), this.context.frameSet.getY((byte)1, spawned) + 80, (byte) 0, this.context.frameSet.getX((byte)1, spawned) - 120, this.context.frameSet.getY((byte)1, spawned) - 160, 240, 320, (byte) 0, (byte) 0);
         this.context.frameSet.setAttribute((byte)1, spawned, (byte) 2, this.context.frameSet.getAttribute(layer, index, (byte) 2));
         // Fields 3 and 4 both come from frameIndices. Field 3 is what updateUnit checks first, so
         // an entry of 0 or below makes the child skipped there.
         this.context.frameSet.setAttribute((byte)1, spawned, (byte) 3, this.frameIndices[this.context.frameSet.getAttribute(layer, index, (byte) 2)]);
         this.context.frameSet.setAttribute((byte)1, spawned, (byte) 4, this.frameIndices[this.context.frameSet.getAttribute(layer, index, (byte) 2)]);
         this.context.frameSet.setAttribute((byte)1, spawned, (byte) 6, this.damageTable[this.context.frameSet.getAttribute(layer, index, (byte) 2)]);
         // Field 8 is the amount updateUnit applies as contact damage, so the scratch entry sets
         // how hard this child hits.
         this.context.frameSet.setAttribute((byte)1, spawned, (byte) 8, this.scratch[this.context.frameSet.getAttribute(layer, index, (byte) 2)]);
         this.context.frameSet.setAttribute((byte)1, spawned, (byte) 12, this.effectIds[this.context.frameSet.getAttribute(layer, index, (byte) 2)]);
         this.context.frameSet.setPartType(layer, index, (byte) 14);
      }

   }

/*
 * Handles contact between two entities in the scene's frame set. It branches on the source
 * entity's kind code and then reshapes the target: it destroys it, switches its variant, writes
 * its attributes 8 and 11, or starts a new MotionCurve motion. For source kind 12, the player's
 * current weapon slot decides how the target is set up, and the per-player stats array from
 * GameState.playerStats, keyed by WeaponController.playerId, is both read and decremented. The static
 * bestIndex, the instance counters colorIndex and mode, and lookupBytes carry state between calls,
 * so results depend on earlier calls and on the order of contacts.
 */
/**
 * Only applyRule is present here, and it is private, so it is reached from within this class
 * rather than called by other classes.
 */

    // Applies the effect of the source entity (ruleType, ruleIndex) to the target entity (unitType, unitIndex),
    // depending on the kind of the source entity.
    private void applyRule(byte ruleType, short ruleIndex, byte unitType, short unitIndex) {
        // Every branch reads these locals. The one exception is the slot-8 follow call, which
        // passes unitType directly; it holds the same value as b2.
        byte b = ruleType;
        short index1 = ruleIndex;
        byte b2 = unitType;
        short index2 = unitIndex;
        // Source kind 12 does nothing by itself; the target's kind decides the effect. Kind 40 may
        // be removed, kind 41 is set up by weapon slot, and any other target kind is left
        // unchanged.
        if (context.frameSet.getKind(b, index1) == 12) {
            if (context.frameSet.getKind(b2, index2) == 40) {
                // Passes for any viewport state below 3, negative values included. At 3 or above
                // the kind-40 target survives the contact.
                if(context.viewport.getSceneId() == 0 || context.viewport.getSceneId() == 1 || context.viewport.getSceneId() < 3){
                    context.frameSet.destroy(b2, index2);
                }
            } else if (context.frameSet.getKind(b2, index2) == 41) {
                // Exactly one slot branch runs. Slots 4 and 5, and any value without a branch,
                // leave the kind-41 target with its current variant, attributes and motion.
                if (GameState.player.weaponSlots[GameState.player.weaponIndex] == 0) {
                    // A stats[20] value of 3 or 4 selects variant 11, and 5 selects variant 12.
                    // Any other value keeps whatever variant the target already had.
                    if(GameState.playerStats.getStats(WeaponController.playerId)[20] == 3 || GameState.playerStats.getStats(WeaponController.playerId)[20] == 4)
                        context.frameSet.setVariant(b2, index2, (byte) 11);
                    else if(GameState.playerStats.getStats(WeaponController.playerId)[20] == 5)
                        context.frameSet.setVariant(b2, index2, (byte) 12);
                    // While stats[131] is nonzero, no counters are consumed. Otherwise stats[22]
                    // and stats[24] drop by one each; no lower bound is checked here, so repeated
                    // calls can drive them negative.
                    if (GameState.playerStats.getStats(WeaponController.playerId)[131] == 0) {
                        GameState.playerStats.getStats(WeaponController.playerId)[22]--;
                        GameState.playerStats.getStats(WeaponController.playerId)[24]--;
                    }
                    // When holding (the power mode) is set, the random roll is skipped. Otherwise a roll at
                    // or below stats[25] marks attribute 11 with 1, so a larger stat gives more
                    // marks. Nothing here clears the mark.
                    if(GameState.player.holding || MathUtil.randomInRange(0, 100) <= GameState.playerStats.getStats(WeaponController.playerId)[25]){
                        context.frameSet.setAttribute(b2, index2, (byte) 11, (short) 1);
                    }
                    // Attribute 8 is the base stats[21] plus the base shifted right by stats[126]
                    // when that shift is nonzero. For example, base 40 with shift 2 gives 40 + 10
                    // = 50, and with shift 0 it stays 40. The short cast wraps sums above 32767.
                    context.frameSet.setAttribute(b2, index2, (byte) 8, (short) (GameState.playerStats.getStats(WeaponController.playerId)[21] + (GameState.playerStats.getStats(WeaponController.playerId)[126]==0?0:(GameState.playerStats.getStats(WeaponController.playerId)[21] >> GameState.playerStats.getStats(WeaponController.playerId)[126]))));
                    // With an aim target present, the motion heads from the target's current
                    // motion values 4 and 5 toward a point 20 units above that entity's Y. The two
                    // results from computeOffsets are then used as the moveTo destination.
                    if(bestIndex != -1) {
                        short[] vDir1 = new short[2];
                        vDir1 = computeOffsets(MotionCurve.getValue(context.frameSet.getMotion(b2, index2), (short) 4), MotionCurve.getValue(context.frameSet.getMotion(b2, index2), (short) 5), (short) context.frameSet.getX((byte) 1, bestIndex), (short) (context.frameSet.getY((byte) 1, bestIndex) - 20));
                        MotionCurve.moveTo(context.frameSet.getMotion(b2, index2), vDir1[0], vDir1[1], (short) 16 );
                    }else {
                            // Without an aim target, the shot follows its own attribute 1 angle.
                            // For source subtypes 21 and 22, a source direction of 2 adds 90;
                            // otherwise it adds 180. For example, angle 30 with direction 2
                            // becomes 120 for subtype 21 and 210 for others; any other direction
                            // keeps 30.
                            if (context.frameSet.getSubtype(b, (short) index1) == 21 || context.frameSet.getSubtype(b, (short) index1) == 22) {
                                MotionCurve.setRotation(context.frameSet.getMotion(b2, index2), (byte) 2, (short) (context.frameSet.getAttribute(b2, index2, (byte) 1) + (context.frameSet.getDirection(b, (short) index1) == 2 ? 90 : 0)), (short) 16);
                            } else {
                                MotionCurve.setRotation(context.frameSet.getMotion(b2, index2), (byte) 2, (short) (context.frameSet.getAttribute(b2, index2, (byte) 1) + (context.frameSet.getDirection(b, (short) index1) == 2 ? 180 : 0)), (short) 16);
                            }

                    }
                }else if(GameState.player.weaponSlots[GameState.player.weaponIndex] == 1){
                    // The variant depends on both stats[28] and the target's subtype. Subtype 8
                    // selects 14 or 17, subtype 9 selects 15 or 18, and any other subtype selects
                    // 13 or 16, for the 3/4 and 5 cases respectively.
                    if(GameState.playerStats.getStats(WeaponController.playerId)[28] == 3 || GameState.playerStats.getStats(WeaponController.playerId)[28] == 4)
                    {
                        if(context.frameSet.getSubtype(b2, index2) == 8){
                            context.frameSet.setVariant(b2, index2, (byte) 14);
                        } else if (context.frameSet.getSubtype(b2, index2) == 9) {
                            context.frameSet.setVariant(b2, index2, (byte) 15);
                        } else {
                            context.frameSet.setVariant(b2, index2, (byte) 13);
                        }
                    }
                    else if(GameState.playerStats.getStats(WeaponController.playerId)[28] == 5){
                        if(context.frameSet.getSubtype(b2, index2) == 8){
                            context.frameSet.setVariant(b2, index2, (byte) 17);
                        } else if (context.frameSet.getSubtype(b2, index2) == 9) {
                            context.frameSet.setVariant(b2, index2, (byte) 18);
                        } else {
                            context.frameSet.setVariant(b2, index2, (byte) 16);
                        }
                    }
                    // The pickup path replaces the stats[30] and stats[32] decrement and does not
                    // check stats[131]. A pickup is therefore consumed even when stats[131] is
                    // nonzero.
                    if(GameState.player.pendingRefill){
                        // uses up the picked-up item; when it runs out, the default weapon comes back
                        short index = context.frameSet.getAttribute((byte) 0, GameState.player.angleOffset, (byte) 3);
                        index--;
                        context.frameSet.setAttribute((byte) 0, GameState.player.angleOffset, (byte) 3, index);
                        // The stored value is read back rather than reusing index. Once it reaches
                        // zero or below, the slot returns to defaultWeapon, the source variant
                        // resets to 0, and clearing pickupActive makes later calls take the stats
                        // branch instead of touching the cleared pickupIndex.
                        if(context.frameSet.getAttribute((byte) 0, GameState.player.angleOffset, (byte) 3) <= 0){
                            GameState.player.weaponSlots[GameState.player.weaponIndex] = GameState.player.pendingSlot;
                            context.frameSet.setVariant(b, index1, (byte) 0);
                            GameState.player.angleOffset = -1;
                            GameState.player.pendingRefill = false;
                        }
                    }else if(GameState.playerStats.getStats(WeaponController.playerId)[131] == 0) {
                        GameState.playerStats.getStats(WeaponController.playerId)[30]--;
                        GameState.playerStats.getStats(WeaponController.playerId)[32]--;
                    }
                    // The slot-1 mark chance comes from stats[33], with the same roll rule and
                    // holding override as slot 0.
                    if(GameState.player.holding || MathUtil.randomInRange(0, 100) <= GameState.playerStats.getStats(WeaponController.playerId)[33]){
                        context.frameSet.setAttribute(b2, index2, (byte) 11, (short) 1);
                    }
                    // Same doubling-by-shift rule as slot 0, using base stats[29]. For example,
                    // base 24 with shift 1 gives 36.
                    context.frameSet.setAttribute(b2, index2, (byte) 8, (short) (GameState.playerStats.getStats(WeaponController.playerId)[29] + (GameState.playerStats.getStats(WeaponController.playerId)[126]==0?0:(GameState.playerStats.getStats(WeaponController.playerId)[29] >> GameState.playerStats.getStats(WeaponController.playerId)[126]))));
                    if(bestIndex != -1) {
                        short vDir1[] = new short[2];
                        // An aim target of kind 48 is approached at its exact Y. Every other kind
                        // is approached 20 units above its Y, as in slot 0.
                        if(context.frameSet.getKind((byte) 1, bestIndex) == 48) {
                            vDir1 = computeOffsets(MotionCurve.getValue(context.frameSet.getMotion(b2, index2), (short) 4), MotionCurve.getValue(context.frameSet.getMotion(b2, index2), (short) 5), (short) context.frameSet.getX((byte) 1, bestIndex), (short) context.frameSet.getY((byte) 1, bestIndex));
                        }else{
                            vDir1 = computeOffsets(MotionCurve.getValue(context.frameSet.getMotion(b2, index2), (short) 4), MotionCurve.getValue(context.frameSet.getMotion(b2, index2), (short) 5), (short) context.frameSet.getX((byte) 1, bestIndex), (short) (context.frameSet.getY((byte) 1, bestIndex) - 20));

                        }
                        MotionCurve.moveTo(context.frameSet.getMotion(b2, index2), vDir1[0], vDir1[1], (short) 16);
                    }else {
                            // Slot 1 uses source subtypes 23 and 24 for the 90-degree case. All
                            // other subtypes add 180 when the source direction is 2.
                            if (context.frameSet.getSubtype(b, (short) index1) == 23 || context.frameSet.getSubtype(b, (short) index1) == 24) {
                                MotionCurve.setRotation(context.frameSet.getMotion(b2, index2), (byte) 2, (short) (context.frameSet.getAttribute(b2, index2, (byte) 1) + (context.frameSet.getDirection(b, (short) index1) == 2 ? 90 : 0)), (short) 16);
                            }else {

                                MotionCurve.setRotation(context.frameSet.getMotion(b2, index2), (byte) 2, (short) (context.frameSet.getAttribute(b2, index2, (byte) 1) + (context.frameSet.getDirection(b, (short) index1) == 2 ? 180 : 0)), (short) 16);
                            }

                    }
                }else if(GameState.player.weaponSlots[GameState.player.weaponIndex] == 2){
                    // Slot 2 selects variant 25 for a stats[36] value of 3 or 4, and 26 for a
                    // value of 5; any other value keeps the current variant.
                    if(GameState.playerStats.getStats(WeaponController.playerId)[36] == 3 || GameState.playerStats.getStats(WeaponController.playerId)[36] == 4)
                    {
                            context.frameSet.setVariant(b2, index2, (byte) 25);
                    }
                    else if(GameState.playerStats.getStats(WeaponController.playerId)[36] == 5){
                        context.frameSet.setVariant(b2, index2, (byte) 26);
                    }
                    // Consumption happens on every fifth call. From 0, four calls raise colorIndex
                    // to 4, and the fifth resets it to 0 and drops stats[38] and stats[40] by one.
                    if(GameState.playerStats.getStats(WeaponController.playerId)[131] == 0) {
                        if(colorIndex < 4)
                            colorIndex++;
                        else{
                            colorIndex = 0;
                            GameState.playerStats.getStats(WeaponController.playerId)[38]--;
                            GameState.playerStats.getStats(WeaponController.playerId)[40]--;
                        }
                    }
                    if(GameState.player.holding || MathUtil.randomInRange(0, 100) <= GameState.playerStats.getStats(WeaponController.playerId)[41]){
                        context.frameSet.setAttribute(b2, index2, (byte) 11, (short) 1);
                    }
                    context.frameSet.setAttribute(b2, index2, (byte) 8, (short) (GameState.playerStats.getStats(WeaponController.playerId)[37]+(GameState.playerStats.getStats(WeaponController.playerId)[126]==0?0:(GameState.playerStats.getStats(WeaponController.playerId)[37] >> GameState.playerStats.getStats(WeaponController.playerId)[126]))));
                        // Slot 2 ignores bestIndex and always launches along attribute 1, flipped
                        // by 180 for source direction 2, at speed 16.
                        MotionCurve.setRotation(context.frameSet.getMotion(b2, index2), (byte) 2, (short) (context.frameSet.getAttribute(b2, index2, (byte) 1) + (context.frameSet.getDirection(b, (short) index1) == 2 ? 180 : 0)), (short) 16);
                }else if(GameState.player.weaponSlots[GameState.player.weaponIndex] == 3) {
                    // Slot 3 selects variant 19 for a stats[44] value of 3 or 4, and 20 for a
                    // value of 5.
                    if (GameState.playerStats.getStats(WeaponController.playerId)[44] == 3 || GameState.playerStats.getStats(WeaponController.playerId)[44] == 4) {
                        context.frameSet.setVariant(b2, index2, (byte) 19);
                    } else if (GameState.playerStats.getStats(WeaponController.playerId)[44] == 5) {
                        context.frameSet.setVariant(b2, index2, (byte) 20);
                    }
                    if (GameState.playerStats.getStats(WeaponController.playerId)[131] == 0) {
                        // Consumption happens on every third call: 0→1, 1→2, and then the third
                        // call resets to 0 and drops stats[46] and stats[48].
                        if (colorIndex < 2)
                            colorIndex++;
                        else {
                            colorIndex = 0;
                            GameState.playerStats.getStats(WeaponController.playerId)[46]--;
                            GameState.playerStats.getStats(WeaponController.playerId)[48]--;
                        }
                    }
                    if(GameState.player.holding || MathUtil.randomInRange(0, 100) <= GameState.playerStats.getStats(WeaponController.playerId)[49]){
                        context.frameSet.setAttribute(b2, index2, (byte) 11, (short) 1);
                    }
                    context.frameSet.setAttribute(b2, index2, (byte) 8, (short) (GameState.playerStats.getStats(WeaponController.playerId)[45] + (GameState.playerStats.getStats(WeaponController.playerId)[126]==0?0:(GameState.playerStats.getStats(WeaponController.playerId)[45] >> GameState.playerStats.getStats(WeaponController.playerId)[126]))));
                    MotionCurve.setRotation(context.frameSet.getMotion(b2, index2), (byte) 2, (short) (context.frameSet.getAttribute(b2, index2, (byte) 1) + (context.frameSet.getDirection(b, (short) index1) == 2 ? 180 : 0)), (short) 16);
                }else if(GameState.player.weaponSlots[GameState.player.weaponIndex] == 6){
                    // Slot 6 consumes stats[70] and stats[72] on every call unless stats[131] is
                    // nonzero.
                    if (GameState.playerStats.getStats(WeaponController.playerId)[131] == 0){
                        GameState.playerStats.getStats(WeaponController.playerId)[70]--;
                        GameState.playerStats.getStats(WeaponController.playerId)[72]--;
                    }
                    if(GameState.player.holding || MathUtil.randomInRange(0, 100) <= GameState.playerStats.getStats(WeaponController.playerId)[73]){
                        context.frameSet.setAttribute(b2, index2, (byte) 11, (short) 1);
                    }
                    context.frameSet.setAttribute(b2, index2, (byte) 8, (short) (GameState.playerStats.getStats(WeaponController.playerId)[69] + (GameState.playerStats.getStats(WeaponController.playerId)[126]==0?0:(GameState.playerStats.getStats(WeaponController.playerId)[45] >> GameState.playerStats.getStats(WeaponController.playerId)[126]))));
                    // The destination is the target's motion position shifted by the lookupBytes
                    // pair for the direction of entity (layerCount, mapId), reached at speed 5.
                    // For example, direction 1 with table entries 4 and -2 moves from (100, 50)
                    // toward (104, 48).
                    MotionCurve.moveTo(context.frameSet.getMotion(b2, index2), (short) (MotionCurve.getValue(context.frameSet.getMotion(b2, index2), (short) 4) + lookupBytes[context.frameSet.getDirection(context.layerCount, context.mapId) * 2]), (short) (MotionCurve.getValue(context.frameSet.getMotion(b2, index2), (short) 5) + lookupBytes[context.frameSet.getDirection(context.layerCount, context.mapId) * 2 + 1]), (short) 5);
                }else if(GameState.player.weaponSlots[GameState.player.weaponIndex] == 7){
                    // Slot 7 consumes stats[78] and stats[80], rolls against stats[81], and
                    // launches along the flipped attribute 1 angle at speed 8.
                    if (GameState.playerStats.getStats(WeaponController.playerId)[131] == 0){
                        GameState.playerStats.getStats(WeaponController.playerId)[78]--;
                        GameState.playerStats.getStats(WeaponController.playerId)[80]--;
                    }
                    if(GameState.player.holding || MathUtil.randomInRange(0, 100) <= GameState.playerStats.getStats(WeaponController.playerId)[81]){
                        context.frameSet.setAttribute(b2, index2, (byte) 11, (short) 1);
                    }
                    context.frameSet.setAttribute(b2, index2, (byte) 8, (short) (GameState.playerStats.getStats(WeaponController.playerId)[77] + (GameState.playerStats.getStats(WeaponController.playerId)[126]==0?0:(GameState.playerStats.getStats(WeaponController.playerId)[45] >> GameState.playerStats.getStats(WeaponController.playerId)[126]))));
                    MotionCurve.setRotation(context.frameSet.getMotion(b2, index2), (byte) 2, (short) (context.frameSet.getAttribute(b2, index2, (byte) 1) + (context.frameSet.getDirection(b, (short) index1) == 2 ? 180 : 0)), (short) 8);
                }else if(GameState.player.weaponSlots[GameState.player.weaponIndex] == 8){
                        // Slot 8 consumes stats[86] and stats[88], rolls against stats[89], and
                        // launches at speed 4, the slowest of the angle launches here.
                        if (GameState.playerStats.getStats(WeaponController.playerId)[131] == 0){
                            GameState.playerStats.getStats(WeaponController.playerId)[86]--;
                            GameState.playerStats.getStats(WeaponController.playerId)[88]--;
                        }
                        if(GameState.player.holding || MathUtil.randomInRange(0, 100) <= GameState.playerStats.getStats(WeaponController.playerId)[89]){
                            context.frameSet.setAttribute(b2, index2, (byte) 11, (short) 1);
                        }
                        context.frameSet.setAttribute(b2, index2, (byte) 8, (short) (GameState.playerStats.getStats(WeaponController.playerId)[85] + (GameState.playerStats.getStats(WeaponController.playerId)[126]==0?0:(GameState.playerStats.getStats(WeaponController.playerId)[45] >> GameState.playerStats.getStats(WeaponController.playerId)[126]))));
                        MotionCurve.setRotation(context.frameSet.getMotion(b2, index2), (byte) 2, (short) (context.frameSet.getAttribute(b2, index2, (byte) 1) + (context.frameSet.getDirection(b, (short) index1) == 2 ? 180 : 0)), (short) 4);
                        // the view follows this shot
                        GameState.player.lowerActive = true;
                        // followedIndex records which entity the viewport tracks. followingShot
                        // stays true until code elsewhere clears it.
                        GameState.player.targetEntity = index2;
                        context.viewport.followEntity((short)unitType, index2);
                }else if(GameState.player.weaponSlots[GameState.player.weaponIndex] == 9){
                        // Slot 9 decrements only stats[96], once per call, and rolls against
                        // stats[97].
                        if (GameState.playerStats.getStats(WeaponController.playerId)[131] == 0){
                            GameState.playerStats.getStats(WeaponController.playerId)[96]--;
                        }
                        if(GameState.player.holding || MathUtil.randomInRange(0, 100) <= GameState.playerStats.getStats(WeaponController.playerId)[97]){
                            context.frameSet.setAttribute(b2, index2, (byte) 11, (short) 1);
                        }
                        context.frameSet.setAttribute(b2, index2, (byte) 8, (short) (GameState.playerStats.getStats(WeaponController.playerId)[93] + (GameState.playerStats.getStats(WeaponController.playerId)[126]==0?0:(GameState.playerStats.getStats(WeaponController.playerId)[93] >> GameState.playerStats.getStats(WeaponController.playerId)[126]))));
                        MotionCurve.setRotation(context.frameSet.getMotion(b2, index2), (byte) 2, (short) (context.frameSet.getAttribute(b2, index2, (byte) 1) + (context.frameSet.getDirection(b, (short) index1) == 2 ? 180 : 0)), (short) 8);
                }else if(GameState.player.weaponSlots[GameState.player.weaponIndex] == 10){
                    // Slot 10 consumes three counters at once. Its motion goes straight to the
                    // player's targetX and targetY at speed 10, not along an angle.
                    if (GameState.playerStats.getStats(WeaponController.playerId)[131] == 0){
                        GameState.playerStats.getStats(WeaponController.playerId)[104]--;
                        GameState.playerStats.getStats(WeaponController.playerId)[102]--;
                        GameState.playerStats.getStats(WeaponController.playerId)[103]--;
                    }
                    if(GameState.player.holding || MathUtil.randomInRange(0, 100) <= GameState.playerStats.getStats(WeaponController.playerId)[105]){
                        context.frameSet.setAttribute(b2, index2, (byte) 11, (short) 1);
                    }
                    context.frameSet.setAttribute(b2, index2, (byte) 8, (short) (GameState.playerStats.getStats(WeaponController.playerId)[101] + (GameState.playerStats.getStats(WeaponController.playerId)[126]==0?0:(GameState.playerStats.getStats(WeaponController.playerId)[93] >> GameState.playerStats.getStats(WeaponController.playerId)[126]))));
                    MotionCurve.moveTo(context.frameSet.getMotion(b2, index2), GameState.player.destX, GameState.player.destY, (short) 10);
                }
            }
        } else if (context.frameSet.getKind(b, (short) index1) == 23) {
            // Source kind 23 applies to any target kind. While a cutscene runs or the player is
            // locked, the target is removed instead of launched.
            if (CommandExecutor.cutsceneActive || GameState.player.endFlag) {
                context.frameSet.destroy(b2, index2);
            } else {
                // Target subtypes 16 and 13 take the stats[29] base, and all others take
                // stats[85]. Both use the same shift addition, and the launch speed is 15.
                if(context.frameSet.getSubtype(b2, index2) == 16 || context.frameSet.getSubtype(b2, index2) == 13){
                    context.frameSet.setAttribute(b2, index2, (byte) 8, (short) (GameState.playerStats.getStats(WeaponController.playerId)[29]+ (GameState.playerStats.getStats(WeaponController.playerId)[126]==0?0:(GameState.playerStats.getStats(WeaponController.playerId)[29] >> GameState.playerStats.getStats(WeaponController.playerId)[126]))));
                }else{
                    context.frameSet.setAttribute(b2, index2, (byte) 8, (short) (GameState.playerStats.getStats(WeaponController.playerId)[85]+ (GameState.playerStats.getStats(WeaponController.playerId)[126]==0?0:(GameState.playerStats.getStats(WeaponController.playerId)[85] >> GameState.playerStats.getStats(WeaponController.playerId)[126]))));
                }
                MotionCurve.setRotation(context.frameSet.getMotion(b2, index2), (byte) 2, (short) (context.frameSet.getAttribute(b2, index2, (byte) 1) + (context.frameSet.getDirection(b, (short) index1) == 2 ? 180 : 0)), (short) 15);
            }
        } else if (context.frameSet.getKind(b, (short) index1) == 24) {
            // Source kinds 24, 25, 26 and 31 act only on kind-41 targets and copy the source's
            // attribute 8 onto them. Kind 24 aims 20 units above entity (layerCount, mapId) at
            // speed 8.
            if (context.frameSet.getKind(b2, index2) == 41) {
                short dest = context.frameSet.getAttribute(b, (short) index1, (byte) 8);
                short vDir1[] = computeOffsets(MotionCurve.getValue(context.frameSet.getMotion(b2, index2), (short) 4), MotionCurve.getValue(context.frameSet.getMotion(b2, index2), (short) 5), (short) context.frameSet.getX(context.layerCount, context.mapId), (short) (context.frameSet.getY(context.layerCount, context.mapId) - 20));
                MotionCurve.moveTo(context.frameSet.getMotion(b2, index2), vDir1[0], vDir1[1], (short) 8);
                context.frameSet.setAttribute(b2, index2, (byte) 8, dest);
            }
        } else if (context.frameSet.getKind(b, (short) index1) == 25) {
            if (context.frameSet.getKind(b2, index2) == 41) {
                short dest = context.frameSet.getAttribute(b, (short) index1, (byte) 8);
                // Source direction 2 or 3 replaces only the X with that entity's X, and direction
                // 0 or 1 replaces only the Y. For example, direction 2 with the target at (50, 70)
                // and the entity at (200, 90) gives moveTo(200, 70). Any other direction keeps
                // both coordinates.
                MotionCurve.moveTo(context.frameSet.getMotion(b2, index2), (short) (context.frameSet.getDirection(b, (short) index1) == 2 || context.frameSet.getDirection(b, (short) index1) == 3 ? context.frameSet.getX(context.layerCount, context.mapId) : (int)MotionCurve.getValue(context.frameSet.getMotion(b2, index2), (short)4)), (short) (context.frameSet.getDirection(b, (short) index1) == 1 || context.frameSet.getDirection(b, (short) index1) == 0 ? context.frameSet.getY(context.layerCount, context.mapId) : (int)MotionCurve.getValue(context.frameSet.getMotion(b2, index2), (short) 5)), (short) 5);
                context.frameSet.setAttribute(b2, index2, (byte) 8, dest);
            }
        } else if (context.frameSet.getKind(b, (short) index1) == 26) {
            if (context.frameSet.getKind(b2, index2) == 41) {
                short dest = context.frameSet.getAttribute(b, (short) index1, (byte) 8);
                // The angle gets a random offset of up to 45 either way, and the speed is 8 plus
                // an offset of up to 4 either way. Repeated contacts therefore scatter the target.
                MotionCurve.setRotation(context.frameSet.getMotion(b2, index2), (byte) 2, (short) (context.frameSet.getAttribute(b2, index2, (byte) 1) + (context.frameSet.getDirection(b, (short) index1) == 2 ? 180 : 0) + MathUtil.randomInRange(0-45,45)), (short) (8+MathUtil.randomInRange(0-4, 4)));
                context.frameSet.setAttribute(b2, index2, (byte) 8, dest);
            }
        } else if (context.frameSet.getKind(b, (short) index1) == 28) {
            // Source kind 28 changes only attribute 8, and only on targets of kind 0; their motion
            // is untouched.
            if (context.frameSet.getKind(b2, index2) == 0) {
                short dest = context.frameSet.getAttribute(b, (short) index1, (byte) 8);
                context.frameSet.setAttribute(b2, index2, (byte) 8, dest);
            }
        } else if (context.frameSet.getKind(b, (short) index1) == 31) {
            if (context.frameSet.getKind(b2, index2) == 41) {
                short dest = context.frameSet.getAttribute(b, (short) index1, (byte) 8);
                // The destination comes from the source's attributes 9 and 10, so each kind-31
                // source carries its own fixed point.
                MotionCurve.moveTo(context.frameSet.getMotion(b2, index2), context.frameSet.getAttribute(b, (short) index1, (byte) 9), context.frameSet.getAttribute(b, (short) index1, (byte) 10), (short) 8);
                context.frameSet.setAttribute(b2, index2, (byte) 8, dest);
            }
        } else if (context.frameSet.getKind(b, (short) index1) == 1) {
            // Source kind 1 acts on every target kind, with no direction flip. It applies an angle
            // offset of up to 45 either way and a speed from 8 up to 8 plus randomInt(0,4).
            short dest = context.frameSet.getAttribute(b, (short) index1, (byte) 8);
            MotionCurve.setRotation(context.frameSet.getMotion(b2, index2), (byte) 2, (short) (context.frameSet.getAttribute(b2, index2, (byte) 1) + MathUtil.randomInRange(0 - 45, 45)), (short) (8+MathUtil.randomInRange(0,4)));
            context.frameSet.setAttribute(b2, index2, (byte) 8, dest);
        } else if (context.frameSet.getKind(b, (short) index1) == 3) {
            // attribute 8 is read before the kind-specific motion and is written to the target
            // afterward for every target kind, including kinds that get no motion change.
            short dest = context.frameSet.getAttribute(b, (short) index1, (byte) 8);
            if (context.frameSet.getKind(b2, index2) == 41) {
                MotionCurve.setRotation(context.frameSet.getMotion(b2, index2), (byte) 2, (short) (context.frameSet.getAttribute(b2, index2, (byte) 1) + MathUtil.randomInRange(0 - 45, 45)), (short) 8);
            } else if (context.frameSet.getKind(b2, index2) == 43) {
                // alternates between the left and the right side on each call
                if (mode == 0) {
                    // Mode 0 places the target 100 units left of entity (layerCount, mapId),
                    // moving right at velocity (8, 0). Mode 1 places it 100 units right, turns it
                    // to direction 2 and moves it left. Mode 0 never sets a direction, so the
                    // target keeps its previous one.
                    context.frameSet.setPosition(b2, index2, (short) (context.frameSet.getX(context.layerCount, context.mapId) - 100), (short) context.frameSet.getY(context.layerCount, context.mapId));
                    context.frameSet.setVelocity(b2, index2, (byte) 8, (byte) 0);
                }  else {
                    context.frameSet.setPosition(b2, index2, (short) (context.frameSet.getX(context.layerCount, context.mapId) + 100), (short) context.frameSet.getY(context.layerCount, context.mapId));
                    context.frameSet.setDirection(b2, index2, (byte) 2);
                    context.frameSet.setVelocity(b2, index2, (byte) (0-(byte) 8), (byte) 0);
                }
                // The increment followed by the reset keeps mode at 0 or 1. Only kind-43 targets
                // advance it.
                mode++;
                if(mode > 1)
                    mode = 0;
            }
            context.frameSet.setAttribute(b2, index2, (byte) 8, dest);
        } else if (context.frameSet.getKind(b, (short) index1) == 5) {
            short dest = context.frameSet.getAttribute(b, (short) index1, (byte) 8);
            context.frameSet.setAttribute(b2, index2, (byte) 8, dest);
        } else if (context.frameSet.getKind(b, (short) index1) == 33) {
            // Source kind 33 launches along attribute 1 without a flip: subtype 1 at speed 10,
            // subtype 2 at speed 6. Other subtypes change nothing, including attribute 8.
            if(context.frameSet.getSubtype(b, index1) == 1) {
                MotionCurve.setRotation(context.frameSet.getMotion(b2, index2), (byte) 2, context.frameSet.getAttribute(b2, index2, (byte) 1), (short) 10);
                context.frameSet.setAttribute(b2, index2, (byte) 8, context.frameSet.getAttribute(b, (short) index1, (byte) 8));
            } else if(context.frameSet.getSubtype(b, index1) == 2) {
                MotionCurve.setRotation(context.frameSet.getMotion(b2, index2), (byte) 2, context.frameSet.getAttribute(b2, index2, (byte) 1), (short) 6);
                context.frameSet.setAttribute(b2, index2, (byte) 8, context.frameSet.getAttribute(b, (short) index1, (byte) 8));
            }
        } else if (context.frameSet.getKind(b, (short) index1) == 36) {
            // Source kinds 36, 6 and 45 only copy the source's attribute 8 onto the target,
            // whatever the target's kind.
            context.frameSet.setAttribute(b2, index2, (byte) 8, context.frameSet.getAttribute(b, (short) index1, (byte) 8));
        } else if (context.frameSet.getKind(b, (short) index1) == 6) {
            context.frameSet.setAttribute(b2, index2, (byte) 8, context.frameSet.getAttribute(b, (short) index1, (byte) 8));
        } else if (context.frameSet.getKind(b, (short) index1) == 45) {
            context.frameSet.setAttribute(b2, index2, (byte) 8, context.frameSet.getAttribute(b, (short) index1, (byte) 8));
        } else if (context.frameSet.getKind(b, (short) index1) == 42) {
            // Source kind 42 sets attribute 8 to half of stats[93], taken from the player's stats
            // rather than the source. For example, 30 gives 15 and 31 gives 15. Any source kind
            // not listed leaves the target unchanged.
            context.frameSet.setAttribute(b2, index2, (byte) 8, (short) (GameState.playerStats.getStats(WeaponController.playerId)[93] >> 1));
        }
    }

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
                    if (this.context.viewport.getEffectTimer() == 0 && this.context.viewport.getEffectCount() == 0) {
                        this.context.viewport.startShake(this.context.viewport.SHAKE_RANDOM, (byte)5, (byte)5, (short)0);
                    }
                } else {
                    this.context.frameSet.setAttr(slotGroup, slotIndex, (byte)7, (short)0);
                }
            }
        } else if (this.context.frameSet.getAttr(slotGroup, slotIndex, (byte)0) == 1 && !this.context.frameSet.isActive(slotGroup, slotIndex)) {
            this.context.frameSet.setAttr(slotGroup, slotIndex, (byte)0, (short)0);
            this.context.frameSet.setAttr(slotGroup, slotIndex, (byte)7, (short)0);
            this.context.frameSet.setAttr(slotGroup, slotIndex, (byte)1, (short)0);
            this.context.viewport.stopShake();
        }
        // Attribute 1 works as a latch: after one hit it stays 1 until the next state change
        // zeroes it, so overlap deals attribute 8 damage once per cycle. The target is the slot
        // addressed by context.layerCount and context.mapId.
        if (this.context.frameSet.getAttr(slotGroup, slotIndex, (byte)1) == 0 && !GameState.player.noEnemyActive && this.canSee(slotGroup, slotIndex, (byte)0, this.context.layerCount, this.context.mapId, (byte)0)) {
            GameState.player.applyDamage(this.context.frameSet.getAttr(slotGroup, slotIndex, (byte)8), (byte)2);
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
                        GameState.player.targetIndex = -1;
                        GameState.player.hasTarget = false;
                        // The group 6 slot held in targetSlot is released, then set to -1 so the
                        // release happens only once.
                        if (GameState.player.alertMarker != -1) {
                            this.context.frameSet.releaseSlot((byte)6, GameState.player.alertMarker);
                            GameState.player.alertMarker = -1;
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
                        if (GameState.playerStats.getStats(WeaponController.playerId)[108] == 1 || GameState.playerStats.getStats(WeaponController.playerId)[108] == 2) {
                            itemId = this.context.frameSet.spawnEntry((byte)4, (short)0, (byte)5, (byte)0, (short)this.context.frameSet.getX((byte)9, bi), (short)this.context.frameSet.getY((byte)9, bi), (short)0);
                        } else if (GameState.playerStats.getStats(WeaponController.playerId)[108] == 3 || GameState.playerStats.getStats(WeaponController.playerId)[108] == 4) {
                            itemId = this.context.frameSet.spawnEntry((byte)4, (short)0, (byte)12, (byte)0, (short)this.context.frameSet.getX((byte)9, bi), (short)this.context.frameSet.getY((byte)9, bi), (short)0);
                        } else if (GameState.playerStats.getStats(WeaponController.playerId)[108] == 5) {
                            itemId = this.context.frameSet.spawnEntry((byte)4, (short)0, (byte)13, (byte)0, (short)this.context.frameSet.getX((byte)9, bi), (short)this.context.frameSet.getY((byte)9, bi), (short)0);
                        }
                        // Damage is stats[109] plus stats[109] shifted right by stats[126]. For
                        // example, 40 with a shift of 2 gives 40 + 10 = 50. The zero check keeps a
                        // shift of 0 from doubling the value.
                        this.context.frameSet.setAttr((byte)4, itemId, (byte)8, (short)(GameState.playerStats.getStats(WeaponController.playerId)[109] + (GameState.playerStats.getStats(WeaponController.playerId)[126] == 0 ? 0 : GameState.playerStats.getStats(WeaponController.playerId)[109] >> GameState.playerStats.getStats(WeaponController.playerId)[126])));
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
        if (GameState.player.flameOn && GameState.player.flameFrame % 5 == 0) {
            // i is always 0, so only parameter set 0 of the unit is tested.
            int i = 0;
            // The first rectangle belongs to the slot at context.layerCount and context.mapId. Its
            // tile index selects an x,y pair from offsetX and offsetY, both added to the slot
            // position, and a width,height pair from sizes.
            if (overlaps(this.context.frameSet.getX(this.context.layerCount, this.context.mapId) + GameState.player.dxTable[this.context.frameSet.getDirection(this.context.layerCount, this.context.mapId) * 2] + GameState.player.byTable[this.context.frameSet.getDirection(this.context.layerCount, this.context.mapId) * 2], this.context.frameSet.getY(this.context.layerCount, this.context.mapId) + GameState.player.dxTable[this.context.frameSet.getDirection(this.context.layerCount, this.context.mapId) * 2 + 1] + GameState.player.byTable[this.context.frameSet.getDirection(this.context.layerCount, this.context.mapId) * 2 + 1], GameState.player.bxTable[this.context.frameSet.getDirection(this.context.layerCount, this.context.mapId) * 2], GameState.player.bxTable[this.context.frameSet.getDirection(this.context.layerCount, this.context.mapId) * 2 + 1], this.context.frameSet.getBoxX(slotGroup, slotIndex, (byte)i), this.context.frameSet.getBoxY(slotGroup, slotIndex, (byte)i), this.context.frameSet.getBoxWidth(slotGroup, slotIndex, (byte)i), this.context.frameSet.getBoxHeight(slotGroup, slotIndex, (byte)i))) {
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
                    short damage = GameState.playerStats.getStats(WeaponController.playerId)[61];
                    // Critical hit doubles the damage.
                    if (MathUtil.randomInRange(0, 100) <= GameState.playerStats.getStats(WeaponController.playerId)[65]) {
                        damage += damage;
                    }
                    this.context.frameSet.setAttr(slotGroup, slotIndex, (byte)3, (short)(this.context.frameSet.getAttr(slotGroup, slotIndex, (byte)3) - damage));
                    // For example, health 30 hit by a doubled 20 (40) drops to -10, is clamped to
                    // 0, and takes state 2 and the weapon-use update.
                    if (this.context.frameSet.getAttr(slotGroup, slotIndex, (byte)3) > 0) {
                        this.applyAction(slotGroup, slotIndex, (byte)0);
                    } else {
                        this.context.frameSet.setAttr(slotGroup, slotIndex, (byte)3, (short)0);
                        this.applyAction(slotGroup, slotIndex, (byte)2);
                        GameState.player.addWeaponUse(-2, 0);
                    }
                }
            }
        }
    }

/*
 * Resolves a unit being touched by an entity from frame-set group 4. The group-4 entity's kind and
 * state decide what happens: it may spawn follow-up shots in group 4, place hit effects in group
 * 6, call the viewport's spawn, take damage off the unit's attribute 3 and update kill counters.
 * All of this is shared state, reached through the scene held in context (frameSet and viewport)
 * and through the static GameState.player, GameState.playerStats and WeaponController.playerId. Follow-up
 * shots spawned here get their attribute 8 from player stats, and attribute 8 is the value this
 * method reads as damage. A unit whose hit points drop to zero or below is set to exactly 0 and
 * gets applyAction 2 instead of a hit action.
 */
/**
 * updateUnit reads only the context field, so context must be assigned before the first call or
 * every branch fails on the first frameSet access.
 */

   // Handles a shot or blast of kind 41, 0, 42 or 55 (enId) touching the unit uId: spawns effects and
   // follow-up shots, takes hit points off the unit and counts defeats.
   public void updateUnit(byte uKind, short uId, short enId) {
      // Dispatch is on the kind of the group-4 entity. A kind other than 41, 0, 42 or 55 matches
      // no branch, and the call changes nothing.
      if (context.frameSet.getKind((byte) 4, enId) == 41) {
         // For kind 41 the entity's state picks the path. State 4 spawns a shot at the entity.
         // States 6, 21 and 22 spawn a super shot at the player's unit. State 23 spawns a type-2
         // shot. State 5 does nothing, and every other state damages the unit.
         if (context.frameSet.getPartIndex((byte) 4, enId) == 4) {
            // spawn the follow-up shot chosen by stat 76
            short dId = 0;
            // Stat 76 values 1 and 2 spawn type 2, values 3 and 4 type 8, and value 5 type 9. All
            // of them go into group 4 at the hitting entity's coordinates.
            if (GameState.playerStats.getStats(WeaponController.playerId)[76] == 1
                  || GameState.playerStats.getStats(WeaponController.playerId)[76] == 2) {
               dId = context.frameSet.spawnEntity((byte) 4,
                     (short) 0,
                     (byte) 2,
                     (byte) 0,
                     (short) context.frameSet.getX((byte) 4, enId),
                     (short) context.frameSet.getY((byte) 4, enId),
                     (short) 0);
            } else if (GameState.playerStats.getStats(WeaponController.playerId)[76] == 3
                  || GameState.playerStats.getStats(WeaponController.playerId)[76] == 4) {
               dId = context.frameSet.spawnEntity((byte) 4,
                     (short) 0,
                     (byte) 8,
                     (byte) 0,
                     (short) context.frameSet.getX((byte) 4, enId),
                     (short) context.frameSet.getY((byte) 4, enId),
                     (short) 0);
            } else if (GameState.playerStats.getStats(WeaponController.playerId)[76] == 5) {
               dId = context.frameSet.spawnEntity((byte) 4,
                     (short) 0,
                     (byte) 9,
                     (byte) 0,
                     (short) context.frameSet.getX((byte) 4, enId),
                     (short) context.frameSet.getY((byte) 4, enId),
                     (short) 0);
            }

            // The new shot inherits attribute 11 when the player is boosted or the parent entity
            // already carries it, so a doubled shot's follow-up is doubled as well.
            if (GameState.player.holding
                  || context.frameSet.getAttr((byte) 4, enId, (byte) 11) == 1) {
               context.frameSet.setAttr((byte) 4, dId, (byte) 11, (short) 1);
            }
            // Damage is stat 77 plus stat 77 shifted right by stat 126, and stat 126 of 0 adds
            // nothing. With stat 77 = 40 and stat 126 = 2 the shot gets 40 + 10 = 50. With stat
            // 126 = 1 it gets 40 + 20 = 60. The sum is cast to short.
            context.frameSet.setAttr((byte) 4,
                  dId,
                  (byte) 8,
                  (short) (GameState.playerStats.getStats(WeaponController.playerId)[77]
                        + (GameState.playerStats.getStats(WeaponController.playerId)[126] == 0 ? 0
                              : (GameState.playerStats.getStats(WeaponController.playerId)[77]
                                    >> GameState.playerStats.getStats(WeaponController.playerId)[126]))));
            // The refresh of the hitting entity comes after its coordinates and attribute 11 have
            // been read for the new shot.
            context.frameSet.refresh((byte) 4, enId);
         } else if (context.frameSet.getPartIndex((byte) 4, enId) == 6
               || context.frameSet.getPartIndex((byte) 4, enId) == 22
               || context.frameSet.getPartIndex((byte) 4, enId) == 21) {
            // spawn the follow-up shot chosen by stat 84 at the player's unit
            if (GameState.playerStats.getStats(WeaponController.playerId)[84] == 1
                  || GameState.playerStats.getStats(WeaponController.playerId)[84] == 2) {
               // Here the spawn point is the player's unit, not the hitting entity. The id is
               // stored in GameState.player.spawnedRef so the lines below and the viewport can
               // address it. Stat 84 maps 1 and 2 to type 3, 3 and 4 to type 10, and 5 to type 11.
               // Any other value leaves superShotId at its earlier value, and the steps below act
               // on that entity.
               GameState.player.spawnedRef = context.frameSet.spawnEntity((byte) 4,
                     (short) 0,
                     (byte) 3,
                     (byte) 0,
                     (short) context.frameSet.getX((byte) 4, GameState.player.targetEntity),
                     (short) context.frameSet.getY((byte) 4, GameState.player.targetEntity),
                     (short) 0);
            } else if (GameState.playerStats.getStats(WeaponController.playerId)[84] == 3
                  || GameState.playerStats.getStats(WeaponController.playerId)[84] == 4) {
               GameState.player.spawnedRef = context.frameSet.spawnEntity((byte) 4,
                     (short) 0,
                     (byte) 10,
                     (byte) 0,
                     (short) context.frameSet.getX((byte) 4, GameState.player.targetEntity),
                     (short) context.frameSet.getY((byte) 4, GameState.player.targetEntity),
                     (short) 0);
            } else if (GameState.playerStats.getStats(WeaponController.playerId)[84] == 5) {
               GameState.player.spawnedRef = context.frameSet.spawnEntity((byte) 4,
                     (short) 0,
                     (byte) 11,
                     (byte) 0,
                     (short) context.frameSet.getX((byte) 4, GameState.player.targetEntity),
                     (short) context.frameSet.getY((byte) 4, GameState.player.targetEntity),
                     (short) 0);
            }
            // Runs whether or not a new super shot was spawned, passing group 4 and the current
            // superShotId.
            context.viewport.followEntity((short) 4, GameState.player.spawnedRef);
            if (GameState.player.holding
                  || context.frameSet.getAttr((byte) 4, enId, (byte) 11) == 1) {
               context.frameSet.setAttr((byte) 4, GameState.player.spawnedRef, (byte) 11, (short) 1);
            }
            // Same formula as for the stat-76 shot but based on stat 85. For example, stat 85 = 24
            // with stat 126 = 3 gives 24 + 3 = 27.
            context.frameSet.setAttr((byte) 4,
                  GameState.player.spawnedRef,
                  (byte) 8,
                  (short) (GameState.playerStats.getStats(WeaponController.playerId)[85]
                        + (GameState.playerStats.getStats(WeaponController.playerId)[126] == 0 ? 0
                              : (GameState.playerStats.getStats(WeaponController.playerId)[85]
                                    >> GameState.playerStats.getStats(WeaponController.playerId)[126]))));
            context.frameSet.refresh((byte) 4, enId);
            // charging is cleared and fired is set only in this state group of a kind-41 hit.
            GameState.player.lowerActive = false;
            GameState.player.endFlag = true;
         } else if (context.frameSet.getPartIndex((byte) 4, enId) == 23) {
            // State 23 ignores stat 76 and always spawns type 2, yet it takes its damage from stat
            // 85 like the super shot.
            short dId = context.frameSet.spawnEntity((byte) 4,
                  (short) 0,
                  (byte) 2,
                  (byte) 0,
                  (short) context.frameSet.getX((byte) 4, enId),
                  (short) context.frameSet.getY((byte) 4, enId),
                  (short) 0);
            if (GameState.player.holding
                  || context.frameSet.getAttr((byte) 4, enId, (byte) 11) == 1) {
               context.frameSet.setAttr((byte) 4, dId, (byte) 11, (short) 1);
            }
            context.frameSet.setAttr((byte) 4,
                  dId,
                  (byte) 8,
                  (short) (GameState.playerStats.getStats(WeaponController.playerId)[85]
                        + (GameState.playerStats.getStats(WeaponController.playerId)[126] == 0 ? 0
                              : (GameState.playerStats.getStats(WeaponController.playerId)[85]
                                    >> GameState.playerStats.getStats(WeaponController.playerId)[126]))));
            // Every kind-41 state except 5 ends with a refresh of the hitting entity. The damage
            // path does it after the hit points have been written.
            context.frameSet.refresh((byte) 4, enId);
         } else if (context.frameSet.getPartIndex((byte) 4, enId) != 5) {
            // units of kind 1, 2, 4, 5 and 24 to 31 get an explosion or a random poof, others a plain poof
            if (context.frameSet.getKind(uKind, uId) == 1
                  || context.frameSet.getKind(uKind, uId) == 2
                  || context.frameSet.getKind(uKind, uId) == 4
                  || context.frameSet.getKind(uKind, uId) == 5
                  || (context.frameSet.getKind(uKind,
                        uId) >= 24 && context.frameSet.getKind(uKind,
                              uId) <= 31)) {
               // Attribute 11 on the hitting entity picks the large effect: type 15 in group 6, 20
               // above the unit's y. Otherwise a group-6 entity gets its type from
               // randomInRange(0, 2) and is offset by randomInRange(-10, 10) on each axis.
               if (context.frameSet.getAttr((byte) 4, enId, (byte) 11) == 1) {
                  // In this branch the viewport spawn is skipped while getCooldown or getPending
                  // is nonzero. The kind 0, 42 and 55 branches call it without this check.
                  if (context.viewport.getEffectTimer() == 0 && context.viewport.getEffectCount() == 0) {
                     context.viewport.startShake(context.viewport.SHAKE_RANDOM, (byte) 0, (byte) 5, (short) 5);
                  }
                  context.frameSet.spawnEntity((byte) 6,
                        (short) 0,
                        (byte) 15,
                        (byte) 0,
                        (short) context.frameSet.getX(uKind, uId),
                        (short) (context.frameSet.getY(uKind, uId) - 20),
                        (short) 0);

               } else {
                  context.frameSet.spawnEntity((byte) 6,
                        (short) 18,
                        (byte) (MathUtil.randomInRange(0, 2)),
                        (byte) 0,
                        (short) (context.frameSet.getX(uKind, uId)
                              + MathUtil.randomInRange(-10, 10)),
                        (short) (context.frameSet
                              .getY(uKind, uId) - 20 + MathUtil.randomInRange(-10, 10)),
                        (short) 0);
               }

               if (context.frameSet.getKind(uKind, uId) != 33) {
                  short damTaken = context.frameSet.getAttr((byte) 4, enId, (byte) 8);
                  // attribute 11 doubles the damage
                  if (context.frameSet.getAttr((byte) 4,
                        enId,
                        (byte) 11) == 1) {
                     // Doubling adds the value to itself, so 50 becomes 100. The compound
                     // assignment narrows to short, so a sum beyond the short range wraps.
                     damTaken += (damTaken);
                  }
                  // Hit points live in the unit's attribute 3. For example, 80 - 100 = -20 is
                  // stored first and corrected below.
                  short newHP = (short) (context.frameSet.getAttr(uKind,
                        uId,
                        (byte) 3) - damTaken);

                  context.frameSet
                        .setAttr(uKind, uId, (byte) 3, newHP);

                  // The stored value is read back, so the decision uses exactly what setAttr kept.
                  // A unit above 0 gets applyAction 0 in the kind-41 path, while kinds 0 and 42
                  // use 1.
                  if (context.frameSet.getAttr(uKind, uId, (byte) 3) > 0) {
                     applyAction(uKind, uId, (byte) 0);
                  } else {
                     // A defeated unit ends with 0 rather than a negative value such as -20 before
                     // applyAction 2 runs.
                     context.frameSet.setAttr(uKind, uId, (byte) 3, (short) 0);
                     applyAction(uKind, uId, (byte) 2);
                     // recordKill gets the shot kind and the hitting entity's current state. Stat
                     // 142 is incremented for every defeat in every branch.
                     GameState.player.addWeaponUse(41, context.frameSet.getPartIndex((byte) 4, enId));
                     GameState.playerStats.getStats(WeaponController.playerId)[142]++;
                  }
               }
            } else {
               // Units outside the listed kinds get a type-2 group-6 entity at the hitting
               // entity's coordinates instead of at the unit's.
               context.frameSet.spawnEntity((byte) 6,
                     (short) 18,
                     (byte) 2,
                     (byte) 0,
                     (short) context.frameSet.getX((byte) 4, enId),
                     (short) context.frameSet.getY((byte) 4, enId),
                     (short) 0);
               // Kind-33 units in this path take no damage from a kind-41 entity; the kind 0, 42
               // and 55 paths have no such check.
               if (context.frameSet.getKind(uKind, uId) != 33) {
                  short damTaken = context.frameSet.getAttr((byte) 4, enId, (byte) 8);
                  if (context.frameSet.getAttr((byte) 4,
                        enId,
                        (byte) 11) == 1) {
                     damTaken += (damTaken);
                  }
                  short newHP = (short) (context.frameSet.getAttr(uKind,
                        uId,
                        (byte) 3) - damTaken);

                  context.frameSet
                        .setAttr(uKind, uId, (byte) 3, newHP);

                  if (context.frameSet.getAttr(uKind, uId, (byte) 3) > 0) {
                     applyAction(uKind, uId, (byte) 0);
                  } else {
                     context.frameSet.setAttr(uKind, uId, (byte) 3, (short) 0);
                     applyAction(uKind, uId, (byte) 2);
                     // No recordKill here. For kinds 41, 0 and 42 only defeats of the listed unit
                     // kinds are passed to recordKill.
                     GameState.playerStats.getStats(WeaponController.playerId)[142]++;
                  }
               }
            }
            context.frameSet.refresh((byte) 4, enId);
         }
      } else if (context.frameSet.getKind((byte) 4, enId) == 0) {
         // Kind 0 damages every unit with no state check and no kind-33 check, and this branch
         // never refreshes the hitting entity.
         if (context.frameSet.getKind(uKind, uId) == 1
               || context.frameSet.getKind(uKind, uId) == 2
               || context.frameSet.getKind(uKind, uId) == 4
               || context.frameSet.getKind(uKind, uId) == 5
               || (context.frameSet.getKind(uKind, uId) >= 24
                     && context.frameSet.getKind(uKind, uId) <= 31)) {
            // Unlike kind 41, the viewport spawn here runs whenever attribute 11 is set, with no
            // cooldown or pending test.
            if (context.frameSet.getAttr((byte) 4, enId, (byte) 11) == 1) {
               context.viewport.startShake(context.viewport.SHAKE_RANDOM, (byte) 0, (byte) 5, (short) 5);
               context.frameSet.spawnEntity((byte) 6,
                     (short) 0,
                     (byte) 15,
                     (byte) 0,
                     (short) context.frameSet.getX(uKind, uId),
                     (short) (context.frameSet.getY(uKind, uId) - 20),
                     (short) 0);
            } else {
               context.frameSet.spawnEntity((byte) 6,
                     (short) 18,
                     (byte) (MathUtil.randomInRange(0, 2)),
                     (byte) 0,
                     (short) (context.frameSet.getX(uKind, uId)
                           + MathUtil.randomInRange(-10, 10)),
                     (short) (context.frameSet
                           .getY(uKind, uId)
                           - 20
                           + MathUtil.randomInRange(-10, 10)),
                     (short) 0);
            }

            short damTaken = context.frameSet.getAttr((byte) 4, enId, (byte) 8);
            if (context.frameSet.getAttr((byte) 4,
                  enId,
                  (byte) 11) == 1) {
               damTaken += (damTaken);
            }
            short newHP = (short) (context.frameSet.getAttr(uKind, uId, (byte) 3) - damTaken);

            context.frameSet.setAttr(uKind, uId, (byte) 3, newHP);

            if (context.frameSet.getAttr(uKind, uId, (byte) 3) > 0) {
               // A unit that survives a kind-0 hit gets applyAction 1.
               applyAction(uKind, uId, (byte) 1);
            } else {
               context.frameSet.setAttr(uKind, uId, (byte) 3, (short) 0);
               applyAction(uKind, uId, (byte) 2);
               GameState.player.addWeaponUse(0, context.frameSet.getPartIndex((byte) 4, enId));
               GameState.playerStats.getStats(WeaponController.playerId)[142]++;
               // Defeats are also tallied by the hitting entity's state. States 0, 6 and 7 add to
               // stat 145, states 5, 12 and 13 add to stat 146, and other states add to neither.
               if (context.frameSet.getPartIndex((byte) 4, enId) == 0
                     || context.frameSet.getPartIndex((byte) 4,
                           enId) == 6
                     || context.frameSet.getPartIndex((byte) 4,
                           enId) == 7) {
                  GameState.playerStats.getStats(WeaponController.playerId)[145]++;
               } else if (context.frameSet.getPartIndex((byte) 4,
                     enId) == 5
                     || context.frameSet.getPartIndex((byte) 4,
                           enId) == 12
                     || context.frameSet.getPartIndex((byte) 4,
                           enId) == 13) {
                  GameState.playerStats.getStats(WeaponController.playerId)[146]++;
               }
            }
         } else {
            context.frameSet.spawnEntity((byte) 6,
                  (short) 18,
                  (byte) 2,
                  (byte) 0,
                  (short) context.frameSet.getX((byte) 4, enId),
                  (short) context.frameSet.getY((byte) 4, enId),
                  (short) 0);

            short damTaken = context.frameSet.getAttr((byte) 4, enId, (byte) 8);
            if (context.frameSet.getAttr((byte) 4,
                  enId,
                  (byte) 11) == 1) {
               damTaken += (damTaken);
            }
            short newHP = (short) (context.frameSet.getAttr(uKind, uId, (byte) 3) - damTaken);

            context.frameSet.setAttr(uKind, uId, (byte) 3, newHP);

            if (context.frameSet.getAttr(uKind, uId, (byte) 3) > 0) {
               applyAction(uKind, uId, (byte) 1);
            } else {
               context.frameSet.setAttr(uKind, uId, (byte) 3, (short) 0);
               applyAction(uKind, uId, (byte) 2);
               GameState.playerStats.getStats(WeaponController.playerId)[142]++;
               // The same state tally runs for units outside the listed kinds, even though
               // recordKill is not called for them.
               if (context.frameSet.getPartIndex((byte) 4, enId) == 0
                     || context.frameSet.getPartIndex((byte) 4,
                           enId) == 6
                     || context.frameSet.getPartIndex((byte) 4,
                           enId) == 7) {
                  GameState.playerStats.getStats(WeaponController.playerId)[145]++;
               } else if (context.frameSet.getPartIndex((byte) 4,
                     enId) == 5
                     || context.frameSet.getPartIndex((byte) 4,
                           enId) == 12
                     || context.frameSet.getPartIndex((byte) 4,
                           enId) == 13) {
                  GameState.playerStats.getStats(WeaponController.playerId)[146]++;
               }
            }
         }
      } else if (context.frameSet.getKind((byte) 4, enId) == 42) {
         // For listed unit kinds, kind 42 always uses the viewport spawn and the type-15 effect
         // regardless of attribute 11. Attribute 11 still doubles the damage below.
         if (context.frameSet.getKind(uKind, uId) == 1
               || context.frameSet.getKind(uKind, uId) == 2
               || context.frameSet.getKind(uKind, uId) == 4
               || context.frameSet.getKind(uKind, uId) == 5
               || (context.frameSet.getKind(uKind,
                     uId) >= 24 && context.frameSet.getKind(uKind,
                           uId) <= 31)) {
            context.viewport.startShake(context.viewport.SHAKE_RANDOM, (byte) 0, (byte) 5, (short) 5);
            context.frameSet.spawnEntity((byte) 6,
                  (short) 0,
                  (byte) 15,
                  (byte) 0,
                  (short) context.frameSet.getX(uKind, uId),
                  (short) (context.frameSet.getY(uKind, uId) - 20),
                  (short) 0);

            short damTaken = context.frameSet.getAttr((byte) 4, enId, (byte) 8);
            if (context.frameSet.getAttr((byte) 4,
                  enId,
                  (byte) 11) == 1) {
               damTaken += (damTaken);
            }
            short newHP = (short) (context.frameSet.getAttr(uKind, uId, (byte) 3) - damTaken);

            context.frameSet.setAttr(uKind, uId, (byte) 3, newHP);

            if (context.frameSet.getAttr(uKind, uId, (byte) 3) > 0) {
               applyAction(uKind, uId, (byte) 1);
            } else {
               context.frameSet.setAttr(uKind, uId, (byte) 3, (short) 0);
               applyAction(uKind, uId, (byte) 2);
               // For kind 42, recordKill receives 0 as the state rather than the hitting entity's
               // state.
               GameState.player.addWeaponUse(42, 0);
               GameState.playerStats.getStats(WeaponController.playerId)[142]++;
            }
         } else {
            context.frameSet.spawnEntity((byte) 6,
                  (short) 18,
                  (byte) 2,
                  (byte) 0,
                  (short) context.frameSet.getX((byte) 4, enId),
                  (short) context.frameSet.getY((byte) 4, enId),
                  (short) 0);

            short damTaken = context.frameSet.getAttr((byte) 4, enId, (byte) 8);
            if (context.frameSet.getAttr((byte) 4,
                  enId,
                  (byte) 11) == 1) {
               damTaken += (damTaken);
            }
            short newHP = (short) (context.frameSet.getAttr(uKind, uId, (byte) 3) - damTaken);

            context.frameSet.setAttr(uKind, uId, (byte) 3, newHP);

            if (context.frameSet.getAttr(uKind, uId, (byte) 3) > 0) {
               applyAction(uKind, uId, (byte) 1);
            } else {
               context.frameSet.setAttr(uKind, uId, (byte) 3, (short) 0);
               applyAction(uKind, uId, (byte) 2);
               GameState.playerStats.getStats(WeaponController.playerId)[142]++;
            }
         }
      } else if (context.frameSet.getKind((byte) 4, enId) == 55) {
         // Kind 55 picks only the effect by unit kind, then applies one damage rule to every unit,
         // listed or not.
         if (context.frameSet.getKind(uKind, uId) == 1
               || context.frameSet.getKind(uKind, uId) == 2
               || context.frameSet.getKind(uKind, uId) == 4
               || context.frameSet.getKind(uKind, uId) == 5
               || (context.frameSet.getKind(uKind,
                     uId) >= 24 && context.frameSet.getKind(uKind,
                           uId) <= 31)) {
            context.viewport.startShake(context.viewport.SHAKE_RANDOM, (byte) 0, (byte) 5, (short) 5);
            context.frameSet.spawnEntity((byte) 6,
                  (short) 0,
                  (byte) 15,
                  (byte) 0,
                  (short) context.frameSet.getX(uKind, uId),
                  (short) (context.frameSet.getY(uKind, uId) - 20),
                  (short) 0);
         } else {
            context.frameSet.spawnEntity((byte) 6,
                  (short) 18,
                  (byte) 2,
                  (byte) 0,
                  (short) context.frameSet.getX((byte) 4, enId),
                  (short) context.frameSet.getY((byte) 4, enId),
                  (short) 0);
         }

         // fixed damage, doubled when boosted
         short damage = 15;
         if (GameState.player.holding) {
            damage = 30;
         }

         // Attribute 11 stacks on the boost. The base 15 becomes 30 when boosted, and a boosted
         // hit with attribute 11 deals 60. The entity's attribute 8 plays no part here.
         if (context.frameSet.getAttr((byte) 4,
               enId,
               (byte) 11) == 1) {
            damage += (damage);
         }

         short newHP = (short) (context.frameSet.getAttr(uKind, uId, (byte) 3) - damage);

         context.frameSet.setAttr(uKind, uId, (byte) 3, newHP);

         if (context.frameSet.getAttr(uKind, uId, (byte) 3) > 0) {
            // A surviving unit gets applyAction 0, as with kind 41. Every defeat, whatever the
            // unit kind, is passed to recordKill(55, 0).
            applyAction(uKind, uId, (byte) 0);
         } else {
            context.frameSet.setAttr(uKind, uId, (byte) 3, (short) 0);
            applyAction(uKind, uId, (byte) 2);
            GameState.player.addWeaponUse(55, 0);
            GameState.playerStats.getStats(WeaponController.playerId)[142]++;
         }
      }
   }

/*
 * Drives how units react and runs small spawn sequences on a shared scene. applyAction switches on
 * an entity's category, its type and its third argument, and sets state field 0, animation, facing
 * and counters through context.frameSet; some branches also end the round through GameState and the
 * viewport's panels. tilesAround and tileAt turn positions into tile numbers: they take the
 * distance from the viewport offset, divide it by 128 and read directionTable. recordSlot files an
 * entity into up to four distinct rows of cellGrid, using cooldowns as the fill count of each row.
 * clearMarkers and animate are polled steps gated by dirty and animating: clearMarkers spawns one
 * pair and clears its flag, while animate moves frameCount on by one per call and spawns widening
 * pairs on odd frames.
 */
// Handles the per-type unit actions, slot bookkeeping, tile lookups and the marker and effect steps.

    /**
     * Reacts to one call for an entity. Category 1 branches on the entity's type, category 10
     * handles only type 39, and other categories do nothing. The third argument picks the step: 0
     * and 1 are intermediate steps, and any other value is the ending step. For types 24 to 31,
     * the ending step sets field 0 to 3, resets bestIndex and limit, and hands back one unit of
     * field 4 on the category-7 entity whose index sits in field 5.
     */
    public void applyAction(byte category, short idx, byte step) {
        if (category == 1) {
            // category is already 1 here, so typeOf(category, idx) and the later typeOf((byte) 1,
            // idx) read the same entity.
            if (context.frameSet.typeOf(category, idx) == 24) {
                // Field 0 is set to 1 before the step is chosen; the ending step then overwrites
                // it with 3.
                context.frameSet.setValue(category, idx, (byte) 0, (short) 1);
                // Step 0 turns the unit based on stateOf(layerCount, mapId): state 1 gives facing
                // 0, state 0 gives 1, state 2 gives 3 and anything else gives 2, and animation 2
                // follows.
                if (step == 0) {
                    if (context.frameSet.stateOf(context.layerCount, context.mapId) == 1) {
                        context.frameSet.setFacing(category, idx, (byte) 0);
                    } else if (context.frameSet.stateOf(context.layerCount, context.mapId) == 0) {
                        context.frameSet.setFacing(category, idx, (byte) 1);
                    } else if (context.frameSet.stateOf(context.layerCount, context.mapId) == 2) {
                        context.frameSet.setFacing(category, idx, (byte) 3);
                    } else {
                        context.frameSet.setFacing(category, idx, (byte) 2);
                    }
                    context.frameSet.setAnimation(category, idx, (byte) 2);
                } else if (step == 1) {
                    context.frameSet.setAnimation(category, idx, (byte) 3);
                } else {
                    // Ending step for type 24: animation 4, field 0 becomes 3, and the shared
                    // search values go back to -1 and 999.
                    context.frameSet.setAnimation(category, idx, (byte) 4);
                    context.frameSet.setValue((byte) 1, idx, (byte) 0, (short) 3);
                    bestIndex = -1;
                    limit = 999;
                    // Free one place at the linked entity
                    if (context.frameSet.getValue((byte) 1, idx, (byte) 5) != 0) {
                        // A field 5 value of 0 means there is no link. Otherwise field 4 of that
                        // category-7 entity drops by one. Example: link 3 with field 4 equal to 2
                        // leaves it at 1, and a field 4 already at 0 becomes -1.
                        short ft = (short) (context.frameSet.getValue((byte) 7,
                                context.frameSet.getValue((byte) 1, idx, (byte) 5), (byte) 4) - 1);
                        context.frameSet.setValue((byte) 7,
                                context.frameSet.getValue((byte) 1, idx, (byte) 5),
                                (byte) 4,
                                ft);
                    }
                }
            } else if (context.frameSet.typeOf((byte) 1, idx) == 25) {
                // Type 25 follows exactly the steps of type 24, with the same state-to-facing
                // mapping.
                context.frameSet.setValue((byte) 1, idx, (byte) 0, (short) 1);
                if (step == 0) {
                    if (context.frameSet.stateOf(context.layerCount, context.mapId) == 1) {
                        context.frameSet.setFacing((byte) 1, idx, (byte) 0);
                    } else if (context.frameSet.stateOf(context.layerCount, context.mapId) == 0) {
                        context.frameSet.setFacing((byte) 1, idx, (byte) 1);
                    } else if (context.frameSet.stateOf(context.layerCount, context.mapId) == 2) {
                        context.frameSet.setFacing((byte) 1, idx, (byte) 3);
                    } else {
                        context.frameSet.setFacing((byte) 1, idx, (byte) 2);
                    }
                    context.frameSet.setAnimation((byte) 1, idx, (byte) 2);
                } else if (step == 1) {
                    context.frameSet.setAnimation((byte) 1, idx, (byte) 3);
                } else {
                    context.frameSet.setAnimation((byte) 1, idx, (byte) 4);
                    context.frameSet.setValue((byte) 1, idx, (byte) 0, (short) 3);
                    bestIndex = -1;
                    limit = 999;

                    if (context.frameSet.getValue((byte) 1, idx, (byte) 5) != 0) {
                        short ft = (short) (context.frameSet.getValue((byte) 7,
                                context.frameSet.getValue((byte) 1, idx, (byte) 5), (byte) 4) - 1);
                        context.frameSet.setValue((byte) 7,
                                context.frameSet.getValue((byte) 1, idx, (byte) 5),
                                (byte) 4,
                                ft);
                    }
                }
            } else if (context.frameSet.typeOf((byte) 1, idx) == 26) {
                // Type 26 ignores step 0 and never sets field 0 to 1. Step 1 only starts animation
                // 2, and the ending step uses animation 3.
                if (step != 0) {
                    if (step == 1) {
                        context.frameSet.setAnimation((byte) 1, idx, (byte) 2);
                    } else {
                        context.frameSet.setAnimation((byte) 1, idx, (byte) 3);
                        context.frameSet.setValue((byte) 1, idx, (byte) 0, (short) 3);
                        bestIndex = -1;
                        limit = 999;

                        if (context.frameSet.getValue((byte) 1, idx, (byte) 5) != 0) {
                            short ft = (short) (context.frameSet.getValue((byte) 7,
                                    context.frameSet.getValue((byte) 1, idx, (byte) 5), (byte) 4) - 1);
                            context.frameSet.setValue((byte) 7,
                                    context.frameSet.getValue((byte) 1, idx, (byte) 5),
                                    (byte) 4,
                                    ft);
                        }
                    }
                }
            } else if (context.frameSet.typeOf((byte) 1, idx) == 27) {
                // Type 27 sets field 0 to 1 on every step, and steps 0 and 1 both start animation
                // 2.
                context.frameSet.setValue((byte) 1, idx, (byte) 0, (short) 1);
                if (step == 0) {
                    context.frameSet.setAnimation((byte) 1, idx, (byte) 2);
                } else if (step == 1) {
                    context.frameSet.setAnimation((byte) 1, idx, (byte) 2);
                } else {
                    context.frameSet.setAnimation((byte) 1, idx, (byte) 3);
                    context.frameSet.setValue((byte) 1, idx, (byte) 0, (short) 3);
                    bestIndex = -1;
                    limit = 999;

                    if (context.frameSet.getValue((byte) 1, idx, (byte) 5) != 0) {
                        short ft = (short) (context.frameSet.getValue((byte) 7,
                                context.frameSet.getValue((byte) 1, idx, (byte) 5), (byte) 4) - 1);
                        context.frameSet.setValue((byte) 7,
                                context.frameSet.getValue((byte) 1, idx, (byte) 5),
                                (byte) 4,
                                ft);
                    }
                }
            } else if (context.frameSet.typeOf((byte) 1, idx) == 28) {
                // Type 28 ignores step 0. Only step 1 sets field 0 to 1 and starts animation 4,
                // and the ending step uses animation 6.
                if (step != 0) {
                    if (step == 1) {
                        context.frameSet.setValue((byte) 1, idx, (byte) 0, (short) 1);
                        context.frameSet.setAnimation((byte) 1, idx, (byte) 4);
                    } else {
                        context.frameSet.setAnimation((byte) 1, idx, (byte) 6);
                        context.frameSet.setValue((byte) 1, idx, (byte) 0, (short) 3);
                        bestIndex = -1;
                        limit = 999;

                        if (context.frameSet.getValue((byte) 1, idx, (byte) 5) != 0) {
                            short ft = (short) (context.frameSet.getValue((byte) 7,
                                    context.frameSet.getValue((byte) 1, idx, (byte) 5), (byte) 4) - 1);
                            context.frameSet.setValue((byte) 7,
                                    context.frameSet.getValue((byte) 1, idx, (byte) 5),
                                    (byte) 4,
                                    ft);
                        }
                    }
                }
            } else if (context.frameSet.typeOf((byte) 1, idx) == 30) {
                // Type 30 changes only the animation on steps 0 and 1, leaving field 0 as it was.
                if (step == 0) {
                    context.frameSet.setAnimation((byte) 1, idx, (byte) 2);
                } else if (step == 1) {
                    context.frameSet.setAnimation((byte) 1, idx, (byte) 3);
                } else {
                    context.frameSet.setAnimation((byte) 1, idx, (byte) 4);
                    context.frameSet.setValue((byte) 1, idx, (byte) 0, (short) 3);
                    bestIndex = -1;
                    limit = 999;

                    if (context.frameSet.getValue((byte) 1, idx, (byte) 5) != 0) {
                        short ft = (short) (context.frameSet.getValue((byte) 7,
                                context.frameSet.getValue((byte) 1, idx, (byte) 5), (byte) 4) - 1);
                        context.frameSet.setValue((byte) 7,
                                context.frameSet.getValue((byte) 1, idx, (byte) 5),
                                (byte) 4,
                                ft);
                    }
                }
            } else if (context.frameSet.typeOf((byte) 1, idx) == 31) {
                // Type 31 matches type 27 except for step 1, which starts animation 3.
                context.frameSet.setValue((byte) 1, idx, (byte) 0, (short) 1);
                if (step == 0) {
                    context.frameSet.setAnimation((byte) 1, idx, (byte) 2);
                } else if (step == 1) {
                    context.frameSet.setAnimation((byte) 1, idx, (byte) 3);
                } else {
                    context.frameSet.setAnimation((byte) 1, idx, (byte) 4);
                    context.frameSet.setValue((byte) 1, idx, (byte) 0, (short) 3);
                    bestIndex = -1;
                    limit = 999;

                    if (context.frameSet.getValue((byte) 1, idx, (byte) 5) != 0) {
                        short ft = (short) (context.frameSet.getValue((byte) 7,
                                context.frameSet.getValue((byte) 1, idx, (byte) 5), (byte) 4) - 1);
                        context.frameSet.setValue((byte) 7,
                                context.frameSet.getValue((byte) 1, idx, (byte) 5),
                                (byte) 4,
                                ft);
                    }
                }
            } else if (context.frameSet.typeOf(category, idx) == 33) {
                // Type 33's ending step marks it with field 0 = 3 and animation 3, records a kill
                // with field 2 as the first argument, and switches it to mode 1. Steps 0 and 1
                // instead clear field 7 and set field 0 to 2.
                if (step != 0 && step != 1) {
                    context.frameSet.setValue(category, idx, (byte) 0, (short) 3);
                    context.frameSet.setAnimation(category, idx, (byte) 3);
                    GameState.recordKill(context.frameSet.getValue((byte) 1, idx, (byte) 2), 33);
                    // The dialog panel opens only when the viewport has nothing queued and nothing
                    // active; otherwise this call does not open it.
                    if (context.viewport.queueSize() == 0 && context.viewport.activeCount() == 0) {
                        context.viewport.startShake(context.viewport.SHAKE_RANDOM, (byte) 0, (byte) 8, (short) 16);
                    }
                    context.frameSet.setPartType(category, idx, (byte) 1);
                } else {
                    context.frameSet.setValue(category, idx, (byte) 7, (short) 0);
                    context.frameSet.setValue(category, idx, (byte) 0, (short) 2);
                }
            } else if (context.frameSet.typeOf(category, idx) == 36) {
                // Type 36 ignores the step argument and moves its animation forward: 0 to 1, 3 to
                // 4, 6 to 7. Any other animation is left alone. Example: animation 3 becomes 4,
                // and a second call leaves 4 as it is.
                if (context.frameSet.getAnimation(category, idx) == 0) {
                    context.frameSet.setAnimation(category, idx, (byte) 1);
                } else if (context.frameSet.getAnimation(category, idx) == 3) {
                    context.frameSet.setAnimation(category, idx, (byte) 4);
                } else if (context.frameSet.getAnimation(category, idx) == 6) {
                    context.frameSet.setAnimation(category, idx, (byte) 7);
                }
            } else if (context.frameSet.typeOf(category, idx) == 45) {
                // Type 45 never touches field 0 and has no linked-count step; only its ending step
                // resets bestIndex and limit.
                if (step != 0 && step != 1) {
                    context.frameSet.setAnimation(category, idx, (byte) 3);
                    bestIndex = -1;
                    limit = 999;
                } else {
                    context.frameSet.setAnimation(category, idx, (byte) 2);
                }
            } else if (context.frameSet.typeOf(category, idx) == 19) {
                // Type 19 adds one to field 7 of the category-0 entity whose index is in its own
                // field 5, then removes itself. The index is read from the entity being removed,
                // so the update must come before remove.
                short nthArt = context.frameSet.getValue((byte) 0,
                        context.frameSet.getValue(category, idx, (byte) 5), (byte) 7);
                context.frameSet.setValue((byte) 0, context.frameSet.getValue(category, idx, (byte) 5),
                        (byte) 7, (short) (nthArt + 1));
                context.frameSet.remove(category, idx);
            } else if (context.frameSet.typeOf(category, idx) == 21) {
                // Type 21 does the same increment as type 19, but it stays and switches to
                // animation 1.
                short nthArt = context.frameSet.getValue((byte) 0,
                        context.frameSet.getValue(category, idx, (byte) 5), (byte) 7);
                context.frameSet.setValue((byte) 0, context.frameSet.getValue(category, idx, (byte) 5),
                        (byte) 7, (short) (nthArt + 1));
                context.frameSet.setAnimation(category, idx, (byte) 1);
            } else if (context.frameSet.typeOf(category, idx) == 48) {
                // Type 48 sets field 0 to 1 on every step. Its ending step picks animation 2 if
                // the current animation is 0, and 3 for any other.
                context.frameSet.setValue(category, idx, (byte) 0, (short) 1);
                if (step != 0 && step != 1) {
                    if (context.frameSet.getAnimation(category, idx) == 0) {
                        context.frameSet.setAnimation(category, idx, (byte) 2);
                    } else {
                        context.frameSet.setAnimation(category, idx, (byte) 3);
                    }
                    bestIndex = -1;
                    limit = 999;
                }
            } else if (context.frameSet.typeOf((byte) 1, idx) == 1) {
                // Type 1 does nothing on step 0. Step 1 sets field 0 to 2, clears field 7 and
                // starts animation 7.
                if (step != 0) {
                    if (step == 1) {
                        context.frameSet.setValue((byte) 1, idx, (byte) 0, (short) 2);
                        context.frameSet.setValue((byte) 1, idx, (byte) 7, (short) 0);
                        context.frameSet.setAnimation((byte) 1, idx, (byte) 7);
                    } else {
                        // Ending step for type 1: the last animation call leaves it on 7 with
                        // field 0 at 3. Then a kill is recorded, the shared search values are
                        // reset and GameState.reset2 runs.
                        context.frameSet.setAnimation((byte) 1, idx, (byte) 2);
                        context.frameSet.setValue((byte) 1, idx, (byte) 0, (short) 3);
                        context.frameSet.setAnimation((byte) 1, idx, (byte) 7);
                        GameState.recordKill(context.frameSet.getValue((byte) 1, idx, (byte) 2), 1);
                        bestIndex = -1;
                        limit = 999;

                        GameState.reset2();
                        // On level 47 the unit is finished through frameSet instead of moving the
                        // game to state 4; both paths still try to open the message panel below.
                        if (context.viewport.levelId() != 47) {
                            GameState.setState((byte) 4);
                        } else {
                            context.frameSet.expireSprite((byte) 1, idx);
                        }
                        if (context.viewport.queueSize() == 0 && context.viewport.activeCount() == 0) {
                            context.viewport.startShake(context.viewport.SHAKE_FADE, (byte) 0, (byte) 5, (short) 0);
                        }
                    }
                }
            } else if (context.frameSet.typeOf((byte) 1, idx) == 2) {
                // Type 2 uses its own field 0 values: 10 with animation 3 on the ending step, and
                // 9 with animation 2 on steps 0 and 1.
                if (step != 0 && step != 1) {
                    context.frameSet.setValue((byte) 1, idx, (byte) 0, (short) 10);
                    context.frameSet.setAnimation((byte) 1, idx, (byte) 3);
                    GameState.recordKill(context.frameSet.getValue((byte) 1, idx, (byte) 2), 2);
                    bestIndex = -1;
                    limit = 999;

                    // reset2 runs before setState(4), the same order used for types 1, 3, 4 and 5.
                    GameState.reset2();
                    GameState.setState((byte) 4);
                    if (context.viewport.queueSize() == 0 && context.viewport.activeCount() == 0) {
                        context.viewport.startShake(context.viewport.SHAKE_FADE, (byte) 0, (byte) 5, (short) 0);
                    }
                } else {
                    context.frameSet.setValue((byte) 1, idx, (byte) 0, (short) 9);
                    context.frameSet.setAnimation((byte) 1, idx, (byte) 2);
                }
            } else if (context.frameSet.typeOf((byte) 1, idx) == 3) {
                // Type 3 records the kill on any level, but level 33 skips the reset, the state
                // change and the message. Field 9 is set to 1 either way.
                if (step != 0 && step != 1) {
                    GameState.recordKill(context.frameSet.getValue((byte) 1, idx, (byte) 2), 3);
                    bestIndex = -1;
                    limit = 999;

                    if (context.viewport.levelId() != 33) {
                        GameState.reset2();
                        GameState.setState((byte) 4);
                        // Here the message panel is opened without first reading the viewport's
                        // queue size or active count.
                        context.viewport.startShake(context.viewport.SHAKE_FADE, (byte) 0, (byte) 5, (short) 0);
                    }
                    context.frameSet.setValue((byte) 1, idx, (byte) 9, (short) 1);
                }
            } else if (context.frameSet.typeOf((byte) 1, idx) == 4) {
                // Outside level 69, type 4 ends the round like type 3, but it sets field 9 before
                // the reset and opens the panel only when the viewport is idle.
                if (step != 0 && step != 1) {
                    GameState.recordKill(context.frameSet.getValue((byte) 1, idx, (byte) 2), 4);
                    bestIndex = -1;
                    limit = 999;

                    if (context.viewport.levelId() != 69) {
                        context.frameSet.setValue((byte) 1, idx, (byte) 9, (short) 1);
                        GameState.reset2();
                        GameState.setState((byte) 4);
                        if (context.viewport.queueSize() == 0 && context.viewport.activeCount() == 0) {
                            context.viewport.startShake(context.viewport.SHAKE_FADE, (byte) 0, (byte) 5, (short) 0);
                        }
                    } else {
                        // On level 69 the unit only raises its own field 10 flag, and the round
                        // ends only through the pair check below.
                        context.frameSet.setValue((byte) 1, idx, (byte) 10, (short) 1);

                        // Only finish once both units 0 and 1 have reached this point
                        if (context.frameSet.getValue((byte) 1, (short) 0, (byte) 10) == 1
                                && context.frameSet.getValue((byte) 1, (short) 1, (byte) 10) == 1) {
                            // Units 0 and 1 may arrive in either order: the first only raises its
                            // flag, and the second call finds both flags at 1 and sets field 9 on
                            // both. A unit at any other index raises a flag that this check never
                            // reads.
                            context.frameSet.setValue((byte) 1, (short) 0, (byte) 9, (short) 1);
                            context.frameSet.setValue((byte) 1, (short) 1, (byte) 9, (short) 1);

                            GameState.reset2();
                            GameState.setState((byte) 4);

                            if (context.viewport.queueSize() == 0 && context.viewport.activeCount() == 0) {
                                context.viewport.startShake(context.viewport.SHAKE_FADE, (byte) 0, (byte) 5, (short) 0);
                            }
                        }
                    }
                }
            } else if (context.frameSet.typeOf((byte) 1, idx) == 5 && step != 0 && step != 1) {
                // The step test is part of the branch condition, so steps 0 and 1 do nothing for
                // type 5. Its ending step records the kill and ends the round without changing any
                // of the unit's own fields.
                GameState.recordKill(context.frameSet.getValue((byte) 1, idx, (byte) 2), 5);
                bestIndex = -1;
                limit = 999;

                GameState.reset2();
                GameState.setState((byte) 4);
                if (context.viewport.queueSize() == 0 && context.viewport.activeCount() == 0) {
                    context.viewport.startShake(context.viewport.SHAKE_FADE, (byte) 0, (byte) 5, (short) 0);
                }
            }
        } else if (category == 10 && context.frameSet.typeOf(category, idx) == 39 && step != 0 && step != 1) {
            // Category 10 entities of type 39 are removed on the ending step; other category 10
            // types, and other steps, do nothing.
            context.frameSet.remove(category, idx);
        }
    }

    /**
     * Files enemy under each distinct tile among the four in tiles, so a box lying over a single
     * tile is written once, not four times. Each write goes to column cooldowns[t] of row t, then
     * advances that count. Example: tiles {2, 2, 3, 2} writes only into rows 2 and 3, and each of
     * those counts goes up by one. tiles needs at least four entries, and writing to a full row
     * throws ArrayIndexOutOfBoundsException.
     */
    public void recordSlot(byte[] tiles, short enemy) {
        cellGrid[tiles[0]][cooldowns[tiles[0]]] = enemy;
        cooldowns[tiles[0]]++;
        // Each later corner is written only if it differs from every earlier one. This keeps one
        // entry per tile even when repeated tiles are not next to each other.
        if (tiles[1] != tiles[0]) {
            cellGrid[tiles[1]][cooldowns[tiles[1]]] = enemy;
            cooldowns[tiles[1]]++;
        }
        if (tiles[2] != tiles[1] && tiles[2] != tiles[0]) {
            cellGrid[tiles[2]][cooldowns[tiles[2]]] = enemy;
            cooldowns[tiles[2]]++;
        }
        if (tiles[3] != tiles[2] && tiles[3] != tiles[1] &&
                tiles[3] != tiles[0]) {
            cellGrid[tiles[3]][cooldowns[tiles[3]]] = enemy;
            cooldowns[tiles[3]]++;
        }
    }

    /**
     * Returns the tiles under the four corners of the entity's box, in the order top-left,
     * bottom-left, top-right, bottom-right. Each corner's distance from the viewport offset is
     * shifted right by 7 (divided by 128) to get a row or column of directionTable. Example: box x
     * 300, width 100 and offsetX 40 give dX1 260 and dX2 360, which both map to column 2.
     */
    public byte[] tilesAround(byte category, short idx) {
        byte[] tiles = new byte[4];
        // The box is always read for index 0 of the entity's box data.
        byte box = 0;

        short originX = context.frameSet.getBoxX(category, idx, box);
        short originY = context.frameSet.getBoxY(category, idx, box);
        short width = context.frameSet.getBoxWidth(category, idx, box);
        short height = context.frameSet.getBoxHeight(category, idx, box);

        // A zero in any of x, y, width or height, for example a box at x 0, takes the fallback, so
        // all four corners report tile 6.
        if (originX != 0 && originY != 0 && width != 0 && height != 0) {
            // Top-left
            short dX1 = (short) MathUtil.absValue(originX - context.viewport.offsetX());
            // Distances are absolute values, so points the same distance either side of the offset
            // map to the same row or column.
            short dY1 = (short) MathUtil.absValue(originY - context.viewport.offsetY());

            // Bottom-right
            short dX2 = (short) MathUtil.absValue((originX + width) - context.viewport.offsetX());
            short dY2 = (short) MathUtil.absValue((originY + height) - context.viewport.offsetY());

            // Tiles under the four corners of the box
            tiles[0] = directionTable[dY1 >> 7][dX1 >> 7];
            tiles[1] = directionTable[dY2 >> 7][dX1 >> 7];
            tiles[2] = directionTable[dY1 >> 7][dX2 >> 7];
            tiles[3] = directionTable[dY2 >> 7][dX2 >> 7];
        } else {
            // Fall back to tile 6 when any part of the box is zero
            tiles[0] = 6;
            tiles[1] = 6;
            tiles[2] = 6;
            tiles[3] = 6;
        }

        return tiles;
    }

    /**
     * Uses the same lookup as tilesAround, but for the unit's position rather than its box.
     * Example: posX 500 with offsetX 100 gives 400 >> 7 = column 3, and posY 90 with offsetY 10
     * gives 80 >> 7 = row 0.
     */
    public byte tileAt(byte faction, short idx) {
        // Distance of the unit from the viewport origin
        short x = (short) MathUtil.absValue(context.frameSet.getX(faction, idx) - context.viewport.offsetX());
        short y = (short) MathUtil.absValue(context.frameSet.getY(faction, idx) - context.viewport.offsetY());

        return directionTable[y >> 7][x >> 7];
    }

    /**
     * Runs only while dirty is set. It spawns two category-5 entities 25 either side of (baseCol,
     * baseY): along X when corner is 0 or 1, along Y when it is 2 or 3. Example: baseCol 100,
     * baseY 40 and corner 1 give spawns at (75, 40) and (125, 40). Any other corner value puts
     * both at the same point.
     */
    public void clearMarkers() {
        if (!dirty) return;
        if (dirty) {
            context.frameSet.spawn((byte) 5, (short) 0, (byte) 0, (byte) 0,
                    (short) (baseCol - (corner == 1 || corner == 0 ? 25 : 0)),
                    (short) (baseY - (corner == 2 || corner == 3 ? 25 : 0)),
                    (short) 0);
            context.frameSet.spawn((byte) 5, (short) 0, (byte) 0, (byte) 0,
                    (short) (baseCol + (corner == 1 || corner == 0 ? 25 : 0)),
                    (short) (baseY + (corner == 2 || corner == 3 ? 25 : 0)),
                    (short) 0);
            // Clearing dirty right after spawning means each setting of the flag produces exactly
            // one pair; cooldown is zeroed at the same time.
            cooldown = 0;
            dirty = false;
        }
    }

    /**
     * Advances one frame per call while animating is set. Frames 1, 3 and 5 spawn two category-4
     * effects at 25, 75 and 125 either side of (originX, colOffset), along the axis chosen by
     * facing. Frames 2 and 4 spawn nothing, and the call that reaches frame 6 stops the sequence.
     */
    public void animate() {
        if (!animating) return;
        if (animating) {
            frameCount++;
            // Frames 1, 3 and 5 spawn a pair of effects further out on each side
            if (frameCount == 0x1) {
                // Each effect gets quality in field 11, and in field 8 the value e69 + (e126 == 0
                // ? 0 : e69 >> e126), where eN is entry N of the player's stats array. Example:
                // e69 40 and e126 2 give 40 + 10 = 50, and e126 0 gives 40.
                short unit1 = context.frameSet.spawn((byte) 4, (short) 0, (byte) 1, (byte) 0,
                        (short) (originX - (facing == 1 || facing == 0 ? 25 : 0)),
                        (short) (colOffset - (facing == 2 || facing == 3 ? 25 : 0)),
                        (short) 0);
                context.frameSet.setValue((byte) 4, unit1, (byte) 11, quality);
                context.frameSet.setValue((byte) 4, unit1, (byte) 8, (short) (GameState.playerStats.getStats(WeaponController.playerId)[69] + ((GameState.playerStats.getStats(WeaponController.playerId)[126] == 0) ? 0 : (GameState.playerStats.getStats(WeaponController.playerId)[69] >> (GameState.playerStats.getStats(WeaponController.playerId)[126])))));

                // The second effect mirrors the first across the centre; facing 0 with originX 200
                // places the pair at x 175 and 225.
                short unit2 = context.frameSet.spawn((byte) 4, (short) 0, (byte) 1, (byte) 0,
                        (short) (originX + (facing == 1 || facing == 0 ? 25 : 0)),
                        (short) (colOffset + (facing == 2 || facing == 3 ? 25 : 0)),
                        (short) 0);
                context.frameSet.setValue((byte) 4, unit2, (byte) 11, quality);
                context.frameSet.setValue((byte) 4, unit2, (byte) 8, (short) (GameState.playerStats.getStats(WeaponController.playerId)[69] + ((GameState.playerStats.getStats(WeaponController.playerId)[126] == 0) ? 0 : (GameState.playerStats.getStats(WeaponController.playerId)[69] >> (GameState.playerStats.getStats(WeaponController.playerId)[126])))));

                // Stats entry 68 equal to 1 or 2 ends the sequence right after the first pair, so
                // later frames never spawn and frameCount restarts from 0.
                if (GameState.playerStats.getStats(WeaponController.playerId)[68] == 1 || GameState.playerStats.getStats(WeaponController.playerId)[68] == 2) {
                    frameCount = 0;
                    animating = false;
                }
            } else if (frameCount == 0x3) {
                // Frame 3 repeats the pair 75 out; facing 2 with colOffset 300 places the effects
                // at y 225 and 375.
                short unit1 = context.frameSet.spawn((byte) 4, (short) 0, (byte) 1, (byte) 0,
                        (short) (originX - (facing == 1 || facing == 0 ? 75 : 0)),
                        (short) (colOffset - (facing == 2 || facing == 3 ? 75 : 0)),
                        (short) 0);
                context.frameSet.setValue((byte) 4, unit1, (byte) 11, quality);
                context.frameSet.setValue((byte) 4, unit1, (byte) 8, (short) (GameState.playerStats.getStats(WeaponController.playerId)[69] + ((GameState.playerStats.getStats(WeaponController.playerId)[126] == 0) ? 0 : (GameState.playerStats.getStats(WeaponController.playerId)[69] >> (GameState.playerStats.getStats(WeaponController.playerId)[126])))));

                short unit2 = context.frameSet.spawn((byte) 4, (short) 0, (byte) 1, (byte) 0,
                        (short) (originX + (facing == 1 || facing == 0 ? 75 : 0)),
                        (short) (colOffset + (facing == 2 || facing == 3 ? 75 : 0)),
                        (short) 0);
                context.frameSet.setValue((byte) 4, unit2, (byte) 11, quality);
                context.frameSet.setValue((byte) 4, unit2, (byte) 8, (short) (GameState.playerStats.getStats(WeaponController.playerId)[69] + ((GameState.playerStats.getStats(WeaponController.playerId)[126] == 0) ? 0 : (GameState.playerStats.getStats(WeaponController.playerId)[69] >> (GameState.playerStats.getStats(WeaponController.playerId)[126])))));

                // Entry 68 equal to 3 or 4 stops after the second pair; any other value lets the
                // sequence go on to frame 5.
                if (GameState.playerStats.getStats(WeaponController.playerId)[68] == 3 || GameState.playerStats.getStats(WeaponController.playerId)[68] == 4) {
                    frameCount = 0;
                    animating = false;
                }

            } else if (frameCount == 0x5) {
                // The outermost pair sits 125 from the centre and never stops the sequence itself;
                // the following call does that.
                short unit1 = context.frameSet.spawn((byte) 4, (short) 0, (byte) 1, (byte) 0,
                        (short) (originX - (facing == 1 || facing == 0 ? 125 : 0)),
                        (short) (colOffset - (facing == 2 || facing == 3 ? 125 : 0)),
                        (short) 0);
                context.frameSet.setValue((byte) 4, unit1, (byte) 11, quality);
                context.frameSet.setValue((byte) 4, unit1, (byte) 8, (short) (GameState.playerStats.getStats(WeaponController.playerId)[69] + ((GameState.playerStats.getStats(WeaponController.playerId)[126] == 0) ? 0 : (GameState.playerStats.getStats(WeaponController.playerId)[69] >> (GameState.playerStats.getStats(WeaponController.playerId)[126])))));

                short unit2 = context.frameSet.spawn((byte) 4, (short) 0, (byte) 1, (byte) 0,
                        (short) (originX + (facing == 1 || facing == 0 ? 125 : 0)),
                        (short) (colOffset + (facing == 2 || facing == 3 ? 125 : 0)),
                        (short) 0);
                context.frameSet.setValue((byte) 4, unit2, (byte) 11, quality);
                context.frameSet.setValue((byte) 4, unit2, (byte) 8, (short) (GameState.playerStats.getStats(WeaponController.playerId)[69] + ((GameState.playerStats.getStats(WeaponController.playerId)[126] == 0) ? 0 : (GameState.playerStats.getStats(WeaponController.playerId)[69] >> (GameState.playerStats.getStats(WeaponController.playerId)[126])))));

            } else if (this.frameCount > 5) {
                // Reached on the call after frame 5, when frameCount is 6. It resets the counter,
                // so the next sequence starts again at frame 1 once animating is set.
                frameCount = 0;
                animating = false;
            }
        }
    }

    /**
     * Per-frame step that GameState calls at the start of each paint: it empties the cell counts
     * that recordSlot fills, then runs the clearMarkers and animate steps once.
     */
    public void update() {
        clearCooldowns();
        clearMarkers();
        animate();
    }

/*
 * Serves as the animation listener for a GameScene. The scene's frame set holds each entity's
 * position, direction, boxes and numbered params, and every callback here reads or writes them by
 * a (type, index) pair. canEnter and canLeave route each entity to a handler chosen by its layer
 * type. onEnter seeds params from per-slot tables and may acquire a playerStats handle, which
 * onExit releases. The two paint hooks draw bars, rings and sprites around entities, while
 * geometry helpers work out cones, facings, box overlaps and viewport edges. updateBestTarget
 * keeps one nearest target in two static fields that every instance shares.
 */
/**
 * Every method goes through context without a null check, so context must be assigned before the
 * scene delivers any callback.
 */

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
            if (GameState.player.pendingRefill || GameState.player.cutsceneFlag) {
                inCone = 1;
            }
            else if (GameState.player.specialOn) {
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
            if (GameState.player.pendingRefill || GameState.player.cutsceneFlag) {
                inCone = 1;
            }
            else if (GameState.player.specialOn) {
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
            if (GameState.player.pendingRefill || GameState.player.cutsceneFlag) {
                inCone = 1;
            }
            else if (GameState.player.specialOn) {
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
            if (GameState.player.pendingRefill || GameState.player.cutsceneFlag) {
                inCone = 1;
            }
            else if (GameState.player.specialOn) {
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
        // when no target is held, so ties keep the earlier one. The held target refreshes limit
        // with its current distance, so later candidates are measured against where it is now.
        if (inCone != 0) {
            if (UnitController2.limit > dx + dy || UnitController2.bestIndex == -1 || UnitController2.bestIndex == index) {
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
                offsets[1] = (short)this.context.viewport.getViewHeight();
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
                offsets[0] = (short)this.context.viewport.getViewWidth();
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
            if (GameState.player.pendingRefill) {
                // The number shown is param 3 of the layer-0 entity at player.lockTargetIndex. It
                // is drawn at this entity's screen position.
                painter.drawNumber(this.context.frameSet.getParam((byte)0, GameState.player.angleOffset, (byte)3), GameState.fontImage, 0, 7, 9, this.context.viewport.toScreenX(this.context.frameSet.getX(type, index)), this.context.viewport.toScreenY(this.context.frameSet.getY(type, index)), 17);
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
            if (this.context.viewport.getSceneId() != 2 && this.context.viewport.getSceneId() != 66) {
                this.context.spriteBanks.getEntry(GameState.yzIndex).drawFrame(painter, 0, this.context.viewport.toScreenX(this.context.frameSet.getX(type, index)), this.context.viewport.toScreenY(this.context.frameSet.getY(type, index)), 0);
            }
        }
        else if (type == 1 && this.context.frameSet.isVisible(type, index)) {
            // Subtypes 24, 25, 30, 31, 26 and 27 place the bar 48 above the entity. Subtypes 28
            // and 2 further down raise it to 55. Other subtypes draw nothing here.
            if (this.context.frameSet.getType(type, index) == 24) {
                this.context.spriteBanks.getEntry(GameState.yzIndex).drawFrame(painter, 0, this.context.viewport.toScreenX(this.context.frameSet.getX(type, index)), this.context.viewport.toScreenY(this.context.frameSet.getY(type, index)), 0);
                if (this.context.frameSet.getParam(type, index, (byte)3) != 0) {
                    this.drawBar(painter, this.context.viewport.toScreenX(this.context.frameSet.getX(type, index)), this.context.viewport.toScreenY(this.context.frameSet.getY(type, index)), this.context.frameSet.getParam(type, index, (byte)3), this.context.frameSet.getParam(type, index, (byte)4), 48);
                }
            }
            else if (this.context.frameSet.getType(type, index) == 25 || this.context.frameSet.getType(type, index) == 30 || this.context.frameSet.getType(type, index) == 31) {
                this.context.spriteBanks.getEntry(GameState.yzIndex).drawFrame(painter, 0, this.context.viewport.toScreenX(this.context.frameSet.getX(type, index)), this.context.viewport.toScreenY(this.context.frameSet.getY(type, index)), 0);
                if (this.context.frameSet.getParam(type, index, (byte)3) != 0) {
                    this.drawBar(painter, this.context.viewport.toScreenX(this.context.frameSet.getX(type, index)), this.context.viewport.toScreenY(this.context.frameSet.getY(type, index)), this.context.frameSet.getParam(type, index, (byte)3), this.context.frameSet.getParam(type, index, (byte)4), 48);
                }
            }
            else if (this.context.frameSet.getType(type, index) == 26) {
                this.context.spriteBanks.getEntry(GameState.yzIndex).drawFrame(painter, 0, this.context.viewport.toScreenX(this.context.frameSet.getX(type, index)), this.context.viewport.toScreenY(this.context.frameSet.getY(type, index)), 0);
                if (this.context.frameSet.getParam(type, index, (byte)3) != 0) {
                    this.drawBar(painter, this.context.viewport.toScreenX(this.context.frameSet.getX(type, index)), this.context.viewport.toScreenY(this.context.frameSet.getY(type, index)), this.context.frameSet.getParam(type, index, (byte)3), this.context.frameSet.getParam(type, index, (byte)4), 48);
                }
            }
            else if (this.context.frameSet.getType(type, index) == 27) {
                this.context.spriteBanks.getEntry(GameState.yzIndex).drawFrame(painter, 0, this.context.viewport.toScreenX(this.context.frameSet.getX(type, index)), this.context.viewport.toScreenY(this.context.frameSet.getY(type, index)), 0);
                if (this.context.frameSet.getParam(type, index, (byte)3) != 0) {
                    this.drawBar(painter, this.context.viewport.toScreenX(this.context.frameSet.getX(type, index)), this.context.viewport.toScreenY(this.context.frameSet.getY(type, index)), this.context.frameSet.getParam(type, index, (byte)3), this.context.frameSet.getParam(type, index, (byte)4), 48);
                }
            }
            else if (this.context.frameSet.getType(type, index) == 28) {
                this.context.spriteBanks.getEntry(GameState.yzIndex).drawFrame(painter, 0, this.context.viewport.toScreenX(this.context.frameSet.getX(type, index)), this.context.viewport.toScreenY(this.context.frameSet.getY(type, index)), 0);
                if (this.context.frameSet.getParam(type, index, (byte)3) != 0) {
                    this.drawBar(painter, this.context.viewport.toScreenX(this.context.frameSet.getX(type, index)), this.context.viewport.toScreenY(this.context.frameSet.getY(type, index)), this.context.frameSet.getParam(type, index, (byte)3), this.context.frameSet.getParam(type, index, (byte)4), 55);
                }
            }
            else if (this.context.frameSet.getType(type, index) == 2) {
                this.context.spriteBanks.getEntry(GameState.yzIndex).drawFrame(painter, 0, this.context.viewport.toScreenX(this.context.frameSet.getX(type, index)), this.context.viewport.toScreenY(this.context.frameSet.getY(type, index)), 0);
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
            GameState.player.updateAll(type, index);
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
            GameState.player.updateInput(type, index);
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
        final short handle = this.context.frameSet.getParentId(type, index);
        if (handle != -1) {
            GameState.playerStats.release(handle);
            this.context.frameSet.setHandle(type, index, (short)(-1));
        }
    }

/*
 * Answers spatial questions about one unit in the scene's frame set, all through the shared
 * GameScene context. isInRange tests the unit's position against the viewport. trySpriteMove tests
 * that position against the bounds of each layer-1 sprite and, on contact, spawns a sprite and
 * removes the unit. getDirection sorts the bearing from the sprite at (layerCount, mapId) to the
 * unit into one of eight direction codes.
 */

	public boolean isInRange(byte unitType, short unitId) {

		return context.viewport.isPointVisible(context.frameSet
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
					context.frameSet.removeEntity(unitType, unitId);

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
		short refX = (short) (context.frameSet.getX(context.layerCount,
				context.mapId));
		short refY = (short) (context.frameSet.getY(
				context.layerCount, context.mapId));
		short unitX = (short) (context.frameSet.getX(unitType, unitId));
		short unitY = (short) (context.frameSet.getY(unitType, unitId));

		// tangents scaled by 1024
		int TAN30 = 591;
		int TAN60 = 1773;

		int deltaY = MathUtil.absValue((refY - unitY));
		int deltaX = MathUtil.absValue((refX - unitX));
		byte dir = 0;

		if (unitY < refY) // 上方
		{
			// Shifting deltaY by 10 matches the scaled tangents without division: deltaX 100 and
			// deltaY 40 give 40960 against 59100, so the angle is under 30 degrees and the code is
			// 2 or 3.
			if (deltaY << 10 < TAN30 * deltaX) {// 0~30
				if (unitX > refX) {
					dir = (byte) 3;
				} else {
					dir = (byte) 2;
				}
			} else if (deltaY << 10 > TAN60 * deltaX) {// 60~90
				dir = (byte) 1;
			} else {// 30~60
				if (unitX > refX) {
					dir = (byte) 5;
				} else {
					dir = (byte) 4;
				}
			}
		} else {// 下方
			// A unit exactly at the reference point is not above it and fails both strict tests,
			// so it lands in the diagonal branch and gets 6.
			if (deltaY << 10 < TAN30 * deltaX) {
				if (unitX > refX) {
					dir = (byte) 3;
				} else {
					dir = (byte) 2;
				}
			} else if (deltaY << 10 > TAN60 * deltaX) {
				dir = (byte) 0;
			} else {// 30~60
				if (unitX > refX) {
					dir = (byte) 7;
				} else {
					dir = (byte) 6;
				}
			}
		}
		return dir;
	}
}
