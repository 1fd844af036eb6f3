/*
 * Drives how units react and runs small spawn sequences on a shared scene. applyAction switches on
 * an entity's category, its type and its third argument, and sets state field 0, animation, facing
 * and counters through context.frameSet; some branches also end the round through Game and the
 * viewport's panels. tilesAround and tileAt turn positions into tile numbers: they take the
 * distance from the viewport offset, divide it by 128 and read directionTable. recordSlot files an
 * entity into up to four distinct rows of cellGrid, using cooldowns as the fill count of each row.
 * clearMarkers and animate are polled steps gated by dirty and animating: clearMarkers spawns one
 * pair and clears its flag, while animate moves frameCount on by one per call and spawns widening
 * pairs on odd frames.
 */
import app.collections.MathUtil;
import app.anim.res.AnimListener;
import app.anim.res.GameScene;

// Handles the per-type unit actions, slot bookkeeping, tile lookups and the marker and effect steps.
public class UnitController2 implements AnimListener {
    /**
     * Step counter for animate. It is incremented before it is tested, so the first call after
     * animating is set sees 1; it is reset to 0 when the sequence ends.
     */
    short frameCount;
    /**
     * X of the centre that animate spreads its effect pairs from.
     */
    short originX;
    /**
     * animate uses this as the Y coordinate of its centre, and pairs move along it when facing is
     * 2 or 3.
     */
    short colOffset;
    /**
     * X of the point that clearMarkers spawns its pair around.
     */
    short baseCol;
    /**
     * Y of clearMarkers' point; the pair is split along it when corner is 2 or 3.
     */
    short baseY;
    /**
     * Chooses animate's spread axis: 0 or 1 spreads along X, 2 or 3 along Y, and any other value
     * stacks both effects on the centre. Inside applyAction, the parameter of the same name hides
     * this field.
     */
    byte facing;
    /**
     * Set back to 0 by clearMarkers.
     */
    short cooldown;
    short anchorY;
    /**
     * Copied into field 11 of every effect animate spawns.
     */
    byte quality;
    byte mode;
    /**
     * Shared by all instances; applyAction puts it back to -1 on most ending-step branches, always
     * together with limit.
     */
    public static short bestIndex = -1;
    /**
     * Reset to 999 in exactly the same places as bestIndex.
     */
    public static int limit = 999;
    /**
     * Chooses clearMarkers' axis the same way facing does for animate: 0 or 1 splits the pair
     * along X, 2 or 3 along Y.
     */
    byte corner;
    /**
     * While true, each animate call advances the sequence; animate clears it when the sequence
     * stops.
     */
    boolean animating;
    /**
     * While true, the next clearMarkers call spawns its pair and clears the flag, so setting it
     * once yields one pair.
     */
    boolean dirty;

    /**
     * Indexed by tile number. recordSlot uses entry t as the next free column of cellGrid row t
     * and adds one after each write.
     */
    short[] cooldowns;
    /**
     * Row t lists the entity indices that recordSlot filed under tile t, in the order they
     * arrived.
     */
    short[][] cellGrid;
    /**
     * Indexed as [row][column], with both taken from a distance to the viewport offset divided by
     * 128. It needs a row and a column for every distance a unit can reach, or the lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    final byte[][] directionTable;
    /**
     * Scene that holds frameSet and viewport; every method reads it, and none checks it for null.
     */
    GameScene context;

    /**
     * Reacts to one call for an entity. Category 1 branches on the entity's type, category 10
     * handles only type 39, and other categories do nothing. The third argument picks the step: 0
     * and 1 are intermediate steps, and any other value is the ending step. For types 24 to 31,
     * the ending step sets field 0 to 3, resets bestIndex and limit, and hands back one unit of
     * field 4 on the category-7 entity whose index sits in field 5.
     */
    public void applyAction(byte category, short idx, byte facing) {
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
                if (facing == 0) {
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
                } else if (facing == 1) {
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
                if (facing == 0) {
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
                } else if (facing == 1) {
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
                if (facing != 0) {
                    if (facing == 1) {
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
                if (facing == 0) {
                    context.frameSet.setAnimation((byte) 1, idx, (byte) 2);
                } else if (facing == 1) {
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
                if (facing != 0) {
                    if (facing == 1) {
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
                if (facing == 0) {
                    context.frameSet.setAnimation((byte) 1, idx, (byte) 2);
                } else if (facing == 1) {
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
                if (facing == 0) {
                    context.frameSet.setAnimation((byte) 1, idx, (byte) 2);
                } else if (facing == 1) {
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
                if (facing != 0 && facing != 1) {
                    context.frameSet.setValue(category, idx, (byte) 0, (short) 3);
                    context.frameSet.setAnimation(category, idx, (byte) 3);
                    Game.recordKill(context.frameSet.getValue((byte) 1, idx, (byte) 2), 33);
                    // The dialog panel opens only when the viewport has nothing queued and nothing
                    // active; otherwise this call does not open it.
                    if (context.viewport.queueSize() == 0 && context.viewport.activeCount() == 0) {
                        context.viewport.open(context.viewport.dialogPanel, (byte) 0, (byte) 8, (short) 16);
                    }
                    context.frameSet.setMode(category, idx, (byte) 1);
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
                if (facing != 0 && facing != 1) {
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
                if (facing != 0 && facing != 1) {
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
                if (facing != 0) {
                    if (facing == 1) {
                        context.frameSet.setValue((byte) 1, idx, (byte) 0, (short) 2);
                        context.frameSet.setValue((byte) 1, idx, (byte) 7, (short) 0);
                        context.frameSet.setAnimation((byte) 1, idx, (byte) 7);
                    } else {
                        // Ending step for type 1: the last animation call leaves it on 7 with
                        // field 0 at 3. Then a kill is recorded, the shared search values are
                        // reset and Game.reset2 runs.
                        context.frameSet.setAnimation((byte) 1, idx, (byte) 2);
                        context.frameSet.setValue((byte) 1, idx, (byte) 0, (short) 3);
                        context.frameSet.setAnimation((byte) 1, idx, (byte) 7);
                        Game.recordKill(context.frameSet.getValue((byte) 1, idx, (byte) 2), 1);
                        bestIndex = -1;
                        limit = 999;

                        Game.reset2();
                        // On level 47 the unit is finished through frameSet instead of moving the
                        // game to state 4; both paths still try to open the message panel below.
                        if (context.viewport.levelId() != 47) {
                            Game.setState((byte) 4);
                        } else {
                            context.frameSet.finish((byte) 1, idx);
                        }
                        if (context.viewport.queueSize() == 0 && context.viewport.activeCount() == 0) {
                            context.viewport.open(context.viewport.messagePanel, (byte) 0, (byte) 5, (short) 0);
                        }
                    }
                }
            } else if (context.frameSet.typeOf((byte) 1, idx) == 2) {
                // Type 2 uses its own field 0 values: 10 with animation 3 on the ending step, and
                // 9 with animation 2 on steps 0 and 1.
                if (facing != 0 && facing != 1) {
                    context.frameSet.setValue((byte) 1, idx, (byte) 0, (short) 10);
                    context.frameSet.setAnimation((byte) 1, idx, (byte) 3);
                    Game.recordKill(context.frameSet.getValue((byte) 1, idx, (byte) 2), 2);
                    bestIndex = -1;
                    limit = 999;

                    // reset2 runs before setState(4), the same order used for types 1, 3, 4 and 5.
                    Game.reset2();
                    Game.setState((byte) 4);
                    if (context.viewport.queueSize() == 0 && context.viewport.activeCount() == 0) {
                        context.viewport.open(context.viewport.messagePanel, (byte) 0, (byte) 5, (short) 0);
                    }
                } else {
                    context.frameSet.setValue((byte) 1, idx, (byte) 0, (short) 9);
                    context.frameSet.setAnimation((byte) 1, idx, (byte) 2);
                }
            } else if (context.frameSet.typeOf((byte) 1, idx) == 3) {
                // Type 3 records the kill on any level, but level 33 skips the reset, the state
                // change and the message. Field 9 is set to 1 either way.
                if (facing != 0 && facing != 1) {
                    Game.recordKill(context.frameSet.getValue((byte) 1, idx, (byte) 2), 3);
                    bestIndex = -1;
                    limit = 999;

                    if (context.viewport.levelId() != 33) {
                        Game.reset2();
                        Game.setState((byte) 4);
                        // Here the message panel is opened without first reading the viewport's
                        // queue size or active count.
                        context.viewport.open(context.viewport.messagePanel, (byte) 0, (byte) 5, (short) 0);
                    }
                    context.frameSet.setValue((byte) 1, idx, (byte) 9, (short) 1);
                }
            } else if (context.frameSet.typeOf((byte) 1, idx) == 4) {
                // Outside level 69, type 4 ends the round like type 3, but it sets field 9 before
                // the reset and opens the panel only when the viewport is idle.
                if (facing != 0 && facing != 1) {
                    Game.recordKill(context.frameSet.getValue((byte) 1, idx, (byte) 2), 4);
                    bestIndex = -1;
                    limit = 999;

                    if (context.viewport.levelId() != 69) {
                        context.frameSet.setValue((byte) 1, idx, (byte) 9, (short) 1);
                        Game.reset2();
                        Game.setState((byte) 4);
                        if (context.viewport.queueSize() == 0 && context.viewport.activeCount() == 0) {
                            context.viewport.open(context.viewport.messagePanel, (byte) 0, (byte) 5, (short) 0);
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

                            Game.reset2();
                            Game.setState((byte) 4);

                            if (context.viewport.queueSize() == 0 && context.viewport.activeCount() == 0) {
                                context.viewport.open(context.viewport.messagePanel, (byte) 0, (byte) 5, (short) 0);
                            }
                        }
                    }
                }
            } else if (context.frameSet.typeOf((byte) 1, idx) == 5 && facing != 0 && facing != 1) {
                // The step test is part of the branch condition, so steps 0 and 1 do nothing for
                // type 5. Its ending step records the kill and ends the round without changing any
                // of the unit's own fields.
                Game.recordKill(context.frameSet.getValue((byte) 1, idx, (byte) 2), 5);
                bestIndex = -1;
                limit = 999;

                Game.reset2();
                Game.setState((byte) 4);
                if (context.viewport.queueSize() == 0 && context.viewport.activeCount() == 0) {
                    context.viewport.open(context.viewport.messagePanel, (byte) 0, (byte) 5, (short) 0);
                }
            }
        } else if (category == 10 && context.frameSet.typeOf(category, idx) == 39 && facing != 0 && facing != 1) {
            // Category 10 entities of type 39 are removed on the ending step; other category 10
            // types, and other steps, do nothing.
            context.frameSet.remove(category, idx);
        }
    }

    /**
     * Files enemy under each distinct tile among the four in dirs, so a box lying over a single
     * tile is written once, not four times. Each write goes to column cooldowns[t] of row t, then
     * advances that count. Example: dirs {2, 2, 3, 2} writes only into rows 2 and 3, and each of
     * those counts goes up by one. dirs needs at least four entries, and writing to a full row
     * throws ArrayIndexOutOfBoundsException.
     */
    public void recordSlot(byte[] dirs, short enemy) {
        byte[] directions = dirs;
        cellGrid[directions[0]][cooldowns[directions[0]]] = enemy;
        cooldowns[directions[0]]++;
        // Each later corner is written only if it differs from every earlier one. This keeps one
        // entry per tile even when repeated tiles are not next to each other in dirs.
        if (directions[1] != directions[0]) {
            cellGrid[directions[1]][cooldowns[directions[1]]] = enemy;
            cooldowns[directions[1]]++;
        }
        if (directions[2] != directions[1] && directions[2] != directions[0]) {
            cellGrid[directions[2]][cooldowns[directions[2]]] = enemy;
            cooldowns[directions[2]]++;
        }
        if (directions[3] != directions[2] && directions[3] != directions[1] &&
                directions[3] != directions[0]) {
            cellGrid[directions[3]][cooldowns[directions[3]]] = enemy;
            cooldowns[directions[3]]++;
        }
    }

    /**
     * Returns the tiles under the four corners of the entity's box, in the order top-left,
     * bottom-left, top-right, bottom-right. Each corner's distance from the viewport offset is
     * shifted right by 7 (divided by 128) to get a row or column of directionTable. Example: box x
     * 300, width 100 and offsetX 40 give dX1 260 and dX2 360, which both map to column 2.
     */
    public byte[] tilesAround(byte category, short idx) {
        byte[] directions = new byte[4];
        // The box is always read for index 0 of the entity's box data.
        byte cycle = 0;

        short originX = context.frameSet.boxX(category, idx, cycle);
        short originY = context.frameSet.boxY(category, idx, cycle);
        short width = context.frameSet.boxWidth(category, idx, cycle);
        short height = context.frameSet.boxHeight(category, idx, cycle);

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
            directions[0] = directionTable[dY1 >> 7][dX1 >> 7];
            directions[1] = directionTable[dY2 >> 7][dX1 >> 7];
            directions[2] = directionTable[dY1 >> 7][dX2 >> 7];
            directions[3] = directionTable[dY2 >> 7][dX2 >> 7];
        } else {
            // Fall back to tile 6 when any part of the box is zero
            directions[0] = 6;
            directions[1] = 6;
            directions[2] = 6;
            directions[3] = 6;
        }

        return directions;
    }

    /**
     * Uses the same lookup as tilesAround, but for the unit's position rather than its box.
     * Example: posX 500 with offsetX 100 gives 400 >> 7 = column 3, and posY 90 with offsetY 10
     * gives 80 >> 7 = row 0.
     */
    public byte tileAt(byte faction, short idx) {
        // Distance of the unit from the viewport origin
        short x = (short) MathUtil.absValue(context.frameSet.posX(faction, idx) - context.viewport.offsetX());
        short y = (short) MathUtil.absValue(context.frameSet.posY(faction, idx) - context.viewport.offsetY());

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
                context.frameSet.setValue((byte) 4, unit1, (byte) 11, (short) quality);
                context.frameSet.setValue((byte) 4, unit1, (byte) 8, (short) (Game.playerStats.getStats(PlayerState.playerId)[69] + ((Game.playerStats.getStats(PlayerState.playerId)[126] == 0) ? 0 : (Game.playerStats.getStats(PlayerState.playerId)[69] >> (Game.playerStats.getStats(PlayerState.playerId)[126])))));

                // The second effect mirrors the first across the centre; facing 0 with originX 200
                // places the pair at x 175 and 225.
                short unit2 = context.frameSet.spawn((byte) 4, (short) 0, (byte) 1, (byte) 0,
                        (short) (originX + (facing == 1 || facing == 0 ? 25 : 0)),
                        (short) (colOffset + (facing == 2 || facing == 3 ? 25 : 0)),
                        (short) 0);
                context.frameSet.setValue((byte) 4, unit2, (byte) 11, (short) quality);
                context.frameSet.setValue((byte) 4, unit2, (byte) 8, (short) (Game.playerStats.getStats(PlayerState.playerId)[69] + ((Game.playerStats.getStats(PlayerState.playerId)[126] == 0) ? 0 : (Game.playerStats.getStats(PlayerState.playerId)[69] >> (Game.playerStats.getStats(PlayerState.playerId)[126])))));

                // Stats entry 68 equal to 1 or 2 ends the sequence right after the first pair, so
                // later frames never spawn and frameCount restarts from 0.
                if (Game.playerStats.getStats(PlayerState.playerId)[68] == 1 || Game.playerStats.getStats(PlayerState.playerId)[68] == 2) {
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
                context.frameSet.setValue((byte) 4, unit1, (byte) 11, (short) quality);
                context.frameSet.setValue((byte) 4, unit1, (byte) 8, (short) (Game.playerStats.getStats(PlayerState.playerId)[69] + ((Game.playerStats.getStats(PlayerState.playerId)[126] == 0) ? 0 : (Game.playerStats.getStats(PlayerState.playerId)[69] >> (Game.playerStats.getStats(PlayerState.playerId)[126])))));

                short unit2 = context.frameSet.spawn((byte) 4, (short) 0, (byte) 1, (byte) 0,
                        (short) (originX + (facing == 1 || facing == 0 ? 75 : 0)),
                        (short) (colOffset + (facing == 2 || facing == 3 ? 75 : 0)),
                        (short) 0);
                context.frameSet.setValue((byte) 4, unit2, (byte) 11, (short) quality);
                context.frameSet.setValue((byte) 4, unit2, (byte) 8, (short) (Game.playerStats.getStats(PlayerState.playerId)[69] + ((Game.playerStats.getStats(PlayerState.playerId)[126] == 0) ? 0 : (Game.playerStats.getStats(PlayerState.playerId)[69] >> (Game.playerStats.getStats(PlayerState.playerId)[126])))));

                // Entry 68 equal to 3 or 4 stops after the second pair; any other value lets the
                // sequence go on to frame 5.
                if (Game.playerStats.getStats(PlayerState.playerId)[68] == 3 || Game.playerStats.getStats(PlayerState.playerId)[68] == 4) {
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
                context.frameSet.setValue((byte) 4, unit1, (byte) 11, (short) quality);
                context.frameSet.setValue((byte) 4, unit1, (byte) 8, (short) (Game.playerStats.getStats(PlayerState.playerId)[69] + ((Game.playerStats.getStats(PlayerState.playerId)[126] == 0) ? 0 : (Game.playerStats.getStats(PlayerState.playerId)[69] >> (Game.playerStats.getStats(PlayerState.playerId)[126])))));

                short unit2 = context.frameSet.spawn((byte) 4, (short) 0, (byte) 1, (byte) 0,
                        (short) (originX + (facing == 1 || facing == 0 ? 125 : 0)),
                        (short) (colOffset + (facing == 2 || facing == 3 ? 125 : 0)),
                        (short) 0);
                context.frameSet.setValue((byte) 4, unit2, (byte) 11, (short) quality);
                context.frameSet.setValue((byte) 4, unit2, (byte) 8, (short) (Game.playerStats.getStats(PlayerState.playerId)[69] + ((Game.playerStats.getStats(PlayerState.playerId)[126] == 0) ? 0 : (Game.playerStats.getStats(PlayerState.playerId)[69] >> (Game.playerStats.getStats(PlayerState.playerId)[126])))));

            } else if (this.frameCount > 5) {
                // Reached on the call after frame 5, when frameCount is 6. It resets the counter,
                // so the next sequence starts again at frame 1 once animating is set.
                frameCount = 0;
                animating = false;
            }
        }
    }
}
