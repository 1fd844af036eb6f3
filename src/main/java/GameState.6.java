/*
 * Draws and drives a centred pop-up menu: a main list of six entries plus four sub-screens, with
 * cursorRow choosing which one is shown. paint lays out a 170x200 panel, draws an animator2
 * background frame for the current screen, then its labels from buttonImages and its soft keys.
 * handleKey4 turns action codes into moves: on the main list it wraps cursorCol over 0 to 5, and
 * on confirm it calls setState, switches cursorRow, or shows another screen. Sub-screens return to
 * row 0 on action 13. The help screen keeps its own step in subState2 and menuIndex and shares
 * MenuScreen.textPanel for paged text.
 */
import app.font.CanvasPainter;
import app.anim.res.GameScene;
import app.data.SlotListener;
import app.ui.Listener;
import app.ui.UiScreen;
import app.text.BitmapFont;

public class GameState implements Listener, SlotListener  {

	/**
	 * Shared scene whose spriteBanks supply the selection marker, frame 28 of bank iconSetId.
	 */
	static GameScene game;
	
	static UiScreen animator2;
	static GameScreen gameMenu;
	
	/**
	 * Set together with bonusUsed when row 1 is confirmed; both are static, so every instance sees
	 * them.
	 */
	static boolean busy = false;
	
	static short iconSetId;
	
	/**
	 * Encoded labels by slot: 0 to 4 and 13 are main-list items, 5 to 7 are help topics, and 8,
	 * 10, 11 and 12 are sub-screen bodies.
	 */
	short[][] buttonImages;
	
	// main menu:
	byte cursorRow;
	/**
	 * Main-list selection, 0 to 5; it also sets the marker's y position.
	 */
	byte cursorCol;
   	
	/**
	 * Only element 0 of each help array is used, handed to textPanel when its topic opens.
	 */
	short[][] helpAjText; 
	short[][] helpGzText;
	short[][] helpWqText;
	
	// help menu
	byte subState2;
	/**
	 * Help topic selection, 0 to 2.
	 */
	byte menuIndex;
	
	static boolean bonusUsed;
	
    

	protected void paint(CanvasPainter canvas) {
		int h = 200, w = 170;
		// Centres the panel: with a 240-wide screen, (240 - 170) >> 1 gives x = 35.
		int x = (GameScene.SCREEN_WIDTH - w) >> 1;
		int y = (GameScene.SCREEN_HEIGHT - h) >> 1;
		if(cursorRow == 0) {
			animator2.draw(canvas, this, 11, x, y, 0);
			
			int yy =  30;
			
			// Main items start 30 below the panel top and sit 19 apart, so item i is drawn at y +
			// 30 + 19i.
			int spaceh = 19;
			canvas.setColor(0xffffff);
			BitmapFont.drawString(canvas, buttonImages[0], GameScene.HALF_SCREEN_WIDTH, y + yy, 17);
			BitmapFont.drawString(canvas, buttonImages[1], GameScene.HALF_SCREEN_WIDTH, y + yy + spaceh, 17);
			BitmapFont.drawString(canvas, buttonImages[2], GameScene.HALF_SCREEN_WIDTH, y + yy + 2 * spaceh, 17);
			
			canvas.setColor(0xFF0000);
			// The fourth list position uses label 13, not 3, so label slots and cursorCol values
			// differ from position 3 on.
			BitmapFont.drawString(canvas, buttonImages[13], GameScene.HALF_SCREEN_WIDTH, y + yy + 3 * spaceh, 17);
			
			canvas.setColor(0xffffff);
			BitmapFont.drawString(canvas, buttonImages[3], GameScene.HALF_SCREEN_WIDTH, y + yy + 4 * spaceh, 17);
			BitmapFont.drawString(canvas, buttonImages[4], GameScene.HALF_SCREEN_WIDTH, y + yy + 5 * spaceh, 17);
			
			// selection marker next to the current item
	        game.spriteBanks.getBank(iconSetId).drawFrame(canvas, 28, x + 28, y + yy - 2 + cursorCol * spaceh, 0);
	        
			GameScreen.drawSoftKeys(canvas, (byte) 0, (byte) 1, x, y, w, h);
		} else if(cursorRow == 1) {
			animator2.draw(canvas, this, 12, x, y, 0);
			
	        int yy = 6;
	        
			canvas.setColor(0xffffff);
			BitmapFont.drawString(canvas, buttonImages[1], GameScene.HALF_SCREEN_WIDTH, y + yy, 17);
			BitmapFont.drawString(canvas, buttonImages[8], GameScene.HALF_SCREEN_WIDTH, GameScene.HALF_SCREEN_HEIGHT, 17);
			
			GameScreen.drawSoftKeys(canvas, (byte) 0, (byte) 1, x, y, w, h);
		} else if(cursorRow == 2) {
			if(subState2 == 0) {
				animator2.draw(canvas, this, 25, x, y, 0);
				
		        int yy = 6;
		        
				canvas.setColor(0xffffff);
				BitmapFont.drawString(canvas, buttonImages[2], GameScene.HALF_SCREEN_WIDTH, y + yy, 17);
				BitmapFont.drawString(canvas, buttonImages[5], GameScene.HALF_SCREEN_WIDTH + 5, y + yy + 39, 17);
				BitmapFont.drawString(canvas, buttonImages[6], GameScene.HALF_SCREEN_WIDTH + 5, y + yy + 39 + 23, 17);
				BitmapFont.drawString(canvas, buttonImages[7], GameScene.HALF_SCREEN_WIDTH + 5, y + yy + 39 + 2 * 23, 17);
				
		        // The help marker lands at y + 44 + 23 * menuIndex, one pixel above each topic
		        // line at y + 45 + 23i.
		        game.spriteBanks.getBank(iconSetId).drawFrame(canvas, 28, x + 38, y + yy + 38 + menuIndex * 23, 0);
		        
				GameScreen.drawSoftKeys(canvas, (byte) 0, (byte) 1, x, y, w, h);
			} else {
				animator2.draw(canvas, this, 12, x, y, 0);
		        int yy = 6;
				canvas.setColor(0xffffff);
				BitmapFont.drawString(canvas, buttonImages[2], GameScene.HALF_SCREEN_WIDTH, y + yy, 17);
				MenuScreen.textPanel.draw(canvas, x + 9, y + 25);
				canvas.setColor(0xffffff);
				// page counter, only when the text spans several pages
				if(MenuScreen.textPanel.getPageCount() > 1) {
					canvas.drawString(MenuScreen.textPanel.getPage() + " / " + MenuScreen.textPanel.getPageCount(), GameScene.HALF_SCREEN_WIDTH, GameScene.SCREEN_HEIGHT - 62, 33);
				}
	        
				// While topic text is shown, the left soft key is -1 instead of 0.
				GameScreen.drawSoftKeys(canvas, (byte) -1, (byte) 1, x, y, w, h);
			}
		} else if(cursorRow == 3) {
			animator2.draw(canvas, this, 12, x, y, 0);
			
	        int yy = 6;
	        
			canvas.setColor(0xffffff);
			BitmapFont.drawString(canvas, buttonImages[3], GameScene.HALF_SCREEN_WIDTH, y + yy, 17);
			// linkOpen is flipped in handleKey4, so this label always matches the current toggle.
			if(MenuScreen.linkOpen) {
				BitmapFont.drawString(canvas, buttonImages[11], GameScene.HALF_SCREEN_WIDTH, GameScene.HALF_SCREEN_HEIGHT, 33);
			} else {
				BitmapFont.drawString(canvas, buttonImages[12], GameScene.HALF_SCREEN_WIDTH, GameScene.HALF_SCREEN_HEIGHT, 33);
			}
			
			GameScreen.drawSoftKeys(canvas, (byte) 6, (byte) 1, x, y, w, h);
		} else if(cursorRow == 4) {
			animator2.draw(canvas, this, 12, x, y, 0);
			
	        int yy = 6;
	        
			canvas.setColor(0xffffff);
			BitmapFont.drawString(canvas, buttonImages[4], GameScene.HALF_SCREEN_WIDTH, y + yy, 17);
			BitmapFont.drawString(canvas, buttonImages[10], GameScene.HALF_SCREEN_WIDTH, GameScene.HALF_SCREEN_HEIGHT, 33);
			
			GameScreen.drawSoftKeys(canvas, (byte) 0, (byte) 1, x, y, w, h);
		}
	}
    
	
	/**
	 * Actions 0 and 14 step the selection back, 1 and 15 step it forward, 12, 4 and 18 confirm,
	 * and 13 goes back one level.
	 */
	protected void handleKey4(int action) {
		if(cursorRow == 0) {
			switch (action) {
				case 0:
				case 14:
					// Decrement then wrap: from 0 the byte becomes -1, which is below 0, so it
					// resets to 5.
					cursorCol = --cursorCol < 0 ? (byte)5 : cursorCol;
				break;
				case 1:
				case 15:
					cursorCol = ++cursorCol > 5 ? (byte)0 : cursorCol;
				break;
				case 12:
				case 4:
				case 18:
					if(cursorCol == 0) {
						setState((byte) 0);
					} else if(cursorCol == 1) {
						cursorRow = 1;
					} else if(cursorCol == 2) {
						cursorRow = 2;
					} else if(cursorCol == 3) {
						// Slot 3 leaves cursorRow unchanged and shows a different screen instead.
						AppLoader.splashScreen.show(ScreenIds.EXTRA_SCREEN);
					} else if(cursorCol == 4) {
						cursorRow = 3;
					} else if(cursorCol == 5) {
						cursorRow = 4;
					}
				break;
				case 13:
					setState((byte) 0);
				break;
			}
		} else if (cursorRow == 1) {
			switch (action) {
				case 12:
				case 4:
				case 18:
					// Confirming here only sets the static flags; the screen stays on row 1.
					busy = true;
					bonusUsed = true;
				break;
				case 13:
					cursorRow = 0;
				break;
			}
		} else if(cursorRow == 2) {
			switch (action) {
				case 13:
					if(subState2 == 0) {
						cursorRow = 0;
					} else {
						subState2 = 0;
					}
				break;
				// Only action 12 opens a topic in this row; 4 and 18 do nothing here. The panel is
				// reset before the text and size are set, and layout runs last so it sees both.
				case 12:
					if(subState2 == 0) {
						subState2 = 1;
						MenuScreen.textPanel.reset();
						MenuScreen.textPanel.setAutoScroll(false);
						if(menuIndex == 0) {
							MenuScreen.textPanel.setText(helpAjText[0]);
						} else if(menuIndex == 1) {
							MenuScreen.textPanel.setText(helpGzText[0]);
						} else if(menuIndex == 2) {
							MenuScreen.textPanel.setText(helpWqText[0]);
						}
						MenuScreen.textPanel.setSize(150, 150);
						MenuScreen.textPanel.layout();
					}
				break;
				case 0:
				case 14:
					if(subState2 == 0) {
						menuIndex = --menuIndex < 0 ? (byte)2 : menuIndex;
					} else if(MenuScreen.textPanel.canScrollUp()) {
						MenuScreen.textPanel.scrollUp();
					}
				break;
				case 1:
				case 15:
					if(subState2 == 0) {
						menuIndex = ++menuIndex > 2 ? (byte)0 : menuIndex;
					} else if(MenuScreen.textPanel.canScrollDown()) {
						MenuScreen.textPanel.scrollDown();
					}
				break;
			}
		} else if(cursorRow == 3) {
			switch (action) {
				case 12:
				case 4:
				case 18:
					// Toggling starts or stops sound to match the new value.
					MenuScreen.linkOpen = !MenuScreen.linkOpen;
					if(MenuScreen.linkOpen) {
						MenuScreen.startSound();
					} else {
						MenuScreen.stopSound();
					}
				break;
				case 13:
					cursorRow = 0;
				break;
			}
		} else if(cursorRow == 4) {
			switch (action) {
				case 12:
				case 4:
				case 18:
					// Confirm is passed on to gameMenu.onConfirm, and cursorRow stays at 4.
					gameMenu.onConfirm();
				break;
				case 13:
					cursorRow = 0;
				break;
			}
		}
	}
    
}
