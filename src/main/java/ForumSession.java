/*
 * Wraps an MBox client for the game's online features and receives its results as the client's
 * InfoListener. Each request method clears responded, stamps the request time and sets a
 * ten-second timeout before calling the client. notify later sets resultState and answer, may
 * refresh the cached user, opponent or player data, and then sets responded. Callers poll
 * isResponded, getResultState and isTimedOut after a request, then read the cached data or
 * getAnswer. After reset the client field is null, so the request methods can no longer be used on
 * this object.
 */
import com.tencent.mbox.MBoxClient;
import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.OppUserInfo;
import com.tencent.mbox.cp.PlayerInfo;
import com.tencent.mbox.cp.ResponseInfo;
import com.tencent.mbox.cp.UserInfo;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class ForumSession implements InfoListener {

	/**
	 * Created in the constructor and set to null by reset.
	 */
	private MBoxClient client;

	UserInfo userInfo;
	OppUserInfo oppUserInfo;
	/**
	 * Filled when notify handles type 9; joinChallenge, giveUpChallenge and getPlayerInfo index
	 * it, so a player list must have arrived first.
	 */
	PlayerInfo[] playersInfo;

	/**
	 * Cleared by every request method and set at the end of every notify call.
	 */
	private boolean responded = false;
	private long lastRequestTime = 0;
	/**
	 * Set to 10000 ms by each request; isTimedOut may extend the window to 120000 ms.
	 */
	private long timeoutMillis = 0;

	public static byte ACTION_REFRESH_USER     = 10;
	public static byte ACTION_REFRESH_PLAYERS  = 12;
	public static byte ACTION_REQUEST_RANK     = 16;
	public static byte ACTION_GIVE_UP          = 20;
	public static byte ACTION_REFRESH_OPP      = 17;

	/**
	 * Starts as RESULT_OK; notify first sets it to -1, which matches no result constant and stays
	 * for any type it does not handle.
	 */
	private byte resultState = 0;
	public static byte RESULT_OK      = 0;
	public static byte RESULT_FAIL    = 1;
	public static byte RESULT_PENDING = 2;

	private String name="";
	  
	private String uploadDescription="";
	// The last answer as the menu's online page shows it: the server's message (on a failure, why it
	// failed), or for a rank list one "name score" line per record.
	private String answer = "";
	/**
	 * 投稿接口的排行榜板数据置换成数组，方便在论坛客户端使用
	 * [][0]为玩家名称
	 * [][1]为对应分数
	 */
	private String [][] rankTable;
	
	
	public ForumSession(MIDlet midlet, Display display, Displayable displayable, int adid, int mAppKey,
			int packageCount, int packageSize, int style, int style2) {
		// Passes this object as the listener, so the client's results arrive in notify.
		client = new MBoxClient(midlet, display, displayable, this, packageCount, packageSize,-6 ,-7,style, style2, "");
	}

	public void reset() {
		client = null;
		userInfo = null;
		oppUserInfo = null;
		if (playersInfo != null) {
			for (int i=0; i<playersInfo.length; ++i) {
				if (playersInfo[i] != null) {
					playersInfo[i] = null;
				}
			}
			playersInfo = null;
		}
	}

	private void refreshUserInfo() {
		// Copies the client's current user data into the cache; called from notify once type 7
		// succeeds.
		userInfo = client.getUserInfo();
	}

	private void refreshOppUserInfo() {
		oppUserInfo = client.getOppUserInfo();
	}

	private void refreshPlayersInfo() {
		playersInfo = client.getPlayersInfo();
	}

	public void requestUserInfo() {
		this.responded=false;
		this.lastRequestTime=System.currentTimeMillis();
		this.timeoutMillis=10000L;
		// The cached userInfo is only updated when notify handles a successful type 7.
		client.getUserInfo();
	}

	public void requestOppUserInfo() {
		this.responded=false;
		this.lastRequestTime=System.currentTimeMillis();
		this.timeoutMillis=10000L;
		client.getOppUserInfo();
	}

	public void requestPlayerInfo(int sortType, int nStartIndex, int returnCount) {
		this.responded=false;
		this.lastRequestTime=System.currentTimeMillis();
		this.timeoutMillis=10000L;
		// The result arrives in notify as type 9, which refreshes playersInfo.
		client.requestPlayerInfo(sortType, nStartIndex, returnCount);
	}

	public void joinChallenge(int idx, String challengeTip) {
		this.responded=false;
		this.lastRequestTime=System.currentTimeMillis();
		this.timeoutMillis=10000L;
		// idx must be a valid index into the player list loaded earlier.
		client.joinChallenge(playersInfo[idx].uid, challengeTip,
				playersInfo[idx].score);
	}

	public void giveUpChallenge(int idx) {
		// 发起放弃挑战的请求
		this.responded=false;
		this.lastRequestTime=System.currentTimeMillis();
		this.timeoutMillis=10000L;
		client.giveupChallenge(playersInfo[idx].uid);
	}

	public void uploadUserData(int score, String roleName, int lv, int job, String provinceName, String cityName, String isFatGuy) {
		// 投稿玩家信息和玩家成就信息和玩家id和玩家能力值
		this.responded=false;
		this.lastRequestTime=System.currentTimeMillis();
		this.timeoutMillis=10000L;
		client.uploadUserData(score, roleName, lv, job, provinceName, cityName, isFatGuy);
	}

	public void requestRankData(int sposition) {
		// 请求排行榜数据
		this.responded=false;
		this.lastRequestTime=System.currentTimeMillis();
		this.timeoutMillis=10000L;
		// Only 1, 2 and 3 send a request, e.g. 2 sends 2002; any other value sends nothing but
		// still clears responded, so the caller waits until isTimedOut.
		if(sposition==1)
		client.requestData(2003);
		else if(sposition==2)
		client.requestData(2002);
		else if(sposition==3)
			client.requestData(2005);
	}
	//////////////////////////////////////////////
	//返回数据的处理都在这，要先判断程序需处理哪种接口的哪种数据
	public void notify(int aType, ResponseInfo info) {
		System.out.println("aType:"+aType);
		resultState = -1;
		// Every type starts with the server's message as answer; only a successful rank result
		// rewrites it.
		answer = info.getMessage();
		if (aType == 12) {
			// 开始请求服务器的结果
			System.out.println("排行榜信息");
			int result = info.getCode();
			System.out.println("result:====="+result);
			if (result == 0) {
				// The opponent data is refreshed here only if no response has arrived since the
				// last request.
				if (!responded) {
					refreshOppUserInfo();
				}
				resultState = RESULT_OK;
				// For "Ann|120|#rBob|95|#r" the table becomes {Ann,120},{Bob,95} and answer
				// becomes "Ann#t120#rBob#t95#r"; a message ending in "null" leaves the table null
				// and answer empty.
				parseRankTable(answer);
				answer = "";
				for (int i = 0; rankTable != null && i < rankTable.length; ++i) {
					answer += rankTable[i][0] + "#t" + rankTable[i][1] + "#r";
				}
			} else {
				resultState = RESULT_FAIL;
			}
		} else if (aType == 7) {
			// 获取玩家的结果
			int result = info.getCode();
			if(result==0){
				// A successful user result also sends a further data request before the cache is
				// refreshed.
				client.requestData(1001);
				refreshUserInfo();
				resultState = RESULT_OK;
			}else{
				resultState = RESULT_FAIL;
			}
			
		} else if (aType == 8) {
			// 获取对手的结果
			int result = info.getCode();
			if(result==0){
				refreshOppUserInfo();
				resultState = RESULT_OK;
			}else{
				resultState = RESULT_FAIL;
			}
		} else if (aType == 9) {
			// 获取排行榜玩家的结果
			int result = info.getCode();
			if(result==0){
				refreshPlayersInfo();
				resultState = RESULT_OK;
			}else{
				resultState = RESULT_FAIL;
			}
		} else if (aType == 3) {
			// 投稿是否成功
			int result = info.getCode();
			if(result==0){
				// Kept separately from answer so it can be read after later responses.
				uploadDescription=info.getMessage();
				System.out.println("UploadScoreGateDescription:====="+uploadDescription);
				resultState = RESULT_OK;
			}else{
				resultState = RESULT_FAIL;
			}
		}

		// Set even for types no branch handles, with resultState left at -1.
		responded = true;
	}

	public void handleAction(int userId) {
		if (!client.isInForum()) {
			// Opens the forum only when it is not already open.
			client.startMBox(1, userId);
		}
	}

	public boolean isInForum() {
		return client.isInForum();
	}

	public boolean isResponded() {
		return responded;
	}

	public int getResultState() {
		return resultState;
	}

	public boolean isTimedOut() {
		System.out.println("werrwerwerqwqwqwewe");
		// With a request at time t and the forum closed, this returns true once more than 10000 ms
		// have passed; while the forum is open the clock restarts with a 120 s window, so time
		// spent there never counts as a timeout.
		if (System.currentTimeMillis() - lastRequestTime > timeoutMillis) {
			if (!client.isInForum()) {
				return true;
			} else {
				lastRequestTime = System.currentTimeMillis();
				timeoutMillis = 120000L;
			}
		}
		return false;
	}

	// 得到用户信息
	public UserInfo getUserInfo() {
		return userInfo;
	}

	// 得到对手信息
	public OppUserInfo getOppUserInfo() {
		return oppUserInfo;
	}

	// 得到排行榜玩家信息
	public PlayerInfo getPlayerInfo(int index) {
		// No bounds check; index must be below the length of the last player list.
		return playersInfo[index];
	}
        
        public String getName(){
            return name;
        }
	
	/**
	 * 请求排行榜列表后，得到的是一个字符串，该方法将其解析成二维数组
	 * */
	public void parseRankTable(String localData)
	{
		if(rankTable!=null)
		{
			for(int i=0; i<rankTable.length; ++i)
			{
				if(rankTable[i]!=null)
				{
					rankTable[i]=null;
				}
			}
			rankTable=null;
		}
		// An answer ending in "null" in any letter case leaves rankTable null.
		if(!localData.toLowerCase().endsWith("null"))
		{
			
			int line=0;
			int position=0;
			// Counts records by stepping over '#' characters until position passes length-2;
			// the scan stops when no further '#' is found.
			while(position<localData.length()-2)
			{
				// The search starts at position + 1, so a '#' at index 0 is never counted; each
				// '#' found is one record.
				position=localData.indexOf('#',position+1);
				if(position<0)
				{
					break;
				}
				line++;
			}
			rankTable=new String[line][2];
			for(int j=0; j<rankTable.length; ++j)
			{
				int r=localData.indexOf('|');
				rankTable[j][0]=localData.substring(0,r); //玩家姓名或ID
				localData=localData.substring(r+1,localData.length());
				r=localData.indexOf('|');
				rankTable[j][1]=localData.substring(0,r);//分数
				// Skips the second '|' and the two characters after it, which is where the next
				// record's name begins.
				localData=localData.substring(r+3,localData.length());
			}
		}
	}
	public String[][] getRankTable(){
		return rankTable;
	}
	public String getUploadDescription(){
		return uploadDescription;
	}
	public String getAnswer(){
		return answer;
	}
}
