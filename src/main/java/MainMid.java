/*
 * MIDlet entry point that creates the GameScreen2 canvas, forwards pauses to its hideNotify, and
 * on each start calls its start method before making it the current display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMid extends MIDlet {

    private GameScreen2 screen = null;
    boolean started = false;
    Display display;

    public MainMid() {
        started = false;
        display = Display.getDisplay(this);
        screen = new GameScreen2(this);
        started = true;
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        notifyDestroyed();
    }

    protected void pauseApp() {
        screen.hideNotify();
    }

    protected void startApp() throws MIDletStateChangeException {
        if (started) {
            screen.start();
        }
        display.setCurrent(screen);
    }

    /**
     * If platformRequest throws, the canvas's running flag is cleared.
     */
    public void openUrl(String openUrl) {
        try {
            platformRequest(openUrl);
        } catch (Exception e) {
            screen.running = false;
            e.printStackTrace();
        }
    }
}
