/*
 * Runs a paged pause menu, an end-of-mission results sequence and a two-part countdown shown on
 * the HUD. Key codes come into handleKey7, which branches on menuPage and then on the nested
 * subState3 to move the cursors of cursorMenu, inventory, bankPanel or shopPanel, to assign weapon
 * slots and to open sub-dialogs; switching pages always resets subState3 to 0 and calls setupMenu.
 * The results screen is a state machine held in the static hover field: drawStatus moves it from 0
 * to 1 and then to 2 or 4 frame by frame while sliding the panel in, and pressKey moves it from 2
 * to 3 to 5 and then through confirmState to dialogs or scene exits. drawHud paints lockLevel and
 * lockCount as two-digit numbers and then calls updateTimers, so the countdown only advances on
 * frames where the HUD is drawn.
 */
import app.font.CanvasPainter;
import app.font.ImageSprite;
import app.anim.res.GameScene;
import app.tiles.TileMap;
import app.ui.Listener;
import app.ui.UiScreen;
import app.text.BitmapFont;
import app.text.TextLayout;
import app.data.ChainGrid;
import app.data.ResourceCursor;
import app.data.SlotListener;

public class GameState implements Listener, SlotListener {
   static GameScene game;
   static UiScreen uiScreen;
   /**
    * Shared statically, so every GameState instance reads and writes the same stats table and
    * weapon controller.
    */
   public static TileMap playerStats;
   public static WeaponController player;
   /**
    * updateTimers stops counting while paused, busy or busy2 is true; pressKey sets busy on
    * several exit paths.
    */
   static boolean paused = false;
   static boolean busy = false;
   ResourceCursor cursorMenu;
   ResourceCursor shopPanel;
   ResourceCursor bankPanel;
   static ChainGrid inventory;
   static short iconSetId;
   static ImageSprite fontImage;
   short[][] iconImages2;
   short[][] altIconImages;
   /**
    * Current menu page, from 0 to menuCount; left and right wrap at both ends.
    */
   byte menuPage;
   /**
    * Depth or row inside the current page. 0 means the page list itself, and the higher values are
    * nested lists and dialogs whose meaning depends on menuPage.
    */
   byte subState3;
   /**
    * Slot cursor used on page 1 in sub-state 3; it stays between 0 and 2, and the chosen weapon is
    * written to slotWeapons[mode + 1], so only slots 1 to 3 are set here.
    */
   byte mode;
   /**
    * Option cursor for the page 2 dialogs: it wraps over 0..3 in the equip dialog, 0..2 in the
    * consumable dialog and 0..1 in the quick-slot picker.
    */
   byte slotIndex;
   /**
    * Indexes bestScores, done and altIconImages, so it must stay below the length of each of them
    * (51 for bestScores).
    */
   static byte currentWeapon;
   byte[] actionFlags;
   static boolean[] done;
   static byte missCount = 0;
   static byte minutesPart = 0;
   static int[] bestScores = new int[51];
   static short killCount2 = 0;
   static short damageBase;
   static short bonus = 0;
   /**
    * Horizontal offset of the results panel; starting at 200 and dropping by 20 per frame, it
    * reaches 0 after 10 frames.
    */
   static short slideOffset = 200;
   /**
    * Phase of the results screen: 0 waits, 1 slides the panel in, 2 shows stats, 3 shows the score
    * page, 4 is the alternate page after cheatUsed, and 5 hands drawing to paintState.
    */
   static byte hover;
   static byte phaseTimer;
   static boolean busy2;
   boolean bossMode;
   static boolean cheatUsed;
   /**
    * Sub-step of results phase 5: values 0 and 3 open the result dialog and set it to 1, and 2
    * leads to the exit screen.
    */
   int confirmState;
   static boolean bonusUsed;
   byte menuCount;
   static boolean hudVisible;
   static byte frameCounter;
   static byte lockLevel;
   static byte lockCount;
   /**
    * Rotating index into MenuScreen.colorTable, stepped once per drawn frame to cycle the title
    * colour.
    */
   static byte wordIndex;
   /**
    * Shop entry the player picked, stored just before refreshView is called.
    */
   static int nextMode;
   static boolean hasKey;

   // 2/16 and 3/17 switch pages, 0/14 and 1/15 move inside a page, 12/4/18 confirm, 13 backs out
   protected void handleKey7(int key) {
      if(key != 2 && key != 16) {
         if(key != 3 && key != 17) {
            if(key != 0 && key != 14) {
               if(key != 1 && key != 15) {
                  if(key != 12 && key != 4 && key != 18) {
                     // The back key unwinds one level of the current page, or leaves the menu with
                     // setState(0) when already at level 0.
                     if(key == 13) {
                        if(this.menuPage == 0) {
                           if(this.subState3 != 0) {
                              this.subState3 = 0;
                              MenuScreen.textPanel.refresh();
                           } else {
                              setState((byte)0);
                           }
                        } else if(this.menuPage == 1) {
                           // Page 1 steps back one level per press, e.g. 3 to 2 to 1 to 0, and
                           // only the next press exits.
                           if(this.subState3 > 0) {
                              --this.subState3;
                              MenuScreen.textPanel.refresh();
                           } else {
                              setState((byte)0);
                           }
                        } else if(this.menuPage == 2) {
                           // On page 2 the equip, consumable and quick-slot dialogs (2, 3, 4) all
                           // fall back to the bag list at 1, and leaving the bag rebuilds the page
                           // with setupMenu instead of a plain refresh.
                           if(this.subState3 == 0) {
                              setState((byte)0);
                           } else if(this.subState3 == 1) {
                              this.subState3 = 0;
                              setupMenu();
                           } else if(this.subState3 == 2) {
                              this.subState3 = 1;
                           } else if(this.subState3 == 3) {
                              this.subState3 = 1;
                           } else if(this.subState3 == 4) {
                              this.subState3 = 1;
                           }
                        } else if(this.subState3 != 0) {
                           this.subState3 = 0;
                           MenuScreen.textPanel.refresh();
                        } else {
                           setState((byte)0);
                        }

                        // Runs after every back press: unless the cell at layerCount/mapId holds
                        // 23, the held move and fire flags are cleared, and if stat 104 is
                        // positive the cell is overwritten with the value of the weapon in the
                        // current slot.
                        if(game.frameSet.getCell(game.layerCount, game.mapId) != 23) {
                           player.moveHeld = false;
                           player.fireHeld = false;
                           if(playerStats.getBuffer(WeaponController.playerId)[104] > 0) {
                              game.frameSet.setCell(game.layerCount, game.mapId, player.weaponValues[player.slotWeapons[player.currentSlot]]);
                           }

                           // needsRefresh is consumed here, so the player refresh happens at most
                           // once per pending request.
                           if(player.needsRefresh) {
                              player.refresh();
                              player.needsRefresh = false;
                           }
                        }
                     } else if(key == 5 && this.menuPage == 1) {
                     }
                  } else if(this.menuPage == 1) {
                     // Page 1 confirm walks a chain: 0 enters the weapon list, 1 needs an owned
                     // weapon under the cursor to reach 2, 2 also rejects id 0 before reaching 3,
                     // and 3 stores the pick. For example, mode 1 with id 5 selected sets
                     // slotWeapons[2] to 5 and returns to 1.
                     if(this.subState3 == 0) {
                        this.subState3 = 1;
                        this.resetCounters();
                     } else if(this.subState3 == 1) {
                        if(player.ownedWeapons[this.cursorMenu.getSelectedId()]) {
                           this.subState3 = 2;
                        }
                     } else if(this.subState3 == 2) {
                        if(player.ownedWeapons[this.cursorMenu.getSelectedId()] && this.cursorMenu.getSelectedId() != 0) {
                           this.subState3 = 3;
                        }
                     } else if(this.subState3 == 3) {
                        player.slotWeapons[this.mode + 1] = (byte)this.cursorMenu.getSelectedId();
                        this.subState3 = 1;
                     }
                  } else if(this.menuPage == 2) {
                     // Page 2 confirm at level 0 opens the bag with its cursor back at the start.
                     if(this.subState3 == 0) {
                        this.subState3 = 1;
                        inventory.reset();
                        MenuScreen.textPanel.refresh();
                        this.resetCounters();
                     } else if(this.subState3 == 1) {
                        System.out.println(new StringBuffer().append("mBag.se_getSelectCellId()=====").append(inventory.getSelectedCellId()).toString());
                        // An empty cell (id 0) does nothing; ids 13 to 32 open the equip dialog
                        // (2) and all other ids open the consumable dialog (3), each starting at
                        // option 0.
                        if(inventory.getSelectedCellId() != 0) {
                           if(inventory.getSelectedCellId() >= 13 && inventory.getSelectedCellId() <= 32) {
                              System.out.println("此物品是装备   弹出装备的界面");
                              this.subState3 = 2;
                              this.slotIndex = 0;
                           } else {
                              System.out.println("此物品是消耗品，弹出设置快捷键的界面");
                              this.subState3 = 3;
                              this.slotIndex = 0;
                           }
                        }
                     } else if(this.subState3 == 2) {
                        // The equip option is shifted by 2 before it reaches updateSlots, so
                        // options 0..3 become 2..5; the dialog stays open at sub-state 2.
                        updateSlots((byte)(this.slotIndex + 2));
                        this.addTextLine((byte)4, (byte)1, 0);
                     } else if(this.subState3 == 3) {
                        // Consumable dialog: option 0 uses the item and spends one unit only when
                        // addToStats accepts it, then returns to the bag; option 1 opens the
                        // quick-slot picker; option 2 goes back without change.
                        if(this.slotIndex == 0) {
                           if(this.addToStats(inventory.getSelectedCellId())) {
                              inventory.consumeUnits((short)1);
                              MenuScreen.textPanel.refresh();
                           }

                           this.subState3 = 1;
                        } else if(this.slotIndex == 1) {
                           this.subState3 = 4;
                           this.slotIndex = 0;
                        } else if(this.slotIndex == 2) {
                           this.subState3 = 1;
                           this.slotIndex = 0;
                        }
                     } else if(this.subState3 == 4) {
                        // Fills quick slot 0 or 1 with the selected item; the picker stays at
                        // sub-state 4.
                        inventory.fillSlot(this.slotIndex);
                        System.out.println("设置快捷键啊啊。。。");
                        this.addTextLine((byte)3, (byte)1, 0);
                     }
                  } else if(this.menuPage != 3 && this.menuPage == 6 && this.subState3 != 0) {
                     if(shopPanel.getSelectedIndex() == 0) {
                        // Entry 0 is refused once inventory.stamp reaches 200000.
                        if(inventory.stamp < 200000) {
                           nextMode = shopPanel.getSelectedIndex();
                           refreshView();
                        } else {
                           this.addBubble((byte)60, 0);
                           System.out.println("金钱满了");
                        }
                     } else if(shopPanel.getSelectedIndex() == 1) {
                        // Entry 1 is refused when stat 150 equals 4.
                        if(playerStats.getBuffer(WeaponController.playerId)[150] != 4) {
                           nextMode = shopPanel.getSelectedIndex();
                           refreshView();
                        } else {
                           this.addBubble((byte)61, 0);
                           System.out.println("经验双倍已开启");
                        }
                     } else if(shopPanel.getSelectedIndex() == 2) {
                        // Entry 2 is refused only when weapon 12 is owned and hasKey is set;
                        // either one alone still lets the purchase through.
                        if(player.ownedWeapons[12] && hasKey) {
                           this.addBubble((byte)62, 0);
                           System.out.println("神枪OZ已开启");
                        } else {
                           nextMode = shopPanel.getSelectedIndex();
                           refreshView();
                        }
                     } else if(shopPanel.getSelectedIndex() == 3) {
                        // Entry 3 is refused once stat 138 reaches 100, and entry 4 has no cap.
                        if(playerStats.getBuffer(WeaponController.playerId)[138] < 100) {
                           nextMode = shopPanel.getSelectedIndex();
                           refreshView();
                        } else {
                           this.addBubble((byte)63, 0);
                           System.out.println("数量已满");
                        }
                     } else if(shopPanel.getSelectedIndex() == 4) {
                        nextMode = shopPanel.getSelectedIndex();
                        refreshView();
                        System.out.println("买药");
                        System.out.println("买子弹");
                     }
                  }
               } else if(this.menuPage == 0) {
                  // Page 0 rows cycle from 1 to 7: the increment happens first and anything past 7
                  // wraps to 1, so 0 goes to 1 and 7 goes to 1.
                  this.subState3 = (byte)(++this.subState3 > 7?1:this.subState3);
                  this.resetCounters();
               } else if(this.menuPage == 1) {
                  // Down on page 1 enters the list at the top from level 0 and moves the cursor at
                  // level 1.
                  if(this.subState3 == 0) {
                     this.cursorMenu.reset();
                     this.subState3 = 1;
                     this.resetCounters();
                  } else if(this.subState3 == 1) {
                     this.cursorMenu.moveDown();
                  } else if(this.subState3 == 3) {
                     // In slot choice, moving to the next slot needs stat 151 to equal 4 and the
                     // slot now pointed at (slotWeapons[mode + 1]) to hold a weapon rather than
                     // -1; mode stops at 2.
                     if(this.mode < 1) {
                        if(playerStats.getBuffer(WeaponController.playerId)[151] == 4 && player.slotWeapons[this.mode + 1] != -1) {
                           ++this.mode;
                        }
                     } else if(this.mode == 1 && playerStats.getBuffer(WeaponController.playerId)[151] == 4 && player.slotWeapons[this.mode + 1] != -1) {
                        ++this.mode;
                     }
                  }
               } else if(this.menuPage == 2) {
                  if(this.subState3 == 0) {
                     this.subState3 = 1;
                     inventory.reset();
                     MenuScreen.textPanel.refresh();
                     this.resetCounters();
                  } else if(this.subState3 == 1) {
                     inventory.moveDown();
                     MenuScreen.textPanel.refresh();
                  } else if(this.subState3 == 3) {
                     // Consumable dialog options wrap over 0..2.
                     this.slotIndex = (byte)(++this.slotIndex > 2?0:this.slotIndex);
                  }
               } else if(this.menuPage == 3) {
                  if(this.subState3 == 0) {
                     this.subState3 = 1;
                     inventory.reset();
                     MenuScreen.textPanel.refresh();
                     this.resetCounters();
                  } else {
                     // Page 3 rows cycle from 1 to 8 in the same pre-increment way as page 0.
                     this.subState3 = (byte)(++this.subState3 > 8?1:this.subState3);
                     this.resetCounters();
                  }
               } else if(this.menuPage == 5) {
                  if(this.subState3 == 0) {
                     this.subState3 = 1;
                     bankPanel.reset();
                     MenuScreen.textPanel.refresh();
                     this.resetCounters();
                  } else {
                     bankPanel.moveDown();
                     MenuScreen.textPanel.refresh();
                  }
               } else if(this.menuPage == 6) {
                  if(this.subState3 == 0) {
                     this.subState3 = 1;
                     shopPanel.reset();
                     MenuScreen.textPanel.refresh();
                     this.resetCounters();
                  } else {
                     shopPanel.moveDown();
                     MenuScreen.textPanel.refresh();
                  }
               }
            } else if(this.menuPage == 0) {
               // Page 0 rows wrap downward from 1 to 7; from level 0 the decrement gives -1, which
               // also lands on 7.
               this.subState3 = (byte)(--this.subState3 < 1?7:this.subState3);
               this.resetCounters();
            } else if(this.menuPage == 1) {
               // Unlike the down key, entering page 1 with up does not call resetCounters.
               if(this.subState3 == 0) {
                  this.cursorMenu.reset();
                  this.subState3 = 1;
               } else if(this.subState3 == 1) {
                  this.cursorMenu.moveUp();
               } else if(this.subState3 == 3 && this.mode != 0) {
                  --this.mode;
               }
            } else if(this.menuPage == 2) {
               if(this.subState3 != 0) {
                  if(this.subState3 == 1) {
                     inventory.moveUp();
                     MenuScreen.textPanel.refresh();
                  } else if(this.subState3 == 3) {
                     this.slotIndex = (byte)(--this.slotIndex < 0?2:this.slotIndex);
                  }
               }
            } else if(this.menuPage == 3) {
               if(this.subState3 != 0) {
                  // Page 3 wraps from 1 to 8, but at level 0 the up key is ignored, so only down
                  // enters this page.
                  this.subState3 = (byte)(--this.subState3 < 1?8:this.subState3);
                  this.resetCounters();
               }
            } else if(this.menuPage == 5) {
               if(this.subState3 != 0) {
                  bankPanel.moveUp();
                  MenuScreen.textPanel.refresh();
               }
            } else if(this.menuPage == 6 && this.subState3 != 0) {
               shopPanel.moveUp();
               MenuScreen.textPanel.refresh();
            }
         } else if(this.menuPage == 2) {
            if(this.subState3 == 0) {
               // Past menuCount the page wraps to 0, so menuCount is the last valid page index;
               // e.g. with menuCount 6, page 6 goes to 0.
               this.menuPage = (byte)(++this.menuPage > this.menuCount?0:this.menuPage);
               this.subState3 = 0;
               this.setupMenu();
            } else if(this.subState3 == 1) {
               inventory.moveRight();
               MenuScreen.textPanel.refresh();
            } else if(this.subState3 == 2) {
               this.slotIndex = (byte)(++this.slotIndex > 3?0:this.slotIndex);
            } else if(this.subState3 == 3) {
               this.slotIndex = (byte)(++this.slotIndex > 2?0:this.slotIndex);
            } else if(this.subState3 == 4) {
               this.slotIndex = (byte)(++this.slotIndex > 1?0:this.slotIndex);
            }
         } else {
            // Every other page switches pages on the right key at any level, dropping back to
            // level 0.
            this.menuPage = (byte)(++this.menuPage > this.menuCount?0:this.menuPage);
            this.subState3 = 0;
            this.setupMenu();
         }
      } else if(this.menuPage == 2) {
         if(this.subState3 == 0) {
            // Moving left from page 0 wraps to menuCount.
            this.menuPage = (byte)(--this.menuPage < 0?this.menuCount:this.menuPage);
            this.subState3 = 0;
            this.setupMenu();
         } else if(this.subState3 == 1) {
            inventory.moveLeft();
            MenuScreen.textPanel.refresh();
         } else if(this.subState3 == 2) {
            this.slotIndex = (byte)(--this.slotIndex < 0?3:this.slotIndex);
         } else if(this.subState3 == 3) {
            this.slotIndex = (byte)(--this.slotIndex < 0?2:this.slotIndex);
         } else if(this.subState3 == 4) {
            this.slotIndex = (byte)(--this.slotIndex < 0?1:this.slotIndex);
         }
      } else {
         this.menuPage = (byte)(--this.menuPage < 0?this.menuCount:this.menuPage);
         this.subState3 = 0;
         this.setupMenu();
      }

   }

   private void drawText(CanvasPainter painter, String text, int x, int y, int anchor) {
      painter.drawString(text, x, y, anchor);
   }

   /**
    * Results panel is 133 by 156 and centred. The x position adds slideOffset, so at 200 it starts
    * off to the right and lands centred at 0. Shift binds looser than minus, so x is (SCREEN_WIDTH
    * - 133) >> 1 plus the offset.
    */
   protected void drawStatus(CanvasPainter painter) {
      int panelWidth = 133;
      int panelHeight = 156;
      short panelX = (short)((GameScene.SCREEN_WIDTH - panelWidth >> 1) + slideOffset);
      short panelY = (short)(GameScene.SCREEN_HEIGHT - panelHeight >> 1);
      int labelWidth = 55;
      int lineTop = 40;
      int lineSpacing = 20;
      int textX = 120;
      int anchor = 17;
      // Phase 5 hands all drawing to paintState and skips the phase stepping below, so the screen
      // only leaves it through pressKey.
      if(hover == 5) {
         this.paintState(painter);
      } else {
         // Stats text is placed at a fixed x of 120 rather than panelX, so it does not move with
         // the slide. The colour index wraps once it passes the last colorTable entry.
         if(hover == 2) {
            game.spriteBanks.get(iconSetId).draw(painter, 30, 0, 0, 0);
            painter.setColor(MenuScreen.colorTable[wordIndex = (byte)(++wordIndex > MenuScreen.colorTable.length - 1?0:wordIndex)]);
            this.drawText(painter, "任务完成", textX, panelY - 10, anchor);
            painter.setColorRgb(71, 208, 108);
            this.drawText(painter, new StringBuffer().append("杀敌：").append(killCount2).append("人").toString(), textX, panelY + lineTop - 8, anchor);
            // minutesPart is printed as minutes and missCount as seconds.
            this.drawText(painter, new StringBuffer().append("耗时：").append(minutesPart).append("分").append(missCount).append("秒").toString(), textX, panelY + lineTop + lineSpacing - 4, anchor);
            this.drawText(painter, new StringBuffer().append("受伤：").append(damageBase).append("次").toString(), textX, panelY + lineTop + lineSpacing * 2, anchor);
            // Shows the stored best for currentWeapon next to this run's bonus; pressKey updates
            // the best only when leaving this phase.
            this.drawText(painter, new StringBuffer().append("最高分：").append(bestScores[currentWeapon]).append(">").append(bonus).toString(), textX, panelY + lineTop + lineSpacing * 3 + 4, anchor);
            painter.setColorRgb(214, 221, 39);
            GameScreen.drawSoftKeys(painter, (byte)0, (byte)-1, 0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
         } else if(hover == 3) {
            game.spriteBanks.get(iconSetId).draw(painter, 30, 0, 0, 0);
            painter.setColor(MenuScreen.colorTable[wordIndex = (byte)(++wordIndex > MenuScreen.colorTable.length - 1?0:wordIndex)]);
            BitmapFont.drawString(painter, this.iconImages2[0], panelX + 42, panelY + 10, 0);
            painter.setColorRgb(71, 208, 108);
            BitmapFont.drawString(painter, this.iconImages2[12], panelX + 42, panelY + lineTop, 0);
            BitmapFont.drawString(painter, this.iconImages2[5], panelX + 42, panelY + lineTop + lineSpacing * 2, 0);
            painter.setColorRgb(214, 221, 39);
            // Weapons 22, 24 and 26 always show their altIconImages entry, and the others switch
            // to iconImages2[13] once done[currentWeapon] is set.
            if(currentWeapon != 22 && currentWeapon != 24 && currentWeapon != 26) {
               if(done[currentWeapon]) {
                  BitmapFont.drawString(painter, this.iconImages2[13], GameScene.HALF_SCREEN_WIDTH, panelY + lineTop + lineSpacing, 17);
               } else {
                  BitmapFont.drawString(painter, this.altIconImages[currentWeapon], GameScene.HALF_SCREEN_WIDTH, panelY + lineTop + lineSpacing, 17);
               }
            } else {
               BitmapFont.drawString(painter, this.altIconImages[currentWeapon], GameScene.HALF_SCREEN_WIDTH, panelY + lineTop + lineSpacing, 17);
            }

            // Centres the bonus assuming 6 pixels per digit: with bonus 250 (3 digits) the x is
            // panelX + ((133 - 18) >> 1), which is panelX + 57.
            BitmapFont.drawNumber(painter, bonus, panelX + (panelWidth - digitCount(bonus) * 6 >> 1), panelY + lineTop + lineSpacing * 3, digitCount(bonus), false);
            GameScreen.drawSoftKeys(painter, (byte)0, (byte)-1, 0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
         } else if(hover == 4) {
            // Alternate page reached only through cheatUsed; it draws UI element 19 at the sliding
            // panel position.
            uiScreen.draw(painter, this, 19, panelX, panelY, 0);
            painter.setColor(MenuScreen.colorTable[wordIndex = (byte)(++wordIndex > MenuScreen.colorTable.length - 1?0:wordIndex)]);
            BitmapFont.drawString(painter, this.iconImages2[14], panelX + 42, panelY + 60, 0);
            GameScreen.drawSoftKeys(painter, (byte)0, (byte)-1, panelX, panelY, panelWidth, panelHeight);
         }

         // Short pause, then the panel slides in before the results appear
         if(hover == 0) {
            // Phase 0 lasts 16 frames, because the timer must pass 15, and it then resets the
            // viewport before the slide starts.
            ++phaseTimer;
            if(phaseTimer > 15) {
               phaseTimer = 0;
               hover = 1;
               game.viewport.reset();
            }
         } else if(hover == 1) {
            // The slide takes 10 frames from 200 to 0. At 0, cheatUsed is consumed and picks phase
            // 4; otherwise phase 2 follows.
            if(slideOffset > 0) {
               slideOffset = (short)(slideOffset - 20);
            } else {
               slideOffset = 0;
               if(cheatUsed) {
                  hover = 4;
                  cheatUsed = false;
               } else {
                  hover = 2;
               }
            }
         }
      }

   }

   protected void pressKey(int key) {
      // Key 12 moves the results forward one phase per press.
      if(key == 12) {
         if(hover == 2) {
            // Leaving the stats page records bonus as the new best for currentWeapon only if it is
            // strictly higher.
            hover = 3;
            if(bonus > bestScores[currentWeapon]) {
               bestScores[currentWeapon] = bonus;
            }
         } else if(hover == 3) {
            // Entering phase 5 restarts its confirm sequence at 0.
            this.confirmState = 0;
            hover = 5;
         } else if(hover == 5) {
            if(key == 12) {
               // Confirm values 0 and 3 both open the RESULT dialog and move to 1, value 2
               // switches to RESULT_EXIT, and value 1 is ignored by this key.
               if(this.confirmState == 0) {
                  MenuScreen.textPanel.refresh();
                  this.confirmState = 1;
                  AppLoader.splashScreen.showDialog(DialogIds.RESULT, "", 0, 0, "", "", "");
               } else if(this.confirmState == 3) {
                  MenuScreen.textPanel.refresh();
                  this.confirmState = 1;
                  AppLoader.splashScreen.showDialog(DialogIds.RESULT, "", 0, 0, "", "", "");
               } else if(this.confirmState == 2) {
                  MenuScreen.textPanel.refresh();
                  AppLoader.splashScreen.switchTo(ScreenIds.RESULT_EXIT);
               }
            }
         } else if(hover == 4) {
            // Setting busy also freezes updateTimers.
            bonusUsed = true;
            busy = true;
         }
      } else if(key == 13 && hover == 5) {
         if(this.confirmState == 2) {
            MenuScreen.textPanel.refresh();
            // At confirm value 2 the text metrics go back to 14 by 14 with the menu colour table.
            TextLayout.setMetrics(14, 14, MenuScreen.colorTable);
         }

         // Five scene ids each close the menu, clear bossMode and show their own message before
         // triggerEvent; any other scene sets bonusUsed and busy instead. triggerEvent gets
         // currentWeapon on every path.
         if(game.viewport.getSceneId() == 8) {
            setState((byte)0);
            this.bossMode = false;
            showMessage("s81");
            triggerEvent(currentWeapon);
         } else if(game.viewport.getSceneId() == 27) {
            setState((byte)0);
            this.bossMode = false;
            showMessage("s271");
            triggerEvent(currentWeapon);
         } else if(game.viewport.getSceneId() == 35) {
            setState((byte)0);
            this.bossMode = false;
            showMessage("s350");
            triggerEvent(currentWeapon);
         } else if(game.viewport.getSceneId() == 38) {
            setState((byte)0);
            this.bossMode = false;
            showMessage("s381");
            triggerEvent(currentWeapon);
         } else if(game.viewport.getSceneId() == 69) {
            setState((byte)0);
            this.bossMode = false;
            showMessage("s691");
            triggerEvent(currentWeapon);
         } else {
            bonusUsed = true;
            busy = true;
            triggerEvent(currentWeapon);
         }
      }

   }

   // Every 15 frames one unit of lockCount runs out; when it is used up, lockLevel pays for another 59
   protected void updateTimers() {
      // All three flags must be false for the countdown to run.
      if(!busy2 && !busy && !paused) {
         ++frameCounter;
         if(frameCounter >= 15) {
            --lockCount;
            frameCounter = 0;
         }

         // Checked on every call, so the refill happens on the frame the count reaches 0. E.g.
         // lockLevel 2 with lockCount 0 becomes 1 and 59; at level 0 the count is held at 0, so
         // the display stays at 00.
         if(lockCount <= 0) {
            if(lockLevel > 0) {
               --lockLevel;
               lockCount = 59;
            } else {
               lockCount = 0;
            }
         }
      }

   }

   public void drawHud(CanvasPainter painter) {
      // When the HUD is hidden or a cutscene runs, nothing is drawn and updateTimers is not
      // called, so the countdown also pauses.
      if(hudVisible && !CommandExecutor.cutsceneActive) {
         int digitWidth = 7;
         int digitHeight = 9;
         int hudX = 200;
         painter.drawFrame(fontImage, 22, hudX, 1, 24);
         painter.drawFrame(fontImage, 23, hudX + 20, 5, 24);
         // Values below 10 get a leading 0 drawn at hudX + 1 and their digit one digit width (7)
         // to the right; e.g. lockLevel 5 draws 0 at x 201 and 5 at x 208.
         if(lockLevel < 10) {
            painter.drawNumber(0, fontImage, 0, digitWidth, digitHeight, hudX + 1, 3, 20);
            painter.drawNumber(lockLevel, fontImage, 0, digitWidth, digitHeight, hudX + 8, 3, 20);
         } else {
            painter.drawNumber(lockLevel, fontImage, 0, digitWidth, digitHeight, hudX + 1, 3, 20);
         }

         // The count uses the same padding, 21 pixels right of the level.
         if(lockCount < 10) {
            painter.drawNumber(0, fontImage, 0, digitWidth, digitHeight, hudX + 22, 3, 20);
            painter.drawNumber(lockCount, fontImage, 0, digitWidth, digitHeight, hudX + 29, 3, 20);
         } else {
            painter.drawNumber(lockCount, fontImage, 0, digitWidth, digitHeight, hudX + 22, 3, 20);
         }

         // The timer ticks after painting, so the digits show the value from before this frame's
         // tick.
         this.updateTimers();
         return;
      }
   }
}
