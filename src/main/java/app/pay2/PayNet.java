/*
 * Sends encrypted POST requests for the payment module through a shared Volley queue and turns the
 * responses into callback results. send builds a request whose JSON parameters are transformed by
 * a native call into one form field, attaches app and device headers, and enqueues it. The success
 * listener decrypts the body, parses it into the caller's type and routes it to onSuccess or
 * onFailed by its code. Transport errors always report NET_ERR.
 */
package app.pay2;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import net.RequestQueueHolder;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.pdragon.common.pay.bean.NetResultBean;
import com.pdragon.common.pay.callback.NetCallback;
import com.sdk.com.ComAppEnv;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import codec.StringCodec;
import app.pay.PayManager;
import device.DeviceInfoUtil;
import util.AesUtil;

public abstract class PayNet {
    public static String TAG = "PayModule-Net";

    public static class PayRequest extends StringRequest {
        private HashMap params;
        private Context context;

        public PayRequest(Context context, int method, String url, HashMap params, Response.Listener<String> successListener, Response.ErrorListener errorListener) {
            super(method, url, successListener, errorListener);
            this.params = params;
            this.context = context;
            // 30-second timeout, zero retries and a backoff multiplier of 1.0, so a timed-out
            // payment call fails once instead of being resent.
            setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
        }

        @Override
        public Map getHeaders() {
            HashMap map = new HashMap();
            map.put("x-appId", PayManager.getInstance().getSdkConfig().getAppId());
            map.put("x-deviceId", DeviceInfoUtil.getDeviceId(this.context));
            map.put("x-pkg", this.context.getPackageName());
            map.put("x-payChnl", "google");
            return map;
        }

        // The stored map is sent as the request's form parameters
        @Override
        protected Map getParams() throws AuthFailureError {
            return this.params != null ? this.params : super.getParams();
        }
    }

    private static Response.ErrorListener errorListener(final NetCallback netCallback, final String url) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The callback is told first; logging happens only when Volley supplies an error
                // object.
                if (netCallback != null) {
                    netCallback.onFailed(ErrorCode.NET_ERR.code, ErrorCode.NET_ERR.message);
                }
                if (volleyError != null) {
                    Log.d("PayManager", "请求错误url：" + url);
                    Log.d("PayManager", "请求错误：" + volleyError.getMessage());
                }
            }
        };
    }

    private static PayRequest buildRequest(Context context, Map params, String baseUrl, String path, int method, final Type type, final NetCallback netCallback) {
        // The whole parameter map is serialized to JSON and passed to the native call. Only the
        // StringCodec.decode result is sent, in the single ENCODE_DATA form field.
        String json = new Gson().toJson(params);
        String encodeData = StringCodec.decode(ComAppEnv.getAppEnv().jniComCall("3", json));
        Log.d(TAG, "params = " + json);
        HashMap formParams = new HashMap();
        formParams.put("ENCODE_DATA", encodeData);
        // The same joined URL goes to the request and to both listeners, so the logs name the
        // endpoint that was hit.
        return new PayRequest(context, method, combineUrl(baseUrl, path), formParams, successListener(type, netCallback, combineUrl(baseUrl, path)), errorListener(netCallback, combineUrl(baseUrl, path)));
    }

    private static Response.Listener<String> successListener(final Type type, final NetCallback netCallback, final String url) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("PayManager", " 出参response:" + response);
                // The body is decrypted with AesUtil before any parsing; a null or empty result
                // falls through to the SERVER_ERR report below.
                String json = AesUtil.decrypt(response, "YOUR_AES_KEY_16B", "0000000000000000");
                Log.d("PayManager", " 出参url：" + url);
                Log.d("PayManager", " 出参json：" + json);
                if (netCallback != null) {
                    if (!TextUtils.isEmpty(json)) {
                        // type must describe NetResultBean or a subclass; for example
                        // {"code":"0000"} reaches onSuccess, while {"code":"7","msg":"x"} reaches
                        // onFailed("7", "x").
                        NetResultBean netResultBean = new Gson().fromJson(json, type);
                        if (netResultBean != null && ("0".equals(netResultBean.getCode()) || "0000".equals(netResultBean.getCode()))) {
                            netCallback.onSuccess(netResultBean);
                            return;
                        } else if (netResultBean != null) {
                            netCallback.onFailed(netResultBean.getCode(), netResultBean.getMsg());
                            return;
                        } else {
                            netCallback.onFailed(ErrorCode.SERVER_ERR.code, ErrorCode.SERVER_ERR.message);
                            return;
                        }
                    }
                    // Reached only when decryption yields null or an empty string.
                    netCallback.onFailed(ErrorCode.SERVER_ERR.code, ErrorCode.SERVER_ERR.message);
                }
            }
        };
    }

    private static String combineUrl(String baseUrl, String path) {
        // Plain concatenation with no separator added, so baseUrl "base" and path "/pay" give
        // "base/pay"; any slash must come from the caller.
        return baseUrl + path;
    }

    public static void send(Context context, Map params, String baseUrl, String path, Type type, NetCallback netCallback) {
        // Always POST; the call returns at once, and results arrive later through the success or
        // error listener.
        RequestQueueHolder.getInstance(context).getQueue().add(buildRequest(context, params, baseUrl, path, Request.Method.POST, type, netCallback));
    }
}
