/*
 * Runs the game on its own thread inside a full-screen canvas. run creates the font, the
 * GameScreen and the painter, then loops at a fixed frame time; each frame it dispatches queued
 * keys, updates, paints synchronously and calls onStop. Key events arrive on the UI thread and are
 * only stored in pressedKey and releasedKey under the canvas lock, and the game thread takes them
 * in dispatchKeys. stop clears running, after which the loop destroys the game and then the
 * MIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;

import app.font.BitmapFont;
import app.font.CanvasPainter;
import app.anim.res.AnimEntry;
import app.anim.res.GameScene;
import app.anim.res.SpriteLayerManager;

public class GameScreen2 extends Canvas implements Runnable {
    Thread thread = null;
    boolean running = false;
    public MainMid midlet;
    GameScreen game = null;
    /**
     * Set on each paint; a MIDP Graphics passed to paint is valid only during that call.
     */
    static Graphics graphics;
    CanvasPainter surface;
    public static BitmapFont textFont;
    // 125 marks that no key event is pending
    int pressedKey = 125;
    int releasedKey = 125;
    long startTime;
    long frameStart;
    /**
     * Minimum milliseconds per frame; 55 caps the loop at about 18 frames per second (1000 / 55).
     */
    int frameTime = 55;
    int fpsCount;
    int lastFps;

    public GameScreen2(MainMid midlet) {
        this.midlet = midlet;
        this.setFullScreenMode(true);
    }

    protected void start() {
        // thread is never cleared after run ends, so a later start does not launch a second loop.
        if (this.thread == null) {
            this.pressedKey = 125;
            this.releasedKey = 125;
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    private int mapKey(int keyCode) {
        return GameScene.findConfigIndex(keyCode);
    }

    /**
     * Called from the game thread so key handlers never run on the event thread; release goes
     * before press, and each slot is taken and cleared to 125 before its handler runs.
     */
    private void dispatchKeys() {
        if (this.game != null) {
            if (this.releasedKey != 125) {
                int key;
                synchronized (this) {
                    key = this.releasedKey;
                    this.releasedKey = 125;
                }
                this.game.handleKeyRelease(key);
            }

            if (this.pressedKey != 125) {
                int key;
                synchronized (this) {
                    key = this.pressedKey;
                    this.pressedKey = 125;
                }
                this.game.handleKeyPress(key);
            }

        }
    }

    protected void keyPressed(int keyCode) {
        int key = this.mapKey(keyCode);
        synchronized (this) {
            // Only the latest press is kept: a second press before the game thread dispatches
            // overwrites the first.
            this.pressedKey = key;
        }
    }

    protected void keyReleased(int keyCode) {
        int key = this.mapKey(keyCode);
        synchronized (this) {
            this.releasedKey = key;
        }
    }

    protected void stop() {
        this.running = false;
    }

    protected void paint(Graphics g) {
        if (this.running) {
            graphics = g;
            // When the flag is set, the scene size is refreshed from the canvas's current width
            // and height before drawing.
            if (GameScene.FORCE_RELOAD) {
                GameScene.setScreenSize((short) this.getWidth(), (short) this.getHeight());
            } else {
                GameScene.FORCE_RELOAD = false;
            }

            this.surface.setup(g, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
            this.surface.setFont(textFont);
            this.game.paint(this.surface);
            // These counters are zeroed after each painted frame.
            AnimEntry.drawCount = 0;
            SpriteLayerManager.updateTicks = 0;
        }
    }

    public void run() {
        // Font.getFont(0, 0, 8) is the system face, plain style, small size.
        textFont = new BitmapFont(Font.getFont(0, 0, 8));
        this.game = new GameScreen();
        this.game.startGame(this);
        // surface and game exist before running is set, so paint, which checks running, never sees
        // them null.
        this.surface = new CanvasPainter();
        this.running = true;
        this.startTime = System.currentTimeMillis();

        while (this.running) {
            this.frameStart = System.currentTimeMillis();
            this.dispatchKeys();
            this.game.updateState();
            // serviceRepaints blocks until paint has run, so each frame's update and draw stay in
            // step.
            this.refresh();
            this.game.onStop();

            long now;
            // Busy-waits with Thread.yield until frameTime has passed since frameStart; a frame
            // that already took longer goes straight on.
            for (now = System.currentTimeMillis(); now - this.frameStart < this.frameTime; Thread.yield()) {
                now = System.currentTimeMillis();
            }

            // lastFps takes the count once a second, and the frame that crosses the boundary
            // resets the counter instead of adding to it.
            if (now - this.startTime >= 1000L) {
                this.lastFps = this.fpsCount;
                this.fpsCount = 0;
                this.startTime = now;
            } else {
                ++this.fpsCount;
            }
        }

        // Reached only after stop clears running, once the current frame has finished.
        this.game.destroyGame();
        this.game = null;

        try {
            this.midlet.destroyApp(true);
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }

    }

    protected void refresh() {
        this.repaint();
        this.serviceRepaints();
    }

    protected void hideNotify() {
        // Ignored until run has created the game.
        if (this.running) {
            this.game.pause();
        }

    }

    protected void showNotify() {
        if (this.running) {
            this.game.resetPause();
        }

    }
}
