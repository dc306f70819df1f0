/*
 * Carries the pay server's code and msg; there are no setters, and a field missing from the answer
 * stays null.
 */
package com.pdragon.common.pay.bean;

/**
 * The pay server's answer, filled by Gson.
 */
public class NetResultBean {
    private String code;
    private String msg;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
