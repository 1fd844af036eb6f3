/*
 * Runs the in-game screen: it paints each frame, routes key input, awards achievements from play
 * counters, counts kills toward a stage-end bonus, and loads and frees the assets those steps use.
 * The static byte mode2 picks which page drawScene paints and which handler handleKey2 calls.
 * setState is where this file changes mode2, and it sets the busy flags that change how layers are
 * drawn and whether counters tick. loadAssets must run before enterLevel or releaseResources,
 * because those two use cursor objects that only loadAssets creates. The static fields are shared
 * by the static methods recordKill, settleScore and setState.
 */
import app.font.CanvasPainter;
import app.font.ImageSprite;
import app.anim.res.GameScene;
import app.tiles.TileMap;
import app.ui.Listener;
import app.data.ChainGrid;
import app.data.ResourceCursor;
import app.data.SlotListener;
import app.sprite.SpriteSlots;
import app.text.BitmapFont;

/**
 * Acts as both a Listener and a SlotListener; the cursors and the inventory grid built in
 * loadAssets get this object as their callback target.
 */
public class GameState implements Listener,SlotListener {
    static GameScene game;
    public static TileMap playerStats;

    public static WeaponController player;
    public static CommandExecutor audio;
    public static SpriteSlots hud;
    public static UnitController2 effects;
    static GameScreen gameMenu;

    /**
     * Selects the active page. drawScene and handleKey2 both branch on it: 0, 1, 2, 3, 4 and 6
     * pick a page painter and key handler, and 5 replaces the whole scene with drawStage.
     */
    public static byte mode2 = 0;
    public static final byte maxState = 3;

    /**
     * When either paused or busy is set, handleKey2 and handleTap ignore input and per-frame
     * counters stop; busy also switches drawScene to overlay drawing.
     */
    static boolean paused = false;
    static boolean busy = false;

    /**
     * Indexed by itemId - 40 in useItem, so the 30 entries cover ids 40 to 69; for example id 42
     * reads index 2 and needs 14 kills.
     */
    short[] itemCosts = {28, 15, 14, 999, 19, 999, 21, 7, 1000, 22, 1000, 17, 5, 20, 9, 30, 999, 18, 38, 30, 1000, 999, 18, 15, 99, 999, 999, 999, 999, 2};

    /**
     * All four cursors are created in loadAssets and reset and set to null in releaseResources, so
     * they are null outside that window.
     */
    ResourceCursor cursorMenu;
    ResourceCursor bagSlots;
    ResourceCursor shopPanel;
    ResourceCursor bankPanel;

    /**
     * Created in loadAssets with stamp 200; checkStageRewards awards achievement 8 once stamp
     * reaches 100000.
     */
    static ChainGrid inventory;
    final byte mapView;
    static short iconSetId;
    short	optionSetId;
    short	iconFrame;
    short 	avatarSlot;
    /**
     * STR, DEX and CON hold sprite-bank indexes returned by loadIndex, not stat values.
     */
    static short STR;
    static short DEX;
    static short CON;
    static short aimIndex;
    ImageSprite	iconImage;
    static ImageSprite fontImage;
    static ImageSprite tempData;
    static ImageSprite endingImage;
    short bubbleFrames[][];
    short attributeText[][];
    short mapText[][];
    short faceImages[][];
    short dialogImages[][];
    short iconImages2[][];
    short altIconImages[][];
    short beginText[][];
    short systemText[][];
    short mottoText[][];
    short gunNameText[][];
    static short nameText[][];
    /**
     * In mode 1, layer 8 is drawn inside the panel branch only while this is 0.
     */
    byte exitCode;
    /**
     * Matched against saladId in onSaladReady and used as the weaponBase index in resetStage.
     */
    static byte currentWeapon;
    
    /**
     * Last position reported by onSaladReady for the entry whose id equals currentWeapon.
     */
    static short hitX;
    static short hitY;
    /**
     * checkBonuses reads entries 19, 49 and 38 to award achievements 1, 2 and 3.
     */
    static boolean done[];

    static byte comboCount = 0;
    static byte missCount = 0;
    static byte minutesPart = 0;
    static byte reserved = 0;
    /**
     * killCount rises only for specific kill codes in viewport modes 54 and 59, while killCount2
     * rises on every recordKill call.
     */
    static short killCount = 0;
    static short killCount2 = 0;
    static short totalDamage = 0;
    static short damageBase;
    static short bonus = 0;
    static short baseScore;
    /**
     * Frame counter for the intro flash; the update in drawScene cycles it through 0 to 81.
     */
    short blinkTimer;
    static boolean active;
    static boolean busy2;
    static boolean busyFlag;
    short images[][];
    byte state;
    short bgWidth;
    short[] currentImage;
    /**
     * The second power bar in drawPower is drawn only while powerShown is true and powerValue is
     * nonzero, filled by powerValue out of cursorY.
     */
    boolean powerShown;
    static short powerValue;
    static short cursorY;
    static short over1Text[][];
    static short over2Text[][];
    static short panelFrames[][];
    static short itemNames[][];
    short goodNameText[][];
    short panelSprites[][];
    short helpAjText[][];
    short helpGzText[][];
    short helpWqText[][];
    short iconImages[];
    short taskTable[][];
    /**
     * Set when a lock-gated id in useItem ends the stage, alongside bonusUsed, which every
     * stage-ending path in useItem sets.
     */
    static boolean cheatUsed;
    final byte finalFlag;
    static boolean bonusUsed;
    /**
     * Both lockLevel and lockCount must be 0 for the lock-gated ids in useItem to end the stage.
     */
    static byte lockLevel;
    static byte lockCount;
    /**
     * Counts recordKill calls; from the second call on it shows the popup, and exactly 30 and
     * exactly 50 award achievements 4 and 5.
     */
    static int levelTicks;
    /**
     * recordKill opens the popup at phase 0, height 0 and offset -40; if it is already visible,
     * only the phase restarts.
     */
    static boolean popupVisible;
    static byte popupPhase = 0;
    static short popupHeight;
    static short popupOffset;
    /**
     * While true, checkStageRewards and the mode-1 checks in checkBonuses award nothing.
     */
    static boolean loadedFlag;
    static boolean assetsReady;

    /**
     * Paints one frame in a fixed order: viewport, intro flash, map layers, the page for mode2,
     * layer 8, then the panel and messages on top. Mode 5 skips all of this and calls only
     * drawStage.
     */
    protected void drawScene(CanvasPainter painter) {
        if (mode2 != 5) {
            game.viewport.resetView();
            game.viewport.drawView(painter);
            if (player.introActive) {
                // the intro flashes white and black in turns of two frames
                if ((blinkTimer & 3) == 0 || (blinkTimer & 3) == 1) {
                    painter.setColor(0xFFFFFF);
                } else {
                    painter.setColor(0);
                }
                painter.fillRect(0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
                // The timer is read before this frame's increment, so the intro ends on the frame
                // that reads 79.
                if (player.introActive && 78 < blinkTimer) {
                    player.introActive = false;
                }
            }
            // The post-increment returns the old value: at 80 the test fails and the timer becomes
            // 81, and at 81 it passes and the timer resets to 0, giving an 82-frame cycle.
            blinkTimer = 80 < blinkTimer++ ? 0 : blinkTimer;
            // While a non-game mode is up (busyFlag) or busy is set, layers 0, 9, 3, 11, 4, 5 and
            // 6 go through drawLayerOverlay. Layers 1, 10, 2 and 7 are hidden so drawLayers leaves
            // them out.
            if (busyFlag || busy) {
                game.frameSet.drawLayerOverlay(painter, (byte) 0, 0, 0);
                game.frameSet.drawLayerOverlay(painter, (byte) 9, 0, 0);
                game.frameSet.hideLayer((byte) 1);
                game.frameSet.hideLayer((byte) 10);
                game.frameSet.hideLayer((byte) 2);
                game.frameSet.hideLayer((byte) 7);
                game.frameSet.drawLayers(painter, 0, 0);
                game.frameSet.drawLayerOverlay(painter, (byte) 3, 0, 0);
                game.frameSet.drawLayerOverlay(painter, (byte) 11, 0, 0);
                game.frameSet.drawLayerOverlay(painter, (byte) 4, 0, 0);
                game.frameSet.drawLayerOverlay(painter, (byte) 5, 0, 0);
                game.frameSet.drawLayerOverlay(painter, (byte) 6, 0, 0);
            } else {
                // During the intro, layers 0, 9 and 3 are skipped, and layers 10 and 7 keep
                // whatever visibility they had before.
                if (!player.introActive) {
                    game.frameSet.drawLayer(painter, (byte) 0, 0, 0);
                    game.frameSet.drawLayer(painter, (byte) 9, 0, 0);
                    game.frameSet.showLayer((byte) 10);
                    game.frameSet.showLayer((byte) 7);
                }
                game.frameSet.showLayer((byte) 1);
                game.frameSet.showLayer((byte) 2);
                game.frameSet.drawLayers(painter, 0, 0);
                if (!player.introActive) {
                    game.frameSet.drawLayer(painter, (byte) 3, 0, 0);
                }
                game.frameSet.drawLayer(painter, (byte) 11, 0, 0);
                game.frameSet.drawLayer(painter, (byte) 4, 0, 0);
                game.frameSet.drawLayer(painter, (byte) 5, 0, 0);
                game.frameSet.drawLayer(painter, (byte) 6, 0, 0);
            }
            // HUD and action counters advance only when gameplay is live; busy2 is cleared only by
            // setState(0).
            if (!busy2 && !busy && !paused) {
                hud.tickCounters();
                audio.actionTable.resetCounters();
            }
            if (mode2 == 0) {
                paintGame(painter);
            } else if (mode2 == 1) {
                paintPanel(painter);
                if (exitCode == 0) {
                    game.frameSet.drawLayer(painter, (byte) 8, 0, 0);
                }
            } else if (mode2 == 2) {
                // The status strip is drawn unless the current layer state is 0x17, the same value
                // that makes setState zero the player's target.
                if (game.frameSet.getLayerState(game.layerCount, game.mapId) != 0x17) {
                    drawStatus(painter);
                }
                paint(painter);
            } else if (mode2 == 3) {
                if (game.frameSet.getLayerState(game.layerCount, game.mapId) != 0x17) {
                    drawStatus(painter);
                }
                drawPage(painter);
            } else if (mode2 == 4) {
                drawResult(painter);
            } else if (mode2 == 6) {
                paintShop(painter);
            }
            // Every page except mode 1 gets layer 8 drawn after the page, so it sits above the
            // page content.
            if (mode2 != 1) {
                game.frameSet.drawLayer(painter, (byte) 8, 0, 0);
            }
            drawPanel(painter);
            drawMessages(painter);
        } else {
            drawStage(painter);
        }
    }

    /**
     * Each achievement is awarded once: its flag is checked, set, the score is raised and
     * beginPanel opens with the same index. Several can fire in one call; for example, if stats
     * entry 142 is 850 and neither 9 nor 10 has been earned, both are awarded for 8000 points, and
     * panels 9 then 10 are opened.
     */
    protected void checkStageRewards() {
        if (!loadedFlag) {
            if (!player.achievements[6] && playerStats.getBuffer(WeaponController.playerId)[141] >= 13) {
                player.achievements[6] = true;
                TokenCodes.score += 1000;
                beginPanel((byte) 6);
            }
            if (!player.achievements[8] && inventory.stamp >= 100000) {
                player.achievements[8] = true;
                TokenCodes.score += 8000;
                beginPanel((byte) 8);
            }
            if (!player.achievements[9] && playerStats.getBuffer(WeaponController.playerId)[142] >= 300) {
                player.achievements[9] = true;
                TokenCodes.score += 3000;
                beginPanel((byte) 9);
            }
            if (!player.achievements[10] && playerStats.getBuffer(WeaponController.playerId)[142] >= 800) {
                player.achievements[10] = true;
                TokenCodes.score += 5000;
                beginPanel((byte) 10);
            }
            if (!player.achievements[11] && playerStats.getBuffer(WeaponController.playerId)[143] >= 200) {
                player.achievements[11] = true;
                TokenCodes.score += 3000;
                beginPanel((byte) 11);
            }
            if (!player.achievements[12] && playerStats.getBuffer(WeaponController.playerId)[144] >= 200) {
                player.achievements[12] = true;
                TokenCodes.score += 3000;
                beginPanel((byte) 12);
            }
            if (!player.achievements[13] && playerStats.getBuffer(WeaponController.playerId)[145] >= 200) {
                player.achievements[13] = true;
                TokenCodes.score += 3000;
                beginPanel((byte) 13);
            }
            if (!player.achievements[14] && playerStats.getBuffer(WeaponController.playerId)[146] >= 200) {
                player.achievements[14] = true;
                TokenCodes.score += 3000;
                beginPanel((byte) 14);
            }
            if (!player.achievements[15] && playerStats.getBuffer(WeaponController.playerId)[147] >= 10) {
                player.achievements[15] = true;
                TokenCodes.score += 10000;
                beginPanel((byte) 15);
            }
        }
    }

    /**
     * Tests the cell under the player. Result 0 either sets busy or ends the stage into mode 4,
     * depending on the viewport mode. Result 1 is passed to the HUD. Any exception is printed and
     * swallowed, so it never escapes to processTurn.
     */
    protected void checkCollision() {
        try {
            final int result = game.viewport.checkCell(game.frameSet.getX(game.layerCount, game.mapId), game.frameSet.getY(game.layerCount, game.mapId));
            if (result == 0) {
                // A cutscene leaves result 0 with no effect.
                if (CommandExecutor.cutsceneActive) {
                    return;
                }
                if (game.viewport.getMode() == 2 || game.viewport.getMode() == 66) {
                    game.viewport.setFlag(true);
                }
                // Listed modes, and every mode of 40 or above, end the stage; other modes below 40
                // only set busy. For example, mode 3 sets busy, while mode 5 or 45 goes to mode 4.
                // Mode 2 also sets the flag above first.
                if (game.viewport.getMode() != 2 
                        && game.viewport.getMode() != 5 
                        && game.viewport.getMode() != 7 
                        && game.viewport.getMode() != 10 
                        && game.viewport.getMode() != 12 
                        && game.viewport.getMode() != 13 
                        && game.viewport.getMode() != 15 
                        && game.viewport.getMode() != 18 
                        && game.viewport.getMode() != 19 
                        && game.viewport.getMode() != 21 
                        && game.viewport.getMode() != 24 
                        && game.viewport.getMode() != 26 
                        && game.viewport.getMode() != 27 
                        && game.viewport.getMode() != 30 
                        && game.viewport.getMode() != 32 
                        && game.viewport.getMode() != 35 
                        && game.viewport.getMode() != 36 
                        && game.viewport.getMode() != 37 
                        && game.viewport.getMode() != 38 
                        && game.viewport.getMode() < 40) {
                    busy = true;
                } else {
                    reset2();
                    setState((byte) 4);
                    // A spawn is queued only when neither pending value is set.
                    if (game.viewport.getPendingA() == 0 && game.viewport.getPendingB() == 0) {
                        game.viewport.spawn(game.viewport.spawnPos, (byte) 0, (byte) 5, (short) 0);
                    }
                    if (!player.achievements[0]) {
                        player.achievements[0] = true;
                        beginPanel((byte) 0);
                        TokenCodes.score += 1000;
                    }
                }
            } else if (result == 1 && (DebugConfig.runState != 1 || !DebugConfig.configLoaded)) {
                // Skipped only when DebugConfig.runState is 1 and its config has loaded.
                hud.emitIfMatch(audio.actionTable, result);
            }
        } catch (Exception anyException) {
            anyException.printStackTrace();
        }
    }

    protected void pressKey(int keyCode) {
        player.onKeyPressed(keyCode);
    }

    protected void releaseKey(int keyCode) {
        player.onKeyReleased(keyCode);
    }

    protected void selectOption(int index) {
        player.onKeyRepeat(index);
    }

    /**
     * audio.onStep sees every unblocked key, even during a cutscene. Mode 5 keys reach
     * onKeyPressed before the cutscene check, and the other modes are dispatched after it.
     */
    protected void handleKey2(int keyCode) {
        if (!busy && !paused) {
            audio.onStep(keyCode);
            if (mode2 == 5) {
                onKeyPressed(keyCode);
            }
            if (CommandExecutor.cutsceneActive) {
                return;
            }
            if (mode2 == 0) {
                handleKey(keyCode);
            } else if (mode2 == 1) {
                handleKey3(keyCode);
            } else if (mode2 == 2) {
                handleKey4(keyCode);
            } else if (mode2 == 3) {
                handleKey7(keyCode);
            } else if (mode2 == 4) {
                handleAction(keyCode);
            } else if (mode2 == 6) {
                handleShopKey(keyCode);
            }
        }
    }

    /**
     * Only mode 0 passes releases on to the player, and only outside cutscenes.
     */
    protected void handleTap(int keyCode) {
        if (!busy && !paused) {
            if (CommandExecutor.cutsceneActive) {
                return;
            }
            if (mode2 == 0) {
                releaseKey(keyCode);
            }
        }
    }

    /**
     * Mode 0 runs the stat-based checks. Mode 1 checks the done flags, and only when input is
     * unblocked and loadedFlag is false.
     */
    protected void checkBonuses() {
        if (mode2 == 0) {
            checkStageRewards();
        } else if (mode2 == 1) {
            if (!busy && !paused && !loadedFlag) {

                if (!player.achievements[1] && done[19]) {
                    player.achievements[1] = true;
                    TokenCodes.score += 5000;
                    beginPanel((byte) 1);
                }
                if (!player.achievements[2] && done[49]) {
                    player.achievements[2] = true;
                    TokenCodes.score += 2000;
                    beginPanel((byte) 2);
                }
                if (!player.achievements[3] && done[38]) {
                    player.achievements[3] = true;
                    TokenCodes.score += 5000;
                    beginPanel((byte) 3);
                }
            }
        }
    }

    /**
     * checkCollision may already have switched to mode 4, but useItem still runs afterwards with
     * the same viewport mode.
     */
    protected void processTurn() {
        if (mode2 == 0) {
            checkCollision();
            useItem(game.viewport.getMode());
        }
    }

    /**
     * itemId is the viewport mode passed in by processTurn. Kill-threshold ids compare killCount2,
     * or killCount for 57, with itemCosts[itemId - 40]. Lock-gated ids need lockCount and
     * lockLevel both 0. Any id that passes ends the stage into mode 4. Ids 48, 50, 53, 60, 63 and
     * any id not listed do nothing.
     */
    public void useItem(final int itemId) {
        switch (itemId) {
            case 40:
            case 41:
            case 42:
            case 47:
            case 49:
            case 51:
            case 52:
            case 55:
            case 58:
            case 59:
            case 62:
            case 64:
                // For example, id 40 reads itemCosts[0] = 28, so the stage ends once killCount2
                // reaches 28.
                if (killCount2 >= itemCosts[itemId - 40]) {
                    reset2();
                    setState((byte) 4);
                    bonusUsed = true;
                    if (game.viewport.getPendingA() == 0 && game.viewport.getPendingB() == 0) {
                        game.viewport.spawn(game.viewport.spawnPos, (byte) 0, (byte) 5, (short) 0);
                    }
                }
                return;
            case 43:
            case 44:
            case 45:
            case 46:
                if (lockCount == 0 && lockLevel == 0) {
                    cheatUsed = true;
                    reset2();
                    setState((byte) 4);
                    bonusUsed = true;
                    if (game.viewport.getPendingA() == 0 && game.viewport.getPendingB() == 0) {
                        game.viewport.spawn(game.viewport.spawnPos, (byte) 0, (byte) 5, (short) 0);
                    }
                }
                return;
            case 48:
            case 53:
                return;
            case 50:
            case 60:
            case 63:
                return;
            case 54:
                if (lockCount == 0 && lockLevel == 0) {
                    cheatUsed = true;
                    reset2();
                    setState((byte) 4);
                    bonusUsed = true;
                    if (game.viewport.getPendingA() == 0 && game.viewport.getPendingB() == 0) {
                        game.viewport.spawn(game.viewport.spawnPos, (byte) 0, (byte) 5, (short) 0);
                    }
                }
                // Id 54 runs both the lock check and this kill check, so it can end the stage
                // twice in one call; its threshold is itemCosts[14] = 9.
                if (killCount >= itemCosts[itemId - 40]) {
                    reset2();
                    setState((byte) 4);
                    bonusUsed = true;
                    if (game.viewport.getPendingA() == 0 && game.viewport.getPendingB() == 0) {
                        game.viewport.spawn(game.viewport.spawnPos, (byte) 0, (byte) 5, (short) 0);
                    }
                }
                return;
            case 56:
            case 65:
            case 67:
                if (lockCount == 0 && lockLevel == 0) {
                    cheatUsed = true;
                    reset2();
                    setState((byte) 4);
                    bonusUsed = true;
                    if (game.viewport.getPendingA() == 0 && game.viewport.getPendingB() == 0) {
                        game.viewport.spawn(game.viewport.spawnPos, (byte) 0, (byte) 5, (short) 0);
                    }
                }
                return;
            case 57:
                // Id 57 reads itemCosts[17] = 18 against killCount, not killCount2.
                if (killCount >= itemCosts[itemId - 40]) {
                    reset2();
                    setState((byte) 4);
                    bonusUsed = true;
                    if (game.viewport.getPendingA() == 0 && game.viewport.getPendingB() == 0) {
                        game.viewport.spawn(game.viewport.spawnPos, (byte) 0, (byte) 5, (short) 0);
                    }
                }
                return;
            case 61:
                if (lockCount == 0 && lockLevel == 0) {
                    cheatUsed = true;
                    reset2();
                    setState((byte) 4);
                    bonusUsed = true;
                    if (game.viewport.getPendingA() == 0 && game.viewport.getPendingB() == 0) {
                        game.viewport.spawn(game.viewport.spawnPos, (byte) 0, (byte) 5, (short) 0);
                    }
                }
                return;
            default:
        }
    }

    /**
     * effects update before the scene is painted, so this frame shows their new state; the
     * foreground is drawn last.
     */
    protected void paintFrame(CanvasPainter painter) {
        effects.update();
        drawScene(painter);
        drawForeground(painter);
    }

    /**
     * Listener callback with an empty body, so row paint requests have no effect here.
     */
    public void paintSaladRow(CanvasPainter painter, int profileId, int itemId, int count) {}

    public void onSaladReady(CanvasPainter painter, int profileId, int saladId, int layerIndex, int frameIndex, int x,
            int y, int resourceAId, int resourceBId, int width, int height, int direction, int flags) {
        // The coordinates are narrowed to short when stored.
        if (saladId == currentWeapon) {
            hitX = (short) x;
            hitY = (short) y;
        }
    }

    public void onEvent(int eventType, int eventId, int paramIndex) {}

    /**
     * Called per kill. It raises stats entry 11 up to the cap in entry 12; for example, with 10/10
     * it goes to 11 and is clamped back to 10. It also drives the popup and kill-count
     * achievements and adds damage to the stage total.
     */
    public static void recordKill(final int damage, final int code) {
        if (game.viewport.getMode() == 54) {
            if (code == 0x1C) {
                killCount++;
            }
        } else if (game.viewport.getMode() == 59) {
            if (code == 0x1B) {
                killCount++;
            }
        }
        playerStats.getBuffer(WeaponController.playerId)[11]++;
        if (playerStats.getBuffer(WeaponController.playerId)[11] >= playerStats.getBuffer(WeaponController.playerId)[12]) {
            playerStats.getBuffer(WeaponController.playerId)[11] = playerStats.getBuffer(WeaponController.playerId)[12];
        }
        levelTicks++;
        if (levelTicks > 1) {
            if (!popupVisible) {
                popupVisible = true;
                popupPhase = 0;
                popupHeight = 0;
                popupOffset = -40;
            } else {
                popupPhase = 0;
            }
        }
        if (levelTicks == 30) {
            if (!player.achievements[4]) {
                player.achievements[4] = true;
                TokenCodes.score += 3000;
                beginPanel((byte) 4);
            }
        } else if (levelTicks == 50) {
            if (!player.achievements[5]) {
                player.achievements[5] = true;
                TokenCodes.score += 5000;
                beginPanel((byte) 5);
            }
        }
        killCount2++;
        // The sum is cast to short, so a total past 32767 wraps to a negative value.
        totalDamage = (short) (totalDamage + damage);
    }

    /**
     * For example, baseScore 300, totalDamage 500, damageBase 0, minutesPart 2 and missCount 25
     * give 300 + 500 - 0 - 12 - 2 = 786, since 25 / 10 is 2 in integer division.
     */
    public static void settleScore() {
        bonus = (short) (baseScore + totalDamage - damageBase - minutesPart * 6 - missCount / 10);
        TokenCodes.score += bonus;
    }

    /**
     * Zeroes the stage counters and sets baseScore to 100 times the weaponBase entry for
     * currentWeapon. It then copies stats entry 9 into entry 8, and entry 135 into entry 134,
     * which refills the bar that drawPower reads.
     */
    public void resetStage() {
        damageBase = totalDamage = bonus = killCount2 = killCount = 0;
        baseScore = (short) (100 * weaponBase[currentWeapon]);
        missCount = minutesPart = reserved = comboCount = 0;
        playerStats.getBuffer(WeaponController.playerId)[8] = playerStats.getBuffer(WeaponController.playerId)[9];
        playerStats.getBuffer(WeaponController.playerId)[134] = playerStats.getBuffer(WeaponController.playerId)[135];
    }

    public void drawPower(CanvasPainter painter) {
        if (!player.powerVisible) {
            return;
        }
        final short POWER_TOTAL = 193;
        // Integer math: with entry 134 at 50 and entry 135 at 100, power is 9650 / 100 = 96, so
        // the fill covering the spent part is 97 pixels tall from y 82.
        final short power = (short) (POWER_TOTAL * playerStats.getBuffer(WeaponController.playerId)[134] / playerStats.getBuffer(WeaponController.playerId)[135]);
        game.spriteBanks.getSprite(iconSetId).drawFrame(painter, 24, 0, 80, 0);
        painter.setColor(0x808);
        painter.fillRect(2, 82, 5, POWER_TOTAL - power);

        if (powerShown && powerValue != 0) {
            final short power2 = (short) (POWER_TOTAL * powerValue / cursorY);
            // The right-hand bar is placed using frame 25's getFrameHeight value as its offset
            // from the right screen edge.
            game.spriteBanks.getSprite(iconSetId).drawFrame(painter, 25, GameScene.SCREEN_WIDTH - game.spriteBanks.getSprite(iconSetId).getFrameHeight(25), 10, 0);
            painter.setColor(0x808);
            painter.fillRect(GameScene.SCREEN_WIDTH - game.spriteBanks.getSprite(iconSetId).getFrameHeight(25) + 2, 12, 5, POWER_TOTAL - power2);
        }
    }

    /**
     * Sets the mode and its side effects. Any mode other than 0 raises busy2 and busyFlag, stops
     * the player and clears tile selection. Mode 5 also starts the ending text for viewport mode
     * 38 or 69. Mode 0 lowers both flags and, in viewport mode 2 or 66, may spawn. busy itself is
     * not touched here.
     */
    public static void setState(final byte mode) {
        mode2 = mode;
        if (player.pendingSlot != -1 && mode2 == 4) {
            game.frameSet.setLayerValue((byte) 8, player.pendingSlot);
        }
        if (mode2 != 0) {
            busy2 = true;
            busyFlag = true;
            if (mode2 == 5) {
                if (game.viewport.getMode() == 38) {
                    startStage(over1Text[0], (byte) 0);
                } else if (game.viewport.getMode() == 69) {
                    // Only viewport mode 69 loads this image before its text starts.
                    endingImage = ImageSprite.loadDataImage("over.dat");
                    startStage(over2Text[0], (byte) 3);
                }
            }
            if (player.tileSelected) {
                game.frameSet.setFrame(game.layerCount, game.mapId, (byte) 0);
                game.viewport.setMap((short) game.layerCount, game.mapId);
                player.tileSelected = false;
                player.selectTimer = 0;
            }
            player.moving = false;
            player.attacking = false;
            player.aiming = false;
            // Layer state 0x17 sends the player's target and the viewport position back to 0,0.
            if (game.frameSet.getLayerState(game.layerCount, game.mapId) == 0x17) {
                player.targetX = 0;
                player.targetY = 0;
                game.viewport.setPosition((short) player.targetX, (short) player.targetY);
            }
            if (game.viewport.getMode() == 2 || game.viewport.getMode() == 66) {
                game.viewport.setFlag(true);
                game.viewport.clearSelection();
            }
        } else {
            busy2 = false;
            busyFlag = false;
            if (game.viewport.getMode() == 2 || game.viewport.getMode() == 66) {
                game.viewport.setFlag(false);
                // A spawn on return to play needs active to be true and nothing pending.
                if (active && game.viewport.getPendingA() == 0 && game.viewport.getPendingB() == 0) {
                    game.viewport.spawn(game.viewport.spawnPos, (byte) 0, (byte) 5, (short) 0);
                }
            }
        }
    }

    /**
     * Drops the sprite and text references and resets each cursor before nulling it. itemNames,
     * over1Text, over2Text, panelFrames and goodNameText stay loaded, so setState can still read
     * the ending text afterwards.
     */
    public void releaseResources() {
        endingImage = null;
        tempData = null;
        fontImage = null;
        iconImage = null;

        attributeText = (short[][]) null;
        bubbleFrames = (short[][]) null;
        mapText = (short[][]) null;
        faceImages = (short[][]) null;
        dialogImages = (short[][]) null;
        iconImages2 = (short[][]) null;
        altIconImages = (short[][]) null;
        beginText = (short[][]) null;
        nameText = (short[][]) null;
        images = (short[][]) null;
        systemText = (short[][]) null;
        mottoText = (short[][]) null;
        gunNameText = (short[][]) null;
        helpAjText = (short[][]) null;
        helpGzText = (short[][]) null;
        helpWqText = (short[][]) null;
        panelSprites = (short[][]) null;

        cursorMenu.reset();
        cursorMenu = null;
        bagSlots.reset();
        bagSlots = null;
        shopPanel.reset();
        shopPanel = null;
        bankPanel.reset();
        bankPanel = null;
    }

    /**
     * The sprite indexes come first, then the four cursors and the inventory grid, each with this
     * object as listener, then the text tables. Cursor ids 0, 2, 3 and 4 and grid id 1 are
     * distinct. bagSlots is not filled here; enterLevel fills it for each level.
     */
    protected void loadAssets() {
        fontImage = ImageSprite.loadDataImage("size.dat");
        iconImage = game.tileSets.getImage(game.spriteBanks.loadIndex("icon1", (byte) 1));

        iconFrame = game.spriteBanks.loadIndex("icon", (byte) 1);

        avatarSlot = game.spriteBanks.loadIndex("weapon", (byte) 1);
        STR = game.spriteBanks.loadIndex("yz", (byte) 1);
        DEX = game.spriteBanks.loadIndex("UI4", (byte) 1);
        CON = game.spriteBanks.loadIndex("face", (byte) 1);
        iconSetId = game.spriteBanks.loadIndex("UI1", (byte) 1);
        optionSetId = game.spriteBanks.loadIndex("UI3", (byte) 1);
        aimIndex = game.spriteBanks.loadIndex("miaozhun", (byte) 1);

        cursorMenu = new ResourceCursor(this, (byte) 0, 13);
        cursorMenu.setRange((byte) 1, (byte) 3);
        cursorMenu.setDefault((byte) -1);
        cursorMenu.loadFromFile(0);
        bagSlots = new ResourceCursor(this, (byte) 2, 20);
        bagSlots.setRange((byte) 1, (byte) 5);
        bagSlots.setDefault((byte) -1);

        shopPanel = new ResourceCursor(this, (byte) 3, 13);
        shopPanel.setRange((byte) 1, (byte) 5);
        shopPanel.setDefault((byte) -1);
        shopPanel.loadFromFile(18);
        bankPanel = new ResourceCursor(this, (byte) 4, 20);
        bankPanel.setRange((byte) 1, (byte) 5);
        bankPanel.setDefault((byte) -1);
        bankPanel.loadFromFile(19);

        inventory = new ChainGrid(this, (byte) 1, (short) 100, (byte) 1, (byte) 2);
        inventory.setSlot((byte) 7, (byte) 4);
        inventory.setDefaultSlot((byte) -1);
        inventory.allocateSlots((byte) 6);
        inventory.stamp = 200;

        attributeText = BitmapFont.loadTable("/string/attribute.str");
        bubbleFrames = BitmapFont.loadTable("/string/cue.str");
        mapText = BitmapFont.loadTable("/string/map.str");
        faceImages = BitmapFont.loadTable("/string/passName.str");
        dialogImages = BitmapFont.loadTable("/string/passDescribe.str");
        iconImages2 = BitmapFont.loadTable("/string/statistics.str");
        altIconImages = BitmapFont.loadTable("/string/awardName.str");
        beginText = BitmapFont.loadTable("/string/begin.str");
        nameText = BitmapFont.loadTable("/string/name.str");
        images = BitmapFont.loadTable("/string/shop.str");
        systemText = BitmapFont.loadTable("/string/system.str");
        mottoText = BitmapFont.loadTable("/string/moto.str");
        gunNameText = BitmapFont.loadTable("/string/gunName.str");
        helpAjText = BitmapFont.loadTable("/string/helpAJ.str");
        helpGzText = BitmapFont.loadTable("/string/helpGZ.str");
        helpWqText = BitmapFont.loadTable("/string/helpWQ.str");
        goodNameText = BitmapFont.loadTable("/string/goodName.str");
        panelSprites = BitmapFont.loadTable("/string/success.str");

        itemNames = BitmapFont.loadTable("/string/state.str");
        over1Text = BitmapFont.loadTable("/string/over1.str");
        over2Text = BitmapFont.loadTable("/string/over2.str");
        panelFrames = BitmapFont.loadTable("/string/staff.str");

        assetsReady = false;
    }

    /**
     * Loads the whole task table, keeps only the row for taskIndex and drops the table reference;
     * an index outside the table throws ArrayIndexOutOfBoundsException.
     */
    public void loadTask(final int taskIndex) {
        taskTable = BitmapFont.loadTable("/string/task.str");
        iconImages = taskTable[taskIndex];
        taskTable = null;
    }

    /**
     * Resets the page state and width, clears the shared text panel, then refills bagSlots from
     * the file for this level with clear, load and finish in that order.
     */
    public void enterLevel(final int level) {
        state = 0;
        bgWidth = GameScene.SCREEN_WIDTH;
        TextPanel.instance.clear();
        bagSlots.clear();
        bagSlots.loadFromFile(level);
        bagSlots.finish();

    }

}
