/*
 * Runs per-frame unit behaviour for one game scene. Each entry point reads a unit's kind code from
 * the scene's frame set and passes the unit, named by a group id and a slot, to a matching
 * handler. All state goes through the GameScene given to the constructor (frameSet for unit data,
 * viewport for camera, tiles and map state) and through static fields on Game, Game.player and
 * MenuScreen. Summoner and guard handlers keep a step number in unit attribute 0 and advance it
 * over several frames: first they mark the tiles they cover, then they wait until they can see the
 * player. HUD sprite placement depends on whether the viewport is in state 100.
 */
import app.anim.res.AnimListener;
import app.anim.res.GameScene;
import app.collections.MathUtil;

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
     */
    short[][] panelPositions;
    short targetX;
    short targetY;
    short anchorX;
    short anchorY;
    boolean visible;
    /**
     * Scene whose frameSet and viewport every handler reads and writes. It is assigned only in the
     * constructor.
     */
    GameScene context;
    short[] gotoArray;
    /**
     * Static, so its value is shared by every instance and starts as true.
     */
    static boolean aiEnabled = true;
    byte mode;
    byte colorIndex;
    /**
     * Slot in unit group 1 that handleTargetSelect moves the sprite1Id actor onto. A value of -1
     * means no slot, and that actor then gets mode 2. Because it is static and public, one value
     * is shared everywhere.
     */
    public static short bestIndex = -1;
    public static int limit = 999;
    boolean animating;
    byte facing;
    short originX;
    short colOffset;
    byte quality;
    short frameCount;
    byte[] lookupBytes;
    boolean dirty;
    byte corner;
    short baseCol;
    short baseY;
    short cooldown;
    /**
     * Seven rows of 20 shorts; the row count matches gridSize and the length of cooldowns.
     */
    short[][] cellGrid;
    short[] cooldowns;
    /**
     * Four rows of three bytes; every row ends in 6, and the last row is all 6.
     */
    final byte[][] directionTable;
    final short maxWidth;
    final short cursorX;
    final byte gridSize;
    /**
     * Nine x,y pairs stored flat; each component is 0, 20 or -20.
     */
    short[] dirOffsets;
    /**
     * Nine x,y offset pairs stored as separate two-element rows.
     */
    short[][] formationOffsets;
    byte actionId;
    /**
     * frameIndices, scratch, damageTable and effectIds are parallel 26-entry tables.
     * handleSummonFlow indexes all four with the summoner's attribute 8, so that attribute must
     * stay within 0 to 25 or the lookup throws.
     */
    short[] frameIndices;
    short[] scratch;
    short[] damageTable;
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
                context.viewport.setMapLayer((short) context.layerCount,
                        context.mapId);
                // Input is unlocked only in these three states. For other states of a kind 0 unit,
                // inputLocked keeps whatever value it had.
                Game.player.inputLocked = false;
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
            this.markReachableTiles(unitId, slot);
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
            Game.animator.playUnitAnim(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 3) {
            this.updateBehavior(unitId, slot);
        } else if (context.frameSet.getUnitKind(unitId, slot) == 4) {
            this.updateActive(unitId, slot);
            // As with kind 2, the update runs first and playUnitAnim second.
            Game.animator.playUnitAnim(unitId, slot);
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
            this.chooseAction(unitId, slot);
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
     * The second argument is compared against three actor ids from Game, and each id gets its own
     * rule for mode and position. An id matching none of them is left unchanged. Mode 1 is set
     * together with a new position, and mode 2 marks the fallback branches.
     */
    private void handleTargetSelect(byte unitId, short actorId) {
        if (actorId == Game.sprite1Id) {
            // All three conditions must hold. Otherwise the actor drops to mode 2 and keeps its
            // previous position.
            if ((bestIndex != -1)
                    && !Game.player.busy
                    && !MenuScreen.cutsceneActive) {
                context.frameSet.setUnitMode(unitId, actorId, (byte) 0x01);
                // Moves the actor onto the x and y of the unit in group 1 at slot bestIndex.
                context.frameSet.setUnitPos(unitId, actorId, (short) context.frameSet
                        .getUnitX((byte) 0x01, bestIndex), (short) context.frameSet.getUnitY((byte) 0x01, bestIndex));
            } else {
                context.frameSet.setUnitMode(unitId, actorId, (byte) 0x02);
            }
        } else if (actorId == Game.cursorX) {
            if (Game.player.hasTarget) {
                // refreshTarget runs before targetX and targetY are read, so the actor lands on
                // the freshly computed target.
                Game.player.refreshTarget();
                context.frameSet.setUnitMode(unitId, actorId, (byte) 0x01);
                context.frameSet.setUnitPos(unitId, actorId, Game.player.targetX, Game.player.targetY);
            } else {
                context.frameSet.setUnitMode(unitId, actorId, (byte) 0x02);
            }
        } else if (actorId == Game.sprite3Id) {
            // Mode 2 is set in both branches; only the busy branch also moves the actor to the
            // player's aim point.
            if (Game.player.busy) {
                context.frameSet.setUnitMode(unitId, actorId, (byte) 0x02);
                context.frameSet.setUnitPos(unitId, actorId, (short) Game.player.aimX, (short) Game.player.aimY);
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
            this.updateRoute(unitId, slot);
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
                .getState() == 10)
                && (context.frameSet.getUnitCode(unitId, slot) == 101))
                && (context.frameSet.getUnitKind(unitId, slot) == 13)
                && (context.frameSet.getUnitState(unitId, slot) == 1)) {
            // An inactive guarded unit starts the countdown. HUD visibility doubles as a
            // "countdown already started" flag, so the counters are reset to 5 only on the first
            // inactive frame, not on every frame.
            if (!context.frameSet.isActive(unitId, slot)) {
                if (!Game.hudVisible) {
                    visible = true;
                    Game.hudVisible = true;
                    Game.frameCounter = 0;
                    Game.lockLevel = 0;
                    Game.lockCount = 5;
                }
                // This method only ever sets lockCount to 5; it reaches 0 only through code
                // outside this file.
                if (Game.lockCount == 0) {
                    Game.cheatUsed = true;
                    Game.reset2();
                    Game.setState((byte) 4);
                    // A spawn is queued only when both the queue and the pending count are empty,
                    // so repeated frames at lockCount 0 do not stack spawns.
                    if (((context.viewport
                            .getQueueLength() == 0)
                            && (context.viewport
                            .getPendingCount() == 0)))
                        context.viewport
                                .enqueueSpawn(context.viewport.spawnSlot, (byte) 0,
                                        (byte) 5, (short) 0);
                    // Writes a fixed marker line to standard output when the state switch happens.
                    System.out.println("============保护失败===========");
                }
            } else {
                // While the guarded unit is active, the countdown is reset to 5 and the HUD is
                // hidden every frame. Any later inactivity therefore starts again from a full
                // count.
                Game.frameCounter = 0;
                Game.lockLevel = 0;
                Game.lockCount = 5;
                visible = false;
                Game.hudVisible = false;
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
        if (context.viewport.getState() == 100) {
            if (context.frameSet.getUnitKind(unitId, slot) == 15) {
                // Slot 0 follows Game.drawX and drawY. Slots 1 to 8 appear only when the current
                // weapon's level reaches the slot number, and otherwise they are parked at (0,
                // -16).
                if (slot == 0) {
                    context.frameSet.setUnitPos(unitId, slot, Game.drawX, Game.drawY);
                } else if (slot == 1) {
                    // Worked example: at weapon level 3, slots 1 to 3 sit at x 106, 116 and 126
                    // with y 228, and slots 4 to 8 go to (0, -16).
                    if (Game.weaponLevels[Game.currentWeapon] >= 1)
                        context.frameSet.setUnitPos(unitId, slot, slotOffsets[0],
                                slotOffsets[1]);
                    else
                        context.frameSet.setUnitPos(unitId, slot, (short) 0, (short) -16);
                } else if (slot == 2) {
                    if (Game.weaponLevels[Game.currentWeapon] >= 2)
                        context.frameSet.setUnitPos(unitId, slot, slotOffsets[2],
                                slotOffsets[3]);
                    else
                        context.frameSet.setUnitPos(unitId, slot, (short) 0, (short) -16);
                } else if (slot == 3) {
                    if (Game.weaponLevels[Game.currentWeapon] >= 3)
                        context.frameSet.setUnitPos(unitId, slot, slotOffsets[4],
                                slotOffsets[5]);
                    else
                        context.frameSet.setUnitPos(unitId, slot, (short) 0, (short) -16);
                } else if (slot == 4) {
                    if (Game.weaponLevels[Game.currentWeapon] >= 4)
                        context.frameSet.setUnitPos(unitId, slot, slotOffsets[6],
                                slotOffsets[7]);
                    else
                        context.frameSet.setUnitPos(unitId, slot, (short) 0, (short) -16);
                } else if (slot == 5) {
                    if (Game.weaponLevels[Game.currentWeapon] >= 5)
                        context.frameSet.setUnitPos(unitId, slot, slotOffsets[8],
                                slotOffsets[9]);
                    else
                        context.frameSet.setUnitPos(unitId, slot, (short) 0, (short) -16);
                } else if (slot == 6) {
                    // Slots 6, 7 and 8 read the same pair as slot 5, indices 8 and 9, which is
                    // (146, 228).
                    if (Game.weaponLevels[Game.currentWeapon] >= 6)
                        context.frameSet.setUnitPos(unitId, slot, slotOffsets[8],
                                slotOffsets[9]);
                    else
                        context.frameSet.setUnitPos(unitId, slot, (short) 0, (short) -16);
                } else if (slot == 7) {
                    if (Game.weaponLevels[Game.currentWeapon] >= 7)
                        context.frameSet.setUnitPos(unitId, slot, slotOffsets[8],
                                slotOffsets[9]);
                    else
                        context.frameSet.setUnitPos(unitId, slot, (short) 0, (short) -16);
                } else if (slot == 8) {
                    if (Game.weaponLevels[Game.currentWeapon] >= 8)
                        context.frameSet.setUnitPos(unitId, slot, slotOffsets[8],
                                slotOffsets[9]);
                    else
                        context.frameSet.setUnitPos(unitId, slot, (short) 0, (short) -16);
                }
            }
        } else {
            // Uses MenuScreen.pendingMenuId as the slot, not the slot passed in, and places it 15
            // pixels in from the right edge and 10 up from the bottom. It runs for whatever unit
            // kind this call received.
            if (MenuScreen.pendingMenuId != -1) {
                context.frameSet.setUnitPos(unitId, MenuScreen.pendingMenuId,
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
                        Game.battleSystem.createBattleSprite((byte) 1,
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
            // Game.player.guarding is false.
            if (!Game.player.guarding) {
                if (this.canSee(unitId, slot, (byte) 0,
                        context.layerCount, context.mapId, (byte) 0)) {
                    // Records this unit's slot and sets guarding, which blocks other guard units
                    // from claiming the slot until it is released.
                    Game.player.guardUnit = slot;
                    Game.player.guarding = true;
                    // The marker sprite, group 6 kind 32, is placed 40 pixels above the guard and
                    // is spawned only when no marker id is stored, so repeated claims do not
                    // duplicate it.
                    if (Game.player.guardSpawnId == -1)
                        Game.player.guardSpawnId = context.frameSet.spawnUnit((byte) 6,
                                (short) 32, (byte) 5, (byte) 3, (short) context.frameSet
                                        .getUnitX(unitId, slot),
                                (short) (context.frameSet.getUnitY(unitId, slot) - 40), (short) 0);
                }
            } else if (Game.player.guardUnit != -1) {
                // The check passes the stored guardUnit as the slot, with this call's group id,
                // rather than the slot of this call.
                if (!this.canSee(unitId, Game.player.guardUnit,
                        (byte) 0, context.layerCount,
                        context.mapId, (byte) 0)) {
                    Game.player.guardUnit = -1;
                    Game.player.guarding = false;
                    // The marker is removed only if one was spawned, and its id is reset to -1 so
                    // the next claim spawns a fresh one.
                    if (Game.player.guardSpawnId != -1) {
                        context.frameSet.removeUnit((byte) 6,
                                Game.player.guardSpawnId);
                        Game.player.guardSpawnId = -1;
                    }
                }
            }
        }
    }

}
