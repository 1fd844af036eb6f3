/*
 * Stand-in for the client of the community and score server's SDK (MBoxClient), an outside
 * service that cannot be had here. It opens no network connection and has no community screens.
 * Uploaded scores are kept in memory for the life of this object, and rank and players requests
 * answer from them. A request it cannot serve answers with a failure code. Every answer goes to
 * InfoListener.notify(type, ResponseInfo) at once, on the caller's thread, with the types
 * ForumSession handles: 3 upload, 7 user, 8 opponent, 9 players, 12 rank.
 */
package com.tencent.mbox;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.OppUserInfo;
import com.tencent.mbox.cp.PlayerInfo;
import com.tencent.mbox.cp.ResponseInfo;
import com.tencent.mbox.cp.UserInfo;

public class MBoxClient {
    private static final int OK = 0;
    private static final int FAIL = -1;

    private InfoListener listener;
    // The uploads, each a PlayerInfo, highest score first; equal scores keep upload order.
    private Vector uploads = new Vector();
    private PlayerInfo[] playersInfo = new PlayerInfo[0];
    // Set while an answer is being delivered: ForumSession reads the user and opponent back with
    // the same calls it sends as requests, and a read-back is not a new request.
    private boolean replying = false;

    /**
     * The display, the screen to return to, the screen size, the soft keys and the last three
     * settings are for the SDK's own community screens, which the stand-in does not have.
     */
    public MBoxClient(MIDlet midlet, Display display, Displayable back, InfoListener listener, int width, int height,
            int leftSoftKey, int rightSoftKey, int style, int style2, String extra) {
        this.listener = listener;
    }

    /**
     * Sent as a request, it answers type 7 with a failure: the stand-in has no accounts. A
     * read-back during an answer returns null.
     */
    public UserInfo getUserInfo() {
        if (!replying) {
            reply(7, FAIL, "没有用户信息");
        }
        return null;
    }

    /**
     * Sent as a request, it answers type 8 with a failure: there is no challenge and so no
     * opponent. A read-back during an answer returns null.
     */
    public OppUserInfo getOppUserInfo() {
        if (!replying) {
            reply(8, FAIL, "没有对手信息");
        }
        return null;
    }

    // The list the last successful players request answered with.
    public PlayerInfo[] getPlayersInfo() {
        return playersInfo;
    }

    /**
     * Answers type 9 with the uploads from position startIndex on, at most count of them,
     * highest score first. The stand-in keeps only that one order, so sortType is not used. A
     * negative start or count fails.
     */
    public void requestPlayerInfo(int sortType, int startIndex, int count) {
        if (startIndex < 0 || count < 0) {
            reply(9, FAIL, "请求参数错误");
            return;
        }
        int end = Math.min(uploads.size(), startIndex + count);
        int size = Math.max(0, end - startIndex);
        playersInfo = new PlayerInfo[size];
        for (int i = 0; i < size; ++i) {
            playersInfo[i] = (PlayerInfo) uploads.elementAt(startIndex + i);
        }
        reply(9, OK, "");
    }

    // There are no other players to challenge, so both challenge calls answer type 8 with a failure.
    public void joinChallenge(String uid, String challengeTip, int score) {
        reply(8, FAIL, "不能发起挑战");
    }

    public void giveupChallenge(String uid) {
        reply(8, FAIL, "不能放弃挑战");
    }

    /**
     * Keeps the score under roleName and answers type 3 with the score's place among all
     * uploads. The other values are taken and not kept: nothing asks for them back.
     */
    public void uploadUserData(int score, String roleName, int level, int job, String provinceName, String cityName, String extra) {
        PlayerInfo entry = new PlayerInfo();
        entry.uid = roleName;
        entry.score = score;
        int place = 0;
        while (place < uploads.size() && ((PlayerInfo) uploads.elementAt(place)).score >= score) {
            ++place;
        }
        uploads.insertElementAt(entry, place);
        reply(3, OK, "上传成功，分数" + score + "，排名第" + (place + 1) + "，共" + uploads.size() + "个成绩");
    }

    /**
     * Codes 2002, 2003 and 2005 ask for a rank list; the stand-in keeps one list of uploads and
     * answers each of them type 12 with it, one "name|score|#" record per line, highest score
     * first. Any other code fails, also as type 12.
     */
    public void requestData(int code) {
        if (code != 2002 && code != 2003 && code != 2005) {
            reply(12, FAIL, "不支持的请求" + code);
            return;
        }
        StringBuffer list = new StringBuffer();
        for (int i = 0; i < uploads.size(); ++i) {
            PlayerInfo entry = (PlayerInfo) uploads.elementAt(i);
            list.append(entry.uid).append('|').append(entry.score).append("|#\n");
        }
        reply(12, OK, list.toString());
    }

    // The stand-in has no community screens, so it is never inside them.
    public boolean isInForum() {
        return false;
    }

    /**
     * Would open the SDK's community screens on the given page. The stand-in has none and leaves
     * the display as it is; ForumSession awaits no answer to this call, so none is sent.
     */
    public void startMBox(int mode, int page) {
        System.out.println("MBoxClient stand-in: no community screens (page " + page + ")");
    }

    private void reply(int type, int code, String message) {
        boolean outer = replying;
        replying = true;
        try {
            listener.notify(type, new ResponseInfo(code, message));
        } finally {
            replying = outer;
        }
    }
}
