/*
 * Runs the game on its own thread: a full-screen canvas that, about every 55 ms, hands the newest
 * buffered key press and release to a GameStateMachine. It then lets the engine update, asks for a
 * repaint and calls the engine's onHide. Key events arrive on the UI thread and are stored under
 * keyLock, so the game thread can read them without racing. paint draws only while running is
 * true, and run sets that flag only after it has built the font, the engine and the DrawCanvas.
 * When stop clears the flag, the loop ends, the engine is released and the MIDlet is destroyed.
 */
import game.lib.core.FrameStats;
import game.lib.core.GameContext;
import game.lib.core.ViewState;
import game.lib.gfx.BitmapFont;
import game.lib.gfx.DrawCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameCanvas extends Canvas implements Runnable {
   
    public MainMid midlet;

    Thread thread = null;

    boolean running = false;

    GameStateMachine engine = null;

    static Graphics graphics;

    DrawCanvas canvasGraphics;


    public static BitmapFont font;
    
    //定义的临时变量
    int pendingKeyPress = 125;
    /**
     * The value 125 marks that no key is pending. start and flushKeys reset both slots to it, and
     * flushKeys skips any slot that holds it.
     */
    int pendingKeyRelease = 125;
    private final Object keyLock = new Object();
    
    //计算FPS的临时变量
    long startMillis, frameStart;
    int targetFrameMs = 55; //目标FPS =18
    /**
     * fps holds the number of frames counted in the last full second, and fpsAccumulator counts
     * frames in the current second.
     */
    int fpsAccumulator, fps;
    
    
    public GameCanvas(MainMid midlet) {
       this.midlet = midlet;
        setFullScreenMode(true);
    }

    protected void  start() {
        // Only one game thread is started; a second call does nothing while thread is set.
        if(thread == null) {
        	pendingKeyPress = 125;
            pendingKeyRelease = 125;
        	thread = new Thread(this);
            thread.start();
        }
    }

    private int translateKey(int keyCode) {
       return GameContext.mapKey(keyCode);
    }

    private void flushKeys() {
        if(engine != null) {
            int released;
            int key;
            // Both slots are read and reset in one locked block, so a key event that arrives
            // meanwhile is kept for the next frame rather than lost. Only the latest press and the
            // latest release of a frame survive, and the release is delivered before the press.
            synchronized(keyLock) {
                released = pendingKeyRelease;
                pendingKeyRelease = 125;
                key = pendingKeyPress;
                pendingKeyPress = 125;
            }
            if(released != 125) {
                engine.onKeyReleased(released);
            }
            if(key != 125) {
                engine.onKeyPressed(key);
            }
        }
    }

    protected void keyPressed(int keyCode) {
    	synchronized(keyLock) {
    	    pendingKeyPress = translateKey(keyCode);
    	}
    }

    protected void keyReleased(int keyCode) {
    	synchronized(keyLock) {
    	    pendingKeyRelease = translateKey(keyCode);
    	}
    }

    protected void stop() {
        running = false;
    }

    protected void paint(Graphics g) {
        if(running) {
            graphics = g;
            if(GameContext.sizeDirty) {
            	GameContext.setSize((short)getWidth(), (short)getHeight());
            } else { GameContext.sizeDirty = false; }
            canvasGraphics.begin(g, GameContext.screenWidth, GameContext.screenHeight);
            canvasGraphics.setFont(font);
            engine.onPaint(canvasGraphics);
            FrameStats.drawCount = 0;
            ViewState.mode = 0;
        }
    }

    public void run() {
        font = new BitmapFont(Font.getFont(0, 0, 8));
        engine = new GameStateMachine();
        engine.init(this);
        canvasGraphics = new DrawCanvas();
        long currentTick;
        // This is set only after engine and canvasGraphics exist, because paint and the notify
        // methods use them whenever running is true.
        running = true;
        //start时间
        startMillis = System.currentTimeMillis();
        while(running) {
            frameStart = System.currentTimeMillis();
            flushKeys();
            engine.onUpdate();
            requestRedraw();
            engine.onHide();
            currentTick = System.currentTimeMillis();

            // Busy-waits, yielding, until targetFrameMs has passed since frameStart. A frame that
            // already took longer is not padded.
            while(currentTick - frameStart < targetFrameMs) {
                currentTick = System.currentTimeMillis();
                Thread.yield();
            }

            // Once a second has passed, the frames counted so far become fps; at 55 ms per frame
            // that is about 18.
            if(currentTick - startMillis >= 1000) {
            	fps = fpsAccumulator;
                fpsAccumulator = 0;
                startMillis = currentTick;
            }else{ fpsAccumulator++;}
        }

        //stop
        engine.release();
        engine = null;
        try {
            midlet.destroyApp(true);
        }catch(MIDletStateChangeException ex) {
            ex.printStackTrace();
        }
    }

    protected void requestRedraw() {
        repaint();
    }

    protected void hideNotify() {
        if(running) {
            engine.suspend();
        }
    }

    protected void showNotify() {
        if(running) {
            engine.resume();
        }
    }
}
