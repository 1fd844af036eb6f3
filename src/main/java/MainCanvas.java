/*
 * A full-screen canvas whose own thread runs the game loop. Each frame it hands queued input to
 * the engine, steps it, requests a repaint, steps it again, and waits until 55 ms have passed,
 * counting frames per second. Key and pointer callbacks store actions under the canvas lock, and
 * flushActions takes them out once per frame; 125 marks "no action". paint draws only in portrait,
 * shows a notice and pauses the engine in landscape, and resumes it on return. Clearing running
 * ends the loop, disposes the engine and destroys the MIDlet.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainCanvas extends Canvas implements Runnable {
    Thread gameThread = null;
    boolean running = false;
    public MainMid midlet;
    f engine = null;
    static Graphics graphics;
    a.b.g.a_2 renderer;
    public static a.b.g.c font;
    /**
     * 125 is the shared "nothing pending" value for all three input fields.
     */
    int pendingKey = 125;
    int pressedAction = 125;
    int releasedAction = 125;
    boolean paused;
    Image[] images;
    long startTime;
    long frameStart;
    /**
     * Milliseconds per frame; 55 ms caps the loop at about 18 frames per second.
     */
    int frameTime = 55;
    int frameCount;
    int fps;
    public MainCanvas(MainMid midlet)
    {
        this.midlet = midlet;
        setFullScreenMode(true);
        loadImages();

    }
    
    protected void startGame() {
        // gameThread is never cleared in this class, so a canvas starts at most one loop thread.
        if (gameThread == null) {
            pendingKey = 125;
            pressedAction = 125;
            releasedAction = 125;
            gameThread = new Thread(this);
            gameThread.start();
        }

    }
    
    private int mapKey(int keyCode) {
       return  a.b.d.i.if_(keyCode);
    }
    /**
     * The values are swapped out under the lock, so an event that arrives during a frame is
     * neither lost nor applied twice. Only the last press and the last release since the previous
     * frame survive, and the release is delivered before the press.
     */
    private void flushActions() {
        if (engine != null) {
            int released;
            int pressed;
            synchronized (this) {
                released = releasedAction;
                releasedAction = 125;
                pressed = pressedAction;
                pressedAction = 125;
            }
            if (released != 125) {
                engine.new_(released);
            }

            if (pressed != 125) {
                engine.do_(pressed);
            }

        }
    }
    
    protected synchronized void keyPressed(int keyCode) {
        // pendingKey remembers the pressed action so that pointerReleased can report it.
        pressedAction = mapKey(keyCode);
        pendingKey = pressedAction;
        System.out.println("keyPressed========");
    }

    protected synchronized void keyReleased(int keyCode) {
        releasedAction = mapKey(keyCode);
        pendingKey = 125;
        System.out.println("keyReleasedkeyReleased========");
    }

    // Maps touches on the on-screen control pad (drawn below y = 360) to game actions
    protected synchronized void pointerPressed(int x, int y) {
        byte action = -1;
        // Converts to coordinates relative to the control image drawn at y = 360. For example, a
        // touch at (50, 400) becomes (50, 40) and falls in the first region. Regions are tested in
        // order and the first match wins; actions 0 to 3 each have two regions.
        y -= 360;
        if (x >= 7 && x <= 129 && y >= 21 && y <= 63) {
            action = a.b.d.i.j;
        } else if (x >= 231 && x <= 353 && y >= 21 && y <= 63) {
            action = 13;
        } else if (x >= 54 && x <= 108 && y >= 99 && y <= 147) {
            action = 0;
        } else if (x >= 54 && x <= 108 && y >= 201 && y <= 249) {
            action = 1;
        } else if (x >= 6 && x <= 55 && y >= 147 && y <= 201) {
            action = 2;
        } else if (x >= 107 && x <= 152 && y >= 147 && y <= 201) {
            action = 3;
        } else if (x >= 59 && x <= 103 && y >= 152 && y <= 196) {
            action = 4;
        } else if (x >= 155 && x <= 217 && y >= 89 && y <= 130) {
            action = 6;
        } else if (x >= 223 && x <= 285 && y >= 89 && y <= 130) {
            action = 0;
        } else if (x >= 291 && x <= 353 && y >= 89 && y <= 130) {
            action = 7;
        } else if (x >= 155 && x <= 217 && y >= 132 && y <= 173) {
            action = 2;
        } else if (x >= 223 && x <= 285 && y >= 132 && y <= 173) {
            action = 18;
        } else if (x >= 291 && x <= 353 && y >= 132 && y <= 173) {
            action = 3;
        } else if (x >= 155 && x <= 217 && y >= 175 && y <= 216) {
            action = 8;
        } else if (x >= 223 && x <= 285 && y >= 175 && y <= 216) {
            action = 1;
        } else if (x >= 291 && x <= 353 && y >= 175 && y <= 216) {
            action = 9;
        } else if (x >= 223 && x <= 285 && y >= 218 && y <= 259) {
            action = 5;
        } else if (x >= 155 && x <= 217 && y >= 218 && y <= 259) {
            action = 10;
        } else if (x >= 291 && x <= 353 && y >= 218 && y <= 259) {
            action = 11;
        }

        // A touch outside every region leaves the pending input unchanged.
        if (action != -1) {
        	System.out.println("11111111111111111");
            pressedAction = action;
            pendingKey = pressedAction;
        }

    }

    protected synchronized void pointerReleased(int x, int y) {
        if (pressedAction != -1) {
            // Releases the action last pressed, wherever the finger lifts. If a key release has
            // already reset pendingKey, this queues 125, which means nothing.
            releasedAction = pendingKey;
            pendingKey = 125;
           System.out.println("pointerReleased===============pointerReleased");
        }

    }

    protected void stopGame() {
        // Only clears the flag; the loop in run sees it at its next iteration and performs the
        // shutdown there.
        running = false;
    }

    public void loadImages() {
        try {
            if (this.images == null) {
                this.images = new Image[1];
                // Drawn below the 360-pixel game area as the touch control overlay; a load failure
                // is only printed.
                this.images[0] = Image.createImage("/jian.png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    protected void paint(Graphics g) 
    {
    	// Landscape is not supported; the paused flag ensures the engine is paused only once per
    	// switch to landscape.
    	if(getWidth() > getHeight())
    	{
    		g.setColor(0, 0, 0);
    		g.fillRect(0, 0, getWidth(), getHeight());
    		g.setColor(255, 255, 255);
    		g.drawString("本游戏仅支持竖屏使用,请切换", getWidth()>>1, getHeight()>>1, Graphics.HCENTER|Graphics.TOP);
    		if(!paused && engine != null)
    		{
    			engine.void_();
    			paused = true;

    		}
    		
    		return ;
    	}
    	else
    	{
    		// The first portrait paint after landscape only resumes the engine and draws no frame.
    		if(paused)
    		{
    			engine.if__3();
    			paused = false;
    		}
    		else
    		{
    	        if (running) 
    	        {
    	            graphics = g;
    	            if (a.b.d.i.try_) 
    	            {
    	                // Fixes the game area height at 360 pixels, which leaves room below it for
    	                // the control image.
    	                a.b.d.i.a((short)getWidth(), (short)360);
    	            } 
    	            else 
    	            {
    	                a.b.d.i.try_ = false;
    	            }
    	            renderer.a(g, a.b.d.i.af, a.b.d.i.u);
    	            renderer.a(font);
    	            engine.char_(renderer);
    	            g.translate(0, 0);
    	            g.setClip(0, 0, getWidth(), getHeight());
    	            if (this.images != null) 
    	            {
    	                g.drawImage(this.images[0], 0, 360, 0);
    	            }
    	            
    	            a.b.d.a_2.goto_ = 0;
    	            a.b.d.f.try_ = 0;
    	        }
    		}
    	}
    }

    public void run() {
        // These objects are created on the game thread, and running is set only after them, so
        // paint never uses a null engine or renderer.
        font = new a.b.g.c(Font.getFont(0, 0, 8));
        engine = new f();
        engine.a(this);
        renderer = new a.b.g.a_2();
        running = true;
        startTime = System.currentTimeMillis();

        while(running) {
            frameStart = System.currentTimeMillis();
            flushActions();
            engine.a();
            requestRepaint();
            engine.new__2();
            long now = System.currentTimeMillis();

            // Spins with yield until frameTime has elapsed; a frame already slower than 55 ms
            // continues at once.
            while(now - frameStart < (long)frameTime) {
                now = System.currentTimeMillis();
                Thread.yield();
            }

            // Every second, the frames counted in that window become fps. The frame that closes
            // the window is not counted.
            if (now - startTime >= 1000L) {
                fps = frameCount;
                frameCount = 0;
                startTime = now;
            } else {
                ++frameCount;
            }
        }

        // Runs once the loop ends: the engine is disposed, then the MIDlet is destroyed
        // unconditionally.
        engine.case_();
        engine = null;
        try {
            midlet.destroyApp(true);
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }

    }

    protected void requestRepaint() {
        repaint();
    }

    protected void hideNotify() {
        // Pausing and resuming reach the engine only while the loop runs, since engine is null
        // before run starts it.
        if (running) {
            engine.void_();
        }

    }

    protected void showNotify() {
        if (running) {
            engine.if__3();
        }

    }
}
