import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.*;
import org.microemu.device.j2se.*;
import org.microemu.log.Logger;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * A phone for tests, headless, inside the test JVM: MicroEmulator's device with a 240x320 screen and an
 * in-memory record store runs one MIDlet. Its classes and resources come through MicroEmulator's MIDlet
 * class loader from target/classes (system property game.classes), never from the test JVM's own
 * classpath, and its app properties from the JAD (game.jad). Tests reach the game's classes by name
 * only (get, set, call). Only tests named *PhoneTest run this way (pom.xml, surefire execution "phone").
 * <pre>
 * Phone phone = Phone.start("MainMid");
 * phone.key(Phone.FIRE);
 * Phone.await("menu", () -> phone.get("GameScreen", "state").equals(2));
 * phone.stop();
 * </pre>
 */
public final class Phone {
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final long TIMEOUT_MS = 5000;
    private static final InputMethod INPUT;
    private static final FontManager FONTS;

    static {
        System.setProperty("java.awt.headless", "true");
        Logger.setLocationEnabled(false);
        INPUT = new J2SEInputMethod(); // one for all phones: each starts two threads
        FONTS = new J2SEFontManager();
    }

    /** Every URL the MIDlet handed to platformRequest, in order. */
    public final List<String> urls = Collections.synchronizedList(new ArrayList<String>());
    public final RecordStoreManager recordStores;
    private final DisplayComponent screen = new NoUiDisplayComponent();
    private final EmulatorContext context = new EmulatorContext() {
        final DeviceDisplay display = new J2SEDeviceDisplay(this);
        public DisplayComponent getDisplayComponent() { return screen; }
        public InputMethod getDeviceInputMethod() { return INPUT; }
        public DeviceDisplay getDeviceDisplay() { return display; }
        public FontManager getDeviceFontManager() { return FONTS; }
        public InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }
        public boolean platformRequest(String url) { urls.add(url); return false; }
    };
    private MIDlet midlet;
    private Displayable hidden;

    private Phone(RecordStoreManager recordStores) { this.recordStores = recordStores; }

    /** Starts the MIDlet (startApp has run when this returns) with a new, empty record store. */
    public static Phone start(String midletClass) { return start(midletClass, new MemoryRecordStoreManager()); }

    /** Starts the MIDlet with the given record store, e.g. phone.recordStores of an earlier, stopped phone. */
    public static Phone start(String midletClass, RecordStoreManager recordStores) {
        if (Phone.class.getResource("/" + midletClass.replace('.', '/') + ".class") != null) {
            throw new IllegalStateException(midletClass + " is on the test classpath: name the test *PhoneTest"
                    + " and pick it with -DphoneTest=..., not -Dtest (pom.xml)");
        }
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Phone p = new Phone(recordStores);
        Common common = new Common(p.context);
        common.setRecordStoreManager(recordStores);
        common.initParams(new ArrayList<String>(Arrays.asList("--resizableDevice", "240", "320",
                "--appclasspath", System.getProperty("game.classes", "target/classes"),
                midletClass, "--propertiesjad", System.getProperty("game.jad", "src/main/jad/game.jad"))),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
        p.midlet = MIDletBridge.getCurrentMIDlet();
        if (p.midlet == null || p.midlet == before || !p.midlet.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException(midletClass + " did not start (see the log above)");
        }
        return p;
    }

    public MIDlet midlet() { return midlet; }

    /** The Displayable on the screen (set a moment after the MIDlet's setCurrent). */
    public Displayable current() { return destroyed() ? null : display().getCurrent(); }

    /** True once the MIDlet is destroyed: it called notifyDestroyed, or stop ran. */
    public boolean destroyed() { return MIDletBridge.getMIDletContext(midlet) == null; }

    /** The URL last handed to platformRequest, or null. */
    public String lastUrl() {
        synchronized (urls) { return urls.isEmpty() ? null : urls.get(urls.size() - 1); }
    }

    // Keys go through the emulator's event queue to the current Displayable, as the phone's keypad does.

    public Phone press(int keyCode) {
        if (destroyed()) throw new IllegalStateException("the MIDlet is destroyed");
        display().keyPressed(keyCode);
        return this;
    }

    /** Releases a key; after the press destroyed the MIDlet, nothing is left to release it to. */
    public Phone release(int keyCode) {
        DisplayAccess d = destroyed() ? null : display();
        if (d != null) d.keyReleased(keyCode);
        return this;
    }

    /** Presses and releases each key in turn (a game that reads keys once a frame may see only the last). */
    public Phone key(int... keyCodes) {
        for (int k : keyCodes) { press(k); release(k); }
        return this;
    }

    /** Waits until the events queued so far (keys, screen changes, repaints) have been handled. */
    public Phone sync() {
        if (destroyed()) return this;
        CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(done::countDown);
        try { done.await(TIMEOUT_MS, TimeUnit.MILLISECONDS); } catch (InterruptedException e) { throw new RuntimeException(e); }
        return this;
    }

    /** The phone pauses the MIDlet (pauseApp), then resumes it (startApp). */
    public void pause() { access().pauseApp(); }
    public void resume() throws Exception { access().startApp(); }

    /** A system screen covers the MIDlet's (its hideNotify runs); show() brings it back (showNotify). */
    public void hide() { hidden = sync().current(); display().setCurrent(new Form("system")); sync().sync(); }
    public void show() { display().setCurrent(hidden); sync().sync(); }

    /** Polls until the condition holds; false after timeoutMs. */
    public static boolean until(long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        return true;
    }

    /** Polls until the condition holds, or fails the test after TIMEOUT_MS. */
    public static void await(String what, BooleanSupplier condition) {
        if (!until(TIMEOUT_MS, condition)) throw new AssertionError("timed out waiting for " + what);
    }

    // The game's classes, by name through the MIDlet's class loader. A path may go on through instance
    // fields: get("GameScreen", "state"), get(phone.midlet(), "screen.running").

    public Class<?> cls(String name) {
        try { return Class.forName(name, true, midlet.getClass().getClassLoader()); }
        catch (ClassNotFoundException e) { throw new IllegalArgumentException(e); }
    }

    public Object get(String className, String path) { return get(cls(className), null, path); }
    public Object get(Object target, String path) { return get(target.getClass(), target, path); }
    public void set(String className, String path, Object value) { set(cls(className), null, path, value); }
    public void set(Object target, String path, Object value) { set(target.getClass(), target, path, value); }

    /** Calls the first method of that name and argument count: call("GameScreen", "reset"), call(obj, "m", 1). */
    public Object call(String className, String method, Object... args) { return call(cls(className), null, method, args); }
    public Object call(Object target, String method, Object... args) { return call(target.getClass(), target, method, args); }

    private static Object get(Class<?> c, Object o, String path) {
        for (String name : path.split("\\.")) {
            if (c == null) throw new NullPointerException(path + " is null before ." + name);
            try { o = field(c, name).get(o); } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
            c = o == null ? null : o.getClass();
        }
        return o;
    }

    private static void set(Class<?> c, Object o, String path, Object value) {
        int dot = path.lastIndexOf('.');
        if (dot >= 0) { o = get(c, o, path.substring(0, dot)); c = o.getClass(); }
        try { field(c, path.substring(dot + 1)).set(o, value); } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }

    private static Object call(Class<?> c, Object o, String name, Object[] args) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (!m.getName().equals(name) || m.getParameterTypes().length != args.length) continue;
                m.setAccessible(true);
                try { return m.invoke(o, args); } catch (Exception e) { throw new IllegalStateException(name, e); }
            }
        }
        throw new IllegalArgumentException("no method " + c.getName() + "." + name);
    }

    private static Field field(Class<?> c, String name) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try { Field f = k.getDeclaredField(name); f.setAccessible(true); return f; }
            catch (NoSuchFieldException e) { continue; }
        }
        throw new IllegalArgumentException("no field " + c.getName() + "." + name);
    }

    /** Writes the last painted screen as a PNG, to look at when a test fails. */
    public void screenshot(File png) throws IOException {
        MutableImage image = screen.getDisplayImage();
        if (image != null) ImageIO.write((BufferedImage) ((J2SEMutableImage) image).getImage(), "png", png);
    }

    /**
     * Destroys the MIDlet as the phone does when it closes it (destroyApp, then its context goes). A MIDlet
     * thread still running a moment later (a loop that ignores destroyApp, or waits in serviceRepaints on
     * the dead display) is interrupted, then stopped, so the next test starts clean.
     */
    @SuppressWarnings("deprecation")
    public void stop() {
        if (!destroyed()) {
            try { access().destroyApp(true); } catch (Exception e) { e.printStackTrace(); }
            if (!destroyed()) MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!(t instanceof MIDletThread)) continue;
            try {
                t.join(200);
                if (t.isAlive()) t.interrupt();
                t.join(200);
                if (t.isAlive()) t.stop(); // Thread.stop throws from JDK 20 on
                t.join(1000);
            } catch (Throwable e) { System.err.println("Phone.stop: " + t.getName() + ": " + e); }
        }
    }

    private MIDletAccess access() { return MIDletBridge.getMIDletAccess(midlet); }

    private DisplayAccess display() { return access().getDisplayAccess(); }
}
