/*
 * Stand-in for one entry of the player list of the community and score server's client SDK, an
 * outside service that cannot be had here. In the stand-in each entry is one uploaded score: uid
 * is the role name it was uploaded with, score the uploaded score.
 */
package com.tencent.mbox.cp;

public class PlayerInfo {
    public String uid;
    public int score;
}
