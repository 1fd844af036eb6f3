/*
 * Runs the top-level screen states. A static currentState picks which screen object receives key,
 * update and paint calls. Each move to GAME or PAUSE passes through STATE_MENU, where
 * updateTransition releases the old screen, builds the new one and fills a loading timer before
 * switching. init must run first: it creates the scene context and the shared static PauseScreen
 * that the NONE, MENU, OVER and INTRO states and the static drawSprite helper use. suspend, resume
 * and resumeIfIdle park the game in STATE_NONE and later restore the saved state, while an overlay
 * effect is drawn over every paint.
 */
import lib.core.scene.GameContext;
import lib.core.util.BitmapFont;
import lib.core.util.DrawCanvas;
import lib.core.util.ResourceManager;
import lib.core.util.SpriteImage;

public class GameStateMachine {




    /**
     * canvas is set only in init, so this needs init to have run.
     */
    public BitmapFont getCanvasInfo() {
        return canvas.font;
    }
    GameContext sceneRenderer;

    private static PauseScreen stateHandler;

    GameCanvas canvas;



    public GameMenuScreen subState;
    public GameScreen menuState;

    public static byte currentState;

    static final byte STATE_NONE = 0;
    static final byte STATE_MENU = 1;
    static final byte STATE_GAME = 2;
    static final byte STATE_PAUSE = 3;
    static final byte STATE_OVER = 4;
    static final byte STATE_INTRO = 5;

    private byte prevState = STATE_NONE;
    private byte transitionKind = STATE_NONE;
    /**
     * transitionPhase counts 0 to 4 through updateTransition; transitionTimer is the loading value
     * that paintLoading shows against threshold, and it is clamped to 100.
     */
    private byte transitionPhase = 0;
    private byte transitionTimer = 0;
    private final byte threshold = 100;

    /**
     * savedState holds the state that suspend left, so resumeIfIdle can return to it; nextState is
     * where restorePrevState goes after requestPause.
     */
    private byte savedState = STATE_NONE;
    private byte nextState = STATE_NONE;
    private boolean paused = false;

    public static final byte KEY_NONE = 0;
    public static final byte KEY_UP = 1;
    public static final byte KEY_DOWN = 2;
    public static final byte KEY_LEFT = 3;
    public static final byte KEY_RIGHT = 4;
    public static final byte KEY_FIRE = 5;
    public static final byte KEY_SOFT_LEFT = 6;
    public static final byte KEY_SOFT_RIGHT = 7;
    public static final byte KEY_NUM_A = 8;
    public static final byte KEY_NUM_B = 9;
    public static final byte KEY_NUM_C = 10;
    public static final byte KEY_NUM_D = 11;
    public static final byte KEY_NUM_E = 12;
    public static final byte KEY_NUM_F = 13;
    public static final byte KEY_CLEAR = 14;
    public static final byte KEY_MENU = 15;
    public static final byte KEY_BACK = 16;
    public static final byte KEY_RELEASE = -1;


    public static short[][] tileData;
    public static boolean useFastRender = true;

    public static final byte TRANSITION_NONE = 0;
    public static final byte TRANSITION_FADE = 1;
    public static final byte TRANSITION_WIPE = 2;


    private final byte MODE_NONE = 0;
    private final byte MODE_SINGLE = 1;
    private final byte MODE_DOUBLE = 2;
    private final byte MODE_INVALID = -1;

    /**
     * MODE_INVALID means no overlay. effectStep is the cell size in pixels, effectSize the current
     * square side or strip width, and effectArg the color that is set and filled.
     */
    private byte effectType = TRANSITION_NONE;
    private byte effectMode = MODE_INVALID;
    private int effectArg = 0;
    private byte effectStep = 0;
    private byte effectSize = 0;

    protected void init(GameCanvas midlet) {
        try {
            sceneRenderer = new GameContext();
            stateHandler = new PauseScreen();
            stateHandler.bind(this, sceneRenderer);


            this.canvas = midlet;

            sceneRenderer.create();
            sceneRenderer.setup();
            GameContext.active = false;

            GameMenuScreen.initStatics();
            GameData.initGame(this.canvas.midlet, this.canvas.midlet.display, this.canvas);

            // The first screen starts through the normal transition, so the game screen is built
            // only once onUpdate has stepped updateTransition through phase 2.
            beginTransition(STATE_GAME);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    protected void release() {
        if (stateHandler != null) {
            stateHandler.onShow();
            stateHandler = null;
        }
        if (subState != null) {
            subState.releaseAll();
            subState = null;
        }
        if (menuState != null) {
            menuState.releaseGame();
            menuState = null;
        }

        try {

            // A failure here is only printed, so the sprite image cache below is still cleared.
            ResourceManager.releaseAll();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        SpriteImage.clearCache();
    }



    protected void onKeyPressed(int key2) {
        // menuState is the GameScreen built for STATE_PAUSE and subState the GameMenuScreen built
        // for STATE_GAME, so keys go to the screen that the current state owns.
        if (currentState == STATE_PAUSE)
            menuState.handleKeyPressed(key2);
        else if (currentState == STATE_GAME) {
            subState.handleKeyPressed(key2);
        } else if (currentState == STATE_NONE || currentState == STATE_MENU) {
            stateHandler.handleKeyPressed(key2, currentState);
        } else if (currentState == STATE_OVER) {
            stateHandler.handleKeyPressedOver(key2);
        } else if (currentState == STATE_INTRO)
            stateHandler.handleKeyPressedIntro(key2);
    }

    protected void onKeyReleased(int key2) {
        if (currentState == STATE_PAUSE) {
            menuState.handleKeyReleased(key2);
        } else if (currentState == STATE_NONE || currentState == STATE_MENU) {
            stateHandler.handleKeyReleased(key2, currentState);
        }
    }

    protected void onKeyRepeated(int key2) {
        if (currentState == STATE_PAUSE)
            ;
        else if (currentState == STATE_NONE || currentState == STATE_MENU)
            ;
    }

    /**
     * Only STATE_MENU steps the transition, one phase per call, so a switch takes several update
     * calls: four single phases plus the timer fill.
     */
    protected void onUpdate() {
        if (currentState == STATE_PAUSE) {
            menuState.update();
        } else if (currentState == STATE_NONE) {
            stateHandler.update(currentState);
        } else if (currentState == STATE_MENU) {
            stateHandler.update(currentState);
            updateTransition();
        }
    }

    protected void onHide() {
        if (currentState == STATE_PAUSE) {
            menuState.hide();
        } else if (currentState == STATE_NONE || currentState == STATE_MENU) {
            stateHandler.hide(currentState);
        }
        ResourceManager.pause();
    }

    protected void onPaint(DrawCanvas canvas2) {
        if (currentState == STATE_PAUSE) {
            menuState.paint(canvas2);
        } else if (currentState == STATE_GAME) {
            subState.paint(canvas2);
        } else if (currentState == STATE_NONE) {
            stateHandler.paint(canvas2);
        } else if (currentState == STATE_MENU) {
            stateHandler.paintLoading(canvas2, transitionTimer, threshold);
        } else if (currentState == STATE_OVER) {
            stateHandler.paintOver(canvas2);
        } else if (currentState == STATE_INTRO) {
            stateHandler.paintIntro(canvas2);
        }
        // Drawn last, so an active overlay covers whatever the state painted.
        applyEffect(canvas2);

    }

    public void switchToMenu() {

        beginTransition(STATE_PAUSE);
    }

    public void switchToGame() {
        beginTransition(STATE_GAME);
    }

    public void switchToPause() {
        beginTransition(STATE_PAUSE);
    }

    /**
     * Shows the OVER screen and records STATE_PAUSE, so a later restorePrevState returns there
     * directly, without a transition.
     */
    public void requestPause() {
        nextState = STATE_PAUSE;
        currentState = STATE_OVER;
    }

    public void restorePrevState() {
        currentState = nextState;
    }

    public void disableRepaint() {
        canvas.running = false;
    }

    public void resumeIfIdle() {
        // Does nothing until resume has cleared paused, so the order is suspend, resume, then
        // this. A suspend from STATE_NONE leaves savedState unchanged.
        if (paused)
            ;
        else if (currentState == STATE_NONE) {
            currentState = savedState;
            if (GameMenuScreen.musicOn)
                GameMenuScreen.playLoopMusic();
        }
    }

    private void beginTransition(byte kind) {
        // prevState records the state being left so phase 1 can release its screen. Setting
        // currentState to STATE_MENU hands updates and painting to the loading screen.
        prevState = currentState;
        transitionKind = kind;
        transitionPhase = 0;
        transitionTimer = 0;
        PauseScreen.stateFlag = STATE_NONE;
        currentState = STATE_MENU;
    }

    private void enterState(byte state) {
        if (state == STATE_GAME) {
            subState = new GameMenuScreen();
            subState.showScreen(this, sceneRenderer);
        } else if (state == STATE_PAUSE) {
            ensureMenu();
        }
    }

    /**
     * Leaving STATE_NONE or STATE_MENU releases nothing; this is the startup case, because
     * currentState starts at STATE_NONE.
     */
    private void exitState(byte state) {
        if (state == STATE_GAME) {
            if (subState != null) {
                subState.releaseAll();
                subState = null;
            }
        } else if (state == STATE_PAUSE) {
            releaseMenu();
        }
    }

    public void addPressure(int amount) {
        // Lets outside code advance the loading value, but only while the result stays below 90,
        // so it cannot reach the 100 that ends phase 3. For example, 85 plus 10 is ignored.
        if (transitionTimer + amount < 90) {
            transitionTimer += amount;
            repaintCanvas();
        }
    }

    private void repaintCanvas() {
        canvas.requestRedraw();
    }

    // phases: stop music, leave old state, enter new state, fill the timer, then switch
    private void updateTransition() {
        if (transitionPhase == 0) {
            GameMenuScreen.stopMusic();
            GameMenuScreen.pauseMusic();
            transitionPhase += 1;
        } else if (transitionPhase == 1) {
            exitState(prevState);
            // The release here and the construction in phase 2 run on separate update calls, and
            // each is followed by a collection request, so the old screen's memory can be
            // reclaimed before the new one is built.
            System.gc();
            transitionPhase += 1;
        } else if (transitionPhase == 2) {
            enterState(transitionKind);
            System.gc();
            transitionPhase += 1;
        } else if (transitionPhase == 3) {
            // Each phase-3 call adds 10 and then the shared 1 below. With no addPressure calls,
            // the timer is 3 after phases 0 to 2 and then ends each call at 14, 25, 36, 47, 58,
            // 69, 80 and 91. Next, 101 moves to phase 4 and the clamp sets 100, so the switch
            // happens on the following call.
            transitionTimer += 10;
            if (transitionTimer >= 100) {
                transitionPhase += 1;
            }
        } else if (transitionTimer >= 100
                && transitionPhase == 4) {
            currentState = transitionKind;
            if (currentState == STATE_GAME && GameMenuScreen.musicOn)
                GameMenuScreen.playLoopMusic();
        }
        transitionTimer += 1;
        if (transitionTimer > 100)
            transitionTimer = 100;
    }

    private void ensureMenu() {
        if (menuState == null) {
            menuState = new GameScreen();
            menuState.initGame(this, sceneRenderer);
        }
        // An existing GameScreen is reused and only resumed; releaseMenu keeps it when a
        // transition targets STATE_PAUSE again.
        menuState.resumeGame();
    }

    private void releaseMenu() {
        // Runs in phase 1 while transitionKind already names the target. A move to STATE_GAME
        // releases the GameScreen; a move to STATE_PAUSE keeps it for ensureMenu.
        if (transitionKind == STATE_GAME) {
            if (menuState != null) {
                menuState.updateHud();
                menuState.releaseGame();
                menuState = null;
            }
        } else if (transitionKind == STATE_PAUSE) {
            if (menuState != null)
                menuState.updateHud();
        }
    }

    protected void suspend() {
        if (currentState == STATE_NONE) {
            if (GameMenuScreen.musicOn)
                GameMenuScreen.stopMusic();
        } else if (currentState == STATE_PAUSE || currentState == STATE_MENU
                || currentState == STATE_GAME) {
            // A suspend during STATE_MENU keeps transitionPhase and transitionTimer, so after
            // resumeIfIdle the transition carries on where it stopped.
            savedState = currentState;
            currentState = STATE_NONE;
            paused = true;
            if (GameMenuScreen.musicOn)
                GameMenuScreen.stopMusic();
        } else if (currentState == STATE_OVER && GameMenuScreen.musicOn) {
            GameMenuScreen.stopMusic();
        }
    }

    protected void resume() {
        if (paused) {
            paused = false;
        }

    }

    public static void drawSprite(DrawCanvas g, byte charSprite,
                                  byte robeSprite, int x, int y, int w, int h) {
        g.setColor(0xffffff);
        // charSprite is drawn with mirror true and robeSprite with false, and an id of -1 skips
        // that part. stateHandler is static and set in init, so init must run first.
        if (charSprite != -1)
            drawSpritePart(g, charSprite, true, x, y, w, h);
        if (robeSprite != -1)
            drawSpritePart(g, robeSprite, false, x, y, w, h);
    }

    // useFastRender swaps which drawing routine each part uses
    private static void drawSpritePart(DrawCanvas g, byte spriteId,
                                       boolean mirror, int x, int y, int w, int h) {
        if (useFastRender) {
            if (mirror)
                stateHandler.drawMirrored(g, spriteId, x, y, w, h);
            else
                stateHandler.drawNormal(g, spriteId, x, y, w, h);
        } else if (mirror)
            stateHandler.drawNormal(g, spriteId, x, y, w, h);
        else
            stateHandler.drawMirrored(g, spriteId, x, y, w, h);
    }

    /**
     * Starts the play-in effect. setupEffectIn sets the squares to a full cell for FADE, or the
     * strips to twice a cell for WIPE, and each frame shrinks them away.
     */
    public void startEffect(byte effectId, int arg) {
        effectType = effectId;
        effectArg = arg;
        effectMode = MODE_NONE;
        setupEffectIn(effectType);
    }

    /**
     * Starts the play-out effect from size 0. When it completes, the mode becomes MODE_DOUBLE and
     * the screen stays filled until a play-in effect runs.
     */
    public void startFade(byte effectId, int arg) {
        effectType = effectId;
        effectArg = arg;
        effectMode = MODE_SINGLE;
        resetEffectSize(effectType);
    }

    /**
     * MODE_DOUBLE also counts as active, so this stays true after a play-out finishes, until a
     * play-in completes.
     */
    public boolean isEffectActive() {
        if (effectMode != MODE_INVALID)
            return true;
        return false;
    }

    // mode 0 plays the effect in, mode 1 plays it out, mode 2 keeps the screen filled
    private void applyEffect(DrawCanvas g) {
        if (effectMode == MODE_NONE) {
            renderEffectIn(g);
        } else if (effectMode == MODE_SINGLE) {
            renderEffectOut(g);
        } else if (effectMode == MODE_DOUBLE) {
            drawFill(g);
        }
    }

    private void renderEffectIn(DrawCanvas g) {
        g.setColor(effectArg);
        // With TRANSITION_NONE the effect ends on the first paint, with no drawing.
        if (effectType == TRANSITION_NONE)
            finishEffectIn(g);
        else if (effectType == TRANSITION_FADE) {
            stepEffectIn(g);
        } else if (effectType == TRANSITION_WIPE) {
            stepWipeIn(g);
        }
    }

    private void renderEffectOut(DrawCanvas g) {
        g.setColor(effectArg);
        if (effectType == TRANSITION_NONE)
            finishEffectOut(g);
        else if (effectType == TRANSITION_FADE) {
            stepEffectOut(g);
        } else if (effectType == TRANSITION_WIPE) {
            stepWipeOut(g);
        }
    }

    private void drawFill(DrawCanvas g) {
        g.fillScreen(effectArg);
    }

    private void finishEffectIn(DrawCanvas g) {
        effectMode = MODE_INVALID;
        stateHandler.onResume();
    }

    private void finishEffectOut(DrawCanvas g) {
        effectMode = MODE_DOUBLE;
        stateHandler.onLeave();
    }

    /**
     * effectStep is a divisor here and starts at 0, so setupEffectIn or resetEffectSize must have
     * set it first.
     */
    private void stepEffectIn(DrawCanvas g) {
        // Fills a grid of squares centered every effectStep pixels; the inclusive bounds add one
        // more column and row to cover a partial edge. With step 16 and size 16, each square's
        // left edge is 8 + 16i - 8 = 16i, so the squares tile the screen. Sizes then go 16, 14,
        // down to 0; after the ninth frame the size becomes -2 and the effect ends.
        for (int i = 0; i <= g.getWidth() / effectStep; i++) {
            for (int j = 0; j <= g.getHeight() / effectStep; j++)
                g.fillRect(effectStep / 2 + i * effectStep - effectSize / 2,
                        effectStep / 2 + j * effectStep - effectSize / 2,
                        effectSize, effectSize);
        }
        effectSize -= 2;
        if (effectSize < 0) {
            effectMode = MODE_INVALID;
            stateHandler.onResume();
        }
    }

    private void stepEffectOut(DrawCanvas g) {
        for (int i = 0; i <= g.getWidth() / effectStep; i++) {
            for (int j = 0; j <= g.getHeight() / effectStep; j++)
                g.fillRect(effectStep / 2 + i * effectStep - effectSize / 2,
                        effectStep / 2 + j * effectStep - effectSize / 2,
                        effectSize, effectSize);
        }
        effectSize += 2;
        // Sizes grow 0, 2, up to 16, a full tile, and the effect switches to holding the fill once
        // the size passes effectStep.
        if (effectSize > effectStep) {
            effectMode = MODE_DOUBLE;
            stateHandler.onLeave();
        }
    }

    private void stepWipeIn(DrawCanvas g) {
        // Column i is a strip whose left edge is i + 1 steps in from the right edge. It is drawn
        // only while effectSize - 8 > i, with width effectSize - i, so a column further left needs
        // a size one larger to show. From 32 the size drops by one per frame, and the effect ends
        // when it reaches 0.
        for (int i = 0; i < g.getWidth() / effectStep; i++) {
            if (effectSize - (effectStep >> 1) > i)
                g.fillRect(g.getWidth() - i * effectStep - effectStep,
                        0, effectSize - i, g.getHeight());
        }
        effectSize--;
        if (effectSize <= 0) {
            effectMode = MODE_INVALID;
            stateHandler.onResume();
        }
    }

    private void stepWipeOut(DrawCanvas g) {
        for (int i = 0; i < g.getWidth() / effectStep; i++) {
            if (effectSize - (effectStep >> 1) > i)
                g.fillRect(g.getWidth() - i * effectStep - effectStep,
                        0, effectSize - i, g.getHeight());
        }
        effectSize++;
        // The size climbs from 0 to twice the cell, 32. On a 240-pixel width, the leftmost of the
        // 15 columns first shows at size 23, before the switch at 32.
        if (effectSize >= effectStep << 1) {
            effectMode = MODE_DOUBLE;
            stateHandler.onLeave();
        }
    }

    private void setupEffectIn(int mode) {
        if (effectType == TRANSITION_NONE) {
            // nothing
        } else if (effectType == TRANSITION_FADE) {
            effectStep = 16;
            effectSize = 16;
        } else if (effectType == TRANSITION_WIPE) {
            effectStep = 16;
            effectSize = 32;
        }
    }

    private void resetEffectSize(int mode) {
        if (effectType == TRANSITION_NONE) {
            // nothing
        } else if (effectType == TRANSITION_FADE) {
            effectStep = 16;
            effectSize = 0;
        } else if (effectType == TRANSITION_WIPE) {
            effectStep = 16;
            effectSize = 0;
        }
    }


}
