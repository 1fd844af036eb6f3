/*
 * Sets up the payment and about-screen layer at start-up. init builds the text layout and splash
 * session, then, unless mode is 0, reads the packed resource at dataPath through loadPackage,
 * which fills the shared headerBytes and dataStrings. init then copies fixed indices of
 * dataStrings into the static fields, starts the SmsPaymentScreen engine with them and builds
 * aboutText. loadStrings is a second reader that replaces dataStrings with a count-prefixed list,
 * and readShort and readString decode the little-endian lengths and UTF-8 text that both readers
 * share. drawHud paints the hud layout full-screen with a page counter and soft keys.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import app.font.CanvasPainter;
import app.anim.res.GameScene;
import app.text.TextLayout;

public class AppLoader {
    static ForumSession splashScreen;
    static SmsPaymentScreen engine;
    static TextLayout hud;
    static String gameCode = "025";
    static String channelCode = "N73";
    static String titlePrefix = "HXWJ";
    static String dataPath = "/sms.dat";
    static String gameTitle = "核心危机2零点行动";
    /**
     * mode selects the start-up path: 0 skips the package entirely, 2 takes the home URL from an
     * application property, and any other non-zero value takes it from dataStrings[0].
     */
    static byte mode = 1;
    static final byte MODE_OFF = 0;
    static final byte MODE_TRIAL = 1;
    static final byte MODE_FULL = 2;
    static boolean optionOne;
    static boolean optionTwo = false;
    static String supportPhone = "";
    static String[] dataStrings;
    static String homeUrl;
    static String aboutText = "";
    static int stageCount = 0;
    static int pricePoints = 0;
    static int trialLimit = 0;
    static int trialTime = 0;
    /**
     * Passed unchanged to start2 as its level argument.
     */
    static int defaultLevel = SmsPaymentScreen.modeNone;
    static byte[] headerBytes;
    static byte flagByte = 0;
    static Image logo;
    static Image bgImage;

    static void init(MIDlet midlet, Display display, Displayable displayable) {
        hud = new TextLayout();
        int[] colors = new int[]{16777215, 16777215, 16776960, '\uff00', 255};
        splashScreen = new ForumSession(midlet, display, displayable, -6, -7, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT, 25, 122);
        if (mode == 2) {
            ;
        }

        if (mode != 0) {
            // Must run before the lines below because it allocates headerBytes and dataStrings. If
            // it catches an error, headerBytes stays all zero and strings not yet read stay null,
            // so both options turn true and Integer.parseInt(null) below throws
            // NumberFormatException out of init.
            logo = loadPackage(dataPath);
            // A zero header byte turns the option on; any other value turns it off.
            if (headerBytes[0] == 0) {
                optionOne = true;
            } else {
                optionOne = false;
            }

            if (headerBytes[1] == 0) {
                optionTwo = true;
            } else {
                optionTwo = false;
            }

            if (mode != 2) {
                homeUrl = dataStrings[0];
            } else {
                homeUrl = midlet.getAppProperty("QQGameUrl");
            }

            // Entries 3 and 4 must be set before start2, which receives them; a non-numeric entry
            // 4 throws NumberFormatException.
            supportPhone = dataStrings[3];
            stageCount = Integer.parseInt(dataStrings[4]);
            engine = new SmsPaymentScreen();
            // The two file names are built from titlePrefix, e.g. HXWJ.smc2 and HXWJ.smt2 with the
            // current value.
            engine.start2(midlet, gameCode, channelCode, (new StringBuffer()).append(titlePrefix).append(".smc2").toString(), (new StringBuffer()).append(titlePrefix).append(".smt2").toString(), supportPhone, optionTwo, stageCount, defaultLevel, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
            engine.setCursor(16777215);
            if (engine.canSend()) {
                ;
            }

            // Entries 2, 3 and 8 fill the about text, with the #r marker between fields; entry 1
            // is not read by init.
            aboutText = (new StringBuffer()).append("游戏名称：#r").append(gameTitle).append("#r代理发行：#r").append(dataStrings[2]).append("#r内容提供：#r示例游戏工作室#r客服电话：").append(dataStrings[3]).append("#r客服邮箱：").append(dataStrings[8]).toString();
            // Entries 5 to 7 are parsed after start2, so a bad value here throws with the engine
            // already started.
            pricePoints = Integer.parseInt(dataStrings[5]);
            trialLimit = Integer.parseInt(dataStrings[6]);
            trialTime = Integer.parseInt(dataStrings[7]);
        }

    }

    // Reads two header bytes, nine length-prefixed strings and an optional embedded image.
    static Image loadPackage(String path) {
        Image image = null;
        // Exactly nine strings are expected; unlike loadStrings, this format stores no count for
        // them.
        int count = 9;
        dataStrings = new String[count];
        headerBytes = new byte[2];
        // Only its Class is used. Resolving against Object means the path needs a leading slash,
        // as dataPath has, to be found from the root.
        Object anchor = new Object();

        try {
            // A missing resource gives a null stream, and the first readFully then throws; that is
            // caught below and the method returns null.
            DataInputStream in = new DataInputStream(anchor.getClass().getResourceAsStream(path));
            byte[] buffer = new byte[1];
            in.readFully(buffer);
            headerBytes[0] = buffer[0];
            in.readFully(buffer);
            headerBytes[1] = buffer[0];

            for(int i = 0; i < count; ++i) {
                byte[] lengthBytes = new byte[2];
                in.readFully(lengthBytes);
                // Each string has a 2-byte little-endian length prefix, e.g. bytes 5 and 0 give a
                // 5-byte string. Prefixes of 32768 or more read as negative, so the allocation
                // throws and is caught below.
                buffer = new byte[readShort(lengthBytes)];
                in.readFully(buffer);
                dataStrings[i] = readString(buffer);
                System.out.println((new StringBuffer()).append("data=").append(dataStrings[i]).toString());
            }

            byte[] sizeBytes = new byte[2];
            in.readFully(sizeBytes);
            short imageSize = readShort(sizeBytes);
            // A size of 0 means there is no image and the method returns null; otherwise the bytes
            // are decoded by Image.createImage.
            if (imageSize != 0) {
                byte[] imageBytes = new byte[imageSize];
                in.readFully(imageBytes);
                image = Image.createImage(imageBytes, 0, imageBytes.length);
            }

            in.close();
            in = null;
            anchor = null;
            System.gc();
        } catch (Exception e) {
            System.out.println((new StringBuffer()).append("LoadData:").append(e.toString()).toString());
            e.printStackTrace();
        }

        return image;
    }

    public static void loadStrings(String path) {
        int index = 0;
        Object anchor = new Object();

        try {
            DataInputStream in = new DataInputStream(anchor.getClass().getResourceAsStream(path));
            byte[] lengthBytes = new byte[2];
            in.readFully(lengthBytes);
            // Here the string count comes first as its own 2-byte prefix.
            short count = readShort(lengthBytes);
            // A negative count throws before this assignment, so the previous dataStrings is kept.
            dataStrings = new String[count];

            for(int i = 0; i < count; ++i) {
                lengthBytes = new byte[2];
                in.readFully(lengthBytes);
                byte[] textBytes = new byte[readShort(lengthBytes)];
                in.readFully(textBytes);
                dataStrings[index] = readString(textBytes);
                System.out.println((new StringBuffer()).append("data[i]=").append(dataStrings[index]).toString());
                ++index;
            }

            in.close();
            in = null;
            anchor = null;
            System.gc();
        } catch (Exception e) {
            System.out.println((new StringBuffer()).append("LoadData:").append(e.toString()).toString());
            e.printStackTrace();
        }

    }

    static void reset() {
    }

    // Little-endian 16-bit value.
    public static short readShort(byte[] bytes) {
        // Byte 0 is the low byte: {0x34, 0x12} gives 0x1234 (4660). The result is signed, so
        // {0xFF, 0xFF} gives -1.
        return (short)((short)(bytes[0] & 255) | (short)((bytes[1] & 255) << 8));
    }

    public static String readString(byte[] bytes) {
        String text = "";

        try {
            // Leading and trailing whitespace and control characters are trimmed; on a decoding
            // error the empty string is returned.
            text = (new String(bytes, "UTF-8")).trim();
        } catch (Exception e) {
            System.out.println((new StringBuffer()).append("getString:").append(e.toString()).toString());
        }

        return text;
    }

    static void drawHud(CanvasPainter painter, int unusedIndex, boolean unusedFlag) {
        byte left = 0;
        painter.setColor(0);
        painter.fillRect(0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
        painter.setColor(16777215);
        hud.draw(painter, 10, 10);
        // The counter, e.g. "2 / 3", is drawn only when the text spans more than one page.
        if (hud.getPageCount() > 1) {
            painter.drawString((new StringBuffer()).append(hud.getPageIndex()).append(" / ").append(hud.getPageCount()).toString(), GameScene.HALF_SCREEN_WIDTH, GameScene.SCREEN_HEIGHT - 30, 17);
        }

        // Soft keys are drawn last so they sit over the text.
        GameScreen.drawSoftKeys(painter, (byte)0, (byte)8, left, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
    }
}
