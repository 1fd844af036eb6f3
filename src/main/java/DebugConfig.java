/*
 * Reads a binary debug configuration at startup into static fields that the rest of the game
 * reads, then hands control to the game screen. loadDebugConfig reads a run-state byte and a
 * game-type byte, then a record whose layout depends on the run state. It then calls startGame or
 * enterMenu, and only after that reads six display-toggle bytes. Reading is strictly sequential,
 * so the order of reads must match the file layout byte for byte. Fields the chosen layout does
 * not read keep their initializer values.
 */
import java.io.IOException;

import app.font.ResourceReader;

public class DebugConfig {

	// 配置信息索引
	static final byte MAX_CONFIG_INDEX                     = 15;
	
	/**
	 * Run-state codes are matched against the first byte of the file; 0 to 4 also index
	 * runStateNames directly, so the codes and that array's order must stay aligned.
	 */
	static final byte RUN_STATE_SCENE						=0;			//场景运行
	static final byte RUN_STATE_SCRIPT					  =1;			//脚本运行
	
	//游戏类型
	static final byte GAME_TYPE_ARPG                    = 0;  		//ARPG
	/**
	 * Game-type codes index gameTypeNames, which also has names for codes 2 and 3 that have no
	 * constant here.
	 */
	static final byte GAME_TYPE_ACT_SINGLE                     = 1;  		//ACT横板单线
	
	//运行状态
	static final byte RUN_STATE_MAIN_UI                      = 2;         // 主角面UI运行
	static final byte RUN_STATE_UI                      = 3;         // UI运行
	static final byte RUN_STATE_ANIMATION             = 4;  		  //动画运行
	
	/**
	 * The animation layout reads none of sceneId, conditionId, mainRoleLayer or mainRoleIndex, so
	 * they keep these defaults in that state.
	 */
	public static byte mainRoleLayer = 2;
	public static short mainRoleIndex = 0;
	/**
	 * -1 matches no run-state code, so it marks the state before loadDebugConfig has run.
	 */
	public static byte runState = -1;
	public static short sceneId = 0;
	public static byte conditionId = 0;
	public static byte gameType = 0;
	/**
	 * Replaced only in the animation state.
	 */
	public static String cartoonFileName = "cartoon.dat";
	public static String scriptName = "scripttest";
	public static String scriptSegmentName = "scripttest";
	
	/**
	 * The main UI names are replaced only in the main UI state, and the two game UI names only in
	 * the UI state.
	 */
	public static String mainUiFileName = "ui.dat";		    //主界面UI文件
	public static String mainUiControlFileName = "uiControl.dat";		//主界面UI控制文件
	public static String gameUiFileName = "ui.dat";		    //游戏UI文件
	public static String gameUiControlFileName = "uiControl.dat";		//游戏UI控制文件
	
	/**
	 * Read as a four-byte int in both UI layouts.
	 */
	public static int uiIndex = 0;
	
	/**
	 * Set only after every byte has been read, so it stays false if any read throws.
	 */
	public static boolean configLoaded = false;
	
	public static boolean showSpiritCollisionBox = false; // 是否显示精灵碰撞块
	public static boolean showPatrolFrame = false; // 是否显示巡逻框
	public static boolean showWarnRange = false; // 是否显示警戒范围
	public static boolean showNpcName = false; // 是否显示NPC名称
	public static boolean showMonsterName = false; // 是否显示怪物名称
	public static boolean showMapCollisionBox = false; // 是否显示地图碰撞块
	
	private static final String[] runStateNames = new String[]{"场景运行","脚本运行","主角面UI运行","UI运行","动画运行"};
	private final static String[] gameTypeNames =new String[]{"ARPG", "ACT横板单线", "RPG", "ACT横板多线"};
	
	/**
	 * Any IOException from the reader propagates to the caller, and fields assigned before the
	 * failing read keep their new values.
	 */
	public static void loadDebugConfig(final GameScreen gameScreen) throws IOException {
		
		ResourceReader reader = new ResourceReader();
		reader.open("/gd/debug.dat");
		
		// The byte is used unchanged as an array index in the next line.
		runState = reader.readByte();
		System.out.println("debug========================运行状态:"+runStateNames[runState]);
		gameType = reader.readByte();
		System.out.println("debug========================游戏类型:"+gameTypeNames[gameType]);
		
		if(runState == RUN_STATE_SCENE){
			//场景运行
			sceneId = reader.readUnsignedShort();
			System.out.println("debug========================场景:"+sceneId);
			// Scene layout after the two header bytes: two bytes of scene, one of condition, one
			// of layer and two of role index; with the six toggles that makes 2 + 6 + 6 = 14 bytes
			// in all.
			conditionId = reader.readByte();
			
			System.out.println("debug========================条件:"+conditionId);
			mainRoleLayer = reader.readByte();
			System.out.println("debug========================主角层:"+mainRoleLayer);
			mainRoleIndex = reader.readUnsignedShort();
			System.out.println("debug========================主角索引:"+mainRoleIndex);
			// The screen starts before the toggles are read, so anything it reads from the show
			// fields during this call still has the earlier values.
			gameScreen.startGame();
		} else if(runState == RUN_STATE_SCRIPT){
			//脚本运行
			sceneId = reader.readUnsignedShort();
			System.out.println("debug========================场景:"+sceneId);
			conditionId = reader.readByte();
			System.out.println("debug========================条件:"+conditionId);
			mainRoleLayer = reader.readByte();
			System.out.println("debug========================主角层:"+mainRoleLayer);
			mainRoleIndex = reader.readUnsignedShort();
			System.out.println("debug========================主角索引:"+mainRoleIndex);
			// The script layout is the scene layout followed by two strings read by
			// readLengthString.
			scriptName = reader.readLengthString();
			System.out.println("debug========================脚本名:"+scriptName);
			scriptSegmentName = reader.readLengthString();
			System.out.println("debug========================脚本段名:"+scriptSegmentName);
			gameScreen.startGame();
		}else if(runState == RUN_STATE_MAIN_UI ){
			//主界面UI运行
			sceneId = reader.readUnsignedShort();
			System.out.println("debug========================场景:"+sceneId);
			conditionId = reader.readByte();
			System.out.println("debug========================条件:"+conditionId);
			mainRoleLayer = reader.readByte();
			System.out.println("debug========================主角层:"+mainRoleLayer);
			mainRoleIndex = reader.readUnsignedShort();
			System.out.println("debug========================主角索引:"+mainRoleIndex);
			// Both UI layouts add this int after the scene fields, followed by two file names.
			uiIndex=reader.readInt();
			System.out.println("debug========================UI索引:"+uiIndex);
			
			mainUiFileName=reader.readLengthString();
			System.out.println("debug========================主界面UI文件名:"+mainUiFileName);
			mainUiControlFileName=reader.readLengthString();
			System.out.println("debug========================主界面UI控制文件名:"+mainUiControlFileName);
			// Main UI and animation states go through enterMenu; scene, script and game UI states go
			// through startGame.
			gameScreen.enterMenu();
		}else if(runState == RUN_STATE_UI ){
			//UI运行
			sceneId = reader.readUnsignedShort();
			System.out.println("debug========================场景:"+sceneId);
			conditionId = reader.readByte();
			System.out.println("debug========================条件:"+conditionId);
			mainRoleLayer = reader.readByte();
			System.out.println("debug========================主角层:"+mainRoleLayer);
			mainRoleIndex = reader.readUnsignedShort();
			System.out.println("debug========================主角索引:"+mainRoleIndex);
			uiIndex=reader.readInt();
			System.out.println("debug========================UI索引:"+uiIndex);
			
			gameUiFileName=reader.readLengthString();
			System.out.println("debug========================游戏UI文件名:"+gameUiFileName);
			gameUiControlFileName=reader.readLengthString();
			System.out.println("debug========================游戏UI控制文件名:"+gameUiControlFileName);
			
			gameScreen.startGame();
		} else if(runState == RUN_STATE_ANIMATION ){
			//动画运行
			cartoonFileName=reader.readLengthString();
			System.out.println("debug========================动画文件名:"+cartoonFileName);
			gameScreen.enterMenu();
		}
		
		// 是否显示精灵碰撞块
		showSpiritCollisionBox = isEnabled(reader.readByte());
		System.out.println("debug========================是否显示精灵碰撞块:"+showSpiritCollisionBox);
		
		// 是否显示巡逻框
		showPatrolFrame = isEnabled(reader.readByte());
		System.out.println("debug========================是否显示巡逻框:"+showPatrolFrame);
		
		// 是否显示警戒范围
		showWarnRange = isEnabled(reader.readByte());
		System.out.println("debug========================是否显示警戒范围:"+showWarnRange);
		
		// 是否显示NPC名称
		showNpcName = isEnabled(reader.readByte());
		System.out.println("debug========================是否NPC名称:"+showNpcName);
		
		// 是否显示怪物名称
		showMonsterName = isEnabled(reader.readByte());
		System.out.println("debug========================是否显示怪物名称:"+showMonsterName);
		
		// 是否显示地图碰撞块
		showMapCollisionBox = isEnabled(reader.readByte());
		System.out.println("debug========================是否显示地图碰撞块:"+showMapCollisionBox);
		
		// Marks the load complete for readers of the static fields.
		configLoaded = true;
		reader.close();
		reader = null;
	}
	
	/**
	 * Any nonzero byte counts as on, so 1, 2 and -1 all give true and only 0 gives false.
	 */
	static boolean isEnabled(final byte flag) {
		return flag != 0;
	}
	
}
