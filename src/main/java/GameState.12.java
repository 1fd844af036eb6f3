/*
 * Holds game-wide static state shared by the menu, inventory, player controller and stats, and
 * runs a reward screen keyed by nextMode. refreshView shows the menu and HUD with the title for
 * nextMode, starts the engine in that mode and stores mode2 in AppLoader.flagByte. handleKey5
 * routes keys by engine state, and in state 5 key 12 calls resetGame, which hides the menu and
 * reads mode2 back from AppLoader.flagByte. applyStageBonus grants the reward for nextMode and
 * then saves. selectMusic maps a stage number to one of five MIDI tracks.
 */
import app.anim.res.GameScene;
import app.data.ChainGrid;
import app.data.SlotListener;
import app.stats.PlayerStats;
import app.text.TextLayout;
import app.ui.Listener;

public class GameState implements Listener, SlotListener {
   static GameScreen gameMenu;
   static ChainGrid inventory;
   public static WeaponController player;
   /**
    * Copied into AppLoader.flagByte by refreshView and read back by resetGame, so its value
    * carries across the reward screen.
    */
   public static byte mode2 = 0;
   static GameScene game;
   public static PlayerStats playerStats;
   byte[] data;
   static boolean cheatUsed;
   /**
    * Set by refreshView to 0 for mode 9 or when forceAllowed is true, and to -1 otherwise;
    * handleKey5 sets it to 0 when key 13 is pressed in engine state 1.
    */
   static byte musicState;
   /**
    * Chooses the reward in applyStageBonus, the title and start mode in refreshView, and whether
    * setupBonusStage does anything; resetGame sets it back to 0.
    */
   static int nextMode;
   static byte resetFlag;
   static boolean hasKey;
   static boolean smsSecond;
   static boolean smsThird;
   static boolean smsFourth;
   static boolean forceAllowed;

   // Grants the reward that belongs to the selected mode, then saves.
   public static void applyStageBonus() {
      // Modes 5, 6 and any value without a branch grant nothing, but the save calls at the end
      // still run.
      if(nextMode == 0) {
         inventory.stamp += 10000;
      } else if(nextMode == 1) {
         smsSecond = true;
         // Mode 1 writes 4 into slot 150 of the player's buffer; mode 7 writes 4 into slot 151 in
         // the same way.
         playerStats.getBuffer(WeaponController.playerId)[150] = 4;
      } else if(nextMode == 2) {
         smsThird = true;
         player.flags[12] = true;
         // Slot 141 goes up by one on each application, so applying mode 2 twice leaves it two
         // higher, and items 31 and 32 are added once each time.
         ++playerStats.getBuffer(WeaponController.playerId)[141];
         hasKey = true;
         inventory.addItems((short)31, (short)1);
         inventory.addItems((short)32, (short)1);
      } else if(nextMode == 3) {
         playerStats.getBuffer(WeaponController.playerId)[138] += 2;
      } else if(nextMode == 4) {
         inventory.addItems((short)35, (short)5);
         inventory.addItems((short)37, (short)5);
         inventory.addItems((short)38, (short)5);
         inventory.addItems((short)39, (short)5);
         playerStats.getBuffer(WeaponController.playerId)[32] += 300;
         playerStats.getBuffer(WeaponController.playerId)[40] += 60;
         playerStats.getBuffer(WeaponController.playerId)[48] += 1000;
         playerStats.getBuffer(WeaponController.playerId)[56] += 30;
         playerStats.getBuffer(WeaponController.playerId)[64] += 500;
         playerStats.getBuffer(WeaponController.playerId)[72] += 40;
         playerStats.getBuffer(WeaponController.playerId)[80] += 20;
         playerStats.getBuffer(WeaponController.playerId)[88] += 20;
         playerStats.getBuffer(WeaponController.playerId)[96] += 20;
         playerStats.getBuffer(WeaponController.playerId)[104] += 10;
         playerStats.getBuffer(WeaponController.playerId)[112] += 10;
      } else if(nextMode == 7) {
         smsFourth = true;
         playerStats.getBuffer(WeaponController.playerId)[151] = 4;
      } else if(nextMode == 8) {
         player.levelUp();
         player.levelUp();
         // Slot 8 is read after both levelUp calls, so it takes slot 9 as it stands after them.
         playerStats.getBuffer(WeaponController.playerId)[8] = playerStats.getBuffer(WeaponController.playerId)[9];
         player.bonusActive = true;
         player.bonusStep = 0;
         player.bonusTimer = 10;
      } else if(nextMode == 9) {
         forceAllowed = true;
      }

      // Runs for every mode, so the flags and buffer changes above are written out together.
      saveSms();
      saveGame();
   }

   public static void refreshView() {
      // The sound is stopped before the menu opens; resetGame starts it again under the same
      // linkOpen check.
      if(MenuScreen.linkOpen) {
         MenuScreen.stopSound();
      }

      gameMenu.show();
      TextLayout.setMetrics(GameScreen2.textFont.charWidth, GameScreen2.textFont.charHeight, MenuScreen.colorTable);
      AppLoader.hud.reset();
      AppLoader.hud.setText(AppLoader.engine.getTitle(nextMode));
      AppLoader.hud.setLocked(false);
      AppLoader.hud.setPosition(GameScene.SCREEN_WIDTH - 30, GameScene.SCREEN_HEIGHT - 50);
      AppLoader.hud.open();
      // For example, nextMode 9 gives musicState 0 whatever forceAllowed holds, while nextMode 3
      // with forceAllowed false gives -1.
      if(nextMode == 9) {
         musicState = 0;
      } else if(forceAllowed) {
         musicState = 0;
      } else {
         musicState = -1;
      }

      AppLoader.engine.start(nextMode, 0);
      AppLoader.flagByte = mode2;
   }

   public static void setupBonusStage() {
      if(nextMode == 8) {
         CommandExecutor.cutsceneActive = false;
         // resetInput is skipped when input is already locked.
         if(!player.inputLocked) {
            player.resetInput((byte)3);
         }

         cheatUsed = true;
         reset2();
         setState((byte)4);
         TextLayout.setMetrics(14, 14, MenuScreen.colorTable);
         // The scroll runs only when the viewport sits at 0,0 on both axes, so an already scrolled
         // view is left where it is.
         if(game.viewport.getScrollX() == 0 && game.viewport.getScrollY() == 0) {
            game.viewport.scrollTo(game.viewport.origin, (byte)0, (byte)5, (short)5);
         }
      }

   }

   public static void resetGame() {
      AppLoader.hud.reset();
      gameMenu.hide();
      mode2 = AppLoader.flagByte;
      resetFlag = 1;
      nextMode = 0;
      resetFlag = 0;
      if(MenuScreen.linkOpen) {
         MenuScreen.startSound();
      }

      game.frameSet.load(game.layerCount, game.mapId, (byte)0);
      TextLayout.setMetrics(14, 14, MenuScreen.colorTable);
   }

   public static boolean handleKey5(int key) {
      // Returns true only for key 13 in states 1 and 3 and key 12 in state 5; all other keys and
      // states return false.
      switch(AppLoader.engine.state) {
      case 1:
         // Keys 14 and 0 move back, and keys 15 and 1 move forward, through the engine's
         // selection.
         if(key == 14 || key == 0) {
            AppLoader.engine.selectPrevious();
         } else if(key == 15 || key == 1) {
            AppLoader.engine.selectNext();
         } else if(key == 12) {
            // Key 12 restores the state saved in returnState and resets the payment screen's
            // paging.
            AppLoader.engine.state = AppLoader.engine.returnState;
            SmsPaymentScreen.resetPaging();
         } else if(key == 13) {
            musicState = 0;
            return true;
         }
      case 2:
      case 4:
      default:
         break;
      case 3:
         if(key == 12) {
            AppLoader.engine.confirm();
         } else if(key == 13) {
            AppLoader.engine.cancel();
            return true;
         }
         break;
      // Whatever nextMode is, resetGame runs, then transition(64, 0) is called.
      case 5:
         if(key == 12) {
            if(nextMode == 0) {
               resetGame();
            } else if(nextMode == 1) {
               resetGame();
            } else if(nextMode == 2) {
               resetGame();
            } else if(nextMode == 8) {
               resetGame();
            } else {
               resetGame();
            }

            transition((byte)64, 0);
            return true;
         }
      }

      return false;
   }

   // Picks the background track for the given stage.
   public void selectMusic(int stage) {
      // A stage in none of these lists makes no playSound call.
      if(stage == 0 || stage == 1 || stage == 2 || stage == 65 || stage == 66 || stage == 67 || stage == 68 || stage == 100) {
         MenuScreen.playSound("/game1.mid");
      } else if(stage == 3 || stage == 4 || stage == 5 || stage == 6 || stage == 7 || stage == 9 || stage == 10 || stage == 11 || stage == 12 || stage == 14 || stage == 15 || stage == 16 || stage == 17 || stage == 20 || stage == 25 || stage == 26 || stage == 28 || stage == 29 || stage == 33 || stage == 34 || stage == 35 || stage == 49 || stage == 50 || stage == 51 || stage == 53 || stage == 54 || stage == 56 || stage == 57 || stage == 58) {
         MenuScreen.playSound("/game2.mid");
      } else if(stage == 8 || stage == 13 || stage == 19 || stage == 27 || stage == 36 || stage == 37 || stage == 38) {
         MenuScreen.playSound("/game3.mid");
      } else if(stage == 18 || stage == 21 || stage == 22 || stage == 23 || stage == 24) {
         MenuScreen.playSound("/game4.mid");
      } else if(stage == 30 || stage == 31 || stage == 32 || stage == 40 || stage == 41 || stage == 42 || stage == 43 || stage == 44 || stage == 45 || stage == 46 || stage == 47 || stage == 48 || stage == 41 || stage == 52 || stage == 55 || stage == 59 || stage == 60 || stage == 61 || stage == 62 || stage == 63 || stage == 64 || stage == 69) {
         MenuScreen.playSound("/game5.mid");
      }

   }
}
