/*
 * Per-unit update handlers that each take a unitId and layer pair, branch on the unit's type, and
 * use attribute 0 as a stage counter. Most follow the same order: on the first call (attribute 0
 * is 0) they stamp tile values into scene.map around the unit's column and row, then set attribute
 * 0 to 1. Later calls test the unit's hit box against the unit addressed by scene.layerCount and
 * scene.mapId, or wait for attribute 7 to equal attribute 2. They report contact or capture
 * through GameState.player. They add follow-up units and offset markers through scene.units.
 */
import app.motion.MotionCurve;
import app.anim.res.AnimListener;
import app.anim.res.GameScene;

public class UnitController2 implements AnimListener {

  short tick;
  GameScene scene;
  /**
   * Gates the GameState.battleSystem.update call at the end of both ranged handlers; when false,
   * those handlers do only their type-specific work.
   */
  static boolean aiEnabled = true;
  byte mode;
  public static int limit = 999;
  byte phase;
  short delay;
  boolean flag;
  /**
   * Flat table of x,y pairs read by addOffsetMarker: pair k sits at offsets[2k] and offsets[2k+1],
   * so it must hold at least 2k+2 entries for every k passed.
   */
  short[] offsets;
  short[] buffer;

  /**
   * Three types form a chain: type 2 waits until off screen, aims its motion and becomes type 1;
   * type 1 runs the motion and replaces itself with a group 5 unit when MotionCurve.advance
   * reports true; type 0 is removed on sight of the player or on reaching a tile of value 1.
   */
  private void processUnitAction(byte unitId, short layer) {
    if (scene.units.getType(unitId, layer) == 0) {
      // Contact happens only while the player is not invisible and canSee passes; the unit then
      // reports its attribute 8 with mode 0 and is removed, so it can hit at most once.
      if (!GameState.player.invisible && canSee(unitId, layer, (byte) 0, scene.layerCount, scene.mapId, (byte) 0)) {
        GameState.player.onContact(scene.units.getAttr(unitId, layer, (byte) 8), (byte) 0);
        scene.units.remove(unitId, layer);
      } else if (scene.map.tileAt(scene.units.getX(unitId, layer), scene.units.getY(unitId, layer)) == 1) {
        scene.units.remove(unitId, layer);
      }
    } else if (scene.units.getType(unitId, layer) == 1) {
      // The unit stays in place, advancing its motion array each call, until advance returns true;
      // only then is the replacement spawned and this unit removed.
      if (MotionCurve.advance(scene.units.getMotion(unitId, layer))) {
        final short spawned = scene.units.spawn((byte) 5, (short) 0, (byte) 2, (byte) 0, (short) scene.units.getX(unitId, layer),
            (short) scene.units.getY(unitId, layer), (short) 0);
        // Attribute 8 of the spawned unit is set to 2; type 0 units pass attribute 8 to onContact,
        // so this value travels with the replacement.
        scene.units.setAttr((byte) 5, spawned, (byte) 8, (short) 2);
        scene.units.remove(unitId, layer);
      }
    } else if (scene.units.getType(unitId, layer) == 2) {
      // Returning while on screen leaves the unit as type 2, so the aiming below happens only on
      // the first call where it is off screen.
      if (scene.units.isOnScreen(unitId, layer)) {
        return;
      }
      // 更新目标点
      scene.units.setTarget(unitId, layer, (short) scene.units.getX(scene.layerCount, scene.mapId), (short) scene.units.getY(unitId, layer));
      // Slots 4 and 5 of the motion array receive the unit's current position before aim is
      // called, so the motion starts from where the unit is now.
      scene.units.getMotion(unitId, layer)[4] = (short) scene.units.getX(unitId, layer);
      scene.units.getMotion(unitId, layer)[5] = (short) scene.units.getY(unitId, layer);
      MotionCurve.aim(scene.units.getMotion(unitId, layer), (short) scene.units.getX(scene.layerCount, scene.mapId),
          (short) scene.units.getY(scene.layerCount, scene.mapId), (short) 8);
      // A group 6 unit is placed at the position of the unit addressed by scene.layerCount and
      // scene.mapId, the same point passed to aim.
      scene.units.spawn((byte) 6, (short) 20, (byte) 5, (byte) 0, (short) scene.units.getX(scene.layerCount, scene.mapId),
          (short) scene.units.getY(scene.layerCount, scene.mapId), (short) 0);
      scene.units.setAttr(unitId, layer, (byte) 7, (short) 0);
      // Clearing attribute 7 and switching to type 1 hands the unit to the motion branch on the
      // next call.
      scene.units.setType(unitId, layer, (byte) 1);
    }
  }

  /**
   * One-shot check: attribute 0 goes from 0 to 1 on the first successful sight, so onContact with
   * mode 2 fires at most once per unit. The other unit's facing is changed only when it is 0, and
   * then it becomes 1.
   */
  private void handleAttackStart(byte unitId, short layer) {
    if (scene.units.getAttr(unitId, layer, (byte) 0) == 0) {
      if (!GameState.player.invisible && canSee(unitId, layer, (byte) 0, scene.layerCount,
          scene.mapId, (byte) 0)) {
        scene.units.setAttr(unitId, layer, (byte) 0, (short) 1);
        GameState.player.onContact(scene.units.getAttr(unitId, layer, (byte) 8), (byte) 2);
        if (scene.units.getFacing(scene.layerCount, scene.mapId) == 0) {
          scene.units.setFacing(scene.layerCount, scene.mapId,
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
    if (scene.units.getAttr(unitId, layer, (byte) 0) == 0) {
      short e = (short) scene.map.toColumn(scene.units.getX(unitId, layer));
      short f = (short) scene.map.toRow(scene.units.getY(unitId, layer));
      // Types up to 2 mark the unit's tile and the tile six rows below it; types 3 to 5 mark it
      // and the tile nine columns to the right. Larger types write no tiles but still advance
      // attribute 0.
      if (scene.units.getType(unitId, layer) <= 2) {
        scene.map.setTile(e, f, (byte) 2);
        scene.map.setTile(e, (short) (f + 6), (byte) 2);
      } else if (scene.units.getType(unitId, layer) <= 5) {
        scene.map.setTile(e, f, (byte) 2);
        scene.map.setTile((short) (e + 9), f, (byte) 2);
      }
      scene.units.setAttr(unitId, layer, (byte) 0, (short) 1);
    } else {
      // The overlap test runs only while this unit is on screen and the player is not invisible.
      // It compares this unit's hit box 0 with the body box of the scene.layerCount and
      // scene.mapId unit.
      if (scene.units.isOnScreen(unitId, layer) && !GameState.player.invisible) {
        if (overlaps(scene.units.hitX(unitId, layer, (byte) 0), scene.units.hitY(unitId, layer, (byte) 0), scene.units.hitW(unitId, layer, (byte) 0), scene.units.hitH(unitId, layer, (byte) 0), scene.units.bodyX(scene.layerCount, scene.mapId), scene.units.bodyY(scene.layerCount, scene.mapId),
            scene.units.bodyW(scene.layerCount, scene.mapId), scene.units.bodyH(scene.layerCount, scene.mapId))) {
          // No contact is reported while the other unit has type 4, even when the boxes overlap.
          if (scene.units.getType(scene.layerCount, scene.mapId) != 4) {
            GameState.player.onContact(scene.units.getAttr(unitId, layer, (byte) 8),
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
    if (scene.units.getType(unitId, layer) == 3
        || scene.units.getType(unitId, layer) == 2) {

        if (scene.units.getAttr(unitId, layer, (byte) 0) == 1) {
          scene.units.setAttr(unitId, layer, (byte) 0, (short) 0);
        }
    } else if (scene.units.getType(unitId, layer) == 4) {
        // Type 4 fires trigger 24 with attribute 2, then lowers GameState.actionCount when active2
        // is set.
        GameState.trigger(scene.units.getAttr(unitId, layer, (byte) 2), 24);
        if (GameState.active2) {
          GameState.actionCount--;
        }

        // A result of -1 places only a marker using offset pair 0. Any other index spawns a group
        // 1 unit whose third argument is index minus 15 (index 20 gives 5) and places a marker
        // using offset pair 1.
        final int index = pickWeightedIndex(1);
        if (index == -1) {
          addOffsetMarker(scene.units.getAttr(unitId, layer, (byte) 12), (short) (scene.units.getX(unitId, layer)), (short) scene.units.getY(unitId, layer), (byte) 0);
        } else {
          scene.units.spawn((byte) 1, (short) 11, (byte) (index - 15), (byte) 0, (short) (scene.units.getX(unitId, layer)), (short) scene.units.getY(unitId, layer), (short) 0);
          addOffsetMarker(scene.units.getAttr(unitId, layer, (byte) 12), (short) (scene.units.getX(unitId, layer)), (short) scene.units.getY(unitId, layer), (byte) 1);
        }
        // The reward from attribute 6 is added on every call that reaches the type 4 branch,
        // whichever pick result came back.
        GameState.player.addReward(scene.units.getAttr(unitId, layer, (byte) 6));

    }
    // Runs for any type whose attribute 0 is 0 after the branches above, including types 2 and 3
    // just reset from 1.
    if (aiEnabled && scene.units.getAttr(unitId, layer, (byte) 0) == 0) {
       GameState.battleSystem.update(unitId, layer);
    }
  }

  /**
   * Same flow as handleRangedAttack, with trigger 25 in place of 24 and pickWeightedIndex(2) in
   * place of 1.
   */
  private void handleRangedAttackAlt(byte unitId, short layer) {
    if (scene.units.getType(unitId, layer) == 3
        || scene.units.getType(unitId, layer) == 2) {

        if (scene.units.getAttr(unitId, layer, (byte) 0) == 1) {
          scene.units.setAttr(unitId, layer, (byte) 0, (short) 0);
        }
    } else if (scene.units.getType(unitId, layer) == 4) {
        GameState.trigger(scene.units.getAttr(unitId, layer, (byte) 2), 25);
        if (GameState.active2) {
          GameState.actionCount--;
        }

        final int index = pickWeightedIndex(2);
        if (index == -1) {
          addOffsetMarker(scene.units.getAttr(unitId, layer, (byte) 12), (short) (scene.units.getX(unitId, layer)), (short) scene.units.getY(unitId, layer), (byte) 0);
        } else {
          scene.units.spawn((byte) 1, (short) 11, (byte) (index - 15), (byte) 0, (short) (scene.units.getX(unitId, layer)), (short) scene.units.getY(unitId, layer), (short) 0);
          // Unlike handleRangedAttack, the offset pair 1 marker here is placed 20 pixels above the
          // unit's y.
          addOffsetMarker(scene.units.getAttr(unitId, layer, (byte) 12), (short) (scene.units.getX(unitId, layer)), (short) (scene.units.getY(unitId, layer) - 20), (byte) 1);
        }
        GameState.player.addReward(scene.units.getAttr(unitId, layer, (byte) 6));

    }
    if (aiEnabled && scene.units.getAttr(unitId, layer, (byte) 0) == 0) {
       GameState.battleSystem.update(unitId, layer);
    }
  }

  /**
   * The first call writes value 7 into the 2x2 block of columns R-1..R and rows S-1..S. Each tile
   * is checked against the map bounds, so a unit in column 0 or row 0 marks only the tiles that
   * fall inside. Later calls handle capture.
   */
  private void markAdjacentTiles(byte unitId, short layer) {
    // 首次更新：占用地图格子
    if (scene.units.getAttr(unitId, layer, (byte) 0) == 0) {
      short R;
      short S;
      R = (short) scene.map.toColumn(scene.units.getX(unitId, layer));
      S = (short) scene.map.toRow(scene.units.getY(unitId, layer));

      if (R >= 0 && R < scene.map.columns() && S >= 0
          && S < scene.map.rows()) {
        scene.map.setTile(R, S, (byte) 7);
      }
      if (R - 1 >= 0 && R - 1 < scene.map.columns() && S >= 0
          && S < scene.map.rows()) {
        scene.map.setTile((short) (R - 1), S, (byte) 7);
      }
      if (R >= 0 && R < scene.map.columns() && S - 1 >= 0
          && S - 1 < scene.map.rows()) {
        scene.map.setTile(R, (short) (S - 1), (byte) 7);
      }
      if (R - 1 >= 0 && R - 1 < scene.map.columns() && S - 1 >= 0
          && S - 1 < scene.map.rows()) {
        scene.map.setTile((short) (R - 1), (short) (S - 1), (byte) 7);
      }
      // Advancing attribute 0 means the tiles are written only once; every later call goes to the
      // capture branch.
      scene.units.setAttr(unitId, layer, (byte) 0, (short) 1);
    } else {
      if (scene.units.isOnScreen(unitId, layer)) {
        if (scene.units.getAttr(unitId, layer, (byte) 3) > 0) {
          // Capture needs this unit on screen, attribute 3 above 0, the player not already
          // captured, and the other unit's type not 4, 29, 32 or 33. The captured flag blocks a
          // second capture while one is in effect.
          if (!GameState.player.captured) {
            if (scene.units.getType(scene.layerCount, scene.mapId) != 4 && scene.units.getType(scene.layerCount, scene.mapId) != 33 && scene.units.getType(scene.layerCount, scene.mapId) != 32 && scene.units.getType(scene.layerCount, scene.mapId) != 29) {
              if (overlaps(scene.units.hitX(unitId, layer, (byte) 0), scene.units.hitY(unitId, layer, (byte) 0), scene.units.hitW(unitId, layer, (byte) 0), scene.units.hitH(unitId, layer, (byte) 0), scene.units.bodyX(scene.layerCount, scene.mapId), scene.units.bodyY(scene.layerCount, scene.mapId), scene.units.bodyW(scene.layerCount, scene.mapId), scene.units.bodyH(scene.layerCount, scene.mapId))) {
                // 保存当前状态后被抓住
                GameState.player.savedState = GameState.player.states[GameState.player.current];
                GameState.player.states[GameState.player.current] = 1;
                // The captured unit's type becomes 20 and its target becomes this unit's position,
                // and captorIndex keeps this unit's layer.
                scene.units.setType(scene.layerCount, scene.mapId, (byte) 20);
                scene.units.setTarget(scene.layerCount, scene.mapId, (short) scene.units.getX(unitId, layer), (short) scene.units.getY(unitId, layer));
                GameState.player.captorIndex = layer;
                GameState.player.captured = true;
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
    if (scene.units.getAttr(unitId, layer, (byte) 0) == 0) {
      short R = (short) scene.map.toColumn(scene.units.getX(unitId, layer));
      short S = (short) scene.map.toRow(scene.units.getY(unitId, layer));

      if (scene.units.getType(unitId, layer) == 0) {
        // Footprint seven columns wide and six rows deep from (R,S). Row 0 gets 1 only at its two
        // end columns, rows 1 to 3 get 1 across, and rows 4 and 5 get 2. With R=10 and S=4: (10,4)
        // and (16,4) become 1, columns 10..16 of rows 5..7 become 1, and rows 8..9 become 2. These
        // writes have no bounds check.
        for (int i = 0, j; i < 7; i++) {
          for (j = 0; j < 6; j++) {
            if (j < 4) {
              if (j == 0) {
                if (i == 0 || i == 6) {
                  scene.map.setTile((short) (R + i), (short) (S + j),
                      (byte) 1);
                }
              } else {
                scene.map.setTile((short) (R + i), (short) (S + j),
                    (byte) 1);
              }
            } else {
              scene.map.setTile((short) (R + i), (short) (S + j),
                  (byte) 2);
            }
          }
        }
      } else if (scene.units.getType(unitId, layer) == 3) {
        // Type 3 writes 1 into column R for rows S to S+9, skipping any tile outside the map.
        for (int i = 0; i < 10; i++) {
          if (R >= 0 && R < scene.map.columns() && S + i >= 0
              && S + i < scene.map.rows()) {
            scene.map.setTile(R, (short) (S + i),
                (byte) 1);
          }
        }
      }
      scene.units.setAttr(unitId, layer, (byte) 0, (short) 1);
    } else if (scene.units.getAttr(unitId, layer, (byte) 0) == 1) {
      // Stage 1 completes when attribute 7 equals attribute 2. Type 0 becomes 1 and type 3 becomes
      // 4, and other types keep their type.
      if (scene.units.getAttr(unitId, layer, (byte) 7) == scene.units.getAttr(unitId, layer, (byte) 2)) {
        if (scene.units.getType(unitId, layer) == 0) {
          scene.units.setType(unitId, layer, (byte) 1);
        } else if (scene.units.getType(unitId, layer) == 3) {
          scene.units.setType(unitId, layer, (byte) 4);
        }
        // An event is queued only when the map has no events or dialogs pending, so completion
        // never stacks a second event.
        if (scene.map.eventCount() == 0 && scene.map.dialogCount() == 0) {
          scene.map.queueEvent(scene.map.pendingEvent, (byte) 0, (byte) 5, (short) 20);
        }
        GameState.trigger((byte) 45, 0);
        // Setting attribute 0 to 2 stops the completion step and trigger 45 from running again for
        // this unit.
        scene.units.setAttr(unitId, layer, (byte) 0, (short) 2);
      }
    }
  }

   /**
    * Stateless clear, run on every call. Type 1 writes 0 into columns R+1..R+5 and rows S+1..S+5,
    * the inner block of the seven-column type 0 footprint from markRangeArea. Type 4 clears rows
    * S+6..S+8 of column R, inside the type 3 column that markRangeArea writes.
    */
   private void markBandArea(byte unitId, short layer) {
    if (scene.units.getType(unitId, layer) == 1) {
      short R = (short) scene.map.toColumn(scene.units.getX(unitId, layer));
      short S = (short) scene.map.toRow(scene.units.getY(unitId, layer));
      for(int i=1,j;i<6;i++){
        for(j=1;j<6;j++){
          scene.map.setTile((short)(R+i), (short)(S+j), (byte)0);
        }
      }
    }else if (scene.units.getType(unitId, layer) == 4) {
      short R = (short) scene.map.toColumn(scene.units.getX(unitId, layer));
      short S = (short) scene.map.toRow(scene.units.getY(unitId, layer));
      for(int i=6;i<9;i++){
        scene.map.setTile(R, (short)(S+i), (byte)0);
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
    if (scene.units.getAttr(unitId, layer, (byte) 0) == 0) {
      short R = (short) scene.map.toColumn(scene.units.getX(unitId, layer));
      short S = (short) scene.map.toRow(scene.units.getY(unitId, layer));

      if (scene.units.getType(unitId, layer) == 0) {
        for (int i = 0, j; i < 6; i++) {
          for (j = 0; j < 6; j++) {
            if (j < 3) {
              if (j == 0) {
                if (i == 0 || i == 5) {
                  scene.map.setTile((short) (R + i), (short) (S + j),
                      (byte) 1);
                }
              } else {
                scene.map.setTile((short) (R + i), (short) (S + j),
                    (byte) 1);
              }
            } else {
              scene.map.setTile((short) (R + i), (short) (S + j),
                  (byte) 2);
            }
          }
        }
      } else if (scene.units.getType(unitId, layer) == 3) {
        // Type 3 uses the nine-column form: with R=0, row S gets 1 only at columns 0 and 8.
        for (int i = 0, j; i < 9; i++) {
          for (j = 0; j < 6; j++) {
            if (j < 3) {
              if (j == 0) {
                if (i == 0 || i == 8) {
                  scene.map.setTile((short) (R + i), (short) (S + j),
                      (byte) 1);
                }
              } else {
                scene.map.setTile((short) (R + i), (short) (S + j),
                    (byte) 1);
              }
            } else {
              scene.map.setTile((short) (R + i), (short) (S + j),
                  (byte) 2);
            }
          }
        }
      } else if (scene.units.getType(unitId, layer) == 6) {
        // Type 6 uses the ten-column form, with end columns R and R+9; none of these writes is
        // bounds-checked.
        for (int i = 0, j; i < 10; i++) {
          for (j = 0; j < 6; j++) {
            if (j < 3) {
              if (j == 0) {
                if (i == 0 || i == 9) {
                  scene.map.setTile((short) (R + i), (short) (S + j),
                      (byte) 1);
                }
              } else {
                scene.map.setTile((short) (R + i), (short) (S + j),
                    (byte) 1);
              }
            } else {
              scene.map.setTile((short) (R + i), (short) (S + j),
                  (byte) 2);
            }
          }
        }
      }
      scene.units.setAttr(unitId, layer, (byte) 0, (short) 1);
    } else if (scene.units.getAttr(unitId, layer, (byte) 0) == 1) {
      // Completion maps 0 to 1, 3 to 4 and 6 to 7, then queues the event and fires trigger 45
      // exactly as markRangeArea does.
      if (scene.units.getAttr(unitId, layer, (byte) 7) == scene.units.getAttr(unitId, layer, (byte) 2)) {
        if (scene.units.getType(unitId, layer) == 0) {
          scene.units.setType(unitId, layer, (byte) 1);
        } else if (scene.units.getType(unitId, layer) == 3) {
          scene.units.setType(unitId, layer, (byte) 4);
        } else if (scene.units.getType(unitId, layer) == 6) {
          scene.units.setType(unitId, layer, (byte) 7);
        }
        if (scene.map.eventCount() == 0 && scene.map.dialogCount() == 0) {
          scene.map.queueEvent(scene.map.pendingEvent, (byte) 0, (byte) 5, (short) 20);
        }
        GameState.trigger((byte) 45, 0);
        scene.units.setAttr(unitId, layer, (byte) 0, (short) 2);
      }
    }
  }

  /**
   * Clears rows S..S+5 between the edge columns of each markBuildingArea footprint. Type 1 clears
   * R+1..R+4 of the six-column shape, type 4 clears R+1..R+7 of the nine-column one, and type 7
   * clears R+1..R+8 of the ten-column one. The tiles run again on every call.
   */
  private void markWideArea2(byte unitId, short layer) {
    if (scene.units.getType(unitId, layer) == 1) {
      short R = (short) scene.map.toColumn(scene.units.getX(unitId, layer));
      short S = (short) scene.map.toRow(scene.units.getY(unitId, layer));
      for (int i = 1, j; i < 5; i++) {
        for (j = 0; j < 6; j++) {
          scene.map.setTile((short) (R + i), (short) (S + j), (byte) 0);
        }
      }
    } else if (scene.units.getType(unitId, layer) == 4) {
      short R = (short) scene.map.toColumn(scene.units.getX(unitId, layer));
      short S = (short) scene.map.toRow(scene.units.getY(unitId, layer));
      for (int i = 1, j; i < 8; i++) {
        for (j = 0; j < 6; j++) {
          scene.map.setTile((short) (R + i), (short) (S + j), (byte) 0);
        }
      }
    } else if (scene.units.getType(unitId, layer) == 7) {
      short R = (short) scene.map.toColumn(scene.units.getX(unitId, layer));
      short S = (short) scene.map.toRow(scene.units.getY(unitId, layer));
      for (int i = 1, j; i < 9; i++) {
        for (j = 0; j < 6; j++) {
          scene.map.setTile((short) (R + i), (short) (S + j), (byte) 0);
        }
      }
    }
  }

  /**
   * Types 1 and 2 get the same reset: animation 1, attribute 7 set to 0 and stage 1. Other types
   * are left unchanged.
   */
  private void resetSelection(byte unitId, short layer) {
    if (scene.units.getType(unitId, layer) == 1) {
      // 复原
      scene.units.setAnim(unitId, layer, (byte) 1);
      scene.units.setAttr(unitId, layer, (byte) 7, (short) 0);
      scene.units.setAttr(unitId, layer, (byte) 0, (short) 1);
    } else if (scene.units.getType(unitId, layer) == 2) {
      // 复原
      scene.units.setAnim(unitId, layer, (byte) 1);
      scene.units.setAttr(unitId, layer, (byte) 7, (short) 0);
      scene.units.setAttr(unitId, layer, (byte) 0, (short) 1);
    }
  }

  /**
   * Clears a plus-shaped tile block around the unit, spawns a replacement at its position and
   * removes the unit, so the work happens once per unit.
   */
  private void markDiamondArea(byte unitId, short layer) {
    if (scene.units.getType(unitId, layer) == 4 || scene.units.getType(unitId, layer) == 13) {
      short R = (short) scene.map.toColumn(scene.units.getX(unitId, layer));
      short S = (short) scene.map.toRow(scene.units.getY(unitId, layer));
      // Types 4 and 13 clear the two-column block R-1..R over rows S-1..S+2, plus R-2 and R+1 on
      // rows S and S+1, for 12 tiles.
      scene.map.setTile(R, S, (byte) 0);
      scene.map.setTile(R, (short) (S + 1), (byte) 0);
      scene.map.setTile((short) (R - 1), S, (byte) 0);
      scene.map.setTile((short) (R - 1), (short) (S + 1),(byte) 0);
      scene.map.setTile(R, (short) (S + 2), (byte) 0);
      scene.map.setTile((short) (R - 1), (short) (S + 2), (byte) 0);
      scene.map.setTile(R, (short) (S - 1), (byte) 0);
      scene.map.setTile((short) (R - 1), (short) (S - 1), (byte) 0);
      scene.map.setTile((short) (R - 2), S, (byte) 0);
      scene.map.setTile((short) (R - 2), (short) (S + 1), (byte) 0);
      scene.map.setTile((short) (R + 1), S, (byte) 0);
      scene.map.setTile((short) (R + 1), (short) (S + 1), (byte) 0);

      // Either branch passes the type plus one as the third spawn argument: type 4 gives 5 and
      // type 13 gives 14.
      if (scene.units.getType(unitId, layer) == 4) {
        scene.units.spawn((byte) 0, (short) 39, (byte) 5, (byte) 0, (short) (scene.units.getX(unitId, layer)), (short) scene.units.getY(unitId, layer), (short) 0);
      } else {
        scene.units.spawn((byte) 0, (short) 39, (byte) (scene.units.getType(unitId, layer) + 1), (byte) 0, (short) (scene.units.getX(unitId, layer)), (short) scene.units.getY(unitId, layer), (short) 0);
      }
      // The bonus counter rises only on stage 57.
      if (scene.map.getStageId() == 57) {
        GameState.bonusCount++;
      }
      scene.units.remove(unitId, layer);

    } else if (scene.units.getType(unitId, layer) == 2 || scene.units.getType(unitId, layer) == 7
          || scene.units.getType(unitId, layer) == 10
          || scene.units.getType(unitId, layer) == 16 || scene.units.getType(unitId, layer) == 19) {
      // Types 2, 7, 10, 16 and 19 clear a wider block: columns R-1..R+1 over rows S-1..S+2, plus
      // R-2 and R+2 on rows S and S+1, for 16 tiles.
      short R = (short) scene.map.toColumn(scene.units.getX(unitId, layer));
      short S = (short) scene.map.toRow(scene.units.getY(unitId, layer));
      scene.map.setTile(R, S, (byte) 0);
      scene.map.setTile(R, (short) (S + 1), (byte) 0);
      scene.map.setTile((short) (R - 1), (short) (S + 1), (byte) 0);
      scene.map.setTile((short) (R - 1), S, (byte) 0);

      scene.map.setTile((short) (R + 1), (short) (S + 1), (byte) 0);
      scene.map.setTile((short) (R + 1), S, (byte) 0);
      scene.map.setTile(R, (short) (S + 2), (byte) 0);
      scene.map.setTile((short) (R - 1), (short) (S + 2), (byte) 0);
      scene.map.setTile((short) (R + 1), (short) (S + 2), (byte) 0);

      scene.map.setTile(R, (short) (S - 1), (byte) 0);
      scene.map.setTile((short) (R - 1), (short) (S - 1), (byte) 0);
      scene.map.setTile((short) (R + 1), (short) (S - 1), (byte) 0);

      scene.map.setTile((short) (R - 2), (short) (S + 1), (byte) 0);
      scene.map.setTile((short) (R - 2), S, (byte) 0);
      scene.map.setTile((short) (R + 2), (short) (S + 1), (byte) 0);
      scene.map.setTile((short) (R + 2), S, (byte) 0);

      // As above, the spawn argument is the type plus one: type 2 gives 3 and type 19 gives 20.
      if (scene.units.getType(unitId, layer) == 2) {
        scene.units.spawn((byte) 0, (short) 39, (byte) 3, (byte) 0,(short) (scene.units.getX(unitId, layer)),(short) scene.units.getY(unitId, layer), (short) 0);
      } else {
        scene.units.spawn((byte) 0, (short) 39, (byte) (scene.units.getType(unitId, layer) + 1), (byte) 0, (short) (scene.units.getX(unitId, layer)), (short) scene.units.getY(unitId, layer), (short) 0);
      }
      scene.units.remove(unitId, layer);
    }
  }

  // 在偏移表指定的位置生成标记
  public void addOffsetMarker(short attr,short targetX,short targetY,byte offsetX){
       final int spriteId = 0x16;
        // Spawns sprite 0x16 in group 0x0b, shifted by offset pair offsetX. An offsetX of 1 adds
        // offsets[2] to x and offsets[3] to y. The returned handle then gets attribute 0x0c set to
        // attr.
        final short handle =scene.units.spawn((byte)0x0b, (short)spriteId, (byte)0, (byte)0, (short)(targetX+offsets[offsetX*2]) , (short)(targetY+offsets[offsetX*2+1]), (short) 0);
        scene.units.setAttr((byte)0x0b, handle, (byte)0x0c,attr);

   }
}
