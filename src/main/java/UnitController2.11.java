/*
 * Resolves a unit being touched by an entity from frame-set group 4. The group-4 entity's kind and
 * state decide what happens: it may spawn follow-up shots in group 4, place hit effects in group
 * 6, call the viewport's spawn, take damage off the unit's attribute 3 and update kill counters.
 * All of this is shared state, reached through the scene held in context (frameSet and viewport)
 * and through the static GameState.player, GameState.playerStats and Session.playerId. Follow-up
 * shots spawned here get their attribute 8 from player stats, and attribute 8 is the value this
 * method reads as damage. A unit whose hit points drop to zero or below is set to exactly 0 and
 * gets applyAction 2 instead of a hit action.
 */
import app.anim.res.AnimListener;
import app.anim.res.GameScene;
import app.collections.MathUtil;

/**
 * updateUnit reads only the context field, so context must be assigned before the first call or
 * every branch fails on the first frameSet access.
 */
public class UnitController2 implements AnimListener {
   short anchorY;
   // reference to the parent game scene
   GameScene context;
   byte mode;
   /**
    * Static and not final, so one value is shared by every instance and any code can change it.
    */
   public static int limit = 999;
   byte facing;

   // Handles a shot or blast of kind 41, 0, 42 or 55 (enId) touching the unit uId: spawns effects and
   // follow-up shots, takes hit points off the unit and counts defeats.
   public void updateUnit(byte uKind, short uId, short enId) {
      // Dispatch is on the kind of the group-4 entity. A kind other than 41, 0, 42 or 55 matches
      // no branch, and the call changes nothing.
      if (context.frameSet.getKind((byte) 4, enId) == 41) {
         // For kind 41 the entity's state picks the path. State 4 spawns a shot at the entity.
         // States 6, 21 and 22 spawn a super shot at the player's unit. State 23 spawns a type-2
         // shot. State 5 does nothing, and every other state damages the unit.
         if (context.frameSet.getState((byte) 4, enId) == 4) {
            // spawn the follow-up shot chosen by stat 76
            short dId = 0;
            // Stat 76 values 1 and 2 spawn type 2, values 3 and 4 type 8, and value 5 type 9. All
            // of them go into group 4 at the hitting entity's coordinates.
            if (GameState.playerStats.getStats(Session.playerId)[76] == 1
                  || GameState.playerStats.getStats(Session.playerId)[76] == 2) {
               dId = context.frameSet.spawnEntity((byte) 4,
                     (short) 0,
                     (byte) 2,
                     (byte) 0,
                     (short) context.frameSet.getX((byte) 4, enId),
                     (short) context.frameSet.getY((byte) 4, enId),
                     (short) 0);
            } else if (GameState.playerStats.getStats(Session.playerId)[76] == 3
                  || GameState.playerStats.getStats(Session.playerId)[76] == 4) {
               dId = context.frameSet.spawnEntity((byte) 4,
                     (short) 0,
                     (byte) 8,
                     (byte) 0,
                     (short) context.frameSet.getX((byte) 4, enId),
                     (short) context.frameSet.getY((byte) 4, enId),
                     (short) 0);
            } else if (GameState.playerStats.getStats(Session.playerId)[76] == 5) {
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
            if (GameState.player.boosted
                  || context.frameSet.getAttr((byte) 4, enId, (byte) 11) == 1) {
               context.frameSet.setAttr((byte) 4, dId, (byte) 11, (short) 1);
            }
            // Damage is stat 77 plus stat 77 shifted right by stat 126, and stat 126 of 0 adds
            // nothing. With stat 77 = 40 and stat 126 = 2 the shot gets 40 + 10 = 50. With stat
            // 126 = 1 it gets 40 + 20 = 60. The sum is cast to short.
            context.frameSet.setAttr((byte) 4,
                  dId,
                  (byte) 8,
                  (short) (GameState.playerStats.getStats(Session.playerId)[77]
                        + (GameState.playerStats.getStats(Session.playerId)[126] == 0 ? 0
                              : (GameState.playerStats.getStats(Session.playerId)[77]
                                    >> GameState.playerStats.getStats(Session.playerId)[126]))));
            // The refresh of the hitting entity comes after its coordinates and attribute 11 have
            // been read for the new shot.
            context.frameSet.refresh((byte) 4, enId);
         } else if (context.frameSet.getState((byte) 4, enId) == 6
               || context.frameSet.getState((byte) 4, enId) == 22
               || context.frameSet.getState((byte) 4, enId) == 21) {
            // spawn the follow-up shot chosen by stat 84 at the player's unit
            if (GameState.playerStats.getStats(Session.playerId)[84] == 1
                  || GameState.playerStats.getStats(Session.playerId)[84] == 2) {
               // Here the spawn point is the player's unit, not the hitting entity. The id is
               // stored in GameState.player.superShotId so the lines below and the viewport can
               // address it. Stat 84 maps 1 and 2 to type 3, 3 and 4 to type 10, and 5 to type 11.
               // Any other value leaves superShotId at its earlier value, and the steps below act
               // on that entity.
               GameState.player.superShotId = context.frameSet.spawnEntity((byte) 4,
                     (short) 0,
                     (byte) 3,
                     (byte) 0,
                     (short) context.frameSet.getX((byte) 4, GameState.player.unitId),
                     (short) context.frameSet.getY((byte) 4, GameState.player.unitId),
                     (short) 0);
            } else if (GameState.playerStats.getStats(Session.playerId)[84] == 3
                  || GameState.playerStats.getStats(Session.playerId)[84] == 4) {
               GameState.player.superShotId = context.frameSet.spawnEntity((byte) 4,
                     (short) 0,
                     (byte) 10,
                     (byte) 0,
                     (short) context.frameSet.getX((byte) 4, GameState.player.unitId),
                     (short) context.frameSet.getY((byte) 4, GameState.player.unitId),
                     (short) 0);
            } else if (GameState.playerStats.getStats(Session.playerId)[84] == 5) {
               GameState.player.superShotId = context.frameSet.spawnEntity((byte) 4,
                     (short) 0,
                     (byte) 11,
                     (byte) 0,
                     (short) context.frameSet.getX((byte) 4, GameState.player.unitId),
                     (short) context.frameSet.getY((byte) 4, GameState.player.unitId),
                     (short) 0);
            }
            // Runs whether or not a new super shot was spawned, passing group 4 and the current
            // superShotId.
            context.viewport.setFacingToward((short) 4, GameState.player.superShotId);
            if (GameState.player.boosted
                  || context.frameSet.getAttr((byte) 4, enId, (byte) 11) == 1) {
               context.frameSet.setAttr((byte) 4, GameState.player.superShotId, (byte) 11, (short) 1);
            }
            // Same formula as for the stat-76 shot but based on stat 85. For example, stat 85 = 24
            // with stat 126 = 3 gives 24 + 3 = 27.
            context.frameSet.setAttr((byte) 4,
                  GameState.player.superShotId,
                  (byte) 8,
                  (short) (GameState.playerStats.getStats(Session.playerId)[85]
                        + (GameState.playerStats.getStats(Session.playerId)[126] == 0 ? 0
                              : (GameState.playerStats.getStats(Session.playerId)[85]
                                    >> GameState.playerStats.getStats(Session.playerId)[126]))));
            context.frameSet.refresh((byte) 4, enId);
            // charging is cleared and fired is set only in this state group of a kind-41 hit.
            GameState.player.charging = false;
            GameState.player.fired = true;
         } else if (context.frameSet.getState((byte) 4, enId) == 23) {
            // State 23 ignores stat 76 and always spawns type 2, yet it takes its damage from stat
            // 85 like the super shot.
            short dId = context.frameSet.spawnEntity((byte) 4,
                  (short) 0,
                  (byte) 2,
                  (byte) 0,
                  (short) context.frameSet.getX((byte) 4, enId),
                  (short) context.frameSet.getY((byte) 4, enId),
                  (short) 0);
            if (GameState.player.boosted
                  || context.frameSet.getAttr((byte) 4, enId, (byte) 11) == 1) {
               context.frameSet.setAttr((byte) 4, dId, (byte) 11, (short) 1);
            }
            context.frameSet.setAttr((byte) 4,
                  dId,
                  (byte) 8,
                  (short) (GameState.playerStats.getStats(Session.playerId)[85]
                        + (GameState.playerStats.getStats(Session.playerId)[126] == 0 ? 0
                              : (GameState.playerStats.getStats(Session.playerId)[85]
                                    >> GameState.playerStats.getStats(Session.playerId)[126]))));
            // Every kind-41 state except 5 ends with a refresh of the hitting entity. The damage
            // path does it after the hit points have been written.
            context.frameSet.refresh((byte) 4, enId);
         } else if (context.frameSet.getState((byte) 4, enId) != 5) {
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
                  if (context.viewport.getCooldown() == 0 && context.viewport.getPending() == 0) {
                     context.viewport.spawn(context.viewport.DIR_DOWN, (byte) 0, (byte) 5, (short) 5);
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
                     GameState.player.recordKill(41, context.frameSet.getState((byte) 4, enId));
                     GameState.playerStats.getStats(Session.playerId)[142]++;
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
                     GameState.playerStats.getStats(Session.playerId)[142]++;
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
               context.viewport.spawn(context.viewport.DIR_DOWN, (byte) 0, (byte) 5, (short) 5);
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
               GameState.player.recordKill(0, context.frameSet.getState((byte) 4, enId));
               GameState.playerStats.getStats(Session.playerId)[142]++;
               // Defeats are also tallied by the hitting entity's state. States 0, 6 and 7 add to
               // stat 145, states 5, 12 and 13 add to stat 146, and other states add to neither.
               if (context.frameSet.getState((byte) 4, enId) == 0
                     || context.frameSet.getState((byte) 4,
                           enId) == 6
                     || context.frameSet.getState((byte) 4,
                           enId) == 7) {
                  GameState.playerStats.getStats(Session.playerId)[145]++;
               } else if (context.frameSet.getState((byte) 4,
                     enId) == 5
                     || context.frameSet.getState((byte) 4,
                           enId) == 12
                     || context.frameSet.getState((byte) 4,
                           enId) == 13) {
                  GameState.playerStats.getStats(Session.playerId)[146]++;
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
               GameState.playerStats.getStats(Session.playerId)[142]++;
               // The same state tally runs for units outside the listed kinds, even though
               // recordKill is not called for them.
               if (context.frameSet.getState((byte) 4, enId) == 0
                     || context.frameSet.getState((byte) 4,
                           enId) == 6
                     || context.frameSet.getState((byte) 4,
                           enId) == 7) {
                  GameState.playerStats.getStats(Session.playerId)[145]++;
               } else if (context.frameSet.getState((byte) 4,
                     enId) == 5
                     || context.frameSet.getState((byte) 4,
                           enId) == 12
                     || context.frameSet.getState((byte) 4,
                           enId) == 13) {
                  GameState.playerStats.getStats(Session.playerId)[146]++;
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
            context.viewport.spawn(context.viewport.DIR_DOWN, (byte) 0, (byte) 5, (short) 5);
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
               GameState.player.recordKill(42, 0);
               GameState.playerStats.getStats(Session.playerId)[142]++;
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
               GameState.playerStats.getStats(Session.playerId)[142]++;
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
            context.viewport.spawn(context.viewport.DIR_DOWN, (byte) 0, (byte) 5, (short) 5);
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
         if (GameState.player.boosted) {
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
            GameState.player.recordKill(55, 0);
            GameState.playerStats.getStats(Session.playerId)[142]++;
         }
      }
   }

}
