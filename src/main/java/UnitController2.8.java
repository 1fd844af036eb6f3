/*
 * Runs per-frame behaviour for units kept in context.units. Each unit is addressed by a (layer,
 * index) pair and holds its state in numbered short fields: field 0 acts as a phase and field 7 as
 * a frame counter. The private update methods read and write these fields, move units, mark tiles
 * on context.level and spawn new units or effects. advanceState writes a fresh phase and zeroes
 * the counter, so the counting in updateUnit starts over. Shared state lives in context and in
 * r.player; updateTargeting and moveToCorner both set and clear r.player.lockActive and
 * blinkCounter.
 */
import app.motion.MotionCurve;
import app.anim.res.AnimListener;
import app.anim.res.GameScene;

/**
 * Keeps no per-unit state of its own beyond the lookup tables below; everything that persists
 * between frames is written back into context.units or r.player.
 */
public class UnitController2 implements AnimListener {
   /**
    * Every method dereferences this, so it must be assigned before any update method is called.
    */
   GameScene context;

   /**
    * The early return on field 3 at zero or below skips everything for that unit, including the
    * phase counter. An active unit then runs its helpers in a fixed order, and the contact-damage
    * check runs last in the active block.
    */
   private void updateUnit(byte layer, short index) {
      if(this.context.units.getField(layer, index, (byte) 3) <= 0) {
         return;
      }

      if(this.context.units.isActive(layer, index)) {
         // Zeroing field 3 here means the early return above drops this unit from every later
         // call, so stat slot 142 rises once per unit rather than once per frame.
         if(r.player.offsetRight) {
            this.context.units.setField(layer, index, (byte) 3, (short) 0);
            this.applyAction(layer, index, (byte) 2);
            r.playerStats.getStats(WeaponController.playerId)[142]++;
         }

         this.recordSlot(this.tilesAround(layer, index), index);
         this.updateBestTarget(layer, index);
         this.triggerMine(layer, index, true);
         this.checkBulletHits(layer, index);
         // The three canSee calls differ only in the mode byte (1, 2, 3), and any one of them is
         // enough. Field 8 of this unit is the damage amount, and it is applied again on every
         // call while the condition holds.
         if(!r.player.sceneData && (this.canSee(layer, index, (byte)1, this.context.layerCount, this.context.mapId, (byte)0) || this.canSee(layer, index, (byte)2, this.context.layerCount, this.context.mapId, (byte)0) || this.canSee(layer, index, (byte)3, this.context.layerCount, this.context.mapId, (byte)0))) {
            short damage = this.context.units.getField(layer, index, (byte) 8);
            r.player.applyDamage(damage, (byte)2);
         }
      }

      // aiEnabled is static, so turning it off stops phase counting for every instance. When AI is
      // off or a cutscene runs, the reset branch below fires only if r.player.audio is set;
      // otherwise the unit is left as it is.
      if(aiEnabled && !GameFlags.cutsceneActive) {
         // Field 7 counts frames; after 50 the unit switches to its next state
         if(this.context.units.getField(layer, index, (byte) 0) == 0) {
            this.context.units.setField(layer, index, (byte) 7, (short)(this.context.units.getField(layer, index, (byte) 7) + 1));
            if(this.context.units.getField(layer, index, (byte) 7) > 50) {
               // Because && short-circuits, busyCount is only called when releaseSprite returned
               // 0. If either is nonzero, the state change below still happens, just without the
               // effect.
               if(this.context.level.releaseSprite() == 0 && this.context.level.busyCount() == 0) {
                  this.context.level.spawnEffect(this.context.level.x, (byte) 0, (byte) 5, (short) 10);
               }

               // Worked count: with field 7 reset to 0, the 51st call brings it to 51 and lands
               // here. Phase 10 matches none of these branches, so the counter stays frozen until
               // advanceState writes a new phase.
               this.context.units.setField(layer, index, (byte) 7, (short) 0);
               this.context.units.setField(layer, index, (byte) 0, (short) 10);
               this.context.units.setState(layer, index, (byte) 5);
            }
         } else if(this.context.units.getField(layer, index, (byte) 0) == 1) {
            this.context.units.setField(layer, index, (byte) 7, (short)(this.context.units.getField(layer, index, (byte) 7) + 1));
            if(this.context.units.getField(layer, index, (byte) 7) > 50) {
               if(this.context.level.releaseSprite() == 0 && this.context.level.busyCount() == 0) {
                  this.context.level.spawnEffect(this.context.level.x, (byte) 0, (byte) 5, (short) 10);
               }

               this.context.units.setField(layer, index, (byte) 7, (short) 0);
               this.context.units.setField(layer, index, (byte) 0, (short) 10);
               this.context.units.setState(layer, index, (byte) 6);
            }
         } else if(this.context.units.getField(layer, index, (byte) 0) == 2) {
            this.context.units.setField(layer, index, (byte) 7, (short)(this.context.units.getField(layer, index, (byte) 7) + 1));
            if(this.context.units.getField(layer, index, (byte) 7) > 50) {
               if(this.context.level.releaseSprite() == 0 && this.context.level.busyCount() == 0) {
                  this.context.level.spawnEffect(this.context.level.x, (byte) 0, (byte) 5, (short) 10);
               }

               this.context.units.setField(layer, index, (byte) 7, (short) 0);
               this.context.units.setField(layer, index, (byte) 0, (short) 10);
               this.context.units.setState(layer, index, (byte) 7);
            }
         } else if(this.context.units.getField(layer, index, (byte) 0) == 3) {
         }

         // The test looks only at kind and stage, so a spawn on layer 5, 50 rows below this unit,
         // happens on every call made while the stage reads 3.
         if(this.context.units.getKind(layer, index) == 6) {
            if(this.context.units.getStage(layer, index) == 3) {
               this.context.units.spawnUnit((byte)5, (short)44, (byte)2, (byte) 0, (short)this.context.units.getCol(layer, index), (short)(this.context.units.getRow(layer, index) + 50), (short) 0);
               if(this.context.level.releaseSprite() == 0 && this.context.level.busyCount() == 0) {
                  this.context.level.spawnEffect(this.context.level.x, (byte) 0, (byte) 5, (short) 5);
               }
            }
         } else if(this.context.units.getKind(layer, index) == 7 && (this.context.units.getStage(layer, index) == 3 || this.context.units.getStage(layer, index) == 5 || this.context.units.getStage(layer, index) == 7 || this.context.units.getStage(layer, index) == 9 || this.context.units.getStage(layer, index) == 11)) {
            short spawned = this.context.units.spawnUnit((byte)1, (short)29, (byte)1, (byte) 0, (short)this.context.units.getCol(layer, index), (short)(this.context.units.getRow(layer, index) + 50), (short) 0);
            this.context.units.setField((byte)1, spawned, (byte) 7, (short) 0);
            this.context.units.setField((byte)1, spawned, (byte) 8, this.context.units.getField(layer, index, (byte) 8));
            if(this.context.level.releaseSprite() == 0 && this.context.level.busyCount() == 0) {
               this.context.level.spawnEffect(this.context.level.x, (byte) 0, (byte) 5, (short) 5);
            }
         }
      } else if(r.player.audio) {
         this.context.units.setField(layer, index, (byte) 0, (short) 0);
         this.context.units.setField(layer, index, (byte) 7, (short) 0);
         this.context.units.setState(layer, index, (byte) 2);
      }

   }

   /**
    * Kinds 0 to 4 and any kind above 7 are left unchanged. Kind 5 gets phase 1, kind 6 phase 2 and
    * kind 7 phase 0, each with the counter zeroed. Through updateUnit they therefore end, 51 calls
    * later, in state 6, 7 and 5 respectively.
    */
   public void advanceState(byte layer, short index) {
      if(this.context.units.getKind(layer, index) != 0 && this.context.units.getKind(layer, index) != 1 && this.context.units.getKind(layer, index) != 2 && this.context.units.getKind(layer, index) != 3 && this.context.units.getKind(layer, index) != 4) {
         if(this.context.units.getKind(layer, index) == 5) {
            this.context.units.setField(layer, index, (byte) 7, (short) 0);
            this.context.units.setField(layer, index, (byte) 0, (short) 1);
            if(this.context.level.releaseSprite() == 0 && this.context.level.busyCount() == 0) {
               this.context.level.spawnEffect(this.context.level.x, (byte) 0, (byte) 5, (short) 5);
            }
         } else if(this.context.units.getKind(layer, index) == 6) {
            this.context.units.setField(layer, index, (byte) 7, (short) 0);
            this.context.units.setField(layer, index, (byte) 0, (short) 2);
            if(this.context.level.releaseSprite() == 0 && this.context.level.busyCount() == 0) {
               this.context.level.spawnEffect(this.context.level.x, (byte) 0, (byte) 5, (short) 5);
            }
         } else if(this.context.units.getKind(layer, index) == 7) {
            this.context.units.setField(layer, index, (byte) 7, (short) 0);
            this.context.units.setField(layer, index, (byte) 0, (short) 0);
            if(this.context.level.releaseSprite() == 0 && this.context.level.busyCount() == 0) {
               this.context.level.spawnEffect(this.context.level.x, (byte) 0, (byte) 5, (short) 5);
            }
         }
      }

   }

   /**
    * Only kind 1 is handled. Engagement holds while the phase is 1 or field 1 is 10.
    * r.player.lockActive marks that some unit holds the lock, and blinkCounter stores that unit's
    * index, with -1 meaning no owner.
    */
   private void updateTargeting(byte layer, short index) {
      if(this.context.units.getKind(layer, index) == 1) {
         if(this.context.units.getField(layer, index, (byte) 0) == 1 || this.context.units.getField(layer, index, (byte) 1) == 10) {
            // A free lock is claimed only if canSee mode 1 succeeds; otherwise the lock stays free
            // for another unit to claim.
            if(!r.player.lockActive) {
               if(this.canSee(layer, index, (byte)1, this.context.layerCount, this.context.mapId, (byte)0)) {
                  r.player.blinkCounter = index;
                  r.player.lockActive = true;
               }
            } else if(r.player.blinkCounter != -1 && r.player.blinkCounter == index) {
               if(!this.canSee(layer, r.player.blinkCounter, (byte)1, this.context.layerCount, this.context.mapId, (byte)0)) {
                  r.player.blinkCounter = -1;
                  r.player.lockActive = false;
               }
            }

            this.context.units.setField(layer, index, (byte) 7, (short)(this.context.units.getField(layer, index, (byte) 7) + 1));
            // Worked count: from 0, the 101st call reaches 101 and drops the unit back to phase 0.
            // When field 1 is 10 this never fires, so such a unit stays engaged until the caller
            // changes field 1.
            if(this.context.units.getField(layer, index, (byte) 7) > 100 && this.context.units.getField(layer, index, (byte) 1) != 10) {
               this.context.units.setField(layer, index, (byte) 0, (short) 0);
               this.context.units.setField(layer, index, (byte) 7, (short) 0);
               // Dropping back to phase 0 also releases the lock, but only when this unit owns it.
               if(r.player.lockActive) {
                  if(r.player.blinkCounter == index) {
                     r.player.blinkCounter = -1;
                     r.player.lockActive = false;
                  }
               }
            }
         } else if(r.player.blinkCounter != -1 && r.player.blinkCounter == index) {
            if(!this.canSee(layer, r.player.blinkCounter, (byte)1, this.context.layerCount, this.context.mapId, (byte)0)) {
               r.player.blinkCounter = -1;
               r.player.lockActive = false;
            }
         }

         // The attack update depends only on isActive, not on whether this unit holds the lock.
         if(this.context.units.isActive(layer, index)) {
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
      if(GameFlags.cutsceneActive) {
         return;
      }

      if(this.context.units.getField(layer, index, (byte) 0) == 0) {
         // Subtypes 200..203 stand for the four corners just outside the screen
         if(this.context.units.getSubtype(layer, index) == 200) {
            // The corner sits 30 outside the screen rectangle. With getCenterX() = 100, subtype
            // 200 gets x = 70 and subtype 201 gets x = 100 + SCREEN_WIDTH + 30. Subtypes outside
            // 200–203 are not moved.
            this.context.units.setPosition(layer, index, (short)(this.context.level.getCenterX() - 30), (short)(this.context.level.getCenterY() - 30));
         } else if(this.context.units.getSubtype(layer, index) == 201) {
            this.context.units.setPosition(layer, index, (short)(this.context.level.getCenterX() + GameScene.SCREEN_WIDTH + 30), (short)(this.context.level.getCenterY() - 30));
         } else if(this.context.units.getSubtype(layer, index) == 202) {
            this.context.units.setPosition(layer, index, (short)(this.context.level.getCenterX() - 30), (short)(this.context.level.getCenterY() + GameScene.SCREEN_HEIGHT + 30));
         } else if(this.context.units.getSubtype(layer, index) == 203) {
            this.context.units.setPosition(layer, index, (short)(this.context.level.getCenterX() + GameScene.SCREEN_WIDTH + 30), (short)(this.context.level.getCenterY() + GameScene.SCREEN_HEIGHT + 30));
         }

         // If the lock is held, the unit stays in phase 0 and is re-placed at its corner on every
         // call.
         if(!r.player.lockActive) {
            this.context.units.setField(layer, index, (byte) 0, (short) 1);
         }
      } else if(this.context.units.getField(layer, index, (byte) 0) == 1) {
         if(!r.player.lockActive) {
            // The chase target is the unit addressed by context.layerCount and context.mapId,
            // taken as a (layer, index) pair, with the aim point 20 rows above it.
            MotionCurve.moveTo(this.context.units.getMotion(layer, index), (short)this.context.units.getCol(this.context.layerCount, this.context.mapId), (short)(this.context.units.getRow(this.context.layerCount, this.context.mapId) - 20), (short) 10);
         } else {
            this.context.units.setField(layer, index, (byte) 0, (short) 2);
         }

         // This check runs after the lock test in the same call, so seeing the target with mode 0
         // overrides a switch to phase 2 made just above and moves straight to phase 3.
         if(this.canSee(layer, index, (byte)0, this.context.layerCount, this.context.mapId, (byte)0)) {
            this.context.units.setField(layer, index, (byte) 0, (short) 3);
            this.context.units.setField(layer, index, (byte) 7, (short) 0);
         }
      } else if(this.context.units.getField(layer, index, (byte) 0) == 2) {
         if(!r.player.lockActive) {
            this.context.units.setField(layer, index, (byte) 0, (short) 1);
         } else if(this.context.units.getSubtype(layer, index) == 200) {
            MotionCurve.moveTo(this.context.units.getMotion(layer, index), (short)(this.context.level.getCenterX() - 30), (short)(this.context.level.getCenterY() - 30), (short) 10);
         } else if(this.context.units.getSubtype(layer, index) == 201) {
            MotionCurve.moveTo(this.context.units.getMotion(layer, index), (short)(this.context.level.getCenterX() + GameScene.SCREEN_WIDTH + 30), (short)(this.context.level.getCenterY() - 30), (short) 10);
         } else if(this.context.units.getSubtype(layer, index) == 202) {
            MotionCurve.moveTo(this.context.units.getMotion(layer, index), (short)(this.context.level.getCenterX() - 30), (short)(this.context.level.getCenterY() + GameScene.SCREEN_HEIGHT + 30), (short) 10);
         } else if(this.context.units.getSubtype(layer, index) == 203) {
            MotionCurve.moveTo(this.context.units.getMotion(layer, index), (short)(this.context.level.getCenterX() + GameScene.SCREEN_WIDTH + 30), (short)(this.context.level.getCenterY() + GameScene.SCREEN_HEIGHT + 30), (short) 10);
         }

         // Once inactive, the unit returns to phase 0, which snaps it back to its corner on the
         // next call.
         if(!this.context.units.isActive(layer, index)) {
            this.context.units.setField(layer, index, (byte) 0, (short) 0);
         }
      } else if(this.context.units.getField(layer, index, (byte) 0) == 3) {
         if(!r.player.lockActive) {
            // Each call turns the unit to match the direction and offset of the same target unit
            // used in phase 1.
            this.context.units.setFacing(layer, index, (byte)this.context.units.getDirection(this.context.layerCount, this.context.mapId), (byte)this.context.units.getOffset(this.context.layerCount, this.context.mapId));
            this.context.units.setField(layer, index, (byte) 7, (short)(this.context.units.getField(layer, index, (byte) 7) + 1));
            if(this.context.units.getField(layer, index, (byte) 7) > 20) {
               // Uses integer division. With stats[9] = 250 and stats[14] = 7 the damage is 25 + 7
               // = 32, dealt every 21 calls because the counter resets after passing 20.
               short damage = (short)(r.playerStats.getStats(WeaponController.playerId)[9] / 10 + r.playerStats.getStats(WeaponController.playerId)[14]);
               r.player.applyDamage(damage, (byte)-1);
               this.context.units.setField(layer, index, (byte) 7, (short) 0);
            }
         } else {
            // A held lock sends the unit to retreat and restarts its counter, so a later return to
            // phase 3 waits the full 21 calls again.
            this.context.units.setField(layer, index, (byte) 0, (short) 2);
            this.context.units.setField(layer, index, (byte) 7, (short) 0);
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
      if(this.context.units.getField(layer, index, (byte) 0) == 0) {
         if(this.context.units.getKind(layer, index) != 4 && this.context.units.getKind(layer, index) != 5 && this.context.units.getKind(layer, index) != 6 && this.context.units.getKind(layer, index) != 14) {
            if(this.context.units.getKind(layer, index) == 3) {
               // The anchor tile comes from level.checkWait on the column and getTileRow on the
               // row. Kind 3 covers rows -1..+3 and columns -4..+3, which is 5 × 8 = 40 tiles.
               tileCol = (short)this.context.level.checkWait(this.context.units.getCol(layer, index));
               tileRow = (short)this.context.level.getTileRow(this.context.units.getRow(layer, index));

               for(row = tileRow - 1; row < tileRow + 4; ++row) {
                  for(col = tileCol - 4; col < tileCol + 4; ++col) {
                     this.context.level.markTile((short)col, (short)row, (byte) 2);
                  }
               }

               this.context.units.setField(layer, index, (byte) 0, (short) 1);
            } else if(this.context.units.getKind(layer, index) != 7 && this.context.units.getKind(layer, index) != 8) {
               if(this.context.units.getKind(layer, index) == 9) {
                  tileCol = (short)this.context.level.checkWait(this.context.units.getCol(layer, index));
                  tileRow = (short)this.context.level.getTileRow(this.context.units.getRow(layer, index));
                  // Kind 9 marks just two tiles: the anchor and the one to its left.
                  this.context.level.markTile((short)(tileCol - 1), tileRow, (byte) 2);
                  this.context.level.markTile(tileCol, tileRow, (byte) 2);
                  this.context.units.setField(layer, index, (byte) 0, (short) 1);
               }
            } else {
               tileCol = (short)this.context.level.checkWait(this.context.units.getCol(layer, index));
               tileRow = (short)this.context.level.getTileRow(this.context.units.getRow(layer, index));

               // Kinds 7 and 8 cover rows -1..+4 and columns -4..+3, which is 6 × 8 = 48 tiles.
               for(row = tileRow - 1; row < tileRow + 5; ++row) {
                  for(col = tileCol - 4; col < tileCol + 4; ++col) {
                     this.context.level.markTile((short)col, (short)row, (byte) 2);
                  }
               }

               this.context.units.setField(layer, index, (byte) 0, (short) 1);
            }
         } else {
            tileCol = (short)this.context.level.checkWait(this.context.units.getCol(layer, index));
            tileRow = (short)this.context.level.getTileRow(this.context.units.getRow(layer, index));

            // Kinds 4, 5, 6 and 14 cover rows -1..+4 and columns -3..+2, which is 6 × 6 = 36
            // tiles.
            for(row = tileRow - 1; row < tileRow + 5; ++row) {
               for(col = tileCol - 3; col < tileCol + 3; ++col) {
                  this.context.level.markTile((short)col, (short)row, (byte) 2);
               }
            }

            this.context.units.setField(layer, index, (byte) 0, (short) 1);
         }
      } else if(layer == 7) {
         if(this.context.units.getKind(layer, index) == 4) {
            if(this.context.units.isActive(layer, index) && this.context.units.getField(layer, index, (byte) 0) == 1 && this.canSee(layer, index, (byte)1, this.context.layerCount, this.context.mapId, (byte)0)) {
               this.context.units.setState(layer, index, (byte) 6);
               if(this.context.level.releaseSprite() == 0 && this.context.level.busyCount() == 0) {
                  this.context.level.spawnEffect(this.context.level.secondaryEffect, (byte) 0, (byte) 5, (short) 5);
               }
            }
         } else if(this.context.units.getKind(layer, index) == 6) {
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
      if(this.context.units.getField(layer, index, (byte) 0) == 0) {
         if(this.context.units.getKind(layer, index) == 0) {
            tileCol = (short)this.context.level.checkWait(this.context.units.getCol(layer, index));
            tileRow = (short)this.context.level.getTileRow(this.context.units.getRow(layer, index));

            for(row = tileRow - 1; row < tileRow + 2; ++row) {
               for(col = tileCol - 2; col < tileCol + 3; ++col) {
                  this.context.level.markTile((short)col, (short)row, (byte) 1);
               }
            }

            this.context.units.setField(layer, index, (byte) 0, (short) 1);
         } else if(this.context.units.getKind(layer, index) == 7 || this.context.units.getKind(layer, index) == 8) {
            tileCol = (short)this.context.level.checkWait(this.context.units.getCol(layer, index));
            tileRow = (short)this.context.level.getTileRow(this.context.units.getRow(layer, index));

            for(row = tileRow - 2; row < tileRow + 1; ++row) {
               for(col = tileCol - 2; col < tileCol + 2; ++col) {
                  this.context.level.markTile((short)col, (short)row, (byte) 1);
               }
            }

            this.context.units.setField(layer, index, (byte) 0, (short) 1);
         }
      }

   }

   /**
    * Only kind 6 acts. Its field 2 indexes all four tables below, so it must lie within their
    * lengths. The parent then goes to state 14.
    */
   private void spawnSprite(byte layer, short index) {
      if(this.context.units.getKind(layer, index) == 6) {
         short spawned = this.context.units.spawnUnit((byte)1, (short)28, (byte)9, (byte) 0, (short)this.context.units.getCol(layer, index), (short)(this.context.units.getRow(layer, index) + 80), (short) 0);
         // The rectangle offsets -120 and -160 are half of 240 and 320, so the area is centred on
         // the spawned unit. The position argument adds another 80 to the child's row, which puts
         // it 160 below the parent.
         r.battleSystem.spawnEffect((byte)1, spawned, (short)28, this.context.units.getCol((byte)1, spawned), this.context.units.getRow((byte)1, spawned) + 80, (byte) 0, this.context.units.getCol((byte)1, spawned) - 120, this.context.units.getRow((byte)1, spawned) - 160, 240, 320, (byte) 0, (byte) 0);
         this.context.units.setField((byte)1, spawned, (byte) 2, this.context.units.getField(layer, index, (byte) 2));
         // Fields 3 and 4 both come from frameIndices. Field 3 is what updateUnit checks first, so
         // an entry of 0 or below makes the child skipped there.
         this.context.units.setField((byte)1, spawned, (byte) 3, this.frameIndices[this.context.units.getField(layer, index, (byte) 2)]);
         this.context.units.setField((byte)1, spawned, (byte) 4, this.frameIndices[this.context.units.getField(layer, index, (byte) 2)]);
         this.context.units.setField((byte)1, spawned, (byte) 6, this.damageTable[this.context.units.getField(layer, index, (byte) 2)]);
         // Field 8 is the amount updateUnit applies as contact damage, so the scratch entry sets
         // how hard this child hits.
         this.context.units.setField((byte)1, spawned, (byte) 8, this.scratch[this.context.units.getField(layer, index, (byte) 2)]);
         this.context.units.setField((byte)1, spawned, (byte) 12, this.effectIds[this.context.units.getField(layer, index, (byte) 2)]);
         this.context.units.setState(layer, index, (byte) 14);
      }

   }

   short[] gotoArray;

   byte facing;

   byte mode;

   short anchorY;

   short cooldown;

   public static int limit = 999;

   /**
    * Indexed by a parent's field 2 in spawnSprite; the entry fills fields 3 and 4 of the spawned
    * unit.
    */
   short[] frameIndices;

   /**
    * Indexed the same way; the entry fills field 6 of the spawned unit.
    */
   short[] damageTable;

   /**
    * Indexed the same way; the entry becomes field 8, which is the spawned unit's contact damage.
    */
   short[] scratch;

   /**
    * Indexed the same way; the entry fills field 12 of the spawned unit.
    */
   short[] effectIds;

   /**
    * Static, so the flag is shared by every instance and gates the phase logic in updateUnit.
    */
   static boolean aiEnabled = true;
}
