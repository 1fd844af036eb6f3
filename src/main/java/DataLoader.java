/*
 * Reads a packed resource made of two flag bytes, nine length-prefixed UTF-8 strings and an
 * optional image, and stores the results in static fields that the rest of the program reads. init
 * must run before any of those fields are used: it calls loadData, turns the flag bytes and
 * strings into options, a url, a phone number, numeric limits and an intro text, and builds the
 * session object. loadStrings reads a different layout, a count followed by that many strings,
 * into the same info array. drawPage paints the shared pager onto a cleared screen.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class DataLoader 
{
	static x screen ;
	static k session; 
	static a.b.h.a.a_2 pager;
	
	static String codeA = "025";
	static String codeB = "N73";
	static String fileBase = "HXWJ";
	static String dataPath = "/sms.dat";
	static String gameName = "核心危机2零点行动";
	/**
	 * Any value other than MODE_OFF makes init read the data resource; MODE_REMOTE also makes url
	 * come from an application property instead of info[0].
	 */
	static byte mode = 1;
	
	final static byte MODE_OFF = 0;
	final static byte MODE_LOCAL = 1;
	final static byte MODE_REMOTE = 2;
	
	static boolean optionA = false;
	static boolean optionB = false;
	static String servicePhone = "";
	/**
	 * Holds nine entries after loadData, or as many as the file's count after loadStrings; init
	 * reads indices 0 and 2 to 8.
	 */
	static String info[];
	
	static String url;
	static String introText = "";
    static int param = 0;
    static int limit1 = 0;
	static int limit2 = 0;
	static int limit3 = 0;
    static int level = k.l;
	/**
	 * The first two bytes of the resource; a zero byte switches the matching option on.
	 */
	static byte[] flags;
	static byte state = 0;
	static Image splash;
	static Image icon;
	
    static void init(MIDlet m ,Display d,Displayable next) 
    {
    	pager = new a.b.h.a.a_2();
    	int colors[] = new int[]{0xffffff,0xffffff,0xffff00,0x00ff00,0x0000ff};
		
    	screen = new x(m, d, next, 
    			-6,
    			-7,
    			a.b.d.i.af,
    			a.b.d.i.u,
    			25,
    			122);
    	if(DataLoader.mode == DataLoader.MODE_REMOTE)
    	{
    	}
    	
    	if(DataLoader.mode != DataLoader.MODE_OFF)
    	{

    		// Must run before the reads below, because loadData allocates flags and info. If
    		// reading stops early, the entries it did not reach stay zero or null, and parseInt
    		// below then throws.
    		splash = loadData(dataPath);
    		
    		// Inverted sense: flags[0] == 0 gives optionA true, and any nonzero byte gives false.
    		if(DataLoader.flags[0] == 0)
    		{
    			DataLoader.optionA = true;
    		}
    		else
    		{
    			DataLoader.optionA = false;
    		}
    		if(DataLoader.flags[1] == 0)
    		{
    			DataLoader.optionB = true;
    		}
    		else
    		{
    			DataLoader.optionB = false;
    		}
    		if(DataLoader.mode != MODE_REMOTE)
    		{
        		DataLoader.url = info[0];
    		}
    		else
    		{
        		DataLoader.url = m.getAppProperty("QQGameUrl");
    		}
    		
    		// info[3] serves as the phone number here and appears again in the intro text.
    		DataLoader.servicePhone = info[3];
    		
    		DataLoader.param = Integer.parseInt(info[4]);
    		
    		session = new k();
    		session.a(m, codeA, codeB, fileBase+".smc2", fileBase+".smt2", servicePhone, optionB, param, level, a.b.d.i.af, a.b.d.i.u);
    		session.for_(0xFFFFFF);
    		if(session.try__2())
    		{

    		}
    		// Uses "#r" between each label and value, built from info[2], info[3] and info[8].
    		introText = "游戏名称：#r"+gameName+"#r代理发行：#r"+info[2]+
    			"#r内容提供：#r示例工作室"+
                "#r客服电话："+info[3]+
                "#r客服邮箱："+info[8];
    		
			// Each limit must be a decimal integer string, or parseInt throws.
			limit1 = Integer.parseInt(info[5]);
			limit2 = Integer.parseInt(info[6]);
			limit3 = Integer.parseInt(info[7]);
    	}
	}
    
    
	/**
	 * The stream is read in order: flag bytes, nine strings and an image length. For example, the
	 * bytes 03 00 followed by three bytes give one string of length 3. A final length of 0 means
	 * there is no image, and null is returned. Any exception is printed and also yields null.
	 */
	static Image loadData(String path)
    {
        byte tmp[] = null;
        byte tmp2[] = null;
        Image result = null;
        Object owner = null;
        int num= 9;
        
        DataLoader.info = new String[num];
        DataLoader.flags = new byte[2];
        
        owner = new Object();
        
        try 
        {
        	DataInputStream is = new DataInputStream(owner.getClass().getResourceAsStream(path));
        	byte n1[] = new byte[1];
            is.readFully(n1);
            DataLoader.flags[0] = n1[0];
            
        	is.readFully(n1);
        	DataLoader.flags[1] = n1[0];
        	
        	
            byte s[] ;
            byte len[];
            for(int i = 0; i < num; i++)
            {
            	len = new byte[2];
            	is.readFully(len);
            	s = new byte[readShort(len)];
            	is.readFully(s);
            	DataLoader.info[i] = decodeString(s);
            	System.out.println("data="+DataLoader.info[i]);
            }
            len = new byte[2];
            is.readFully(len);
            // Read as a signed short, so an image larger than 32767 bytes gives a negative size,
            // and the array allocation throws into the catch below.
            short size = readShort(len);
            if(size != 0)
            {
                tmp = new byte[size];
        		is.readFully(tmp);
        		result = Image.createImage(tmp, 0, tmp.length);
            }
        
        	is.close();
        	tmp = null;
        	tmp2 = null;
        	System.gc();
        }
        catch(Exception e)
        {
            System.out.println("LoadData:" + e.toString());
            e.printStackTrace();
        }
        
        return result;

    }
	
	   /**
	    * Replaces info with an array sized by the leading 16-bit count, then fills it with
	    * length-prefixed strings in file order.
	    */
	   public static void loadStrings(String path)
	    {
	        byte tmp[] = null;
	        byte tmp2[] = null;
	       
	        Object owner = null;
	        int i = 0;
	        short numStrings = 0;
	        
	        owner = new Object();
	        
	        try 
	        {
	            DataInputStream is = new DataInputStream(owner.getClass().getResourceAsStream(path));
	            byte s[] ;
	            byte len[];
	            
	        	len = new byte[2];
	        	is.readFully(len);
	        	numStrings = readShort(len);
	        	DataLoader.info = new String[numStrings];
	        	

	        	
	        	for(int j = 0; j < numStrings; j++)
	            {
	            	len = new byte[2];
	            	is.readFully(len);
	            	s = new byte[readShort(len)];
	            	is.readFully(s);
	            	// i advances in step with j, so entry j gets the j-th string.
	            	DataLoader.info[i] = decodeString(s);
	            	System.out.println("data[i]="+DataLoader.info[i]);
	            	i++;
	            }
	        	is.close();
	        	tmp = null;
	        	tmp2 = null;
	        	System.gc();
	        }
	        catch(Exception e)
	        {
	            System.out.println("LoadData:" + e.toString());
	            e.printStackTrace();
	        }
	    }
	
	static void reset()
	{
		
	}
    // Little-endian 16-bit value
    public static short readShort(byte buf[])
    {
        // The masks stop bytes such as 0xFF from sign-extending. For example, {0x34, 0x12} gives
        // 0x1234, and {0x00, 0x80} gives a negative short.
        return (short)((short)(buf[0] & 0xFF) | (short)((buf[1] & 0xFF) << 8));
    }

    public static String decodeString(byte buf[])
    {
        String s = "";
        try
        {
        	// Padding whitespace is trimmed; on a decoding error the empty string is returned.
        	s = new String(buf ,  "UTF-8" );
        	s = s.trim();
        }
        catch(Exception e)
        {
            System.out.println("getString:" + e.toString());
        }
        return s;
    }
    
    /**
     * Fills the full logical area with black, draws the pager in white at (10,10), and adds a
     * counter built from two pager values only when for__2 exceeds 1.
     */
    static void drawPage(a.b.g.a_2 renderer,int cur,boolean bg)
    {
        renderer.a(0);
        renderer.a(0, 0, a.b.d.i.af, a.b.d.i.u);
        
        renderer.a(0xffffff);
        pager.a(renderer, 10, 10);

        if(pager.for__2() > 1)
        {
            // Anchor 17 is Graphics.HCENTER|Graphics.TOP, so the counter is centred on T, 30
            // pixels above the bottom.
            renderer.a(new StringBuffer().append(pager.try_()).append(" / ").append(pager.for__2()).toString(), a.b.d.i.T, a.b.d.i.u-30, 17);
        }
        
        
        f.a(renderer, (byte) 0, (byte) 8, 0, 0, a.b.d.i.af, a.b.d.i.u);
    }
}
