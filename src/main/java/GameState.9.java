/*
 * Draws the in-game presentation layers and moves each one forward by a frame every time it is
 * drawn. These layers are the opening captions, the story and ending panels, the status bar, the
 * boss gauges, the item board, and the pop-ups, messages and scrolling bubbles. Almost all state
 * lives in static fields, so static adders such as addTextLine, addBubble and beginPanel can fill
 * slots from anywhere, and the instance draw methods later consume them. `kind` selects the story
 * screen that drawStage shows, and onKeyPressed advances it. The `busy` and `paused` flags hide
 * most layers while drawFade plays the `winScale` transition forward or backward.
 */
import app.font.CanvasPainter;
import app.font.ImageSprite;
import app.data.ChainGrid;
import app.data.ItemData;
import app.data.SlotListener;
import app.render.sweep.SweepPainter;
import app.text.BitmapFont;
import app.tiles.TileMap;
import app.ui.Listener;
import app.ui.UiScreen;
import app.anim.res.GameScene;

/**
 * Implements both Listener and SlotListener. Most fields are static, so every instance shares the
 * same message, bubble, popup and panel slots.
 */
public class GameState implements Listener, SlotListener {
    SweepPainter sweepPainter;
    TileTransition winScale;
    static GameScene game;
    static UiScreen uiScreen;
    public static TileMap playerStats;
    public static WeaponController player;
    static GameScreen gameMenu;
    /**
     * drawHud draws stars only while this is 0.
     */
    public static byte mode2 = 0;
    /**
     * Set while the forward transition in drawFade runs; drawStage, drawLevelPopup and drawHud
     * return early while it is set.
     */
    static boolean paused = false;
    /**
     * Set by one key in onKeyPressed; drawFade then runs the transition backward and clears it
     * before restarting the menu.
     */
    static boolean busy = false;
    byte animStep;
    static ChainGrid inventory;
    static short iconSetId;
    short avatarSlot;
    static short faceIndex;
    ImageSprite iconImage;
    static ImageSprite fontImage;
    static ImageSprite endingImage;
    short[][] bubbleFrames;
    short[][] beginText;
    short[] itemOffsets;
    short blinkTimer;
    boolean showHud;
    boolean bossMode;
    /**
     * Story screen selector: -4 to -1 are fading intro captions, 0 to 2 are scrolling text pages,
     * 3 is the ending art, 4 is a rising panel, 5 is the final caption.
     */
    static byte kind;
    static short blinkCounter;
    /**
     * Shared frame counter: fade brightness 0..255 in the intro captions, and the horizontal shift
     * of the dotted lines in kind 3.
     */
    static short elapsed;
    static short blinkCount;
    /**
     * Vertical position of the text panel in kinds 0 to 3; it shrinks by one line height after
     * each 15-frame blink run. Kind 4 instead uses it as a rise distance.
     */
    static short menuHeight = GameScene.HALF_SCREEN_HEIGHT;
    static short itemCount;
    static short cursorX;
    static short[][] panelFrames;
    short[][] panelSprites;
    static boolean bonusUsed;
    static boolean outroActive;
    static byte frameCounter;
    static boolean overlayActive;
    static boolean overlayPending;
    static boolean overlayDone;
    static boolean overlayFinished;
    static int levelTicks;
    static boolean popupVisible;
    static int popupFrame;
    static byte popupPhase = 0;
    static short popupHeight;
    static short popupOffset;
    /**
     * Five message rows: rows 0 to 2 form a scrolling list with the newest line at row 2, row 3 is
     * centred on screen, and row 4 floats above a map cell.
     */
    static boolean[] textActive = new boolean[5];
    static byte[] textTimers = new byte[5];
    static byte[] textFrames = new byte[5];
    static byte[] textImages = new byte[5];
    static int[] textValues = new int[5];
    /**
     * Rows expire once their timer passes this value, so a row stays up for 31 frames.
     */
    static byte textLifetime = 30;
    /**
     * Five bubble slots that scroll right to left through a band near the top of the screen.
     */
    static boolean[] bubbleActive = new boolean[5];
    static short[] bubbleOffsets = new short[5];
    static byte[] bubbleImages = new byte[5];
    static int[] bubbleValues = new int[5];

    /**
     * Clears the screen, then draws the story screen picked by `kind` and moves its animation one
     * step. A caption fades up by 5 per frame until it passes 255, where it is clamped. It then
     * fades down by 5 and hands over to the next kind once it drops below 0. For example, 52 steps
     * up (260 clamped to 255) plus 52 steps down gives each caption about 104 frames.
     */
    protected void drawStage(CanvasPainter canvas) {
        canvas.setColor(0);
        canvas.fillRect(0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
        // The screen is already filled, so during a transition only the background is shown.
        if (busy || paused) {
            return;
        }
        // Negative kinds are the fading intro captions, each one leading to the next
        if (kind == -4) {
            // Only the red channel follows `elapsed`, so this caption fades through red. The -3
            // and -2 captions fade through grey, and the -1 caption through green.
            canvas.setColorRgb(elapsed, 0, 0);
            BitmapFont.drawString(canvas, beginText[3], GameScene.HALF_SCREEN_WIDTH,
                    GameScene.HALF_SCREEN_HEIGHT, 33);
            if (!outroActive) {
                elapsed += 5;
                if (elapsed > 255) {
                    elapsed = 255;
                    outroActive = true;
                }
            } else {
                elapsed -= 5;
                if (elapsed < 0) {
                    elapsed = 0;
                    outroActive = false;
                    kind = -3;
                }
            }
        } else if (kind == -3) {
            canvas.setColorRgb(elapsed, elapsed, elapsed);
            BitmapFont.drawString(canvas, beginText[4], GameScene.HALF_SCREEN_WIDTH,
                    GameScene.HALF_SCREEN_HEIGHT, 33);
            BitmapFont.drawString(canvas, beginText[5], GameScene.HALF_SCREEN_WIDTH,
                    GameScene.HALF_SCREEN_HEIGHT + 5, 17);
            if (!outroActive) {
                elapsed += 5;
                if (elapsed > 255) {
                    elapsed = 255;
                    outroActive = true;
                }
            } else {
                elapsed -= 5;
                if (elapsed < 0) {
                    elapsed = 0;
                    outroActive = false;
                    kind = -2;
                }
            }
        } else if (kind == -2) {
            canvas.setColorRgb(elapsed, elapsed, elapsed);
            BitmapFont.drawString(canvas, beginText[6], GameScene.HALF_SCREEN_WIDTH,
                    GameScene.HALF_SCREEN_HEIGHT, 33);
            if (!outroActive) {
                elapsed += 5;
                if (elapsed > 255) {
                    elapsed = 255;
                    outroActive = true;
                }
            } else {
                elapsed -= 5;
                if (elapsed < 0) {
                    elapsed = 0;
                    // Resets the blink counter so the text page started by kind -1 begins its
                    // blink run from zero.
                    blinkCount = 0;
                    outroActive = false;
                    kind = -1;
                }
            }
        } else if (kind == -1) {
            canvas.setColorRgb(0, elapsed, 0);
            BitmapFont.drawString(canvas, beginText[7], GameScene.HALF_SCREEN_WIDTH,
                    GameScene.HALF_SCREEN_HEIGHT, 33);
            if (!outroActive) {
                elapsed += 5;
                if (elapsed > 255) {
                    elapsed = 255;
                    outroActive = true;
                }
            } else {
                elapsed -= 5;
                if (elapsed < 0) {
                    elapsed = 0;
                    blinkCount = 0;
                    outroActive = false;
                    // The last caption ends the intro by starting the first text page through
                    // startStage with the first entry of beginText.
                    startStage(beginText[0], (byte) 0);
                    if (MenuScreen.linkOpen) {
                        MenuScreen.startSound();
                    }
                }
            }
        } else if (kind == 0 || kind == 1 || kind == 2) {
            canvas.setColor(3205910);
            // The clip keeps the scrolling panel out of the top strip above y=14 and left of x=10.
            canvas.setClip(10, 14, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
            MenuScreen.textPanel.draw(canvas, 10, menuHeight);
            canvas.setClip(0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
            // Only the first itemCount frames blink; after that the panel stays still.
            if (blinkCount < itemCount) {

                // Draws the cover square on two frames out of every four, which makes the cell
                // blink. Its x steps 14 px per counter value, so a counter of 14 puts it at 24 +
                // 196 = 220.
                if ((blinkCounter & 0x3) == 0 || (blinkCounter & 0x3) == 1) {
                    canvas.setColor(3205910);
                    canvas.fillRect(24 + blinkCounter * 14, 140, 14, 14);
                }
                blinkCount++;
                blinkCounter++;
                // After 15 cells (counter 0 to 14) the counter wraps and the panel scrolls up by
                // one text line.
                if (blinkCounter > 14) {
                    blinkCounter = 0;
                    menuHeight = (short) (menuHeight - MenuScreen.textPanel.getLineHeight());
                }
            }
        } else if (kind == 3) {
            if (endingImage != null) {
                canvas.setColor(3205910);
                // The clip starts below the ending art and its dotted line, so the scrolling text
                // never covers the picture.
                canvas.setClip(10, 40 + endingImage.getHeight2() + 18, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
                MenuScreen.textPanel.draw(canvas, 10, menuHeight);
                canvas.setClip(0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
                if (blinkCount < itemCount) {

                    if ((blinkCounter & 0x3) == 0 || (blinkCounter & 0x3) == 1) {
                        canvas.setColor(3205910);
                        canvas.fillRect(24 + blinkCounter * 14, 180, 14, 14);
                    }
                    blinkCount++;
                    blinkCounter++;
                    if (blinkCounter > 14) {
                        blinkCounter = 0;
                        menuHeight = (short) (menuHeight - MenuScreen.textPanel.getLineHeight());
                    }
                }
                canvas.setColor(16777215);
                // Draws 50 dots 10 px apart above and below the art, all shifted left by
                // `elapsed`, which makes both rows crawl to the left.
                for (int i = 0; i < 50; i++) {

                    canvas.fillRect(0 + i * 10 - elapsed, 30, 5, 5);
                    canvas.fillRect(0 + i * 10 - elapsed, 40 + endingImage.getHeight2() + 5, 5, 5);
                }
                elapsed++;
                // Wraps the shift once it passes the screen width, which restarts the crawl.
                if (elapsed > GameScene.SCREEN_WIDTH) {
                    elapsed = 0;
                }


                canvas.drawFrameAt(endingImage, 0, 40, 0);
            }
        } else if (kind == 4) {
            canvas.setColor(3205910);
            // Draws at SCREEN_HEIGHT minus menuHeight, so growing menuHeight by 2 per frame raises
            // the panel from the bottom. It stops at y=10, once menuHeight is clamped to
            // SCREEN_HEIGHT - 10.
            MenuScreen.textPanel.draw(canvas, 10, GameScene.SCREEN_HEIGHT - menuHeight);
            if (menuHeight < GameScene.SCREEN_HEIGHT - 10) {
                menuHeight += 2;
            } else {
                menuHeight = (short) (GameScene.SCREEN_HEIGHT - 10);
            }
        } else if (kind == 5) {
            canvas.setColor(3205910);
            canvas.drawString("全剧终", GameScene.HALF_SCREEN_WIDTH, GameScene.HALF_SCREEN_HEIGHT, 33);
        }
        // The intro captions (negative kinds) skip the screen fade; every other story screen gets
        // it on top.
        if (kind >= 0) {
            GameScreen.drawScreenFade(canvas, (byte) -1, (byte) 4, 0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
        }
    }

    /**
     * Reacts only to event 13, and then branches on the viewport's pressed key. Key 0 cycles the
     * three text pages 0→1→2 and then hands off through setState. Key 38 starts the busy
     * transition and marks the bonus as used. Key 69 steps the ending 3→4→5 and then closes the
     * menu.
     */
    protected void onKeyPressed(int event) {
        if (event == 13) {

            if (game.viewport.getPressedKey() == 0) {
                if (kind == 0) {
                    kind = 1;
                    startStage(beginText[1], (byte) 1);
                } else if (kind == 1) {
                    kind = 2;
                    startStage(beginText[2], (byte) 2);
                } else if (kind == 2) {
                    kind = 0;
                    setState((byte) 0);
                }
            } else if (game.viewport.getPressedKey() == 38) {
                busy = true;
                bonusUsed = true;
            } else if (game.viewport.getPressedKey() == 69) {

                if (kind == 3) {
                    // Resets menuHeight to 0 so the kind 4 panel starts its rise just off the
                    // bottom edge.
                    menuHeight = 0;
                    kind = 4;
                    startStage(panelFrames[0], (byte) 4);
                } else if (kind == 4) {
                    kind = 5;
                } else if (kind == 5) {
                    gameMenu.closeMenu();
                }
            }

        }
    }

    /**
     * Plays the winScale transition for the overlay flags. It draws the mirrored form when
     * animStep is 0. It steps forward while overlayActive and sets overlayDone on completion;
     * otherwise, while only pending, it steps back and sets overlayFinished. It never clears the
     * flags it sets, so the caller must reset them.
     */
    protected void drawOverlay(CanvasPainter canvas) {
        if ((overlayActive) || (overlayPending)) {
            if (this.animStep == 0) {
                this.winScale.drawMirrored(canvas);
            } else {
                this.winScale.draw(canvas);
            }
            if (overlayActive) {
                if (this.winScale.stepForward()) {
                    overlayDone = true;
                }
            } else if (this.winScale.stepBack()) {
                overlayFinished = true;
            }
        }
    }

    /**
     * Shares winScale with drawOverlay. `paused` runs it forward and `busy` runs it backward, and
     * each flag is cleared only when its direction reports completion, so both cannot finish in
     * the same frame.
     */
    protected void drawFade(CanvasPainter canvas) {
        if ((paused) || (busy)) {
            if (this.animStep == 0) {
                this.winScale.drawMirrored(canvas);
            } else {
                this.winScale.draw(canvas);
            }
            if (paused) {
                if (this.winScale.stepForward()) {
                    paused = false;
                    // When the forward transition ends, sound restarts if the link is open. With
                    // pressed key 0 it restarts only when on the first text page (kind 0).
                    if (game.viewport.getPressedKey() != 0) {
                        if (MenuScreen.linkOpen) {
                            MenuScreen.startSound();
                        }
                    } else if ((kind == 0) &&
                            (MenuScreen.linkOpen)) {
                        MenuScreen.startSound();
                    }
                    // Pressed keys 2 and 66 also deactivate the viewport once the transition ends.
                    if ((game.viewport.getPressedKey() == 2) || (game.viewport.getPressedKey() == 66)) {
                        game.viewport.setActive(false);
                    }
                }
            } else if (this.winScale.stepBack()) {
                busy = false;
                gameMenu.restartMenu();
            }
        }
    }

    /**
     * Draws gauges only in boss mode. Under pressed key 69 there are two vertical bars, one at
     * each screen edge; otherwise there is one horizontal bar near the bottom. Each bar is scaled
     * by frame value 3 over frame value 4, and the empty part is covered with a dark rectangle.
     */
    protected void drawCursor(CanvasPainter canvas) {
        if (!bossMode) {
            return;
        }
        short s;
        if (game.viewport.getPressedKey() == 69) {
            // Scales the ratio to the 193 px bar: values 50 and 100 give s=96, so the cover hides
            // 97 px of the bar.
            s = (short) (193 * game.frameSet.getFrameValue((byte) 1, (short) 0, (byte) 3) / game.frameSet.getFrameValue((byte) 1, (short) 0, (byte) 4));
            game.spriteBanks.getBank((short) iconSetId).draw(canvas, 25, 0, 60, 0);
            canvas.setColor(2056);
            canvas.fillRect(2, 62, 5, 193 - s);
            s = (short) (193 * game.frameSet.getFrameValue((byte) 1, (short) 1, (byte) 3) / game.frameSet.getFrameValue((byte) 1, (short) 1, (byte) 4));
            // The right bar is placed by sprite 25's extent so it sits flush with the right edge;
            // the cover is inset 2 px from the same point.
            game.spriteBanks.getBank((short) iconSetId).draw(canvas, 25, GameScene.SCREEN_WIDTH - game.spriteBanks.getBank((short) iconSetId).getExtent(25), 60, 0);
            canvas.setColor(2056);
            canvas.fillRect(GameScene.SCREEN_WIDTH - game.spriteBanks.getBank((short) iconSetId).getExtent(25) + 2, 62, 5, 193 - s);
        } else {
            int i = 50;
            // Same ratio on a 205 px horizontal bar, with the cover starting at 18 + s.
            s = (short) (205 * game.frameSet.getFrameValue((byte) 1, (short) 0, (byte) 3) / game.frameSet.getFrameValue((byte) 1, (short) 0, (byte) 4));
            uiScreen.draw(canvas, this, 21, 0, GameScene.SCREEN_HEIGHT - i, 0);
            canvas.setColor(2056);
            canvas.fillRect(18 + s, GameScene.SCREEN_HEIGHT - i + 2, 205 - s, 9);
        }
    }

    /**
     * Draws the player status bar from the player's stats buffer. This covers the health bar with
     * a low-health blink, the weapon icon, and per-weapon ammo numbers read at 20 + level*8 + 2
     * and + 4. It also draws a counter, the gauge width bar and a 34 px gauge that blinks when
     * full. It then chains into drawLevelPopup.
     */
    protected void drawStatus(CanvasPainter canvas) {
        short s1 = 0;
        // Skips the division when the maximum is zero, which leaves s1 at 0.
        if (playerStats.getBuffer(WeaponController.playerId)[9] != 0) {
            // Health ratio over an 87 px bar: 40 of 80 gives s1=43, so the cover starts at x=98
            // and is 44 px wide.
            s1 = (short) (87 * playerStats.getBuffer(WeaponController.playerId)[8] / playerStats.getBuffer(WeaponController.playerId)[9]);
        }
        // At 10 px or less the bar art alternates between sprites 1 and 0 on two of every four
        // blinkTimer frames.
        if (s1 > 10) {
            uiScreen.draw(canvas, this, 0, 0, 0, 0);
        } else if (((this.blinkTimer & 0x3) == 0) || ((this.blinkTimer & 0x3) == 1)) {
            uiScreen.draw(canvas, this, 1, 0, 0, 0);
        } else {
            uiScreen.draw(canvas, this, 0, 0, 0, 0);
        }
        canvas.setColor(2056);
        canvas.fillRect(55 + s1, 5, 87 - s1, 9);
        game.spriteBanks.getBank(avatarSlot).draw(canvas, player.weaponLevels[player.currentWeapon], 52, 18, 0);
        canvas.drawNumber(playerStats.getBuffer(WeaponController.playerId)[0], fontImage, 11, 4, 5, 45, 7, 17);
        // Each weapon level owns an 8-entry block starting at 20; level 3, for example, reads
        // entries 46 and 48. Level 0 shows entry +2 with a frame, levels 10 and 11 show entry +4
        // twice, and level 12 shows frames only.
        if (player.weaponLevels[player.currentWeapon] == 0) {
            canvas.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20 + player.weaponLevels[player.currentWeapon] * 8 + 2], fontImage, 11, 4, 5, 104, 19, 17);
            canvas.drawFrame(fontImage, 21, 94, 28, 20);
        } else if ((player.weaponLevels[player.currentWeapon] == 10) || (player.weaponLevels[player.currentWeapon] == 11)) {
            canvas.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20 + player.weaponLevels[player.currentWeapon] * 8 + 4], fontImage, 11, 4, 5, 101, 19, 17);
            canvas.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20 + player.weaponLevels[player.currentWeapon] * 8 + 4], fontImage, 11, 4, 5, 94, 28, 20);
        } else if (player.weaponLevels[player.currentWeapon] == 12) {
            canvas.drawFrame(fontImage, 21, 100, 19, 20);
            canvas.drawFrame(fontImage, 21, 94, 28, 20);
        } else {
            canvas.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20 + player.weaponLevels[player.currentWeapon] * 8 + 2], fontImage, 11, 4, 5, 104, 19, 17);
            canvas.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20 + player.weaponLevels[player.currentWeapon] * 8 + 4], fontImage, 11, 4, 5, 94, 28, 20);
        }
        canvas.drawNumber(playerStats.getBuffer(WeaponController.playerId)[138], fontImage, 11, 4, 5, 188, 15, 24);
        canvas.setColor(16315448);
        canvas.fillRect(113, 18, player.gaugeWidth, 3);
        short s2 = 0;
        if (playerStats.getBuffer(WeaponController.playerId)[12] != 0) {
            // Gauge fill over 34 px from entries 11 and 12; a zero maximum leaves it empty.
            s2 = (short) (34 * playerStats.getBuffer(WeaponController.playerId)[11] / playerStats.getBuffer(WeaponController.playerId)[12]);
        }
        // A full gauge blinks
        if (playerStats.getBuffer(WeaponController.playerId)[11] == playerStats.getBuffer(WeaponController.playerId)[12]) {
            // Cycles three colours on the low two bits of blinkTimer, and the third colour covers
            // both values 2 and 3.
            if ((this.blinkTimer & 0x3) == 0) {
                canvas.setColor(16711680);
            } else if ((this.blinkTimer & 0x3) == 1) {
                canvas.setColor(0);
            } else {
                canvas.setColor(65322);
            }
        } else {
            canvas.setColor(65322);
        }
        canvas.fillRect(112, 29, s2, 3);
        drawLevelPopup(canvas);
    }

    /**
     * Slides the level popup in from the right, holds it, and slides it out, moving one step per
     * call. It stays hidden during transitions and ends by clearing popupVisible. Phase 0 first
     * grows popupHeight by 20 up to tile 64's stat, then grows popupOffset by 10 up to popupHeight
     * - 40. With a stat of 100 the height runs 0, 20 … 100 and the offset settles at 60.
     */
    public void drawLevelPopup(CanvasPainter canvas) {
        if ((busy) || (paused)) {
            return;
        }
        if (popupVisible) {
            canvas.drawFrame(game.tileSets.getTileSet((short) iconSetId), 64, GameScene.SCREEN_WIDTH - popupHeight, 60, 0);
            canvas.drawFrame(game.tileSets.getTileSet((short) iconSetId), 65, GameScene.SCREEN_WIDTH - popupOffset, 67, 0);
            // levelTicks is drawn with tile 66 onward as digits, following the number box.
            canvas.drawNumber(levelTicks, game.tileSets.getTileSet((short) iconSetId), 66, 11, 11, GameScene.SCREEN_WIDTH - popupOffset, 68, 24);
            // Slide in, hold, then slide out
            if (popupPhase == 0) {
                if (popupHeight < game.tileSets.getTileSet((short) iconSetId).getStat(64)) {
                    popupHeight += 20;
                } else {
                    popupHeight = (short) game.tileSets.getTileSet((short) iconSetId).getStat(64);
                    if (popupOffset < popupHeight - 40) {
                        popupOffset += 10;
                    } else {
                        popupOffset = (short) (popupHeight - 40);
                        popupPhase = 1;
                        popupFrame = 0;
                    }
                }
            } else if (popupPhase == 1) {
                popupFrame += 1;
                // Holds for 51 frames, since popupFrame must exceed 50.
                if (popupFrame > 50) {
                    popupFrame = 0;
                    popupPhase = 2;
                }
            } else if (popupPhase == 2) {
                // The slide-out can take popupHeight below zero, for example 30, 10, -10; the next
                // frame clamps it back to 0.
                if (popupHeight > 0) {
                    popupHeight -= 20;
                } else {
                    popupHeight = 0;
                }
                if (popupOffset > 0) {
                    popupOffset -= 15;
                } else {
                    // Parks the offset at -40 and resets the phase, so the next display starts
                    // fresh once popupVisible is set again.
                    popupOffset = (short) (-40);
                    popupPhase = 0;
                    popupFrame = 0;
                    popupVisible = false;
                }
            }
        }
    }

    /**
     * Draws the item board centred at the bottom, with one icon per filled slot and a count for
     * the first two slots only. The two corner buttons swap sides depending on game.FLAG_BIT_TWO.
     */
    protected void drawBoard(CanvasPainter canvas) {
        // Subtraction binds before the shift, so this centres a 121 px board: a width of 240 gives
        // x=59.
        short s = (short) (GameScene.SCREEN_WIDTH - 121 >> 1);
        short i = (short) (GameScene.SCREEN_HEIGHT - 27);
        uiScreen.draw(canvas, this, 14, s, i, 0);
        for (int j = 0; j < 6; j++) {
            // -1 marks an empty slot. itemOffsets stores an (x, y) pair per slot, relative to the
            // board's corner.
            if (inventory.getSlot((byte) j) != -1) {
                canvas.drawFrame(iconImage, ItemData.getCategory(inventory.getSlot((byte) j)), s + this.itemOffsets[(j * 2)], i + this.itemOffsets[(j * 2 + 1)], 3);
                if ((j == 0) || (j == 1)) {
                    canvas.drawNumber(inventory.getSlotCount((byte) j), fontImage, 11, 4, 5, s + this.itemOffsets[(j * 2)] + 9, i + this.itemOffsets[(j * 2 + 1)] + 7, 40);
                }
            }
        }
        if (game.FLAG_BIT_TWO) {
            uiScreen.draw(canvas, this, 17, 0, GameScene.SCREEN_HEIGHT - 18, 0);
            uiScreen.draw(canvas, this, 18, GameScene.SCREEN_WIDTH - 36, GameScene.SCREEN_HEIGHT - 18, 0);
        } else {
            uiScreen.draw(canvas, this, 18, 0, GameScene.SCREEN_HEIGHT - 18, 0);
            uiScreen.draw(canvas, this, 17, GameScene.SCREEN_WIDTH - 36, GameScene.SCREEN_HEIGHT - 18, 0);
        }
    }

    /**
     * Adds a message line. slotType 0 appends to the three-row list, where the newest line always
     * goes to row 2 and older lines shift up, dropping row 0's old content. Type 1 replaces the
     * centred row 3, and any other type replaces the floating row 4. For those two rows `value` is
     * not stored, so textValues keeps whatever it held before.
     */
    public static void addTextLine(byte textId, byte slotType, int value) {
        if (slotType == 0) {
            // Slots 0..2 scroll upwards as new lines are added
            if (textActive[1]) {
                textActive[0] = true;
                textTimers[0] = textTimers[1];
                textFrames[0] = textFrames[1];
                textImages[0] = textImages[1];
                textValues[0] = textValues[1];
                textActive[1] = true;
                textTimers[1] = textTimers[2];
                textFrames[1] = textFrames[2];
                textImages[1] = textImages[2];
                textValues[1] = textValues[2];
                textActive[2] = true;
                textTimers[2] = 0;
                textFrames[2] = 0;
                textImages[2] = textId;
                textValues[2] = value;
            } else if (textActive[2]) {
                textActive[1] = true;
                textTimers[1] = textTimers[2];
                textFrames[1] = textFrames[2];
                textImages[1] = textImages[2];
                textValues[1] = textValues[2];
                textActive[2] = true;
                textTimers[2] = 0;
                textFrames[2] = 0;
                textImages[2] = textId;
                textValues[2] = value;
            } else {
                textActive[2] = true;
                textTimers[2] = 0;
                textFrames[2] = 0;
                textImages[2] = textId;
                textValues[2] = value;
            }
        } else if (slotType == 1) {
            textActive[3] = true;
            textTimers[3] = 0;
            textFrames[3] = 0;
            textImages[3] = textId;
        } else {
            textActive[4] = true;
            textTimers[4] = 0;
            textFrames[4] = 0;
            textImages[4] = textId;
        }
    }

    /**
     * Puts a bubble into the first free slot of five, with offset 0 meaning not yet moving. When
     * all five are busy the bubble is silently dropped.
     */
    public static void addBubble(byte textId, int value) {
        if (bubbleActive[0] == false) {
            bubbleActive[0] = true;
            bubbleImages[0] = textId;
            bubbleOffsets[0] = 0;
            bubbleValues[0] = value;
        } else if (bubbleActive[1] == false) {
            bubbleActive[1] = true;
            bubbleImages[1] = textId;
            bubbleOffsets[1] = (short) 0;
            bubbleValues[1] = value;
        } else if (bubbleActive[2] == false) {
            bubbleActive[2] = true;
            bubbleImages[2] = textId;
            bubbleOffsets[2] = (short) 0;
            bubbleValues[2] = value;
        } else if (bubbleActive[3] == false) {
            bubbleActive[3] = true;
            bubbleImages[3] = textId;
            bubbleOffsets[3] = (short) 0;
            bubbleValues[3] = value;
        } else if (bubbleActive[4] == false) {
            bubbleActive[4] = true;
            bubbleImages[4] = textId;
            bubbleOffsets[4] = (short) 0;
            bubbleValues[4] = value;
        }
    }

    /**
     * Draws the bubble band at y=35, 18 px tall, then moves each active bubble 10 px left per
     * frame from the right edge. A zero value shows text only; otherwise the number is drawn right
     * after the text's measured width. A bubble is freed once its offset passes screen width plus
     * text width, which means it has fully left the screen.
     */
    public void drawBubbles(CanvasPainter canvas) {
        if ((bubbleActive[0] == false) && (bubbleActive[1] == false) && (bubbleActive[2] == false) && (bubbleActive[3] == false) && (bubbleActive[4] == false)) {
            return;
        }
        int i = 35;
        this.sweepPainter.drawPixels(canvas, 0, i, GameScene.SCREEN_WIDTH, 18);
        canvas.setColorRgb(97, 113, 88);
        canvas.drawLine(0, i + 1, GameScene.SCREEN_WIDTH, i + 1);
        canvas.drawLine(0, i + 16, GameScene.SCREEN_WIDTH, i + 16);
        canvas.setColor(16777215);
        for (int j = 0; j < bubbleActive.length; j++) {
            if (bubbleActive[j] != false) {
                if (bubbleValues[j] == 0) {
                    BitmapFont.drawString(canvas, bubbleFrames[bubbleImages[j]], GameScene.SCREEN_WIDTH - bubbleOffsets[j], i + 3, 0);
                } else {
                    BitmapFont.drawString(canvas, bubbleFrames[bubbleImages[j]], GameScene.SCREEN_WIDTH - bubbleOffsets[j], i + 3, 0);
                    BitmapFont.drawNumber(canvas, bubbleValues[j], GameScene.SCREEN_WIDTH + BitmapFont.measureString(bubbleFrames[bubbleImages[j]]) - bubbleOffsets[j], i + 3, digitCount(bubbleValues[j]), false);
                }
                // A new bubble waits until the one before it has moved far enough
                if (j > 0) {
                    if (bubbleOffsets[j] == 0) {
                        if (bubbleActive[(j - 1)]) {
                            if (bubbleOffsets[(j - 1)] >= 100) {
                                bubbleOffsets[j] = (short) (bubbleOffsets[j] + 10);
                            }
                        } else {
                            bubbleOffsets[j] = (short) (bubbleOffsets[j] + 10);
                        }
                    } else {
                        bubbleOffsets[j] = (short) (bubbleOffsets[j] + 10);
                    }
                } else if (bubbleOffsets[j] == 0) {
                    if (bubbleActive[(bubbleActive.length - 1)]) {
                        if (bubbleOffsets[(bubbleActive.length - 1)] >= 100) {
                            bubbleOffsets[j] = (short) (bubbleOffsets[j] + 10);
                        }
                    } else {
                        bubbleOffsets[j] = (short) (bubbleOffsets[j] + 10);
                    }
                } else {
                    bubbleOffsets[j] = (short) (bubbleOffsets[j] + 10);
                }
                if (bubbleOffsets[j] > GameScene.SCREEN_WIDTH + BitmapFont.measureString(bubbleFrames[bubbleImages[j]])) {
                    bubbleActive[j] = false;
                }
            }
        }
    }

    /**
     * Starts the panel slide for the given label index. drawPanel does nothing until this sets
     * loadedFlag.
     */
    public static void beginPanel(byte index) {
        loadedFlag = true;
        panelPhase = 0;
        panelTimer = 0;
        panelOffset = 0;
        panelIndex = index;
    }

    static boolean loadedFlag;
    static byte panelPhase;
    static byte panelTimer;
    static short panelOffset;
    static byte panelIndex;

    /**
     * Slides sprite 26 in from the right at 20 px per frame until its offset equals the sprite's
     * extent. It then holds for 41 frames, since the timer must exceed 40, and slides back out.
     * The fixed label panelSprites[16] is drawn 40 px in, and panelSprites[panelIndex] is drawn 95
     * px in.
     */
    public void drawPanel(CanvasPainter canvas) {
        if (!loadedFlag) {
            return;
        }
        game.spriteBanks.getBank((short) iconSetId).draw(canvas, 26, GameScene.SCREEN_WIDTH - panelOffset, 35, 0);
        canvas.setColor(4382754);
        BitmapFont.drawString(canvas, panelSprites[16], GameScene.SCREEN_WIDTH - panelOffset + 40, 37, 0);
        canvas.setColor(16777215);
        BitmapFont.drawString(canvas, panelSprites[panelIndex], GameScene.SCREEN_WIDTH - panelOffset + 95, 37, 0);
        if (panelPhase == 0) {
            panelOffset = (short) (panelOffset + 20);
            if (panelOffset >= game.spriteBanks.getBank((short) iconSetId).getExtent(26)) {
                panelOffset = (short) game.spriteBanks.getBank((short) iconSetId).getExtent(26);
                panelPhase = 1;
            }
        } else if (panelPhase == 1) {
            panelTimer = (byte) (panelTimer + 1);
            if (panelTimer > 40) {
                panelTimer = 0;
                panelPhase = 2;
            }
        } else if (panelPhase == 2) {
            panelOffset = (short) (panelOffset - 20);
            // The panel retires only once the offset goes below zero; it is reset to 0 for the
            // next beginPanel.
            if (panelOffset < 0) {
                loadedFlag = false;
                panelOffset = 0;
                panelPhase = 0;
            }
        }
    }

    /**
     * Draws every active message row and then the bubbles. Each frame a row advances its flash
     * colour index, wrapping at the end of MenuScreen.flashColors, and its timer. It expires once
     * the timer passes textLifetime, which clears timer, image and frame but leaves the value.
     */
    protected void drawMessages(CanvasPainter canvas) {
        for (int i = 0; i < textActive.length; i++) {
            if (textActive[i]) {
                textFrames[i] = (byte) (textFrames[i] + 1);
                if (textFrames[i] > MenuScreen.flashColors.length - 1) {
                    textFrames[i] = 0;
                }
                canvas.setColor(MenuScreen.flashColors[textFrames[i]]);
                if (i == 3) {
                    BitmapFont.drawString(canvas, bubbleFrames[textImages[i]], GameScene.HALF_SCREEN_WIDTH, GameScene.HALF_SCREEN_HEIGHT, 3);
                } else if (i == 4) {
                    // Row 4 follows the map: it is drawn 50 px above the screen position of the
                    // frameSet cell for the current layer and map.
                    BitmapFont.drawString(canvas, bubbleFrames[textImages[i]], game.viewport.getScreenX(game.frameSet.getCellX(game.layerCount, game.mapId)), game.viewport.getScreenY(game.frameSet.getCellY(game.layerCount, game.mapId)) - 50, 3);
                } else if (textValues[i] == 0) {
                    // List rows stack 15 px apart from SCREEN_HEIGHT - 100. A non-zero value adds
                    // a number 10 px right of the centre.
                    BitmapFont.drawString(canvas, bubbleFrames[textImages[i]], GameScene.HALF_SCREEN_WIDTH, GameScene.SCREEN_HEIGHT - 100 + i * 15, 17);
                } else {
                    BitmapFont.drawString(canvas, bubbleFrames[textImages[i]], GameScene.HALF_SCREEN_WIDTH, GameScene.SCREEN_HEIGHT - 100 + i * 15, 24);
                    BitmapFont.drawNumber(canvas, textValues[i], GameScene.HALF_SCREEN_WIDTH + 10, GameScene.SCREEN_HEIGHT - 100 + i * 15, digitCount(textValues[i]), false);
                }
                textTimers[i] = (byte) (textTimers[i] + 1);
                if (textTimers[i] > textLifetime) {
                    textActive[i] = false;
                    textTimers[i] = 0;
                    textImages[i] = 0;
                    textFrames[i] = 0;
                }
            }
        }
        drawBubbles(canvas);
    }

    /**
     * Draws the star field only when the HUD is shown, mode2 is 0 and no transition is running;
     * renderMode is set to 1 before every draw.
     */
    protected void drawHud(CanvasPainter canvas) {
        if (busy || paused) {
            return;
        }
        if ((showHud) && (mode2 == 0)) {
            StarField.renderMode = 1;
            StarField.drawStars(canvas, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
        }
    }
}
