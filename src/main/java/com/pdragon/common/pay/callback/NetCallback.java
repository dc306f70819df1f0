/*
 * Reports a network result: an object on success, or a failure code and message.
 */
package com.pdragon.common.pay.callback;

public interface NetCallback {
    void onSuccess(Object obj);

    void onFailed(String code, String msg);
}
