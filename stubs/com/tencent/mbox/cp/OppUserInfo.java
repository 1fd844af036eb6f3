/*
 * Stand-in for the challenge opponent's record of the community and score server's client SDK,
 * an outside service that cannot be had here. The stand-in serves no challenges, so none is ever
 * made; the callers use no member of it.
 */
package com.tencent.mbox.cp;

public class OppUserInfo {
}
