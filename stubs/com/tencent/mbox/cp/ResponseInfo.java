/*
 * Stand-in for the reply object of the community and score server's client SDK, an outside
 * service that cannot be had here. Code 0 means the request was served; any other code means
 * it failed, and the message then says why.
 */
package com.tencent.mbox.cp;

public class ResponseInfo {
    private int code;
    private String message;

    public ResponseInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
