/*
 * Advances units kept in scene.frameSet, each addressed by a layer byte and a slot number, against
 * the tile grid in scene.viewport, where tile value 1 stops projectiles like a wall. The trigger
 * and stamping methods write tile values around a unit once, using property 0 as a done flag. The
 * projectile methods check each unit's state and, on a wall hit, a reached curve target or player
 * contact, remove it and often spawn impact units in its place. Damage travels in property 8:
 * processTile computes it from player stats and writes it onto the impacts it spawns, and
 * processTargetTile copies it onward or applies it to the player. Player-side slots and flags are
 * shared through Globals.player, where -1 means no slot.
 */
import app.motion.MotionCurve;
import app.anim.res.AnimListener;
import app.anim.res.GameScene;

public class UnitController2 implements AnimListener {

    // ═══════════════════════════════════════════════════════════════════════
    //  FIELDS
    // ═══════════════════════════════════════════════════════════════════════

    final byte   stateFirst;
    short tick;
    /**
     * Every method reads units through scene.frameSet and tiles through scene.viewport, so this
     * must be set before any of them runs; with a null scene the first access throws.
     */
    GameScene scene;
    byte  mode;
    public static int limit  = 999;
    /**
     * Set to true by processTile when a state 3 unit stops; nothing in this class sets it back to
     * false.
     */
    boolean animating;
    /**
     * Direction of the last state 3 unit that stopped in processTile, stored together with
     * originX, colOffset and quality.
     */
    byte  facing;
    /**
     * Curve value 0 of that stopped unit, read just before it is removed.
     */
    short originX;
    /**
     * Curve value 1 of the same stopped unit, read alongside originX.
     */
    short colOffset;
    /**
     * Property 11 of that unit, narrowed to a byte.
     */
    byte  quality;
    /**
     * Direction of the state 3 unit being split in processTargetTile; it picks the axis the 25 px
     * offset is applied along.
     */
    byte  corner;
    /**
     * Curve value 0 of the unit being split, the centre of the split on the first axis.
     */
    short baseCol;
    /**
     * Curve value 1 of that unit, the centre on the second axis.
     */
    short baseY;
    final short  maxWidth;
    short[] scratch;
    short[] cache;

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
                scene.frameSet.getState(b, type) == 0) {

            // Property 0 works as a one-time flag. The first call only stamps tiles and sets it to
            // 1, so stamping and the contact logic never run in the same call.
            if (scene.frameSet.getProperty(b, type, (byte) 0) == 0) {
                // Pixel position is converted to a grid cell. Each of the three stamps is
                // bounds-checked on its own, so a trigger on row 0 stamps only its own tile.
                short col = (short) (scene.viewport.toColumn(scene.frameSet.getX(b, type)));
                short row = (short) (scene.viewport.toRow(scene.frameSet.getY(b, type)));

                // Stamp terrain markers around the trigger tile
                if (col >= 0 && col < scene.viewport.getColumns() && row >= 0 && row < scene.viewport.getRows())
                    scene.viewport.setTile(col, row, (byte) 2);
                // The cell up and to the left. For example, at col 5, row 8 the three stamps write
                // value 2 to (5,8), (4,7) and (5,7).
                if (col - 1 >= 0 && col - 1 < scene.viewport.getColumns() && row - 1 >= 0 && row - 1 < scene.viewport.getRows())
                    scene.viewport.setTile((short) (col - 1), (short) (row - 1), (byte) 2);
                if (col >= 0 && col < scene.viewport.getColumns() && row - 1 >= 0 && row - 1 < scene.viewport.getRows())
                    scene.viewport.setTile(col, (short) (row - 1), (byte) 2);

                // Marks the trigger as stamped, so later calls go to the contact branch instead.
                scene.frameSet.setProperty(b, type, (byte) 0, (short) 1);
            } else if (scene.frameSet.isActive(b, type)) {
                // Contact with the player shows a marker above the trigger
                if (
                        !Globals.player.triggerEngaged) {
                    // While no trigger is engaged, the first one found in contact claims
                    // triggerSlot and sets triggerEngaged. Other triggers then skip this branch
                    // until the owner releases the engagement.
                    if (checkContact((byte) b, type, (byte) (1), scene.playerLayer, scene.playerSlot, (byte) 0)) {

                        Globals.player.triggerSlot = type;
                        Globals.player.triggerEngaged = true;

                        // -1 means no marker exists, so only one marker unit is spawned however
                        // many ticks contact lasts.
                        if (Globals.player.triggerMarker == ((short) (-1))) {
                            // The marker goes on layer 6 at the trigger's X and 40 px above its Y.
                            // Its slot is kept so the release code can remove it.
                            Globals.player.triggerMarker = scene.frameSet.spawn((byte) 6, (short) 32, (byte) 5, (byte) 3,
                                    (short) scene.frameSet.getX(b, type),
                                    (short) (scene.frameSet.getY(b, type) - 40),
                                    (short) 0);
                        }
                    }
                } else if (
                        Globals.player.triggerSlot != ((short) (-1)) && Globals.player.triggerSlot == type) {
                    // Only the trigger whose slot is stored in triggerSlot can release the
                    // engagement, and only when its contact check fails.
                    if (checkContact((byte) b, Globals.player.triggerSlot, (byte) (1), scene.playerLayer, scene.playerSlot, (byte) 0) == false) {
                        // Removes the marker and resets the -1 sentinel, so the next engagement
                        // spawns a fresh marker.
                        if (Globals.player.triggerMarker != ((short) (-1))) {
                            scene.frameSet.remove((byte) 6, Globals.player.triggerMarker);
                            Globals.player.triggerMarker = ((short) (-1));
                        }

                        // Clearing both fields lets the player engage a trigger again on a later
                        // call.
                        Globals.player.triggerSlot = ((short) (-1));
                        Globals.player.triggerEngaged = false;
                    }
                }

                // Second contact check: clear the marker and move the trigger to state 1
                if (checkContact((byte) b, type, (byte) (0), scene.playerLayer, scene.playerSlot, (byte) 1)) {
                    // Same release as above, done whoever owns the slot. It runs before the state
                    // change, so no marker or claimed slot outlives a trigger leaving state 0.
                    Globals.player.triggerSlot = ((short) (-1));
                    Globals.player.triggerEngaged = false;

                    if (Globals.player.triggerMarker != ((short) (-1))) {
                        scene.frameSet.remove((byte) 6, Globals.player.triggerMarker);
                        Globals.player.triggerMarker = ((short) (-1));
                    }

                    // State 1 ends this method's handling of the unit, because the outer check
                    // accepts only state 0.
                    scene.frameSet.setState(b, type, (byte) 1);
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
                scene.frameSet.getState(b, type) == 0) {

            scene.frameSet.getData(b, type)[4] = (short) scene.frameSet.getX(scene.playerLayer, scene.playerSlot);
            scene.frameSet.getData(b, type)[5] = (short) (scene.frameSet.getY(scene.playerLayer, scene.playerSlot) - 17);
            if (CommandExecutor.cutsceneActive) {
                scene.frameSet.getData(b, type)[6] = 0;
            } else {
                scene.frameSet.getData(b, type)[6] = 16;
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
                (scene.frameSet.getState(b, type) == 0 ||
                        scene.frameSet.getState(b, type) == 1) &&
                        scene.frameSet.getProperty(b, type, (byte) 0) == 0) {

            // Each of the sixteen cells is bounds-checked separately, so near an edge only part of
            // the block is written. For example, at col 1 the column -2 cells (col -1) are
            // skipped, while cols 0, 1 and 2 are stamped.
            short col = (short) (scene.viewport.toColumn(scene.frameSet.getX(b, type)));
            short row = (short) (scene.viewport.toRow(scene.frameSet.getY(b, type)));

            // Same column
            if (
                    col >= 0 && col < scene.viewport.getColumns() &&
                    row >= 0 && row < scene.viewport.getRows())
                scene.viewport.setTile(col, row, (byte) 2);
            if (
                    col >= 0 && col < scene.viewport.getColumns() &&
                    row - 1 >= 0 && row - 1 < scene.viewport.getRows())
                scene.viewport.setTile(col, (short) (row - 1), (byte) 2);
            // The two upper rows get value 1, the value that processTile and processTargetTile
            // treat as a wall; the unit's row and the row above get 2.
            if (
                    col >= 0 && col < scene.viewport.getColumns() &&
                    row - 2 >= 0 && row - 2 < scene.viewport.getRows())
                scene.viewport.setTile(col, (short) (row - 2), (byte) 1);
            if (
                    col >= 0 && col < scene.viewport.getColumns() &&
                    row - 3 >= 0 && row - 3 < scene.viewport.getRows())
                scene.viewport.setTile(col, (short) (row - 3), (byte) 1);

            // Column +1
            if (
                    col + 1 >= 0 && col + 1 < scene.viewport.getColumns() &&
                    row >= 0 && row < scene.viewport.getRows())
                scene.viewport.setTile((short) (col + 1), row, (byte) 2);
            if (
                    col + 1 >= 0 && col + 1 < scene.viewport.getColumns() &&
                    row - 1 >= 0 && row - 1 < scene.viewport.getRows())
                scene.viewport.setTile((short) (col + 1), (short) (row - 1), (byte) 2);
            if (
                    col + 1 >= 0 && col + 1 < scene.viewport.getColumns() &&
                    row - 2 >= 0 && row - 2 < scene.viewport.getRows())
                scene.viewport.setTile((short) (col + 1), (short) (row - 2), (byte) 1);
            if (
                    col + 1 >= 0 && col + 1 < scene.viewport.getColumns() &&
                    row - 3 >= 0 && row - 3 < scene.viewport.getRows())
                scene.viewport.setTile((short) (col + 1), (short) (row - 3), (byte) 1);

            // Column -1
            if (
                    col - 1 >= 0 && col - 1 < scene.viewport.getColumns() &&
                    row >= 0 && row < scene.viewport.getRows())
                scene.viewport.setTile((short) (col - 1), row, (byte) 2);
            if (
                    col - 1 >= 0 && col - 1 < scene.viewport.getColumns() &&
                    row - 1 >= 0 && row - 1 < scene.viewport.getRows())
                scene.viewport.setTile((short) (col - 1), (short) (row - 1), (byte) 2);
            if (
                    col - 1 >= 0 && col - 1 < scene.viewport.getColumns() &&
                    row - 2 >= 0 && row - 2 < scene.viewport.getRows())
                scene.viewport.setTile((short) (col - 1), (short) (row - 2), (byte) 1);
            if (
                    col - 1 >= 0 && col - 1 < scene.viewport.getColumns() &&
                    row - 3 >= 0 && row - 3 < scene.viewport.getRows())
                scene.viewport.setTile((short) (col - 1), (short) (row - 3), (byte) 1);

            // Column -2
            if (
                    col - 2 >= 0 && col - 2 < scene.viewport.getColumns() &&
                    row >= 0 && row < scene.viewport.getRows())
                scene.viewport.setTile((short) (col - 2), row, (byte) 2);
            if (
                    col - 2 >= 0 && col - 2 < scene.viewport.getColumns() &&
                    row - 1 >= 0 && row - 1 < scene.viewport.getRows())
                scene.viewport.setTile((short) (col - 2), (short) (row - 1), (byte) 2);
            if (
                    col - 2 >= 0 && col - 2 < scene.viewport.getColumns() &&
                    row - 2 >= 0 && row - 2 < scene.viewport.getRows())
                scene.viewport.setTile((short) (col - 2), (short) (row - 2), (byte) 1);
            if (
                    col - 2 >= 0 && col - 2 < scene.viewport.getColumns() &&
                    row - 3 >= 0 && row - 3 < scene.viewport.getRows())
                scene.viewport.setTile((short) (col - 2), (short) (row - 3), (byte) 1);

            // Written after all sixteen stamps, so calling again on the same unit changes nothing.
            scene.frameSet.setProperty(b, type, (byte) 0, (short) 1);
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
        if (scene.frameSet.isActive(b, type) == false) {
            scene.frameSet.remove(b, type);
        } else if (
                scene.frameSet.getState(b, type) == 0 ||
                        scene.frameSet.getState(b, type) == 11 ||
                        scene.frameSet.getState(b, type) == 12 ||
                        scene.frameSet.getState(b, type) == 1 ||
                        scene.frameSet.getState(b, type) == 8 ||
                        scene.frameSet.getState(b, type) == 9 ||
                        scene.frameSet.getState(b, type) == 13 ||
                        scene.frameSet.getState(b, type) == 14 ||
                        scene.frameSet.getState(b, type) == 15 ||
                        scene.frameSet.getState(b, type) == 16 ||
                        scene.frameSet.getState(b, type) == 17 ||
                        scene.frameSet.getState(b, type) == 18 ||
                        scene.frameSet.getState(b, type) == 2 ||
                        scene.frameSet.getState(b, type) == 19 ||
                        scene.frameSet.getState(b, type) == 20) {
            // In these states a wall is the only exit. The unit is replaced by a layer 6 unit
            // spawned with (18, 2, 0) at its position, and no damage property is written.
            if (scene.viewport.getTileAt(scene.frameSet.getX(b, type),
                    scene.frameSet.getY(b, type)) == 1) {
                scene.frameSet.spawn((byte) 6, (short) 18, (byte) 2, (byte) 0,
                        (short) scene.frameSet.getX(b, type),
                        (short) scene.frameSet.getY(b, type),
                        (short) 0);
                scene.frameSet.remove(b, type);
            }
        } else if (
                scene.frameSet.getState(b, type) == 5) {
            // State 5 — impact kind chosen by stats[100]
            if (isBetween(
                    MotionCurve.getValue(scene.frameSet.getData(b, type), (short) 4),
                    MotionCurve.getValue(scene.frameSet.getData(b, type), (short) 5),
                    MotionCurve.getValue(scene.frameSet.getData(b, type), (short) 6),
                    MotionCurve.getValue(scene.frameSet.getData(b, type), (short) 7),
                    MotionCurve.getValue(scene.frameSet.getData(b, type), (short) 0),
                    MotionCurve.getValue(scene.frameSet.getData(b, type), (short) 1)) ||
                    scene.viewport.getTileAt(scene.frameSet.getX(b, type),
                            scene.frameSet.getY(b, type)) == 1) {
                short newValue = (short) 0;

                // stats[100] picks the third spawn argument: 1 or 2 gives 0, 3 or 4 gives 6, and 5
                // or more gives 7. The impact appears at the curve's current values 0 and 1, not
                // at the unit's pixel position.
                if (
                        Globals.playerStats.getStats(WeaponController.playerId)[100] == 1 ||
                                Globals.playerStats.getStats(WeaponController.playerId)[100] == 2) {
                    newValue = scene.frameSet.spawn((byte) 4, (short) 0, (byte) 0, (byte) 0,
                            MotionCurve.getValue(scene.frameSet.getData(b, type), (short) 0),
                            MotionCurve.getValue(scene.frameSet.getData(b, type), (short) 1),
                            (short) 0);
                } else if (
                        Globals.playerStats.getStats(WeaponController.playerId)[100] == 3 ||
                                Globals.playerStats.getStats(WeaponController.playerId)[100] == 4) {
                    newValue = scene.frameSet.spawn((byte) 4, (short) 0, (byte) 6, (byte) 0,
                            MotionCurve.getValue(scene.frameSet.getData(b, type), (short) 0),
                            MotionCurve.getValue(scene.frameSet.getData(b, type), (short) 1),
                            (short) 0);
                } else if (
                        Globals.playerStats.getStats(WeaponController.playerId)[100] >= 5) {
                    newValue = scene.frameSet.spawn((byte) 4, (short) 0, (byte) 7, (byte) 0,
                            MotionCurve.getValue(scene.frameSet.getData(b, type), (short) 0),
                            MotionCurve.getValue(scene.frameSet.getData(b, type), (short) 1),
                            (short) 0);
                }

                // Property 11 is passed on only when it is exactly 1; for any other value the new
                // unit keeps what spawn gave it.
                if (scene.frameSet.getProperty(b, type, (byte) 11) == 1) {
                    scene.frameSet.setProperty((byte) 4, newValue, (byte) 11, (short) 1);
                }
                // Damage is base + (base >> shift), with base stats[101] and shift stats[126]. For
                // example, base 40 with shift 2 gives 40 + 10 = 50, and shift 1 gives 60. Shift 0
                // is handled apart because base >> 0 is base itself and would double the value.
                // The int sum is narrowed to short, so totals above 32767 wrap.
                scene.frameSet.setProperty((byte) 4, newValue, (byte) 8,
                        (short) ((Globals.playerStats.getStats(WeaponController.playerId)[101]) +
                                (Globals.playerStats.getStats(WeaponController.playerId)[126] ==
                                        0 ? 0 : Globals.playerStats
                                        .getStats(WeaponController.playerId)[
                                                101] >>
                                        Globals.playerStats.getStats(WeaponController.playerId)[126])));

                // Removal comes last because the steps above still read this unit's curve values
                // and property 11.
                scene.frameSet.remove(b, type);
            }
        } else if (
                scene.frameSet.getState(b, type) == 3) {
            // State 3 — remember where and how it hit, then remove it
            if (scene.viewport.getTileAt(scene.frameSet.getX(b, type),
                    scene.frameSet.getY(b, type)) == 1
                    || MotionCurve.hasReachedTarget(scene.frameSet.getData(b, type))
            ) {
                // State 3 spawns nothing here. It only copies its curve values, property 11 and
                // direction into the fields, before remove, while the unit still exists.
                animating = true;
                originX = MotionCurve.getValue(scene.frameSet.getData(b, type), (short) 0);
                colOffset = MotionCurve.getValue(scene.frameSet.getData(b, type), (short) 1);
                quality = (byte) scene.frameSet.getProperty(b, type, (byte) 11);
                facing = scene.frameSet.getDirection(b, type);
                scene.frameSet.remove(b, type);
            }
        } else if (
                scene.frameSet.getState(b, type) == 4) {
            // State 4 — impact kind chosen by stats[76]
            if (scene.viewport.getTileAt(scene.frameSet.getX(b, type),
                    scene.frameSet.getY(b, type)) == 1) {
                short newValue = (short) 0;

                // stats[76] picks the third spawn argument: 1 or 2 gives 2, 3 or 4 gives 8, and
                // exactly 5 gives 9. Unlike state 5, values above 5 match no branch.
                if (
                        Globals.playerStats.getStats(WeaponController.playerId)[76] == 1 ||
                                Globals.playerStats.getStats(WeaponController.playerId)[76] == 2) {
                    newValue = scene.frameSet.spawn((byte) 4, (short) 0, (byte) 2, (byte) 0,
                            (short) scene.frameSet.getX((byte) 4, type),
                            (short) scene.frameSet.getY((byte) 4, type),
                            (short) 0);
                } else if (
                        Globals.playerStats.getStats(WeaponController.playerId)[76] == 3 ||
                                Globals.playerStats.getStats(WeaponController.playerId)[76] == 4) {
                    newValue = scene.frameSet.spawn((byte) 4, (short) 0, (byte) 8, (byte) 0,
                            (short) scene.frameSet.getX((byte) 4, type),
                            (short) scene.frameSet.getY((byte) 4, type),
                            (short) 0);
                } else if (
                        Globals.playerStats.getStats(WeaponController.playerId)[76] == 5) {
                    newValue = scene.frameSet.spawn((byte) 4, (short) 0, (byte) 9, (byte) 0,
                            (short) scene.frameSet.getX((byte) 4, type),
                            (short) scene.frameSet.getY((byte) 4, type),
                            (short) 0);
                }

                // Same damage rule as state 5, with base stats[77]. For example, base 30 with
                // shift 1 gives 30 + 15 = 45.
                scene.frameSet.setProperty((byte) 4, newValue, (byte) 8,
                        (short) (Globals.playerStats.getStats(WeaponController.playerId)[77] +
                                (Globals.playerStats.getStats(WeaponController.playerId)[126] ==
                                        0 ? 0 : Globals.playerStats
                                        .getStats(WeaponController.playerId)[
                                                77] >>
                                        Globals.playerStats.getStats(WeaponController.playerId)[126])));

                scene.frameSet.remove(b, type);
            }
        } else if (
                scene.frameSet.getState(b, type) == 6 ||
                        scene.frameSet.getState(b, type) == 21 ||
                        scene.frameSet.getState(b, type) == 22) {
            // States 6/21/22 — rotate by direction; on a wall, spawn a burst at the player's target slot
            if (
                    scene.frameSet.getDirection(b, type) == 1) {
                // Direction maps to an angle: 1 gives 90, 0 gives 270, 2 gives 180 and 3 gives 0.
                // Any other direction leaves the rotation as it was. The rotation is set on every
                // call, before the wall check.
                MotionCurve.setRotation(scene.frameSet.getData(b, type), (byte) 2, (short) 90, (short) 4);
            } else if (
                    scene.frameSet.getDirection(b, type) == 0) {
                MotionCurve.setRotation(scene.frameSet.getData(b, type), (byte) 2, (short) 270, (short) 4);
            } else if (
                    scene.frameSet.getDirection(b, type) == 2) {
                MotionCurve.setRotation(scene.frameSet.getData(b, type), (byte) 2, (short) 180, (short) 4);
            } else if (
                    scene.frameSet.getDirection(b, type) == 3) {
                MotionCurve.setRotation(scene.frameSet.getData(b, type), (byte) 2, (short) 0, (short) 4);
            }
            if (scene.viewport.getTileAt(scene.frameSet.getX(b, type),
                    scene.frameSet.getY(b, type)) == 1) {

                // The burst's position comes from the player's targetSlot on layer 4, not from
                // this projectile. Its slot is kept in Globals.player.burstSlot and bound in the
                // viewport under 4.
                Globals.player.burstSlot = scene.frameSet.spawn((byte) 4, (short) 0, (byte) 3, (byte) 0,
                        (short) scene.frameSet.getX((byte) 4,
                                Globals.player.targetSlot),
                        (short) scene.frameSet.getY((byte) 4,
                                Globals.player.targetSlot),
                        (short) 0);

                scene.viewport.bindObject((short) 4,
                        Globals.player.burstSlot);
                // Same damage rule, with base stats[85]. For example, base 16 with shift 3 gives
                // 16 + 2 = 18.
                scene.frameSet.setProperty((byte) 4,
                        Globals.player.burstSlot, (byte) 8,
                        (short) (Globals.playerStats.getStats(WeaponController.playerId)[85] +
                                (Globals.playerStats.getStats(WeaponController.playerId)[126] ==
                                        0 ? 0 : Globals.playerStats
                                        .getStats(WeaponController.playerId)[
                                                85] >>
                                        Globals.playerStats.getStats(WeaponController.playerId)[126])));
                scene.frameSet.remove(
                        (byte) 4,
                        type);
                // Both flags change only on a wall hit; a beam that never reaches a wall leaves
                // them untouched here.
                Globals.player.beamInFlight = false;
                Globals.player.beamHit = true;

            }
        } else if (
                scene.frameSet.getState(b, type) == 23) {
            // State 23 has no rotation step. A wall hit spawns a (2, 0) impact at its own
            // position, carrying the same stats[85] damage as states 6, 21 and 22.
            if (scene.viewport.getTileAt(scene.frameSet.getX(b, type),
                    scene.frameSet.getY(b, type)) == 1) {
                short newValue = scene.frameSet.spawn((byte) 4, (short) 0, (byte) 2, (byte) 0,
                        (short) scene.frameSet.getX(b, type),
                        (short) scene.frameSet.getY(b, type),
                        (short) 0);
                scene.frameSet.setProperty((byte) 4, newValue, (byte) 8,
                        (short) (Globals.playerStats.getStats(WeaponController.playerId)[85] +
                                (Globals.playerStats.getStats(WeaponController.playerId)[126] ==
                                        0 ? 0 : Globals.playerStats
                                        .getStats(WeaponController.playerId)[
                                                85] >>
                                        Globals.playerStats.getStats(WeaponController.playerId)[126])));
                scene.frameSet.remove(b, type);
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
                scene.frameSet.getState(b, type) == 3) {
            // State 3 — splits into two impacts offset by 25 px across its direction
            if (MotionCurve.hasReachedTarget(scene.frameSet.getData(b, type))
                    || scene.viewport.getTileAt(scene.frameSet.getX(b, type), scene.frameSet
                    .getY(b, type)) == 1
            ) {
                // baseCol, baseY and corner are kept in fields, but only this branch reads them.
                baseCol = MotionCurve.getValue(scene.frameSet.getData(b, type), (short) 0);

                baseY = MotionCurve.getValue(scene.frameSet.getData(b, type), (short) 1);

                corner = scene.frameSet.getDirection(b, type);
                // Direction 0 or 1 spreads the two impacts along the first axis, and 2 or 3 along
                // the second. For example, centre (100, 60) with direction 1 gives (75, 60) and
                // (125, 60); with direction 3 it gives (100, 35) and (100, 85). Any other
                // direction puts both impacts on the centre.
                short newValue = scene.frameSet.spawn(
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
                scene.frameSet.setProperty((byte) 5, newValue,
                        (byte) 8,
                        scene.frameSet.getProperty(b, type, (byte) 8));
                newValue = scene.frameSet.spawn(
                        (byte) 5, (short) 0,
                        (byte) 0, (byte) 0,
                        (short) (baseCol + (corner == 1 ||
                                corner ==
                                        0 ? 25 : 0)),
                        (short) (baseY + (corner == 2 ||
                                corner ==
                                        3 ? 25 : 0)),
                        (short) 0);
                scene.frameSet.setProperty((byte) 5, newValue,
                        (byte) 8,
                        scene.frameSet.getProperty(b, type, (byte) 8));
                // Removed only after both copies, because property 8 is read from this unit for
                // each.
                scene.frameSet.remove(b, type);
            }
        } else if (
                scene.frameSet.getState(b, type) == 5) {
            // Same stop test as processTile state 5: the isBetween test over curve values 4 to 7
            // and the current values 0 and 1, or a wall tile.
            if (isBetween(
                    MotionCurve.getValue(scene.frameSet.getData(b, type), (short) 4),
                    MotionCurve.getValue(scene.frameSet.getData(b, type), (short) 5),
                    MotionCurve.getValue(scene.frameSet.getData(b, type), (short) 6),
                    MotionCurve.getValue(scene.frameSet.getData(b, type), (short) 7),
                    MotionCurve.getValue(scene.frameSet.getData(b, type), (short) 0),
                    MotionCurve.getValue(scene.frameSet.getData(b, type), (short) 1)) ||
                    scene.viewport.getTileAt(scene.frameSet.getX(b, type),
                            scene.frameSet.getY(b, type)) == 1) {
                short newValue = (short) 0;

                // A single impact is spawned on layer 5 at the curve's current values.
                newValue = scene.frameSet.spawn((byte) 5, (short) 0, (byte) 0, (byte) 0,
                        MotionCurve.getValue(scene.frameSet.getData(b, type), (short) 0),
                        MotionCurve.getValue(scene.frameSet.getData(b, type), (short) 1),
                        (short) 0);

                scene.frameSet.setProperty((byte) 4, newValue, (byte) 8,
                        scene.frameSet.getProperty(b, type, (byte) 8));

                scene.frameSet.remove(b, type);
            }
        } else if (!Globals.player.damageImmune && checkContact((byte) b, type, (byte) 0, scene.playerLayer, scene.playerSlot, (byte) 0)) {

            // With the player not immune and in contact, beam states 6, 21 and 22 turn into a (3,
            // 0) impact and state 10 into a (5, 0) impact on layer 5, each carrying property 8.
            // All other states skip the impact.
            if (
                    scene.frameSet.getState(b, type) == 6 ||
                            scene.frameSet.getState(b, type) == 22 ||
                            scene.frameSet.getState(b, type) == 21) {
                short newValue = scene.frameSet.spawn(
                        (byte) 5, (short) 0,
                        (byte) 3, (byte) 0,
                        (short) scene.frameSet.getX(b, type),
                        (short) scene.frameSet.getY(b, type),
                        (short) 0);
                scene.frameSet.setProperty((byte) 5, newValue,
                        (byte) 8,
                        scene.frameSet.getProperty(b, type, (byte) 8));
                scene.frameSet.remove(b, type);
            } else if (
                    scene.frameSet.getState(b, type) == 10) {
                short newValue = scene.frameSet.spawn(
                        (byte) 5, (short) 0,
                        (byte) 5, (byte) 0,
                        (short) scene.frameSet.getX(b, type),
                        (short) scene.frameSet.getY(b, type),
                        (short) 0);
                scene.frameSet.setProperty((byte) 5, newValue,
                        (byte) 8,
                        scene.frameSet.getProperty(b, type, (byte) 8));
                scene.frameSet.remove(b, type);
            } else {
                // Property 8 goes straight to the player with second argument 0. The unit is
                // removed at once, so it can hit only once.
                Globals.player
                        .applyDamage(
                                scene.frameSet.getProperty(b, type, (byte) 8),
                                (byte) 0);

                scene.frameSet.remove(b, type);
            }
        } else if (
                Globals.player.softTilesSolid &&
                        !Globals.player
                                .collisionSuspended &&
                        !Globals.player.collisionIgnored &&
                        !Globals.player.collisionDisabled) {

            // Tile value 6 also stops projectiles here
            if (scene.viewport.getTileAt(scene.frameSet.getX(b, type),
                    scene.frameSet.getY(b, type)) == 1
                    ||
                    scene.viewport.getTileAt(scene.frameSet.getX(b, type),
                            scene.frameSet.getY(b, type)) == 6
            ) {

                // Reached only when softTilesSolid is set and collisionSuspended, collisionIgnored
                // and collisionDisabled are all clear; then tile value 6 stops projectiles as a
                // wall does. Beam states leave a (3, 0) unit on layer 5, others a layer 6 (18, 2,
                // 0) unit; neither gets a damage property.
                if (
                        scene.frameSet.getState(b, type) == 6 ||
                                scene.frameSet.getState(b, type) == 22 ||
                                scene.frameSet.getState(b, type) == 21) {
                    scene.frameSet.spawn((byte) 5, (short) 0, (byte) 3, (byte) 0,
                            (short) scene.frameSet.getX(b, type),
                            (short) scene.frameSet.getY(b, type),
                            (short) 0);
                    scene.frameSet.remove(b, type);
                } else {
                    scene.frameSet.spawn((byte) 6, (short) 18, (byte) 2, (byte) 0,
                            (short) scene.frameSet.getX(b, type),
                            (short) scene.frameSet.getY(b, type),
                            (short) 0);
                    scene.frameSet.remove(b, type);
                }
            }
        } else {
            // In every other case only value 1 stops the projectile, with the same two outcomes as
            // above.
            if (scene.viewport.getTileAt(scene.frameSet.getX(b, type),
                    scene.frameSet.getY(b, type)) == 1) {
                if (
                        scene.frameSet.getState(b, type) == 6 ||
                                scene.frameSet.getState(b, type) == 22 ||
                                scene.frameSet.getState(b, type) == 21) {
                    scene.frameSet.spawn((byte) 5, (short) 0, (byte) 3, (byte) 0,
                            (short) scene.frameSet.getX(b, type),
                            (short) scene.frameSet.getY(b, type),
                            (short) 0);
                    scene.frameSet.remove(b, type);
                } else {
                    scene.frameSet.spawn((byte) 6, (short) 18, (byte) 2, (byte) 0,
                            (short) scene.frameSet.getX(b, type),
                            (short) scene.frameSet.getY(b, type),
                            (short) 0);
                    scene.frameSet.remove(b, type);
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
                scene.frameSet.getProperty(b, type, (byte) 0) == 0 && !Globals.player
                .damageImmune && checkContact((byte) b, type, (byte) (0), scene.playerLayer, scene.playerSlot, (byte) 0)) {
            Globals.player
                    .applyDamage(
                            scene.frameSet
                                    .getProperty(b, type,
                                            (byte) 8),
                            (byte) 2);

            // Set only after damage is applied, so a call without contact leaves the unit armed.
            scene.frameSet.setProperty(b, type, (byte) 0, (short) 1);
        }
    }
}
