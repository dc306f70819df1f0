package app.pay2;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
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
        private HashMap headers;
        private Context context;

        public PayRequest(Context context, int i, String str, HashMap map, Response.Listener<String> successListener, Response.ErrorListener errorListener) {
            super(i, str, successListener, errorListener);
            this.headers = map;
            this.context = context;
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
            return this.headers != null ? this.headers : super.getParams();
        }
    }

    private static Response.ErrorListener errorListener(final NetCallback netCallback, final String str) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                NetCallback netCallback2 = netCallback;
                if (netCallback2 != null) {
                    ErrorCode errorCode = ErrorCode.NET_ERR;
                    netCallback2.onFailed(errorCode.code, errorCode.message);
                }
                if (volleyError != null) {
                    Log.d("PayManager", "请求错误url：" + str);
                    Log.d("PayManager", "请求错误：" + volleyError.getMessage());
                }
            }
        };
    }

    private static PayRequest buildRequest(Context context, Map map, String str, String str2, int i, final Type type, final NetCallback netCallback) {
        String json = new Gson().toJson(map);
        String str3 = StringCodec.decode(ComAppEnv.getAppEnv().jniComCall("3", json));
        Log.d(TAG, "params = " + json);
        HashMap map2 = new HashMap();
        map2.put("ENCODE_DATA", str3);
        return new PayRequest(context, i, combineKey(str, str2), map2, successListener(type, netCallback, combineKey(str, str2)), errorListener(netCallback, combineKey(str, str2)));
    }

    private static Response.Listener<String> successListener(final Type type, final NetCallback netCallback, final String str) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String str2) {
                Log.d("PayManager", " 出参response:" + str2);
                String strDecrypt = AesUtil.decrypt(str2, "YOUR_AES_KEY_16B", "0000000000000000");
                Log.d("PayManager", " 出参url：" + str);
                Log.d("PayManager", " 出参json：" + strDecrypt);
                if (netCallback != null) {
                    if (!TextUtils.isEmpty(strDecrypt)) {
                        NetResultBean netResultBean = (NetResultBean) new Gson().fromJson(strDecrypt, type);
                        if (netResultBean != null && ("0".equals(netResultBean.getCode()) || "0000".equals(netResultBean.getCode()))) {
                            netCallback.onSuccess(netResultBean);
                            return;
                        } else if (netResultBean != null) {
                            netCallback.onFailed(netResultBean.getCode(), netResultBean.getMsg());
                            return;
                        } else {
                            NetCallback netCallback2 = netCallback;
                            ErrorCode errorCode = ErrorCode.SERVER_ERR;
                            netCallback2.onFailed(errorCode.code, errorCode.message);
                            return;
                        }
                    }
                    NetCallback netCallback3 = netCallback;
                    ErrorCode errorCode2 = ErrorCode.SERVER_ERR;
                    netCallback3.onFailed(errorCode2.code, errorCode2.message);
                }
            }
        };
    }

    private static String combineKey(String str, String str2) {
        return str + str2;
    }

    public static void send(Context context, Map map, String str, String str2, Type type, NetCallback netCallback) {
        RequestQueueHolder.getInstance(context).getQueue().add(buildRequest(context, map, str, str2, 1, type, netCallback));
    }
}
