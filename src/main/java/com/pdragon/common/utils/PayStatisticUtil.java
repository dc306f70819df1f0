/*
 * Each statistic method forwards its arguments to log, which joins the event name and values with
 * spaces into one info line under the tag "PayStatistic". The shared instance comes from
 * getInstance, which ignores its Context.
 */
package com.pdragon.common.utils;

import android.content.Context;
import android.util.Log;

/**
 * Pay statistics. The statistics service can't be had, so each event and its values go to the log.
 */
public class PayStatisticUtil {
    private static final String TAG = "PayStatistic";
    /**
     * volatile so the double-checked getInstance never hands another thread a partly built
     * instance.
     */
    private static volatile PayStatisticUtil instance;

    private PayStatisticUtil() {
    }

    public static PayStatisticUtil getInstance(Context context) {
        if (instance == null) {
            synchronized (PayStatisticUtil.class) {
                if (instance == null) {
                    instance = new PayStatisticUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Values are appended through String.valueOf, so null shows as "null"; log("newOrder", "gems")
     * writes "newOrder gems".
     */
    private void log(String event, Object... values) {
        StringBuilder sb = new StringBuilder(event);
        for (Object value : values) {
            sb.append(' ').append(value);
        }
        Log.i(TAG, sb.toString());
    }

    public void newOrderStatistic(String prodId) {
        log("newOrder", prodId);
    }

    public void startVerifyOrderStatistic(String prodId, String orderNo, String thirdOrderNo) {
        log("startVerifyOrder", prodId, orderNo, thirdOrderNo);
    }

    /**
     * Unlike the other methods, orderNo comes first here and prodId fifth; the int arguments are
     * boxed by the varargs call.
     */
    public void purchaseSucceedStatistic(String orderNo, String thirdOrderNo, String amount, String purchaseDetail, String prodId, String currency, String verifyFrom, int prodType, int prodNum) {
        log("purchaseSucceed", orderNo, thirdOrderNo, amount, purchaseDetail, prodId, currency, verifyFrom, prodType, prodNum);
    }

    public void purchaseFailedStatistic(String prodId, String orderNo, int errorCode, String errorMsg) {
        log("purchaseFailed", prodId, orderNo, errorCode, errorMsg);
    }

    public void sendPropertyStatistic(String orderNo, String propertyCount, String propertyId) {
        log("sendProperty", orderNo, propertyCount, propertyId);
    }
}
