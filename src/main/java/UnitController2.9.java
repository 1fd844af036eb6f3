/*
 * Handles contact between two entities in the scene's frame set. It branches on the source
 * entity's kind code and then reshapes the target: it destroys it, switches its variant, writes
 * its attributes 8 and 11, or starts a new MotionCurve motion. For source kind 12, the player's
 * current weapon slot decides how the target is set up, and the per-player stats array from
 * GameData.playerStats, keyed by Session.playerId, is both read and decremented. The static
 * bestIndex, the instance counters colorIndex and mode, and lookupBytes carry state between calls,
 * so results depend on earlier calls and on the order of contacts.
 */
import app.motion.MotionCurve;
import app.anim.res.AnimListener;
import app.anim.res.GameScene;
import app.collections.MathUtil;

/**
 * Only applyRule is present here, and it is private, so it is reached from within this class
 * rather than called by other classes.
 */
public class UnitController2 implements AnimListener {
    short anchorY;
    /**
     * Supplies frameSet, viewport, layerCount and mapId to every branch; it must be set before
     * applyRule runs, or the first getKind call throws a NullPointerException.
     */
    GameScene context;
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
     * Static, so every instance shares it. The value -1 means no aim target; any other value is
     * used as an index into group 1 for getX, getY and getKind.
     */
    public static short bestIndex = -1;
    public static int limit = 999;
    byte facing;
    /**
     * Read as pairs, with the x offset at direction*2 and the y offset at direction*2+1, so it
     * needs at least two entries per direction value in use. For example, direction 3 reads
     * indexes 6 and 7.
     */
    byte[] lookupBytes;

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
                if(context.viewport.getState() == 0 || context.viewport.getState() == 1 || context.viewport.getState() < 3){
                    context.frameSet.destroy(b2, index2);
                }
            } else if (context.frameSet.getKind(b2, index2) == 41) {
                // Exactly one slot branch runs. Slots 4 and 5, and any value without a branch,
                // leave the kind-41 target with its current variant, attributes and motion.
                if (GameData.player.weaponSlots[GameData.player.currentSlot] == 0) {
                    // A stats[20] value of 3 or 4 selects variant 11, and 5 selects variant 12.
                    // Any other value keeps whatever variant the target already had.
                    if(GameData.playerStats.getStats(Session.playerId)[20] == 3 || GameData.playerStats.getStats(Session.playerId)[20] == 4)
                        context.frameSet.setVariant(b2, index2, (byte) 11);
                    else if(GameData.playerStats.getStats(Session.playerId)[20] == 5)
                        context.frameSet.setVariant(b2, index2, (byte) 12);
                    // While stats[131] is nonzero, no counters are consumed. Otherwise stats[22]
                    // and stats[24] drop by one each; no lower bound is checked here, so repeated
                    // calls can drive them negative.
                    if (GameData.playerStats.getStats(Session.playerId)[131] == 0) {
                        GameData.playerStats.getStats(Session.playerId)[22]--;
                        GameData.playerStats.getStats(Session.playerId)[24]--;
                    }
                    // When alwaysCritical is set, the random roll is skipped. Otherwise a roll at
                    // or below stats[25] marks attribute 11 with 1, so a larger stat gives more
                    // marks. Nothing here clears the mark.
                    if(GameData.player.alwaysCritical || MathUtil.randomInt(0, 100) <= GameData.playerStats.getStats(Session.playerId)[25]){
                        context.frameSet.setAttribute(b2, index2, (byte) 11, (short) 1);
                    }
                    // Attribute 8 is the base stats[21] plus the base shifted right by stats[126]
                    // when that shift is nonzero. For example, base 40 with shift 2 gives 40 + 10
                    // = 50, and with shift 0 it stays 40. The short cast wraps sums above 32767.
                    context.frameSet.setAttribute(b2, index2, (byte) 8, (short) (GameData.playerStats.getStats(Session.playerId)[21] + (GameData.playerStats.getStats(Session.playerId)[126]==0?0:(GameData.playerStats.getStats(Session.playerId)[21] >> GameData.playerStats.getStats(Session.playerId)[126]))));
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
                                MotionCurve.moveAtAngle(context.frameSet.getMotion(b2, index2), (byte) 2, (short) (context.frameSet.getAttribute(b2, index2, (byte) 1) + (context.frameSet.getDirection(b, (short) index1) == 2 ? 90 : 0)), (short) 16);
                            } else {
                                MotionCurve.moveAtAngle(context.frameSet.getMotion(b2, index2), (byte) 2, (short) (context.frameSet.getAttribute(b2, index2, (byte) 1) + (context.frameSet.getDirection(b, (short) index1) == 2 ? 180 : 0)), (short) 16);
                            }

                    }
                }else if(GameData.player.weaponSlots[GameData.player.currentSlot] == 1){
                    // The variant depends on both stats[28] and the target's subtype. Subtype 8
                    // selects 14 or 17, subtype 9 selects 15 or 18, and any other subtype selects
                    // 13 or 16, for the 3/4 and 5 cases respectively.
                    if(GameData.playerStats.getStats(Session.playerId)[28] == 3 || GameData.playerStats.getStats(Session.playerId)[28] == 4)
                    {
                        if(context.frameSet.getSubtype(b2, index2) == 8){
                            context.frameSet.setVariant(b2, index2, (byte) 14);
                        } else if (context.frameSet.getSubtype(b2, index2) == 9) {
                            context.frameSet.setVariant(b2, index2, (byte) 15);
                        } else {
                            context.frameSet.setVariant(b2, index2, (byte) 13);
                        }
                    }
                    else if(GameData.playerStats.getStats(Session.playerId)[28] == 5){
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
                    if(GameData.player.pickupActive){
                        // uses up the picked-up item; when it runs out, the default weapon comes back
                        short index = context.frameSet.getAttribute((byte) 0, GameData.player.pickupIndex, (byte) 3);
                        index--;
                        context.frameSet.setAttribute((byte) 0, GameData.player.pickupIndex, (byte) 3, index);
                        // The stored value is read back rather than reusing index. Once it reaches
                        // zero or below, the slot returns to defaultWeapon, the source variant
                        // resets to 0, and clearing pickupActive makes later calls take the stats
                        // branch instead of touching the cleared pickupIndex.
                        if(context.frameSet.getAttribute((byte) 0, GameData.player.pickupIndex, (byte) 3) <= 0){
                            GameData.player.weaponSlots[GameData.player.currentSlot] = GameData.player.defaultWeapon;
                            context.frameSet.setVariant(b, index1, (byte) 0);
                            GameData.player.pickupIndex = -1;
                            GameData.player.pickupActive = false;
                        }
                    }else if(GameData.playerStats.getStats(Session.playerId)[131] == 0) {
                        GameData.playerStats.getStats(Session.playerId)[30]--;
                        GameData.playerStats.getStats(Session.playerId)[32]--;
                    }
                    // The slot-1 mark chance comes from stats[33], with the same roll rule and
                    // alwaysCritical override as slot 0.
                    if(GameData.player.alwaysCritical || MathUtil.randomInt(0, 100) <= GameData.playerStats.getStats(Session.playerId)[33]){
                        context.frameSet.setAttribute(b2, index2, (byte) 11, (short) 1);
                    }
                    // Same doubling-by-shift rule as slot 0, using base stats[29]. For example,
                    // base 24 with shift 1 gives 36.
                    context.frameSet.setAttribute(b2, index2, (byte) 8, (short) (GameData.playerStats.getStats(Session.playerId)[29] + (GameData.playerStats.getStats(Session.playerId)[126]==0?0:(GameData.playerStats.getStats(Session.playerId)[29] >> GameData.playerStats.getStats(Session.playerId)[126]))));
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
                                MotionCurve.moveAtAngle(context.frameSet.getMotion(b2, index2), (byte) 2, (short) (context.frameSet.getAttribute(b2, index2, (byte) 1) + (context.frameSet.getDirection(b, (short) index1) == 2 ? 90 : 0)), (short) 16);
                            }else {

                                MotionCurve.moveAtAngle(context.frameSet.getMotion(b2, index2), (byte) 2, (short) (context.frameSet.getAttribute(b2, index2, (byte) 1) + (context.frameSet.getDirection(b, (short) index1) == 2 ? 180 : 0)), (short) 16);
                            }

                    }
                }else if(GameData.player.weaponSlots[GameData.player.currentSlot] == 2){
                    // Slot 2 selects variant 25 for a stats[36] value of 3 or 4, and 26 for a
                    // value of 5; any other value keeps the current variant.
                    if(GameData.playerStats.getStats(Session.playerId)[36] == 3 || GameData.playerStats.getStats(Session.playerId)[36] == 4)
                    {
                            context.frameSet.setVariant(b2, index2, (byte) 25);
                    }
                    else if(GameData.playerStats.getStats(Session.playerId)[36] == 5){
                        context.frameSet.setVariant(b2, index2, (byte) 26);
                    }
                    // Consumption happens on every fifth call. From 0, four calls raise colorIndex
                    // to 4, and the fifth resets it to 0 and drops stats[38] and stats[40] by one.
                    if(GameData.playerStats.getStats(Session.playerId)[131] == 0) {
                        if(colorIndex < 4)
                            colorIndex++;
                        else{
                            colorIndex = 0;
                            GameData.playerStats.getStats(Session.playerId)[38]--;
                            GameData.playerStats.getStats(Session.playerId)[40]--;
                        }
                    }
                    if(GameData.player.alwaysCritical || MathUtil.randomInt(0, 100) <= GameData.playerStats.getStats(Session.playerId)[41]){
                        context.frameSet.setAttribute(b2, index2, (byte) 11, (short) 1);
                    }
                    context.frameSet.setAttribute(b2, index2, (byte) 8, (short) (GameData.playerStats.getStats(Session.playerId)[37]+(GameData.playerStats.getStats(Session.playerId)[126]==0?0:(GameData.playerStats.getStats(Session.playerId)[37] >> GameData.playerStats.getStats(Session.playerId)[126]))));
                        // Slot 2 ignores bestIndex and always launches along attribute 1, flipped
                        // by 180 for source direction 2, at speed 16.
                        MotionCurve.moveAtAngle(context.frameSet.getMotion(b2, index2), (byte) 2, (short) (context.frameSet.getAttribute(b2, index2, (byte) 1) + (context.frameSet.getDirection(b, (short) index1) == 2 ? 180 : 0)), (short) 16);
                }else if(GameData.player.weaponSlots[GameData.player.currentSlot] == 3) {
                    // Slot 3 selects variant 19 for a stats[44] value of 3 or 4, and 20 for a
                    // value of 5.
                    if (GameData.playerStats.getStats(Session.playerId)[44] == 3 || GameData.playerStats.getStats(Session.playerId)[44] == 4) {
                        context.frameSet.setVariant(b2, index2, (byte) 19);
                    } else if (GameData.playerStats.getStats(Session.playerId)[44] == 5) {
                        context.frameSet.setVariant(b2, index2, (byte) 20);
                    }
                    if (GameData.playerStats.getStats(Session.playerId)[131] == 0) {
                        // Consumption happens on every third call: 0→1, 1→2, and then the third
                        // call resets to 0 and drops stats[46] and stats[48].
                        if (colorIndex < 2)
                            colorIndex++;
                        else {
                            colorIndex = 0;
                            GameData.playerStats.getStats(Session.playerId)[46]--;
                            GameData.playerStats.getStats(Session.playerId)[48]--;
                        }
                    }
                    if(GameData.player.alwaysCritical || MathUtil.randomInt(0, 100) <= GameData.playerStats.getStats(Session.playerId)[49]){
                        context.frameSet.setAttribute(b2, index2, (byte) 11, (short) 1);
                    }
                    context.frameSet.setAttribute(b2, index2, (byte) 8, (short) (GameData.playerStats.getStats(Session.playerId)[45] + (GameData.playerStats.getStats(Session.playerId)[126]==0?0:(GameData.playerStats.getStats(Session.playerId)[45] >> GameData.playerStats.getStats(Session.playerId)[126]))));
                    MotionCurve.moveAtAngle(context.frameSet.getMotion(b2, index2), (byte) 2, (short) (context.frameSet.getAttribute(b2, index2, (byte) 1) + (context.frameSet.getDirection(b, (short) index1) == 2 ? 180 : 0)), (short) 16);
                }else if(GameData.player.weaponSlots[GameData.player.currentSlot] == 6){
                    // Slot 6 consumes stats[70] and stats[72] on every call unless stats[131] is
                    // nonzero.
                    if (GameData.playerStats.getStats(Session.playerId)[131] == 0){
                        GameData.playerStats.getStats(Session.playerId)[70]--;
                        GameData.playerStats.getStats(Session.playerId)[72]--;
                    }
                    if(GameData.player.alwaysCritical || MathUtil.randomInt(0, 100) <= GameData.playerStats.getStats(Session.playerId)[73]){
                        context.frameSet.setAttribute(b2, index2, (byte) 11, (short) 1);
                    }
                    context.frameSet.setAttribute(b2, index2, (byte) 8, (short) (GameData.playerStats.getStats(Session.playerId)[69] + (GameData.playerStats.getStats(Session.playerId)[126]==0?0:(GameData.playerStats.getStats(Session.playerId)[45] >> GameData.playerStats.getStats(Session.playerId)[126]))));
                    // The destination is the target's motion position shifted by the lookupBytes
                    // pair for the direction of entity (layerCount, mapId), reached at speed 5.
                    // For example, direction 1 with table entries 4 and -2 moves from (100, 50)
                    // toward (104, 48).
                    MotionCurve.moveTo(context.frameSet.getMotion(b2, index2), (short) (MotionCurve.getValue(context.frameSet.getMotion(b2, index2), (short) 4) + lookupBytes[context.frameSet.getDirection(context.layerCount, context.mapId) * 2]), (short) (MotionCurve.getValue(context.frameSet.getMotion(b2, index2), (short) 5) + lookupBytes[context.frameSet.getDirection(context.layerCount, context.mapId) * 2 + 1]), (short) 5);
                }else if(GameData.player.weaponSlots[GameData.player.currentSlot] == 7){
                    // Slot 7 consumes stats[78] and stats[80], rolls against stats[81], and
                    // launches along the flipped attribute 1 angle at speed 8.
                    if (GameData.playerStats.getStats(Session.playerId)[131] == 0){
                        GameData.playerStats.getStats(Session.playerId)[78]--;
                        GameData.playerStats.getStats(Session.playerId)[80]--;
                    }
                    if(GameData.player.alwaysCritical || MathUtil.randomInt(0, 100) <= GameData.playerStats.getStats(Session.playerId)[81]){
                        context.frameSet.setAttribute(b2, index2, (byte) 11, (short) 1);
                    }
                    context.frameSet.setAttribute(b2, index2, (byte) 8, (short) (GameData.playerStats.getStats(Session.playerId)[77] + (GameData.playerStats.getStats(Session.playerId)[126]==0?0:(GameData.playerStats.getStats(Session.playerId)[45] >> GameData.playerStats.getStats(Session.playerId)[126]))));
                    MotionCurve.moveAtAngle(context.frameSet.getMotion(b2, index2), (byte) 2, (short) (context.frameSet.getAttribute(b2, index2, (byte) 1) + (context.frameSet.getDirection(b, (short) index1) == 2 ? 180 : 0)), (short) 8);
                }else if(GameData.player.weaponSlots[GameData.player.currentSlot] == 8){
                        // Slot 8 consumes stats[86] and stats[88], rolls against stats[89], and
                        // launches at speed 4, the slowest of the angle launches here.
                        if (GameData.playerStats.getStats(Session.playerId)[131] == 0){
                            GameData.playerStats.getStats(Session.playerId)[86]--;
                            GameData.playerStats.getStats(Session.playerId)[88]--;
                        }
                        if(GameData.player.alwaysCritical || MathUtil.randomInt(0, 100) <= GameData.playerStats.getStats(Session.playerId)[89]){
                            context.frameSet.setAttribute(b2, index2, (byte) 11, (short) 1);
                        }
                        context.frameSet.setAttribute(b2, index2, (byte) 8, (short) (GameData.playerStats.getStats(Session.playerId)[85] + (GameData.playerStats.getStats(Session.playerId)[126]==0?0:(GameData.playerStats.getStats(Session.playerId)[45] >> GameData.playerStats.getStats(Session.playerId)[126]))));
                        MotionCurve.moveAtAngle(context.frameSet.getMotion(b2, index2), (byte) 2, (short) (context.frameSet.getAttribute(b2, index2, (byte) 1) + (context.frameSet.getDirection(b, (short) index1) == 2 ? 180 : 0)), (short) 4);
                        // the view follows this shot
                        GameData.player.followingShot = true;
                        // followedIndex records which entity the viewport tracks. followingShot
                        // stays true until code elsewhere clears it.
                        GameData.player.followedIndex = index2;
                        context.viewport.follow((short)unitType, index2);
                }else if(GameData.player.weaponSlots[GameData.player.currentSlot] == 9){
                        // Slot 9 decrements only stats[96], once per call, and rolls against
                        // stats[97].
                        if (GameData.playerStats.getStats(Session.playerId)[131] == 0){
                            GameData.playerStats.getStats(Session.playerId)[96]--;
                        }
                        if(GameData.player.alwaysCritical || MathUtil.randomInt(0, 100) <= GameData.playerStats.getStats(Session.playerId)[97]){
                            context.frameSet.setAttribute(b2, index2, (byte) 11, (short) 1);
                        }
                        context.frameSet.setAttribute(b2, index2, (byte) 8, (short) (GameData.playerStats.getStats(Session.playerId)[93] + (GameData.playerStats.getStats(Session.playerId)[126]==0?0:(GameData.playerStats.getStats(Session.playerId)[93] >> GameData.playerStats.getStats(Session.playerId)[126]))));
                        MotionCurve.moveAtAngle(context.frameSet.getMotion(b2, index2), (byte) 2, (short) (context.frameSet.getAttribute(b2, index2, (byte) 1) + (context.frameSet.getDirection(b, (short) index1) == 2 ? 180 : 0)), (short) 8);
                }else if(GameData.player.weaponSlots[GameData.player.currentSlot] == 10){
                    // Slot 10 consumes three counters at once. Its motion goes straight to the
                    // player's targetX and targetY at speed 10, not along an angle.
                    if (GameData.playerStats.getStats(Session.playerId)[131] == 0){
                        GameData.playerStats.getStats(Session.playerId)[104]--;
                        GameData.playerStats.getStats(Session.playerId)[102]--;
                        GameData.playerStats.getStats(Session.playerId)[103]--;
                    }
                    if(GameData.player.alwaysCritical || MathUtil.randomInt(0, 100) <= GameData.playerStats.getStats(Session.playerId)[105]){
                        context.frameSet.setAttribute(b2, index2, (byte) 11, (short) 1);
                    }
                    context.frameSet.setAttribute(b2, index2, (byte) 8, (short) (GameData.playerStats.getStats(Session.playerId)[101] + (GameData.playerStats.getStats(Session.playerId)[126]==0?0:(GameData.playerStats.getStats(Session.playerId)[93] >> GameData.playerStats.getStats(Session.playerId)[126]))));
                    MotionCurve.moveTo(context.frameSet.getMotion(b2, index2), GameData.player.targetX, GameData.player.targetY, (short) 10);
                }
            }
        } else if (context.frameSet.getKind(b, (short) index1) == 23) {
            // Source kind 23 applies to any target kind. While a cutscene runs or the player is
            // locked, the target is removed instead of launched.
            if (GameCanvas.cutsceneActive || GameData.player.locked) {
                context.frameSet.destroy(b2, index2);
            } else {
                // Target subtypes 16 and 13 take the stats[29] base, and all others take
                // stats[85]. Both use the same shift addition, and the launch speed is 15.
                if(context.frameSet.getSubtype(b2, index2) == 16 || context.frameSet.getSubtype(b2, index2) == 13){
                    context.frameSet.setAttribute(b2, index2, (byte) 8, (short) (GameData.playerStats.getStats(Session.playerId)[29]+ (GameData.playerStats.getStats(Session.playerId)[126]==0?0:(GameData.playerStats.getStats(Session.playerId)[29] >> GameData.playerStats.getStats(Session.playerId)[126]))));
                }else{
                    context.frameSet.setAttribute(b2, index2, (byte) 8, (short) (GameData.playerStats.getStats(Session.playerId)[85]+ (GameData.playerStats.getStats(Session.playerId)[126]==0?0:(GameData.playerStats.getStats(Session.playerId)[85] >> GameData.playerStats.getStats(Session.playerId)[126]))));
                }
                MotionCurve.moveAtAngle(context.frameSet.getMotion(b2, index2), (byte) 2, (short) (context.frameSet.getAttribute(b2, index2, (byte) 1) + (context.frameSet.getDirection(b, (short) index1) == 2 ? 180 : 0)), (short) 15);
            }
        } else if (context.frameSet.getKind(b, (short) index1) == 24) {
            // Source kinds 24, 25, 26 and 31 act only on kind-41 targets and copy the source's
            // attribute 8 onto them. Kind 24 aims 20 units above entity (layerCount, mapId) at
            // speed 8.
            if (context.frameSet.getKind(b2, index2) == 41) {
                short dest = context.frameSet.getAttribute(b, (short) index1, (byte) 8);
                short vDir1[] = computeOffsets(MotionCurve.getValue(context.frameSet.getMotion(b2, index2), (short) 4), MotionCurve.getValue(context.frameSet.getMotion(b2, index2), (short) 5), (short) context.frameSet.getX(context.layerCount, context.mapId), (short) (context.frameSet.getY(context.layerCount, context.mapId) - 20));
                MotionCurve.moveTo(context.frameSet.getMotion(b2, index2), vDir1[0], vDir1[1], (short) (byte) 8);
                context.frameSet.setAttribute(b2, index2, (byte) 8, dest);
            }
        } else if (context.frameSet.getKind(b, (short) index1) == 25) {
            if (context.frameSet.getKind(b2, index2) == 41) {
                short dest = context.frameSet.getAttribute(b, (short) index1, (byte) 8);
                // Source direction 2 or 3 replaces only the X with that entity's X, and direction
                // 0 or 1 replaces only the Y. For example, direction 2 with the target at (50, 70)
                // and the entity at (200, 90) gives moveTo(200, 70). Any other direction keeps
                // both coordinates.
                MotionCurve.moveTo(context.frameSet.getMotion(b2, index2), (short) (context.frameSet.getDirection(b, (short) index1) == 2 || context.frameSet.getDirection(b, (short) index1) == 3 ? context.frameSet.getX(context.layerCount, context.mapId) : (int)MotionCurve.getValue(context.frameSet.getMotion(b2, index2), (short)4)), (short) (context.frameSet.getDirection(b, (short) index1) == 1 || context.frameSet.getDirection(b, (short) index1) == 0 ? context.frameSet.getY(context.layerCount, context.mapId) : (int)MotionCurve.getValue(context.frameSet.getMotion(b2, index2), (short) 5)), (short) (byte) 5);
                context.frameSet.setAttribute(b2, index2, (byte) 8, dest);
            }
        } else if (context.frameSet.getKind(b, (short) index1) == 26) {
            if (context.frameSet.getKind(b2, index2) == 41) {
                short dest = context.frameSet.getAttribute(b, (short) index1, (byte) 8);
                // The angle gets a random offset of up to 45 either way, and the speed is 8 plus
                // an offset of up to 4 either way. Repeated contacts therefore scatter the target.
                MotionCurve.moveAtAngle(context.frameSet.getMotion(b2, index2), (byte) 2, (short) (context.frameSet.getAttribute(b2, index2, (byte) 1) + (context.frameSet.getDirection(b, (short) index1) == 2 ? 180 : 0) + MathUtil.randomInt(0-45,45)), (short) (8+MathUtil.randomInt(0-4, 4)));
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
                MotionCurve.moveTo(context.frameSet.getMotion(b2, index2), context.frameSet.getAttribute(b, (short) index1, (byte) 9), context.frameSet.getAttribute(b, (short) index1, (byte) 10), (short) (byte) 8);
                context.frameSet.setAttribute(b2, index2, (byte) 8, dest);
            }
        } else if (context.frameSet.getKind(b, (short) index1) == 1) {
            // Source kind 1 acts on every target kind, with no direction flip. It applies an angle
            // offset of up to 45 either way and a speed from 8 up to 8 plus randomInt(0,4).
            short dest = context.frameSet.getAttribute(b, (short) index1, (byte) 8);
            MotionCurve.moveAtAngle(context.frameSet.getMotion(b2, index2), (byte) 2, (short) (context.frameSet.getAttribute(b2, index2, (byte) 1) + MathUtil.randomInt(0 - 45, 45)), (short) (8+MathUtil.randomInt(0,4)));
            context.frameSet.setAttribute(b2, index2, (byte) 8, dest);
        } else if (context.frameSet.getKind(b, (short) index1) == 3) {
            // attribute 8 is read before the kind-specific motion and is written to the target
            // afterward for every target kind, including kinds that get no motion change.
            short dest = context.frameSet.getAttribute(b, (short) index1, (byte) 8);
            if (context.frameSet.getKind(b2, index2) == 41) {
                MotionCurve.moveAtAngle(context.frameSet.getMotion(b2, index2), (byte) 2, (short) (context.frameSet.getAttribute(b2, index2, (byte) 1) + MathUtil.randomInt(0 - 45, 45)), (short) 8);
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
                MotionCurve.moveAtAngle(context.frameSet.getMotion(b2, index2), (byte) 2, context.frameSet.getAttribute(b2, index2, (byte) 1), (short) 10);
                context.frameSet.setAttribute(b2, index2, (byte) 8, context.frameSet.getAttribute(b, (short) index1, (byte) 8));
            } else if(context.frameSet.getSubtype(b, index1) == 2) {
                MotionCurve.moveAtAngle(context.frameSet.getMotion(b2, index2), (byte) 2, context.frameSet.getAttribute(b2, index2, (byte) 1), (short) 6);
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
            context.frameSet.setAttribute(b2, index2, (byte) 8, (short) (GameData.playerStats.getStats(Session.playerId)[93] >> 1));
        }
    }
}
