/*
 * Holds the game's static settings and loads them from a packaged resource. Unless mode is
 * MODE_DEMO, initGame calls loadDataAndImage to read two flag bytes, nine length-prefixed UTF-8
 * strings and an optional image. It turns these into the music and sound switches, the URL, the
 * service phone, the level cap, the about text and three reward numbers, and starts a GameSession
 * with them. loadConfig reads a variant of the same string format that begins with a string count.
 * drawStatus paints a status page from gameState on a black screen.
 */
import java.io.DataInputStream;

import game.lib.core.GameContext;
import game.lib.gfx.DrawCanvas;
import game.lib.ui.widget.GameState;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameData
{
	static String channelCode ="025";
	static String productId = "N73";
	// 游戏ID
	static String gameId = "HXWJ";
	static String dataPath = "/sms.dat";
	
	static String gameName = "核心危机2零点行动";
	
	// 游戏启动模式
	static byte mode = 1;

	static final byte MODE_DEMO = 0;
	static final byte MODE_FULL = 1;
	static final byte MODE_LEGACY = 2;
	
	static GameSession session;

	
	static GameState gameState;
	
	static boolean musicOn;
	static boolean soundOn = false;
	static String servicePhone = "";
	static String[] configStrings;
	
	
	// 游戏跳转网址
	static String gameUrl;
	// 关于游戏的信息
	static String aboutText ="";
	static int maxLevel = 0;
	
	static int rewardA = 0;
	static int rewardB = 0;
	static int rewardC = 0;
	static int defaultColor = GameSession.defaultColor;
	static byte[] flags;
	static byte  version = 0;
	
	static Image logoImage, bgImage;

	static void initGame(MIDlet mid, Display display, Displayable displayable)
	{
        gameState = new GameState();
        int[] pageColors = new int[]{0xffffff,0xffffff,0xffff00,0x00ff00,0x0000ff};
        if(mode == MODE_LEGACY)
        {
        }

		// In MODE_DEMO nothing is loaded, so configStrings, flags, session and the image stay
		// unset.
		if(mode != MODE_DEMO)
		{
			logoImage = loadDataAndImage(dataPath);
            System.out.println("ddddddddddddddddddddddddddddddd");
			// A flag byte of zero turns the option on; any other value turns it off.
			if(flags[0] == 0)
				musicOn = true;
			else
				musicOn = false;
			
			if(flags[1] == 0)
				soundOn = true;
			else
				soundOn = false;

			// In MODE_LEGACY the URL comes from the application property instead of from the first
			// string.
			if(mode != MODE_LEGACY)
				gameUrl = configStrings[0];
			else
				gameUrl = mid.getAppProperty("QQGameUrl");
			
			servicePhone = configStrings[3];
			// Integer.parseInt throws NumberFormatException on a non-numeric or null string, both
			// here and for the three rewards below, and initGame does not catch it.
			maxLevel = Integer.parseInt(configStrings[4]);
			
			session = new GameSession();
			session.start(mid, channelCode, productId, gameId+".smc2", 
					 gameId+".smt2", servicePhone, soundOn, maxLevel, 
					defaultColor, GameContext.screenWidth, GameContext.screenHeight);
			session.setBackground(0xffffff);
			
			if(session.isReady())
			{
			}
			
			// Labels and values are joined with #r markers. Strings 2, 3 and 8 supply the
			// publisher, the phone and the mail address.
			aboutText = "游戏名称：#r"+gameName+"#r代理发行：#r"+configStrings[2]+
				"#r内容提供：#r示例游戏工作室#r客服电话："+configStrings[3]+"#r客服邮箱："+configStrings[8];
			rewardA = Integer.parseInt(configStrings[5]);
			rewardB = Integer.parseInt(configStrings[6]);
			rewardC = Integer.parseInt(configStrings[7]);
		}
	}

	static Image loadDataAndImage(String path)
	{
		DataInputStream is;
		Image img = null;
		byte[] buf;
		byte[] buf2;
		short len;
		int i;
		int idx = 9;

		// configStrings and flags are allocated before the read, so after a failure flags stay
		// zero and any unread strings stay null.
		configStrings = new String[idx];
		flags = new byte[2];

		Object obj = new Object();
		try
		{
			is = new DataInputStream(obj.getClass().getResourceAsStream(path));

			buf = new byte[1];  //读取两个flag信息
			is.readFully(buf);
			flags[0] = buf[0];
			is.readFully(buf);
			flags[1] = buf[0];

			buf = new byte[2];
			for (i = 0; i < idx; i++)
			{
				// 读长度
				is.readFully(buf);
				// Each string is stored as a two-byte little-endian length followed by that many
				// bytes.
				len = readShort(buf);
				// 读内容
				buf2 = new byte[len];
				is.readFully(buf2);
				configStrings[i] = readString(buf2);
				System.out.println("data="+configStrings[i]);
			}

			// 关于图片长度
			is.readFully(buf);
			len = readShort(buf);
			// A zero length means the resource carries no image, and null is returned.
			if (len != 0)
			{
				buf = new byte[len];
				is.readFully(buf);
				img = Image.createImage(buf, 0, buf.length);
			}

			is.close();
			is = null;
			buf = null;
			obj = null;
			System.gc();

		}
		catch (Exception e)
		{
			// Any failure, including a missing resource or a short file, is only logged; the
			// fields keep whatever was read up to that point.
			System.out.println("LoadData:" + e.toString());
            e.printStackTrace();
		}

		return img;
	}

	public static void loadConfig(String path)
	{
		DataInputStream is;
		int count2 = 0;
		byte[] buf;
		byte[] buf2;
		short len;
		int count = 0;
		int i2 = 0;
		Object obj = new Object();
		try
		{
			is = new DataInputStream(obj.getClass().getResourceAsStream(path));

			buf = new byte[2];
			is.readFully(buf);
			// Unlike loadDataAndImage, this format starts with its own string count and has no
			// flags or image.
			count = readShort(buf);
			configStrings = new String[count];

			for (int i = 0; i < count; i++)
			{
				// 读长度
				is.readFully(buf);
				len = readShort(buf);

				// 读内容
				buf2 = new byte[len];

				is.readFully(buf2);
				configStrings[i2] = readString(buf2);
				System.out.println("data[i]="+configStrings[i2]);
				i2++;
			}
			is.close();
			is = null;
			buf = null;
			obj = null;
			System.gc();

		}
		catch (Exception e)
        {
        	System.out.println("LoadData:" + e.toString());
            e.printStackTrace();

        }

	}

	static void reset()
	{
	}
	
    public static short readShort(byte[] buf)
    {
        short r = 0;
        // The value is little-endian: buf {0x10, 0x01} gives 0x0110 = 272. A high byte of 0x80 or
        // more gives a negative short, which makes the callers' byte array allocation throw.
        r = (short) ((buf[0] & 0xff) | ((buf[1] & 0xff) << 8));
        return r;
    }
    
    public static String readString(byte[] buf)
    {
        String s = "";
        try
        {
            // Surrounding whitespace is trimmed; on a decoding failure the empty string is
            // returned.
            s = new String(buf, "UTF-8").trim();
        }
        catch (Exception e)
        {
            System.out.println("getString:" + e.toString());
        }
        return s;
    }

	static void drawStatus(DrawCanvas g, int ms, boolean drawBgBlack)
	{
		int y;
		// 状态文字
		g.setColor(0);
		g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
		g.setColor(0xffffff);
		y = 10;
		// Paints the whole screen black, then draws the HUD at (10, 10). A page indicator such as
		// "2 / 5" follows 30 pixels above the bottom, but only when there is more than one page.
		gameState.drawHud(g, 10, y);
		
		// 页码
		if (gameState.getTotalPages() > 1)
				g.drawString("" + gameState.getCurrentPage() + " / " + gameState.getTotalPages()
						, GameContext.centerX, GameContext.screenHeight - 30, 17);
		
		// The sprite is drawn last, over the full screen area.
		GameStateMachine.drawSprite(g, (byte)0, (byte)8, 0, 0, GameContext.screenWidth, GameContext.screenHeight);

	}

}
