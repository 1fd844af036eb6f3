/*
 * Stand-in for the callback interface of the community and score server's client SDK, an
 * outside service that cannot be had here. MBoxClient (the stand-in in stubs/) answers every
 * request through it; ForumSession implements it.
 */
package com.tencent.mbox.cp;

public interface InfoListener {
    /**
     * type: 3 upload, 7 user, 8 opponent, 9 players, 12 rank (the types ForumSession handles).
     */
    void notify(int type, ResponseInfo info);
}
