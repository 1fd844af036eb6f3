/*
 * Runs per-tick behaviour for units stored in context.frameSet, each addressed by a team byte and
 * an index short. Each handler reads the unit's state and attribute 0 and then writes attributes,
 * states, spawns or viewport tiles. Attribute 0 works as a per-unit phase: several handlers stamp
 * tiles around the unit while it is 0 and then set it to 1, so the stamp happens once. Others hand
 * units whose attribute 0 is 0 to GameState.battleSystem when aiEnabled is set. Many states share
 * one reward sequence, and the sight handlers share the player's hasTarget, targetIndex and
 * alertMarker, so a unit can claim the target only while no unit holds it.
 */
import app.collections.MathUtil;
import game.engine.world.Behavior;
import app.anim.res.GameScene;

public class UnitController2 implements Behavior {
    short cursor;
    /**
     * Every handler goes through this for unit data, tile writes and the layerCount/mapId pair
     * that addresses the player-side entity, so it must be set before any handler runs.
     */
    GameScene context;
    /**
     * Static, so one switch covers every instance: it gates the battleSystem hand-off at the end
     * of several handlers and the sighting and direction logic in markWideArea.
     */
    static boolean aiEnabled = true;
    byte mode;
    public static int limit = 999;
    byte phase;
    byte step;
    final short capacity;
    byte slot;
    short[] scratch;

    /**
     * State 4 sets attribute 0 to 4 and state 5 sets it to 0, so a unit enqueues on the same tick
     * it reaches state 5 but not while it sits in state 4.
     */
    private void updateWaitState(byte team, short frame) {
        if (context.frameSet.getState(team, frame) == 4) {
            context.frameSet.setAttr(team, frame, (byte) 0, (short) 4);
        } else if (context.frameSet.getState(team, frame) == 5) {
            context.frameSet.setAttr(team, frame, (byte) 0, (short) 0);
        } else if (context.frameSet.getState(team, frame) == 3) {
            // Reward sequence for state 3, repeated in the other handlers with a different bubble
            // id and a different pickWeightedIndex argument.
            GameState.addBubble(context.frameSet.getAttr(team, frame, (byte) 2), 26);
            if (GameState.active2) {
                GameState.requestCount--;
            }

            // A result of -1 places only the marker with flag 0. Any other result also spawns a
            // team-1 object whose byte argument is the index minus 15, so an index of 20 passes 5,
            // and the marker then gets flag 1.
            int newX = pickWeightedIndex(3);
            if (newX == -1) {
                addOffsetMarker(context.frameSet.getAttr(team, frame, (byte) 12), (short) context.frameSet.getX(team, frame), (short) context.frameSet.getY(team, frame), (byte)0);
            } else {
                context.frameSet.spawn((byte) 1, (short) 11, (byte) (newX - 15), (byte) 0, (short) context.frameSet.getX(team, frame), (short) context.frameSet.getY(team, frame), (short) 0);
                addOffsetMarker(context.frameSet.getAttr(team, frame, (byte) 12), (short) context.frameSet.getX(team, frame), (short) context.frameSet.getY(team, frame), (byte)1);
            }

            // Attribute 6 of the unit is what gets reported to the player, whichever branch ran
            // above.
            GameState.player.notifyRequest(context.frameSet.getAttr(team, frame, (byte) 6));
        }

        // This runs after the state branches, so it sees attribute 0 as they just left it. A unit
        // in a state none of the branches touch is still enqueued while its attribute 0 stays 0.
        if (aiEnabled && context.frameSet.getAttr(team, frame, (byte) 0) == 0) {
            GameState.battleSystem.enqueue(team, frame);
        }
    }

    /**
     * Steps a unit through a chain of queued states, 4 to 5 to 6 or 7. Each step records its own
     * value in attribute 0, and states 6 and 7 return it to 0 so the unit can be enqueued again.
     */
    private void updateMoveState(byte team, short frame) {
        if (context.frameSet.getState(team, frame) == 2) {
            context.frameSet.setAttr(team, frame, (byte) 0, (short) 0);

        } else if (context.frameSet.getState(team, frame) == 4) {
            context.frameSet.setAttr(team, frame, (byte) 0, (short) 4);
            // Moves the unit onto the position of the entity at (layerCount, mapId), the same one
            // tryStartAction tests for overlap, before queuing state 5.
            context.frameSet.setPosition(team, frame, (short) context.frameSet.getX(context.layerCount, context.mapId), (short) context.frameSet.getY(context.layerCount, context.mapId));
            context.frameSet.queueState(team, frame, (byte) 5);
        } else if (context.frameSet.getState(team, frame) == 5) {
            context.frameSet.setAttr(team, frame, (byte) 0, (short) 5);

            // 40% chance for state 7, else state 6
            int newFrame = (MathUtil.randomInRange(0, 100) > 60) ? 7 : 6;

            // queueState is used here rather than setState, so the next state is handed to
            // frameSet and this handler does not act on it in the same call.
            context.frameSet.queueState(team, frame, (byte) newFrame);

        } else if (context.frameSet.getState(team, frame) == 6) {
            context.frameSet.setAttr(team, frame, (byte) 0, (short) 0);

        }
        else if (context.frameSet.getState(team, frame) == 7) {
            context.frameSet.setAttr(team, frame, (byte) 0, (short) 0);
            // Only the state-7 branch spawns a team-5 object at the unit's position. State 6 just
            // clears attribute 0.
            context.frameSet.spawn((byte) 5, (short) 41, (byte) 10, (byte) 0, (short) context.frameSet.getX(team, frame), (short) context.frameSet.getY(team, frame), (short) 0);

        }
        else if (context.frameSet.getState(team, frame) == 3) {
            GameState.addBubble(context.frameSet.getAttr(team, frame, (byte) 2), 27);
            if (GameState.active2) {
                GameState.requestCount--;
            }

            // Same reward sequence as updateWaitState, but the weighted draw is made over 4 and
            // the bubble id is 27.
            int newX = pickWeightedIndex(4);
            if (newX == -1) {
                addOffsetMarker(context.frameSet.getAttr(team, frame, (byte) 12), (short) context.frameSet.getX(team, frame), (short) context.frameSet.getY(team, frame), (byte)0);

            } else {
                context.frameSet.spawn((byte) 1, (short) 11, (byte) (newX - 15), (byte) 0, (short) context.frameSet.getX(team, frame), (short) context.frameSet.getY(team, frame), (short) 0);
                addOffsetMarker(context.frameSet.getAttr(team, frame, (byte) 12), (short) context.frameSet.getX(team, frame), (short) context.frameSet.getY(team, frame), (byte)1);
            }

            GameState.player.notifyRequest(context.frameSet.getAttr(team, frame, (byte) 6));
        }

        if (aiEnabled && context.frameSet.getAttr(team, frame, (byte) 0) == 0) {
            GameState.battleSystem.enqueue(team, frame);
        }
    }

    /**
     * States 2 and 3 clear attribute 1, not attribute 0. State 4 clears attribute 0 only when it
     * is 1, and the reward runs in state 6 instead of state 3.
     */
    private void updateAttackState(byte team, short frame) {

        if (context.frameSet.getState(team, frame) == 4) {
            // done. reset
            if (context.frameSet.getAttr(team, frame, (byte) 0) == 1) {
                // The value 1 is required, so any other phase held in attribute 0 survives state 4
                // unchanged.
                context.frameSet.setAttr(team, frame, (byte) 0, (short) 0);
            }
        } else if (context.frameSet.getState(team, frame) != 2 && context.frameSet.getState(team, frame) != 3) {
            if (context.frameSet.getState(team, frame) == 6) {
                GameState.addBubble(context.frameSet.getAttr(team, frame, (byte) 2), 28);

                if (GameState.active2) {
                    GameState.requestCount--;
                }

                int newX = pickWeightedIndex(5);
                if (newX == -1) {
                    addOffsetMarker(context.frameSet.getAttr(team, frame, (byte) 12), (short) (context.frameSet.getX(team, frame)), (short) context.frameSet.getY(team, frame), (byte)0);
                } else {
                    context.frameSet.spawn((byte) 1, (short) 11, (byte) (newX - 15), (byte) 0, (short) (context.frameSet.getX(team, frame)), (short) (context.frameSet.getY(team, frame)), (short) 0);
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
            GameState.battleSystem.enqueue(team, frame);
        }
    }

    /**
     * Nothing here changes the unit's state or sets a flag, so each call made while the state is 2
     * spawns another team-5 object.
     */
    private void updateSpawnState(byte team, short frame) {
        if (context.frameSet.getState(team, frame) == 2) {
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
        if (context.frameSet.getState(team, frame) == 6) {
            context.frameSet.setAttr(team, frame, (byte) 7, (short) 0);
            // Attribute 7 is cleared alongside attribute 0, which becomes 5 to match the new
            // state.
            context.frameSet.setAttr(team, frame, (byte) 0, (short) 5);
            context.frameSet.setState(team, frame, (byte) 5);
        } else if (context.frameSet.getState(team, frame) == 4) {

            GameState.addBubble(context.frameSet.getAttr(team, frame, (byte) 2), 30);
            if (GameState.active2) {
                GameState.requestCount--;
            }

            // The reward here runs in state 4, with bubble id 30 and a weighted draw over 2.
            int newX = pickWeightedIndex(2);
            if (newX == -1) {
                addOffsetMarker(context.frameSet.getAttr(team, frame, (byte) 12), (short) (context.frameSet.getX(team, frame)), (short) context.frameSet.getY(team, frame), (byte)0);
            } else {
                context.frameSet.spawn((byte) 1, (short) 11, (byte) (newX - 15), (byte) 0, (short) (context.frameSet.getX(team, frame)), (short) (context.frameSet.getY(team, frame)), (short) 0);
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

        if (context.frameSet.getState(team, frame) == 3 || context.frameSet.getState(team, frame) == 2) {
            if (context.frameSet.getAttr(team, frame, (byte) 0) == 1) {
                context.frameSet.setAttr(team, frame, (byte) 0, (short) 0);
            }
        } else if (context.frameSet.getState(team, frame) == 4) {
            GameState.addBubble(context.frameSet.getAttr(team, frame, (byte) 2), 31);
            if (GameState.active2) {
                GameState.requestCount--;
            }

            // Same draw over 2 as updateRetreatState, but this path uses bubble id 31.
            int newX = pickWeightedIndex(2);
            if (newX == -1) {
                addOffsetMarker(context.frameSet.getAttr(team, frame, (byte) 12), (short) (context.frameSet.getX(team, frame)), (short) context.frameSet.getY(team, frame), (byte)0);
            } else {
                context.frameSet.spawn((byte) 1, (short) 11, (byte) (newX - 15), (byte) 0, (short) (context.frameSet.getX(team, frame)), (short) (context.frameSet.getY(team, frame)), (short) 0);
                addOffsetMarker(context.frameSet.getAttr(team, frame, (byte) 12), (short) (context.frameSet.getX(team, frame)), (short) context.frameSet.getY(team, frame), (byte)1);
            }

            GameState.player.notifyRequest(context.frameSet.getAttr(team, frame, (byte) 6));
        }

        if (aiEnabled && context.frameSet.getAttr(team, frame, (byte) 0) == 0) {
            GameState.battleSystem.enqueue(team, frame);
        }
    }

    /**
     * Writes tile value 0 over the same 2x2 block that markAreaAndHighlight fills with 2, so it
     * undoes that stamp while the unit is in state 1, 4 or 7.
     */
    private void markAdjacentTiles2(byte team, short frame) {
        if (context.frameSet.getState(team, frame) == 1 || context.frameSet.getState(team, frame) == 4 || context.frameSet.getState(team, frame) == 7) {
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
        if (context.frameSet.isActive(team, frame) && context.frameSet.getState(team, frame) == 0 && overlaps(context.frameSet.getBoxLeft(team, frame, (byte) 0),
                context.frameSet.getBoxTop(team, frame, (byte) 0), context.frameSet.getBoxWidth(team, frame, (byte) 0), context.frameSet.getBoxHeight(team, frame, (byte) 0),
                context.frameSet.getLeft(context.layerCount, context.mapId), context.frameSet.getTop(context.layerCount, context.mapId), context.frameSet.getWidth(context.layerCount, context.mapId),
                context.frameSet.getHeight(context.layerCount, context.mapId))) {
            context.frameSet.setState(team, frame, (byte) 1);
        }
    }

    /**
     * Acts only in states 0 and 8. After its one-time stamp of the unit's tile and the one to its
     * left, it handles sighting and the exit check each tick.
     */
    private void updateTargetingState(byte team, short frame) {
        if (context.frameSet.getState(team, frame) == 0 || context.frameSet.getState(team, frame) == 8) {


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
                    context.frameSet.despawn(team, frame);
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
        if (context.frameSet.getState(team, frame) == 0) {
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
                    context.frameSet.setState(team, frame, (byte) 1);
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
        if (context.frameSet.getState(team, frame) == 3 || context.frameSet.getState(team, frame) == 4 || !context.frameSet.isActive(team, frame)) {
            return;
        }

        if (GameState.player.minigameActive) {
            // minigame

            context.frameSet.setAttr(team, frame, (byte) 3, (short) 0);
            // Runs every call while the minigame flag is on, so the stats counter below rises once
            // per tick for each unit that reaches this point.
            applyAction(team, frame, (byte) 2);
            GameState.playerStats.countersFor(WeaponController.playerId)[142]++;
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
                            context.frameSet.setState(team, frame, (byte) 1);
                        } else {
                            context.frameSet.setState(team, frame, (byte) 2);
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


}
