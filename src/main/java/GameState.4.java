/*
 * Applies item and equipment effects to the current player's stats, draws the in-game frame and a
 * panel with several screens, and routes key and menu commands. Every stat change reads and writes
 * playerStats.getBuffer(WeaponController.playerId) in place, a shared static array indexed by stat
 * key. In that array, index 8 is a value capped by index 9. Equipment changes go through
 * updateSlots, which calls removeEquipBonus before an item leaves a slot and applyEquipBonus after
 * one enters, so base stats and paired set bonuses are added and taken back in step. paintPanel
 * picks its screen from exitCode, which onCommand sets among others, while paintGame layers the
 * field, HUD, warning border and menus in a fixed back-to-front order.
 */
import app.data.ChainGrid;
import app.data.ItemData;
import app.data.ResourceCursor;
import app.tiles.TileMap;
import app.text.BitmapFont;
import app.text.TextLayout;
import app.ui.UiScreen;
import app.anim.res.GameScene;
import app.font.CanvasPainter;

/**
 * Mixes per-instance screen state (cursors, panel mode, slide and flash counters) with static
 * state that every instance shares, such as the inventory, the stat table and the per-icon lock
 * flags.
 */
public class GameState implements app.ui.Listener, app.data.SlotListener {
    static GameScene game;
    /**
     * Draws the framed panel backdrops in paintPanel and paintResult; the third argument of draw
     * picks the layout, which is 12, 24 or 25 here.
     */
    static UiScreen animator2;
    /**
     * Draws paintPanel's full background before any icon or text, so everything else lands on top
     * of it.
     */
    UiScreen backgroundPainter;

    /**
     * Stat table: getBuffer(playerId) returns a row whose indexes are the stat keys that
     * ItemData.getStatKey yields.
     */
    public static TileMap playerStats;
    public static WeaponController player;
    public static CommandExecutor audio;
    public static UnitController2 effects;

    static boolean paused = false;
    static boolean busy = false;

    /**
     * Option list drawn by paintResult; onCommand moves, clears and reads its selection.
     */
    ResourceCursor shopPanel;

    /** Item slots: 0 and 1 hold usable items, 2 to 5 hold equipment. */
    static ChainGrid inventory;

    /**
     * Sprite bank that supplies paintState's backdrop (sprite 30) and the selector arrow in the
     * exitCode 5 list (sprite 28).
     */
    static short iconSetId;
    short optionSetId;
    short iconFrame;

    /**
     * Encoded text lines for BitmapFont.drawString, read at fixed indexes: 0 to 7 for the icon
     * panel, 8 to 13 for option labels, 14 to 17 for the score screen.
     */
    short[][] mapText;
    /**
     * Name line per icon, indexed by currentWeapon.
     */
    short[][] faceImages;
    /**
     * Description line per icon; paintPanel scrolls it inside a 96-pixel window.
     */
    short[][] dialogImages;
    /**
     * Titles and messages for the exitCode 5 to 7 screens.
     */
    short[][] buttonImages;

    byte menuPage;
    byte cursorRow;
    byte cursorCol;
    int scrollOffset2;
    /**
     * Chooses paintPanel's screen: 0 icon details, 1 sliding option list, 2 result, 3 shop, 4
     * score and upload, 5 sub-menu, 6 and 7 message panels; any other value draws only the
     * background, icons and labels.
     */
    byte exitCode;

    /**
     * Selected icon index; it indexes faceImages, dialogImages, locked and done, so it must stay
     * below each of their lengths.
     */
    static byte currentWeapon;

    /**
     * When set, paintPanel shows mapText[7] in cycling colors and clears the flag itself once
     * frame passes 50.
     */
    boolean dirty;

    byte frame;

    /**
     * Icon coordinates stored as x,y pairs: icon i reads positions[2i] and positions[2i+1], so the
     * array needs twice as many entries as locked.
     */
    short[] positions;
    /**
     * Per-icon tick counters for the unlock flash; set back to 0 when the flash ends.
     */
    byte[] counters;
    byte[] actionFlags;
    /**
     * A locked icon is drawn steadily; an icon in animating is still flashing and becomes locked
     * after 31 ticks.
     */
    static boolean[] locked;
    static boolean[] animating;

    /**
     * For a locked icon, chooses between mapText[4] (done) and mapText[5] (not done) on the
     * details screen.
     */
    static boolean[] done;

    /**
     * Drives the border blink phase in paintGame; particles spawn on the frame it equals 1.
     */
    short blinkTimer;
    /**
     * Turns on the blinking red border in paintGame.
     */
    static boolean active;
    /**
     * onCommand acts on a confirm key only while this is 0.
     */
    byte focusState;

    /**
     * Stage of paintState: 0 score, 1 waiting for the upload, 2 reply text, 3 timed out.
     */
    int confirmState;

    /**
     * Highlighted row in the exitCode 1 option list.
     */
    byte cursor;

    /**
     * In the exitCode 5 screen, 0 shows the three-entry list and any other value shows the paged
     * text.
     */
    byte subState2;

    /**
     * Selected row of the exitCode 5 list; each step moves the arrow 23 pixels.
     */
    byte menuIndex;

    /**
     * Option ids 2 to 7 built by initLevels; id n is labelled with mapText[n + 6].
     */
    byte[] menuItems;
    /**
     * Per-row slide offsets for the option list, raised by 5 each frame until each row reaches its
     * target.
     */
    byte[] optionOffsets;
    /**
     * Static color index, so a new notice continues the color cycle from where the last one
     * stopped.
     */
    static byte wordIndex;
    boolean particlesLoaded;
    byte bossPhase;
    /**
     * Selection accepted by onCommand, stored before refreshView runs.
     */
    static int nextMode;
    /**
     * Together with player.flags[12], blocks option 2 in onCommand.
     */
    static boolean hasKey;

    public boolean addToStats(int itemId) {
        if(itemId < 36) {//消耗品
            if(playerStats.getBuffer(WeaponController.playerId)[8] == playerStats.getBuffer(WeaponController.playerId)[9]) {
                addTextLine((byte) 42, (byte) 1, 0);
                return false;
            } else {
                playerStats.getBuffer(WeaponController.playerId)[ItemData.getStatKey(itemId, 0)] += ItemData.getStatValue(itemId, 0);
                if(playerStats.getBuffer(WeaponController.playerId)[8] > playerStats.getBuffer(WeaponController.playerId)[9]) {
                    playerStats.getBuffer(WeaponController.playerId)[8] = playerStats.getBuffer(WeaponController.playerId)[9];
                }
            }
            return true;
        }
        //装备
        for(int k = 0; k < ItemData.getByteValue(itemId, 3); k++) {
            playerStats.getBuffer(WeaponController.playerId)[ItemData.getStatKey(itemId, k)] += ItemData.getStatValue(itemId, k);
        }
        return true;
    }

    /**
     * Walks equipment slots 2 to 5; kind names the slot to fill. That slot is filled when it holds
     * -1. When it holds something other than inventory.getEmptyValue(), the old item's bonus comes
     * off first and then the slot is refilled. The removal must come before fillSlot, since
     * afterwards the old id is no longer in the slot. Any other slot whose content equals
     * getEmptyValue() loses that item's bonus and is reset to -1.
     */
    public void updateSlots(byte kind) {
        for(int slot = (int) 2; slot < 6; slot++) {
            if(slot == kind) {
                if(inventory.getSlot((byte) slot) == -1) {//传入的种类还没有放入
                    inventory.fillSlot(kind);
                    // The id is read back from the slot because fillSlot decides what goes into
                    // it.
                    applyEquipBonus(inventory.getSlot(kind));
                } else if(inventory.getSlot((byte) slot) != inventory.getEmptyValue()) {//数组里的位置有数据
                    if(inventory.getSlot((byte) slot) != -1) {
                        removeEquipBonus(inventory.getSlot((byte) slot));
                    }
                    inventory.fillSlot(kind);
                    applyEquipBonus(inventory.getSlot(kind));
                }
            } else {
                if(inventory.getSlot((byte) slot) == inventory.getEmptyValue()) {
                    removeEquipBonus(inventory.getSlot((byte) slot));
                    inventory.setSlot((byte) slot, (short) -1);
                }
            }
        }
    }

    /**
     * Adds every listed stat of the item, then a set bonus when its partner (21/22, 23/24 and so
     * on up to 31/32) is already in slots 2 to 5. Only the piece that arrives second finds its
     * partner, so each pair's bonus is added once. The pairs add 6 to stat 14, 10 to stat 13 or 30
     * to cap stat 9, set stat 149 to 10 or stat 148 to 1, or, for 29/30, double stat 29 (40
     * becomes 80).
     */
    public void applyEquipBonus(int itemId) {
        for(int k = 0; k < ItemData.getByteValue(itemId, 3); k++) {
            playerStats.getBuffer(WeaponController.playerId)[ItemData.getStatKey(itemId, k)] += ItemData.getStatValue(itemId, k);
        }
        if(itemId == 21) {
            if(hasEquipped((byte) 22)) {
                playerStats.getBuffer(WeaponController.playerId)[14] += 6;
            }
        } else if(itemId == 22) {
            if(hasEquipped((byte) 21)) {
                playerStats.getBuffer(WeaponController.playerId)[14] += 6;
            }
        } else if(itemId == 23) {
            if(hasEquipped((byte) 24)) {
                playerStats.getBuffer(WeaponController.playerId)[13] += 10;
            }
        } else if(itemId == 24) {
            if(hasEquipped((byte) 23)) {
                playerStats.getBuffer(WeaponController.playerId)[13] += 10;
            }
        } else if(itemId == 25) {
            if(hasEquipped((byte) 26)) {
                playerStats.getBuffer(WeaponController.playerId)[149] = 10;
            }
        } else if(itemId == 26) {
            if(hasEquipped((byte) 25)) {
                playerStats.getBuffer(WeaponController.playerId)[149] = 10;
            }
        } else if(itemId == 27) {
            if(hasEquipped((byte) 28)) {
                playerStats.getBuffer(WeaponController.playerId)[9] += 30;
            }
        } else if(itemId == 28) {
            if(hasEquipped((byte) 27)) {
                playerStats.getBuffer(WeaponController.playerId)[9] += 30;
            }
        } else if(itemId == 29) {
            if(hasEquipped((byte) 30)) {
                playerStats.getBuffer(WeaponController.playerId)[29] += playerStats.getBuffer(WeaponController.playerId)[29];
            }
        } else if(itemId == 30) {
            if(hasEquipped((byte) 29)) {
                playerStats.getBuffer(WeaponController.playerId)[29] += playerStats.getBuffer(WeaponController.playerId)[29];
            }
        } else if(itemId == 31) {
            if(hasEquipped((byte) 32)) {
                playerStats.getBuffer(WeaponController.playerId)[148] = 1;
            }
        } else if(itemId == 32) {
            if(hasEquipped((byte) 31)) {
                playerStats.getBuffer(WeaponController.playerId)[148] = 1;
            }
        }
    }

    /**
     * Compares the content of each equipment slot with the argument, so the argument is an item
     * id; slots 0 and 1 are never checked.
     */
    public boolean hasEquipped(byte kind) {
        for(int slot = (int) 2; slot < 6; slot++) {
            if(inventory.getSlot((byte) slot) == kind) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the stat bonus from the selected equip before it leaves the slot.
     */
    public void removeEquipBonus(int itemId) {
        for(int k = 0; k < ItemData.getByteValue(itemId, 3); k++) {
            playerStats.getBuffer(WeaponController.playerId)[ItemData.getStatKey(itemId, k)] -= ItemData.getStatValue(itemId, k);
        }
        // A set bonus is taken back only while the partner is still equipped, matching the single
        // add in applyEquipBonus; stat 149 drops to 5 and stat 148 to 0.
        if(itemId == 21) {
            if(hasEquipped((byte) 22)) {
                playerStats.getBuffer(WeaponController.playerId)[14] -= 6;
            }
        } else if(itemId == 22) {
            if(hasEquipped((byte) 21)) {
                playerStats.getBuffer(WeaponController.playerId)[14] -= 6;
            }
        } else if(itemId == 23) {
            if(hasEquipped((byte) 24)) {
                playerStats.getBuffer(WeaponController.playerId)[13] -= 10;
            }
        } else if(itemId == 24) {
            if(hasEquipped((byte) 23)) {
                playerStats.getBuffer(WeaponController.playerId)[13] -= 10;
            }
        } else if(itemId == 25) {
            if(hasEquipped((byte) 26)) {
                playerStats.getBuffer(WeaponController.playerId)[149] = 5;
            }
        } else if(itemId == 26) {
            if(hasEquipped((byte) 25)) {
                playerStats.getBuffer(WeaponController.playerId)[149] = 5;
            }
        } else if(itemId == 27) {
            if(hasEquipped((byte) 28)) {
                // Lowering the cap can leave stat 8 above it, so it is clamped: at 100 of 100,
                // removing a pair piece gives a cap of 70 and a value of 70.
                playerStats.getBuffer(WeaponController.playerId)[9] -= 30;
                if(playerStats.getBuffer(WeaponController.playerId)[8] > playerStats.getBuffer(WeaponController.playerId)[9]) {
                    playerStats.getBuffer(WeaponController.playerId)[8] = playerStats.getBuffer(WeaponController.playerId)[9];
                }
            }
        } else if(itemId == 28) {
            if(hasEquipped((byte) 27)) {
                playerStats.getBuffer(WeaponController.playerId)[9] -= 30;
                if(playerStats.getBuffer(WeaponController.playerId)[8] > playerStats.getBuffer(WeaponController.playerId)[9]) {
                    playerStats.getBuffer(WeaponController.playerId)[8] = playerStats.getBuffer(WeaponController.playerId)[9];
                }
            }
        } else if(itemId == 29) {
            if(hasEquipped((byte) 30)) {
                playerStats.getBuffer(WeaponController.playerId)[29] -= playerStats.getBuffer(WeaponController.playerId)[29];
            }
        } else if(itemId == 30) {
            if(hasEquipped((byte) 29)) {
                playerStats.getBuffer(WeaponController.playerId)[29] -= playerStats.getBuffer(WeaponController.playerId)[29];
            }
        } else if(itemId == 31) {
            if(hasEquipped((byte) 32)) {
                playerStats.getBuffer(WeaponController.playerId)[148] = 0;
            }
        } else if(itemId == 32) {
            if(hasEquipped((byte) 31)) {
                playerStats.getBuffer(WeaponController.playerId)[148] = 0;
            }
        }
    }

    /**
     * Draws one frame back to front: effects update and player trail first, then messages, the
     * status or power bar, board, gauges and HUD, then particles, the warning border, foreground,
     * effects and overlay, and the audio scroll and menu last so they sit on top. updateTimer and
     * tickTimers run here, so the timers advance once per painted frame.
     */
    protected void paintGame(CanvasPainter painter) {
        effects.update();
        player.drawTrail(painter);
        player.drawTarget(painter);
        drawCursor(painter);
        updateTimer();
        tickTimers();
        drawMessages(painter, 0);
        // The power display replaces the status display only while the frame at the current layer
        // and map is 23.
        if(game.frameSet.getFrameAt(game.layerCount, game.mapId) != 23) {
            drawStatus(painter);
        } else {
            drawPower(painter);
        }
        drawBoard(painter);
        player.drawGauge(painter);
        player.drawHitMarker(painter);
        drawHud(painter);
        if(particlesLoaded) {
            // Particles spawn only on the frame blinkTimer equals 1: with bossPhase 0 from y =
            // SCREEN_HEIGHT with third argument 0, otherwise from y = 0 with 1.
            if(blinkTimer == 1) {
                if(bossPhase == 0) {
                    spawnParticles(0, GameScene.SCREEN_HEIGHT, 0);
                } else {
                    spawnParticles(0, 0, 1);
                }
            }
            drawParticles(painter);
        }
        // Blinking red border while the warning is active
        if(game.viewport.getState() == 0 || game.viewport.getState() == 1) {
            if(active) {
                // Remainders 2 and 3 draw and 0 and 1 skip, so the border shows for two frames and
                // hides for two.
                if(blinkTimer % 4 != 0 && blinkTimer % 4 != 1) {
                    painter.setColor(0xFF0000);
                    // Each rectangle is inset one pixel and two pixels smaller, giving a border
                    // three pixels thick.
                    painter.drawRect(0, 0, GameScene.SCREEN_WIDTH - 1, GameScene.SCREEN_HEIGHT - 1);
                    painter.drawRect(1, 1, GameScene.SCREEN_WIDTH - 3, GameScene.SCREEN_HEIGHT - 3);
                    painter.drawRect(2, 2, GameScene.SCREEN_WIDTH - 5, GameScene.SCREEN_HEIGHT - 5);
                }
            }
        }
        drawForeground(painter);
        effects.paint(painter);
        drawOverlay(painter);
        audio.drawScroll(painter);
        audio.paintMenu(painter);
    }

    /**
     * Ignored during a cutscene. Key 12 opens state 2 with the cursor at row and column 0. Key 13
     * opens state 3 on page 0. Keys 11 and 10 use the item in slot 1 or 0. Every other key goes to
     * pressKey.
     */
    protected void handleKey(int key) {
        if(CommandExecutor.cutsceneActive) {
            return;
        }
        if(key == 12) {
            cursorRow = 0;
            cursorCol = 0;
            setState((byte) 2);
        } else if(key == 13) {
            menuPage = 0;
            setState((byte) 3);
            setupMenu();
        } else if(key == 11) {
            // An item is spent only when the slot holds one, its count is positive and addToStats
            // accepts it; a slot that reaches zero is cleared to -1, so later presses stop at the
            // first check.
            if(inventory.getSlot((byte) 1) != -1) {
                if(inventory.getSlotCount((byte) 1) > 0) {
                    if(addToStats(inventory.getSlot((byte) 1))) {
                        inventory.removeItems((short) inventory.getSlot((byte) 1), (short) 1);
                        if(inventory.getSlotCount((byte) 1) == 0) {
                            inventory.setSlot((byte) 1, (short) -1);
                        }
                    }
                }
            }
        } else if(key == 10) {
            if(inventory.getSlot((byte) 0) != -1) {
                if(inventory.getSlotCount((byte) 0) > 0) {
                    if(addToStats(inventory.getSlot((byte) 0))) {
                        inventory.removeItems((short) inventory.getSlot((byte) 0), (short) 1);
                        if(inventory.getSlotCount((byte) 0) == 0) {
                            inventory.setSlot((byte) 0, (short) -1);
                        }
                    }
                }
            }
        } else {
            pressKey(key);
        }
    }

    /**
     * Draws sprite 30 as a backdrop, then the stage chosen by confirmState. Stage 0 shows the
     * score lines. Stage 1 shows an uploading notice and polls AppLoader.splashScreen every frame,
     * moving to 2 on ready or 3 on failure. Stage 2 shows the returned text. Stage 3 shows a
     * timeout notice with a retry label.
     */
    public void paintState(CanvasPainter painter) {
        game.spriteBanks.getBank(iconSetId).drawSprite(painter, 30, 0, 0, 0);
        System.out.println("JFState===" + confirmState);
        if(confirmState == 0) {
            painter.setColor(0xFFFFFF);
            BitmapFont.drawString(painter, mapText[14], GameScene.HALF_SCREEN_WIDTH, 30, 17);
            BitmapFont.drawString(painter, mapText[15], GameScene.HALF_SCREEN_WIDTH, 80, 17);
            painter.setColor(0xFF00);
            drawText(painter, ScoreBoard.score + "", 120, 55, 0x10 | 1);
            painter.setColor(0xFFEA3A);
            BitmapFont.drawString(painter, mapText[16], GameScene.HALF_SCREEN_WIDTH, 235, 17);
            BitmapFont.drawString(painter, mapText[17], GameScene.HALF_SCREEN_WIDTH, 255, 17);
            GameScreen.drawFrame(painter, (byte) 17, (byte) 1, 0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
        } else if(confirmState == 1) {
            if(AppLoader.splashScreen.isReady()) {
                confirmState = 2;
            } else if(AppLoader.splashScreen.isFailed()) {
                confirmState = 3;
            }
            painter.setColor(0xFFFFFF);
            painter.drawString("上传中", GameScene.HALF_SCREEN_WIDTH, GameScene.HALF_SCREEN_HEIGHT, 33);
            GameScreen.drawFrame(painter, (byte) -1, (byte) 1, 0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
        } else if(confirmState == 2) {
            painter.setColor(0xFFFFFF);
            // The text panel is laid out once, while empty: 160 by 150 pixels, no paging, filled
            // with the pending text; later frames reuse that layout.
            if(MenuScreen.textPanel.isEmpty()) {
                TextLayout.setMetrics(22, 20, MenuScreen.colorTable);
                MenuScreen.textPanel.setPaging(false);
                MenuScreen.textPanel.setText(AppLoader.splashScreen.getPendingText());
                MenuScreen.textPanel.setSize(160, 150);
                MenuScreen.textPanel.layout();
            }
            MenuScreen.textPanel.drawClipped(painter, 40, 40, -1, 20, true);
            GameScreen.drawFrame(painter, (byte) -1, (byte) 1, 0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
            painter.drawString("QQ社区", 4, GameScene.SCREEN_HEIGHT, 36);
        } else if(confirmState == 3) {
            painter.setColor(0xFFFFFF);
            painter.drawString("上传超时", GameScene.HALF_SCREEN_WIDTH, GameScene.HALF_SCREEN_HEIGHT, 33);
            GameScreen.drawFrame(painter, (byte) -1, (byte) 1, 0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
            painter.drawString("重新上传", 4, GameScene.SCREEN_HEIGHT, 36);
        }
    }

    /**
     * Draws the background and icon grid, the labels of currentWeapon, the screen chosen by
     * exitCode, and last the timed notice. Panels of 170 by 200 are centered by halving the spare
     * space, so a 240-wide screen gives panelX = (240 - 170) >> 1 = 35.
     */
    protected void paintPanel(CanvasPainter painter) {
        int baseX = 0;
        int baseY = 0;
        int tileX = 154;
        int tileY = 252;
        int rowGap = 18;
        int panelW = 170;
        int panelH = 200;
        int panelX = (GameScene.SCREEN_WIDTH - panelW) >> 1;
        int panelY = (GameScene.SCREEN_HEIGHT - panelH) >> 1;
        backgroundPainter.draw(painter, this, 0, baseX, baseY, 0);
        for(int i = 0; i < locked.length; i++) {
            if(animating[i]) {
                // Counters hold still while busy or paused, so a flash pauses with the game.
                if(!busy && !paused) {
                    counters[i]++;
                }
                // The icon is visible when the low two bits are 1 or 2, so it shows for two ticks
                // and hides for two.
                if((counters[i] & 3) == 2 || (counters[i] & 3) == 1) {
                    // Sprite 3 for indexes above 19, sprite 5 for 3, 6, 9, 13, 17 and 19, sprite 4
                    // for all others.
                    if(i > 19) {
                        game.spriteBanks.getBank(iconFrame).drawSprite(painter, 3, positions[i * 2], positions[i * 2 + 1], 0);
                    } else if(i == 19 || i == 3 || i == 6 || i == 9 || i == 13 || i == 17) {
                        game.spriteBanks.getBank(iconFrame).drawSprite(painter, 5, positions[i * 2], positions[i * 2 + 1], 0);
                    } else {
                        game.spriteBanks.getBank(iconFrame).drawSprite(painter, 4, positions[i * 2], positions[i * 2 + 1], 0);
                    }
                }
                // After 31 ticks the flash ends; the icon turns locked, and the check below draws
                // it steadily in this same frame.
                if(counters[i] > 30) {
                    counters[i] = 0;
                    animating[i] = false;
                    locked[i] = true;
                }
            }
            if(locked[i]) {
                if(i > 19) {
                    game.spriteBanks.getBank(iconFrame).drawSprite(painter, 3, positions[i * 2], positions[i * 2 + 1], 0);
                } else if(i == 19 || i == 3 || i == 6 || i == 9 || i == 13 || i == 17) {
                    game.spriteBanks.getBank(iconFrame).drawSprite(painter, 5, positions[i * 2], positions[i * 2 + 1], 0);
                } else {
                    game.spriteBanks.getBank(iconFrame).drawSprite(painter, 4, positions[i * 2], positions[i * 2 + 1], 0);
                }
            }
        }
        painter.setColor(0xA7DCEB);
        // Icons above 19 use mapText[3] instead of mapText[0] for the first label.
        if(currentWeapon > 19) {
            BitmapFont.drawString(painter, mapText[3], (baseX + 40), (baseY + 208), 0);
        } else {
            BitmapFont.drawString(painter, mapText[0], (baseX + 40), (baseY + 208), 0);
        }
        BitmapFont.drawString(painter, mapText[1], (baseX + 40), (baseY + 208 + 14), 0);
        BitmapFont.drawString(painter, mapText[2], (baseX + 40), (baseY + 208 + 28), 0);
        BitmapFont.drawString(painter, faceImages[currentWeapon], (baseX + 40 + 60), (baseY + 208), 0);
        if(locked[currentWeapon]) {
            // The clip limits the scrolled description to a 96 by 15 window; it is reset to the
            // full screen so later drawing is not cut off.
            painter.setClip((baseX + 40 + 60), (baseY + 208 + 28), 96, 15);
            BitmapFont.drawString(painter, dialogImages[currentWeapon], (baseX + 40 + 60) - scrollOffset2, (baseY + 208 + 28), 0);
            painter.setClip(0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
        }
        if(exitCode == 0) {
            // The scroll advances only on screen 0, and its width of 96 matches the clip window.
            updateScroll(30, 96, dialogImages[currentWeapon]);
            painter.setColor(0x25D66E);
            if(locked[currentWeapon]) {
                if(!done[currentWeapon]) {
                    BitmapFont.drawString(painter, mapText[5], GameScene.HALF_SCREEN_WIDTH, baseY + 255, 17);
                } else {
                    BitmapFont.drawString(painter, mapText[4], GameScene.HALF_SCREEN_WIDTH, baseY + 255, 17);
                }
                GameScreen.drawFrame(painter, (byte) 12, (byte) 13, 33, 51, 175, 220);
            } else {
                BitmapFont.drawString(painter, mapText[6], GameScene.HALF_SCREEN_WIDTH, baseY + 255, 17);
                GameScreen.drawFrame(painter, (byte) -1, (byte) 13, 33, 51, 175, 220);
            }
        } else if(exitCode == 1) {
            // Row i is drawn at y = tileY - rowGap - optionOffsets[i]; its label index is 8 + id -
            // 2, so ids 2 to 7 read mapText 8 to 13.
            for(int i = 0; i < menuItems.length; i++) {
                game.spriteBanks.getBank(optionSetId).drawSprite(painter, 3, tileX, (tileY - rowGap - optionOffsets[i]), 0);
                // Id 2 is green only when cursor is 0 and yellow otherwise; other rows are green
                // when the cursor is on them and white elsewhere.
                if(menuItems[i] == 2) {
                    if(cursor == 0) {
                        painter.setColor(0x42E022);
                    } else {
                        painter.setColor(0xffff00);
                    }
                } else {
                    if(cursor == i) {
                        painter.setColor(0x42E022);
                    } else {
                        painter.setColor(0xFFFFFF);
                    }

                }
                BitmapFont.drawString(painter, mapText[8 + menuItems[i] - 2], (tileX + 3), tileY + 3 - rowGap - optionOffsets[i], 0);
            }
            // Slide the options up until each reaches its row
            for(int i = 0; i < optionOffsets.length; i++) {
                // Row i targets rowGap * (n - 1 - i). With n = 6, the first row targets 90 and the
                // last 0. At 5 per frame the first row needs 18 frames, and any overshoot is set
                // back to the target.
                if(optionOffsets[i] < (byte) (rowGap * (optionOffsets.length - 1 - i))) {
                    optionOffsets[i] += 5;
                } else {
                    optionOffsets[i] = (byte) (rowGap * (optionOffsets.length - 1 - i));
                }
            }
            GameScreen.drawFrame(painter, (byte) 0, (byte) 1, 33, 51, 175, 220);
        } else if(exitCode == 2) {
            paintResult(painter);
        } else if(exitCode == 3) {
            paintShop(painter);
        } else if(exitCode == 4) {
            paintState(painter);
        } else if(exitCode == 5) {
            if(subState2 == 0) {
                animator2.draw(painter, this, 25, panelX, panelY, 0);
                painter.setColor(0xFFFFFF);
                BitmapFont.drawString(painter, buttonImages[2], GameScene.HALF_SCREEN_WIDTH, panelY + 6, 17);
                BitmapFont.drawString(painter, buttonImages[5], GameScene.HALF_SCREEN_WIDTH + 5, panelY + 45, 17);
                BitmapFont.drawString(painter, buttonImages[6], GameScene.HALF_SCREEN_WIDTH + 5, panelY + 45 + 23, 17);
                BitmapFont.drawString(painter, buttonImages[7], GameScene.HALF_SCREEN_WIDTH + 5, panelY + 45 + 46, 17);
                // The arrow's y of panelY + 44 + menuIndex * 23 follows the 23-pixel spacing of
                // the three labels at 45, 68 and 91.
                game.spriteBanks.getBank(iconSetId).drawSprite(painter, 28, panelX + 38, panelY + 44 + menuIndex * 23, 0);
                GameScreen.drawFrame(painter, (byte) 0, (byte) 1, panelX, panelY, panelW, panelH);
            } else {
                animator2.draw(painter, this, 12, panelX, panelY, 0);
                painter.setColor(0xFFFFFF);
                BitmapFont.drawString(painter, buttonImages[2], GameScene.HALF_SCREEN_WIDTH, panelY + 6, 17);
                MenuScreen.textPanel.draw(painter, panelX + 9, panelY + 25);
                painter.setColor(0xFFFFFF);
                // The page counter appears only when the text spans more than one page.
                if(MenuScreen.textPanel.getPageCount() > 1) {
                    painter.drawString(MenuScreen.textPanel.getPageIndex() + " / " + MenuScreen.textPanel.getPageCount(), GameScene.HALF_SCREEN_WIDTH, GameScene.SCREEN_HEIGHT - 62, 33);
                }
                GameScreen.drawFrame(painter, (byte) -1, (byte) 1, panelX, panelY, panelW, panelH);
            }
        } else if(exitCode == 6) {
            animator2.draw(painter, this, 12, panelX, panelY, 0);
            painter.setColor(0xFFFFFF);
            BitmapFont.drawString(painter, buttonImages[3], GameScene.HALF_SCREEN_WIDTH, panelY + 6, 17);

            // linkOpen selects between buttonImages[11] and buttonImages[12].
            if(MenuScreen.linkOpen) {
                BitmapFont.drawString(painter, buttonImages[11], GameScene.HALF_SCREEN_WIDTH, GameScene.HALF_SCREEN_HEIGHT, 33);
            } else {
                BitmapFont.drawString(painter, buttonImages[12], GameScene.HALF_SCREEN_WIDTH, GameScene.HALF_SCREEN_HEIGHT, 33);
            }
            GameScreen.drawFrame(painter, (byte) 0, (byte) 1, panelX, panelY, panelW, panelH);
        } else if(exitCode == 7) {
            animator2.draw(painter, this, 12, panelX, panelY, 0);
            painter.setColor(0xFFFFFF);
            BitmapFont.drawString(painter, buttonImages[4], GameScene.HALF_SCREEN_WIDTH, panelY + 6, 17);
            BitmapFont.drawString(painter, buttonImages[10], GameScene.HALF_SCREEN_WIDTH, GameScene.HALF_SCREEN_HEIGHT, 17);
            GameScreen.drawFrame(painter, (byte) 0, (byte) 1, panelX, panelY, panelW, panelH);
        }
        // Color-cycling notice shown for 50 frames
        if(dirty) {
            // Wraps to 0 after the last color table entry so the index stays in range.
            wordIndex++;
            if(wordIndex > MenuScreen.colorTable.length - 1) {
                wordIndex = 0;
            }
            painter.setColor(MenuScreen.colorTable[wordIndex]);
            BitmapFont.drawString(painter, mapText[7], GameScene.HALF_SCREEN_WIDTH, baseY + 280, 17);
            frame++;
            // frame is set back to 0 here, so the next notice runs its full length.
            if(frame > 50) {
                frame = 0;
                dirty = false;
            }
        }
    }

    /**
     * Builds the option ids from AppLoader.mode: mode 2 gets all of 2 to 7, mode 1 drops 4, and
     * any other mode drops 2 and 4. optionOffsets is a new zeroed array of the same length, so the
     * rows restart their slide. This must run before screen 1 is drawn, which reads both arrays.
     */
    public void initLevels() {
        if(AppLoader.mode == 2) {
            optionOffsets = new byte[6];
            menuItems = new byte[6];
            menuItems[0] = 2;
            menuItems[1] = 3;
            menuItems[2] = 4;
            menuItems[3] = 5;
            menuItems[4] = 6;
            menuItems[5] = 7;
        } else if(AppLoader.mode == 1) {
            optionOffsets = new byte[5];
            menuItems = new byte[5];
            menuItems[0] = 2;
            menuItems[1] = 3;
            menuItems[2] = 5;
            menuItems[3] = 6;
            menuItems[4] = 7;
        } else {
            optionOffsets = new byte[4];
            menuItems = new byte[4];
            menuItems[0] = 3;
            menuItems[1] = 5;
            menuItems[2] = 6;
            menuItems[3] = 7;
        }
    }

    /**
     * Draws panel layout 24 and shopPanel at the centered panel origin, then the frame with styles
     * 14 and 15.
     */
    public void paintResult(CanvasPainter painter) {
        int panelW = 170;
        int panelH = 200;
        int panelX = (GameScene.SCREEN_WIDTH - panelW) >> 1;
        int panelY = (GameScene.SCREEN_HEIGHT - panelH) >> 1;
        int iconW = 117;
        int iconH = 53;
        int iconX = (GameScene.SCREEN_WIDTH - iconW) >> 1;
        int iconY = (GameScene.SCREEN_HEIGHT - iconH) >> 1;
        animator2.draw(painter, this, 24, panelX, panelY, 0);
        shopPanel.draw(painter, (short) panelX, (short) panelY, (byte) 0, (byte) 0, (short) 0, (short) 0);
        GameScreen.drawFrame(painter, (byte) 14, (byte) 15, panelX, panelY, panelW, panelH);
    }

    /**
     * Keys 15 and 1 advance the shopPanel selection, and 14 and 0 clear it; both reset the text
     * panel so its scroll restarts. Keys 12, 18 and 4 confirm. Key 13 sets exitCode to 1,
     * switching paintPanel to the option list.
     */
    public void onCommand(int key) {
        switch(key) {
            case 15:
            case 1:
                shopPanel.selectNext();
                MenuScreen.textPanel.reset();
                break;
            case 14:
            case 0:
                shopPanel.clearSelection();
                MenuScreen.textPanel.reset();
                break;
            case 12:
            case 18:
            case 4:
                // Each selection has a gate. When the gate passes, the selection is saved in
                // nextMode before refreshView; otherwise bubble 60 to 63 is shown. Example:
                // selection 3 is accepted while stat 138 is below 100 and refused with bubble 63
                // at 100.
                if(focusState == 0) {
                    if(shopPanel.getSelection() == 0) {
                        if(inventory.stamp < 200000) {
                            nextMode = shopPanel.getSelection();
                            refreshView();
                        } else {
                            addBubble((byte) 60, 0);
                        }
                    } else if(shopPanel.getSelection() == 1) {
                        if(playerStats.getBuffer(WeaponController.playerId)[150] != 4) {
                            nextMode = shopPanel.getSelection();
                            refreshView();
                        } else {
                            addBubble((byte) 61, 0);
                        }
                    } else if(shopPanel.getSelection() == 2) {
                        // Option 2 is refused only when both player.flags[12] and hasKey are set.
                        if(!player.flags[12] || !hasKey) {
                            nextMode = shopPanel.getSelection();
                            refreshView();
                        } else {
                            addBubble((byte) 62, 0);
                        }
                    } else if(shopPanel.getSelection() == 3) {
                        if(playerStats.getBuffer(WeaponController.playerId)[138] < 100) {
                            nextMode = shopPanel.getSelection();
                            refreshView();
                        } else {
                            addBubble((byte) 63, 0);
                        }
                    } else if(shopPanel.getSelection() == 4) {
                        // Option 4 has no gate and is always accepted.
                        nextMode = shopPanel.getSelection();
                        refreshView();
                    }
                } else {
                    if(focusState == 1) {

                    } else if(focusState == 2) {

                    } else if(focusState == 3) {

                    }
                }
                break;
            case 13:
                exitCode = 1;
                break;
        }
    }

}
