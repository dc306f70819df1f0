/*
 * Stand-in for the maker's native library, which can't be had here. jniComCall("3", data)
 * encrypts data as util.SignUtil.encrypt does (URL-encoded); no other call is made.
 */
package com.sdk.com;

import util.SignUtil;

public class ComAppEnv {
    private static final ComAppEnv instance = new ComAppEnv();

    public static ComAppEnv getAppEnv() {
        return instance;
    }

    public String jniComCall(String type, String data) {
        if (!"3".equals(type)) {
            throw new UnsupportedOperationException("call " + type);
        }
        return SignUtil.encrypt(data);
    }
}
