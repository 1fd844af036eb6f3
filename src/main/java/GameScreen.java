/*
 * Routes key presses, releases, updates and painting to a menu, a battle or a shared StageScreen
 * according to the static byte state, and draws an optional fade over every frame.
 * startGame(GameScreen2) builds the GameScene and StageScreen, loads data and calls changeState,
 * which enters STATE_1. updateState then advances runTransition one step per call: it releases the
 * previous screen, builds the target one and fills progress, then switches state to the target.
 * pause() parks the menu, battle or loading state in savedState under STATE_0, and resume() brings
 * it back once resetPause has run. The fade keeps its own animMode, separate from state, and calls
 * stateManager.onLoad or onUnload when it ends.
 */
import app.anim.res.GameScene;
import app.collections.MathUtil;
import app.font.BitmapFont;
import app.font.CanvasPainter;
import app.font.ImageSprite;
import app.font.SoundPlayer;

public class GameScreen {

    GameScene animator;
    /**
     * Static so the static drawLayer can reach it; it is created and attached in startGame and set
     * to null by destroyGame.
     */
    private static StageScreen stateManager;
    GameScreen2 game;
    public MenuScreen menu;
    public GameState battle;
    /**
     * Static byte that every dispatch method here switches on; STATE_1 is the loading transition
     * that changeState starts and runTransition ends.
     */
    public static byte state;
    static final byte STATE_0 = 0;
    static final byte STATE_1 = 1;
    static final byte STATE_2 = 2;
    static final byte STATE_3 = 3;
    static final byte STATE_4 = 4;
    static final byte STATE_5 = 5;
    /**
     * Recorded by changeState together with targetState: the screen to tear down in phase 1, while
     * targetState is built in phase 2 and switched to at the end.
     */
    private byte prevState;
    private byte targetState;
    /**
     * Step of runTransition, from 0 to 4; each call performs one step, so loading is spread over
     * several frames.
     */
    private byte phase;
    /**
     * Loading-bar value that paint passes to drawMenuScreen against a maximum of 100.
     */
    private byte progress;
    private final byte transitionSpan;
    /**
     * State parked by pause() while STATE_0 is shown, and restored by resume().
     */
    private byte savedState;
    /**
     * Where unpauseGame returns; pauseGame sets it to STATE_3.
     */
    private byte pendingState;
    /**
     * Set by pause() and cleared only by resetPause(); while true, resume() does nothing.
     */
    private boolean paused;
    public static final byte CODE_0 = 0;
    public static final byte DIR_FORWARD = 1;
    public static final byte CODE_2 = 2;
    public static final byte CODE_3 = 3;
    public static final byte CODE_4 = 4;
    public static final byte CODE_5 = 5;
    public static final byte CODE_6 = 6;
    public static final byte CODE_7 = 7;
    public static final byte CODE_8 = 8;
    public static final byte CODE_9 = 9;
    public static final byte CODE_10 = 10;
    public static final byte CODE_11 = 11;
    public static final byte CODE_12 = 12;
    public static final byte CODE_13 = 13;
    public static final byte CODE_14 = 14;
    public static final byte CODE_15 = 15;
    public static final byte CODE_16 = 16;
    public static final byte CODE_17 = 17;
    public static final byte CODE_MINUS_ONE = (-1);
    public static short[][] tables;
    public static boolean softKeysSwapped = true;
    public static final byte MODE_0 = 0;
    public static final byte MODE_1 = 1;
    public static final byte MODE_2 = 2;
    private final byte initValue;
    private final byte oneValue;
    private final byte twoValue;
    private final byte noneValue;
    /**
     * Fade style: 0 switches at once with nothing drawn, 1 uses a grid of squares, 2 uses strips
     * drawn from the right edge.
     */
    private byte mode;
    /**
     * -1 means no fade is running, which is what isAnimating tests.
     */
    private byte animMode;
    private int color;
    /**
     * Grid pitch in pixels for modes 1 and 2, set to 16 by setupIn and setupOut.
     */
    private byte cellSize;
    /**
     * Current square side in mode 1 or strip counter in mode 2, moved by 2 or 1 per painted frame
     * until the fade ends.
     */
    private byte blockSize;

    public BitmapFont getTextFont() {
        return GameScreen2.textFont;
    }

    public GameScreen() {
        prevState = STATE_0;
        targetState = STATE_0;
        phase = STATE_0;
        progress = STATE_0;
        transitionSpan = 100;
        savedState = STATE_0;
        pendingState = STATE_0;
        paused = false;
        initValue = 0;
        oneValue = 1;
        twoValue = 2;
        noneValue = -1;
        mode = 0;
        animMode = -1;
        color = 0;
        cellSize = 0;
        blockSize = 0;
    }

    /**
     * The StageScreen is attached and GameScene.FORCE_RELOAD is set before loadConfig and
     * loadGameData run, and changeState(STATE_2) comes last to start the loading screen towards
     * the menu. Any exception skips the remaining steps and is only printed, so the state may not
     * change.
     */
    protected void startGame(GameScreen2 game) {
        try {
            animator = new GameScene();
            stateManager = new StageScreen();
            stateManager.attach(this, animator);
            this.game = game;
            GameScene.FORCE_RELOAD = true;
            animator.loadConfig();
            animator.loadGameData();
            MenuScreen.init();
            AppLoader.init(this.game.midlet, this.game.midlet.display, this.game);
            changeState(STATE_2);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each owner is released and then set to null, so a second call skips it; a failure in
     * SoundPlayer.shutdown is caught, so ImageSprite.freePixels still runs.
     */
    protected void destroyGame() {
        if (stateManager != null) {
            stateManager.onShow();
            stateManager = null;
        }
        if (menu != null) {
            menu.destroy();
            menu = null;
        }
        if (battle != null) {
            battle.dispose();
            battle = null;
        }
        try {
            SoundPlayer.shutdown();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        ImageSprite.freePixels();
    }

    /**
     * The battle and the menu get the key directly; STATE_4 and STATE_5 go to different
     * StageScreen handlers, and STATE_0 and STATE_1 go to onSelect together with the current
     * state.
     */
    protected void handleKeyPress(int key) {
        if (state == STATE_3) {
            battle.handleKey2(key);
        } else if (state == STATE_2) {
            menu.onKey(key);
        } else if (state != STATE_0 && state != STATE_1) {
            if (state == STATE_4) {
                stateManager.applyOption(key);
            } else if (state == STATE_5) {
                stateManager.onFrameDone(key);
            }
        } else {
            stateManager.onSelect(key, state);
        }
    }

    /**
     * Only the battle and states 0 and 1 react to a release; the menu and states 4 and 5 ignore
     * it.
     */
    protected void handleKeyRelease(int key) {
        if (state == STATE_3) {
            battle.handleTap(key);
        } else if (state == STATE_0 || state == STATE_1) {
            stateManager.onKeyUp(key, state);
        }
    }

    protected void handleKeyRepeat(int key) {
        if (state == STATE_3) {
        } else if (state == STATE_0) {
        } else if (state == STATE_1) {
        }
    }

    /**
     * The battle takes a turn, STATE_0 and STATE_1 call onHide, and STATE_1 then advances the
     * loading transition by one step; states 2, 4 and 5 do nothing here.
     */
    protected void updateState() {
        if (state == STATE_3) {
            battle.processTurn();
        } else if (state != STATE_0) {
            if (state == STATE_1) {
                stateManager.onHide(state);
                runTransition();
            }
        } else {
            stateManager.onHide(state);
        }
    }

    /**
     * SoundPlayer.startPendingChannels runs in every state, after the battle or StageScreen
     * handler.
     */
    protected void onStop() {
        if (state == STATE_3) {
            battle.checkBonuses();
        } else if (state == STATE_0 || state == STATE_1) {
            stateManager.onResume(state);
        }
        SoundPlayer.startPendingChannels();
    }

    /**
     * paintFade runs after the screen in every state, so a running fade is drawn on top of it.
     */
    protected void paint(CanvasPainter painter) {
        if (state == STATE_3) {
            battle.paintFrame(painter);
        } else if (state == STATE_2) {
            menu.onPaint(painter);
        } else if (state == STATE_0) {
            stateManager.drawPause(painter);
        } else if (state == STATE_1) {
            stateManager.drawMenuScreen(painter, progress, 100);
        } else if (state == STATE_4) {
            stateManager.drawOverlay(painter);
        } else if (state == STATE_5) {
            stateManager.playFrames(painter);
        }
        paintFade(painter);
    }

    /**
     * Like reenterBattle, this goes to STATE_3 through the loading screen, so the previous screen
     * is released and ensureBattle runs first.
     */
    public void startGame() {
        changeState(STATE_3);
    }

    public void enterMenu() {
        changeState(STATE_2);
    }

    public void reenterBattle() {
        changeState(STATE_3);
    }

    /**
     * Switches to STATE_4 at once, with no loading screen, and records STATE_3 so unpauseGame
     * returns to the battle.
     */
    public void pauseGame() {
        pendingState = STATE_3;
        state = STATE_4;
    }

    public void unpauseGame() {
        state = pendingState;
    }

    public void exit() {
        game.running = false;
    }

    public void resume() {
        // Leaves STATE_0 only after resetPause has cleared paused; the sound restarts only when
        // MenuScreen.linkOpen is set.
        if (!paused && state == STATE_0) {
            state = savedState;
            if (MenuScreen.linkOpen) {
                MenuScreen.startSound();
            }
        }
    }

    // starts the loading screen that leads to the given state
    private void changeState(byte newState) {
        // Recording prevState before state becomes STATE_1 lets phase 1 release the screen being
        // left; phase and progress restart at 0, so runTransition begins at its first step with an
        // empty bar.
        prevState = state;
        targetState = newState;
        phase = CODE_0;
        progress = CODE_0;
        StageScreen.frameCount = 0;
        state = STATE_1;
        MenuScreen.textPanel.reset();
        MenuScreen.textPanel.setPaging(false);
        // The loading text is picked at random from MenuScreen.loadingText and laid out in a 220
        // by 320 panel.
        MenuScreen.textPanel.setCodes(MenuScreen.loadingText[MathUtil.randomInRange(0, 10)]);
        MenuScreen.textPanel.setSize(220, 320);
        MenuScreen.textPanel.layout();
    }

    /**
     * Only the menu and battle states build anything; other targets are entered with no setup.
     */
    private void createState(byte newState) {
        if (newState == STATE_2) {
            menu = new MenuScreen();
            menu.enter(this, animator);
        } else if (newState == STATE_3) {
            ensureBattle();
        }
    }

    /**
     * Called with prevState; for the battle, releaseBattle decides by targetState how much to
     * drop.
     */
    private void releaseState(byte target) {
        if (target == STATE_2) {
            if (menu != null) {
                menu.destroy();
                menu = null;
            }
        } else if (target == STATE_3) {
            releaseBattle();
        }
    }

    /**
     * progress grows only while the sum stays below 90: with progress 85, delta 3 is applied (88)
     * but delta 10 is ignored (95). Each applied step asks the game to refresh.
     */
    public void scrollBy(int delta) {
        if (progress + delta < 90) {
            progress += delta;
            refreshGame();
        }
    }

    private void refreshGame() {
        game.refresh();
    }

    /**
     * Traced from changeState with progress 0: calls 1 to 3 run phases 0, 1 and 2 and leave
     * progress at 1, 2 and 3. From call 4, phase 3 adds 10 plus the trailing 1, giving 14, 25 and
     * so on up to 91. Call 12 reaches 101, sets phase 4 and is clamped to 100, and call 13
     * switches state to targetState.
     */
    private void runTransition() {
        if (phase == CODE_0) {
            MenuScreen.stopSound();
            MenuScreen.resumeSound();
            phase = 1;
        } else if (phase == 1) {
            // A garbage collection is requested after releasing and again after creating, so the
            // old screen's memory can be reclaimed before the new one is built.
            releaseState(prevState);
            System.gc();
            phase = 2;
        } else if (phase == 2) {
            createState(targetState);
            System.gc();
            phase = 3;
        } else if (phase == 3) {
            progress += 10;
            if (progress >= 100) {
                phase = 4;
            }
        }
        else if(progress>=100&&phase ==4){
            // Reached only on a call after phase 4 is set; leaving STATE_1 here stops updateState
            // from calling runTransition again.
            state = targetState;
            if (state == STATE_2 && MenuScreen.linkOpen) {
                MenuScreen.startSound();
            }
        }
        // Every call also adds 1, and the clamp keeps progress at most 100, well inside the byte
        // range.
        progress++;
        if(progress>100){
            progress = 100;
        }
    }

    /**
     * A battle is created and given the scene only once; an existing one is reused, and
     * updateState runs on every entry.
     */
    private void ensureBattle() {
        if (battle == null) {
            battle = new GameState();
            battle.initScene(this, animator);
        }
        battle.updateState();
    }

    /**
     * Decided by targetState: going to the menu unloads and disposes the battle, while going from
     * battle to battle only unloads its scene so ensureBattle can reuse the object.
     */
    private void releaseBattle() {
        if (targetState == STATE_2) {
            if (battle != null) {
                battle.unloadScene();
                battle.dispose();
                battle = null;
            }
        } else if (targetState == STATE_3 && battle != null) {
            battle.unloadScene();
        }
    }

    /**
     * States 1, 2 and 3 are parked in savedState under STATE_0 with paused set. STATE_0 and
     * STATE_4 only stop the sound when linkOpen is set, and STATE_5 is left alone.
     */
    protected void pause() {
        if (state == STATE_0) {
            if (MenuScreen.linkOpen) {
                MenuScreen.stopSound();
            }
        } else if (state != STATE_3 && state != STATE_1 && state != STATE_2) {
            if (state == STATE_4 && MenuScreen.linkOpen) {
                MenuScreen.stopSound();
            }
        } else {
            savedState = state;
            state = STATE_0;
            paused = true;
            if (MenuScreen.linkOpen) {
                MenuScreen.stopSound();
            }
        }
    }

    protected void resetPause() {
        if (paused) {
            paused = false;
        }
    }

    /**
     * An index of -1 skips that layer; the front layer is drawn before the back one, both in the
     * colour set here.
     */
    public static void drawSoftKeys(CanvasPainter painter, byte frontIndex, byte backIndex, int x, int y, int width, int height) {
        painter.setColor(16777215);
        if (frontIndex != -1) {
            drawLayer(painter, frontIndex, true, x, y, width, height);
        }
        if (backIndex != -1) {
            drawLayer(painter, backIndex, false, x, y, width, height);
        }
    }

    /**
     * The front layer goes through drawOption and the back through drawOptionRow, both on the
     * static stateManager that startGame sets.
     */
    private static void drawLayer(CanvasPainter painter, byte index, boolean front, int x, int y, int width, int height) {
        if (softKeysSwapped) {
            if (front) {
                stateManager.drawOption(painter, index, x, y, width, height);
            } else {
                stateManager.drawOptionRow(painter, index, x, y, width, height);
            }
        } else if (front) {
            stateManager.drawOption(painter, index, x, y, width, height);
        } else {
            stateManager.drawOptionRow(painter, index, x, y, width, height);
        }
    }

    /**
     * With mode 0, setupIn changes nothing and the first paint ends the fade at once through
     * finishIn.
     */
    public void beginFadeIn(byte mode, int color) {
        this.mode = mode;
        this.color = color;
        animMode = 0;
        setupIn(this.mode);
    }

    /**
     * A fade-out ends in hold state 2, which paints the colour each frame until another fade is
     * started.
     */
    public void beginFadeOut(byte mode, int color) {
        this.mode = mode;
        this.color = color;
        animMode = 1;
        setupOut(this.mode);
    }

    public boolean isAnimating() {
        return this.animMode != -1;
    }

    // 0 = fading in, 1 = fading out, 2 = screen held covered
    private void paintFade(CanvasPainter painter) {
        if (animMode == 0) {
            paintIn(painter);
        } else if (animMode == 1) {
            paintByMode(painter);
        } else if (animMode == 2) {
            paintSolid(painter);
        }
    }

    /**
     * Fade-in: mode 0 ends at once, mode 1 shrinks the squares and mode 2 shortens the strips;
     * each ends with stateManager.onLoad.
     */
    private void paintIn(CanvasPainter painter) {
        painter.setColor(color);
        if (mode == 0) {
            finishIn(painter);
        } else if (mode == 1) {
            animateOut(painter);
        } else if (mode == 2) {
            animateWipeOut(painter);
        }
    }

    /**
     * Fade-out: mode 0 goes straight to the hold, while modes 1 and 2 grow the covering until it
     * is full and then call onUnload.
     */
    private void paintByMode(CanvasPainter painter) {
        painter.setColor(color);
        if (mode == 0) {
            startHold(painter);
        } else if (mode == 1) {
            animateIn(painter);
        } else if (mode == 2) {
            animateWipeIn(painter);
        }
    }

    private void paintSolid(CanvasPainter painter) {
        painter.setColorAndResetClip(color);
    }

    private void finishIn(CanvasPainter painter) {
        animMode = -1;
        stateManager.onLoad();
    }

    private void startHold(CanvasPainter painter) {
        animMode = 2;
        stateManager.onUnload();
    }

    /**
     * Squares are centred in each cell, and the loops use <= so cells only partly inside the clip
     * at the right and bottom are covered too. With blockSize 16, x = 8 + i1*16 - 8, so each
     * square fills its cell exactly.
     */
    private void animateOut(CanvasPainter painter) {
        for (int i1 = 0; i1 <= painter.getClipWidth() / cellSize; i1++) {
            for (int i2 = 0; i2 <= painter.getClipHeight() / cellSize; i2++) {
                painter.fillRect(cellSize / 2 + i1 * cellSize - blockSize / 2, cellSize / 2
                        + i2 * cellSize - blockSize / 2, blockSize, blockSize);
            }
        }
        // Starting from 16, the frames draw sizes 16, 14 and so on down to 0; after the ninth
        // frame blockSize is -2 and the fade ends.
        blockSize -= 2;
        if (blockSize < 0) {
            animMode = -1;
            stateManager.onLoad();
        }
    }

    private void animateIn(CanvasPainter painter) {
        for (int i1 = 0; i1 <= painter.getClipWidth() / cellSize; i1++) {
            for (int i2 = 0; i2 <= painter.getClipHeight() / cellSize; i2++) {
                painter.fillRect(cellSize / 2 + i1 * cellSize - blockSize / 2, cellSize / 2
                        + i2 * cellSize - blockSize / 2, blockSize, blockSize);
            }
        }
        // From 0, the frames draw 0, 2 and so on up to 16; after the ninth frame blockSize is 18,
        // above cellSize, and the hold begins.
        blockSize += 2;
        if (blockSize > cellSize) {
            animMode = 2;
            stateManager.onUnload();
        }
    }

    /**
     * Strip i1 sits one cell further left per index, at width - (i1+1)*16, and is drawn only while
     * blockSize - 8 > i1, with width blockSize - i1. With blockSize 32, strips 0 to 23 are drawn,
     * strip 0 being 32 wide.
     */
    private void animateWipeOut(CanvasPainter painter) {
        for (int i1 = 0; i1 < painter.getClipWidth() / cellSize; i1++) {
            if (blockSize - (cellSize >> 1) > i1) {
                painter.fillRect(painter.getClipWidth() - i1 * cellSize - cellSize, 0, blockSize
                        - i1, painter.getClipHeight());
            }
        }
        // From 32 this takes 32 frames, the last one drawn with blockSize 1.
        blockSize--;
        if (blockSize <= 0) {
            animMode = -1;
            stateManager.onLoad();
        }
    }

    private void animateWipeIn(CanvasPainter painter) {
        for (int i1 = 0; i1 < painter.getClipWidth() / cellSize; i1++) {
            if (blockSize - (cellSize >> 1) > i1) {
                painter.fillRect(painter.getClipWidth() - i1 * cellSize - cellSize, 0, blockSize
                        - i1, painter.getClipHeight());
            }
        }
        // Sizes 0 to 8 draw no strip, because blockSize - 8 must exceed 0; after size 31 is drawn
        // the counter reaches 32, twice cellSize, and the hold begins.
        blockSize++;
        if (blockSize >= cellSize << 1) {
            animMode = 2;
            stateManager.onUnload();
        }
    }

    /**
     * The sizes come from the mode field. Mode 0 keeps the old sizes because it draws nothing, and
     * the mode 2 start of 32 equals the point where animateWipeIn stops.
     */
    private void setupIn(int value) {
        if (mode != 0) {
            if (mode == 1) {
                cellSize = 16;
                blockSize = 16;
            } else if (mode == 2) {
                cellSize = 16;
                blockSize = 32;
            }
        }
    }

    /**
     * Both covering modes start from nothing, so a fade-out grows from an uncovered screen.
     */
    private void setupOut(int value) {
        if (mode != 0) {
            if (mode == 1) {
                cellSize = 16;
                blockSize = 0;
            } else if (mode == 2) {
                cellSize = 16;
                blockSize = 0;
            }
        }
    }

    // GameState calls this by its own name.
    public static void drawFrame(CanvasPainter painter, byte frontIndex, byte backIndex, int x, int y, int width, int height) { drawSoftKeys(painter, frontIndex, backIndex, x, y, width, height); }
}
