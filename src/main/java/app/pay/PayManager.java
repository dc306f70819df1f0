/*
 * Sends payment requests to a pay server and creates local order numbers. init stores a Context
 * and PayConfig that later calls read. verifyOrder and reportSendStatus first check that a context
 * exists and that the input reports no validation error. They then build a parameter map and pass
 * it to PayNet.send with the config's server URL and an endpoint path, relaying the outcome to an
 * optional PayCallback. verifyOrder nests several JSON strings inside its request, and both paths
 * record statistics through PayStatisticUtil.
 */
package app.pay;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pdragon.common.pay.bean.NetResultBean;
import com.pdragon.common.pay.callback.NetCallback;
import com.pdragon.common.utils.PayStatisticUtil;

import appinfo.AppInfoHelper;
import device.DeviceInfoUtil;
import onlineconfig.OnlineConfig;
import paybean.OrderInfo;
import paybean.OrderStatusInfo;
import paybean.PayConfig;
import paycallback.PayCallback;
import app.pay2.PayNet;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class PayManager {
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly constructed object.
     */
    private static volatile PayManager instance;
    /**
     * Set together with sdkConfig by init and null before it; the public request methods test only
     * this field, so sdkConfig is read on the assumption that it is set whenever context is.
     */
    private Context context;
    private PayConfig sdkConfig;
    private int failCount = 0;
    private int retryCount = 0;
    private boolean initialized = false;

    /**
     * Forwards to logWithTag; the callbacks inside verifyOrder log through this method.
     */
    static void logMessage(String msg) {
        logWithTag(msg);
    }

    /**
     * Collects game and channel fields from the order, plus the app version name and install
     * version, into one JSON object; verifyOrder sends it under the key "bizInfo".
     */
    private String buildChannelInfo(OrderInfo orderInfo) {
        HashMap hashMap = new HashMap();
        hashMap.put("gameId", orderInfo.getGameId());
        hashMap.put("appVer", AppInfoHelper.getInstance(this.context).getVersionName());
        hashMap.put("instVer", DeviceInfoUtil.getInstallVersion(this.context));
        hashMap.put("chnlFlag", orderInfo.getChnlFlag());
        hashMap.put("chnlCountry", orderInfo.getChnlCountry());
        hashMap.put("chnlAb", orderInfo.getChnlAb());
        hashMap.put("chnlAzb", orderInfo.getChnlAzb());
        hashMap.put("afid", orderInfo.getAfid());
        hashMap.put("adid", orderInfo.getAdid());
        hashMap.put("chnl", orderInfo.getChnl());
        return new Gson().toJson(hashMap);
    }

    /**
     * Builds the "extInfo" JSON. ext3 is serialized first and stored as a string, so it arrives as
     * JSON text nested inside the outer JSON rather than as a nested object.
     */
    private String buildExtInfo(OrderInfo orderInfo) {
        HashMap hashMap = new HashMap();
        hashMap.put("ext1", orderInfo.getExt1());
        hashMap.put("ext2", orderInfo.getExt2());
        HashMap ext3Map = new HashMap();
        ext3Map.put("mainGameName", orderInfo.getMainGameName());
        ext3Map.put("gameName", orderInfo.getGameName());
        ext3Map.put("modelName", orderInfo.getModelName());
        ext3Map.put("modelLevel", orderInfo.getModelLevel());
        hashMap.put("ext3", new Gson().toJson(ext3Map));
        // If URL-encoding the business info throws, the exception is printed and the "bizInfo" key
        // is simply absent from the result.
        try {
            hashMap.put("bizInfo", URLEncoder.encode(orderInfo.getBizInfo(), "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Gson().toJson(hashMap);
    }

    // Maps the local product type to the server's product type code.
    private static int mapProdType(int prodType) {
        if (prodType == 1) {
            return 20;
        }
        if (prodType == 2) {
            return 10;
        }
        // Worked cases: 1 gives 20, 2 gives 10, 3 gives 30, and any other value, such as 0 or 7,
        // falls back to 20, the same code as 1.
        return prodType == 3 ? 30 : 20;
    }

    /**
     * Wraps the purchase credentials with a fixed group value; verifyOrder sends this as
     * "thirdInfo" and keeps it out of its logged copy.
     */
    private static String buildThirdInfo(String credentials) {
        HashMap map = new HashMap();
        map.put("credentials", credentials);
        map.put("group", "SY");
        return new Gson().toJson(map);
    }

    /**
     * Device fields for the request. "os" is always "1", and osVer is the numeric API level as
     * text, for example "33".
     */
    private String buildUserInfo(OrderInfo orderInfo) {
        HashMap hashMap = new HashMap();
        hashMap.put("model", DeviceInfoUtil.getModel());
        hashMap.put("os", "1");
        hashMap.put("androidId", DeviceInfoUtil.getAndroidId(this.context));
        hashMap.put("osVer", String.valueOf(Build.VERSION.SDK_INT));
        hashMap.put("lang", DeviceInfoUtil.getLanguage(this.context));
        hashMap.put("gaid", orderInfo.getGaid());
        hashMap.put("oaid", orderInfo.getOaid());
        return new Gson().toJson(hashMap);
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static PayManager getInstance() {
        if (instance == null) {
            synchronized (PayManager.class) {
                if (instance == null) {
                    instance = new PayManager();
                }
            }
        }
        return instance;
    }

    /**
     * Every message in this class is logged at error level under the "PayManager" tag.
     */
    private static void logWithTag(String msg) {
        Log.e("PayManager", msg);
    }

    /**
     * Posts the order number and its new ship status, together with the config's aid and the
     * device id, to the updateShipStatus endpoint.
     */
    private void updateShipStatus(String orderNo, int shipStatus, final PayCallback payCallback) {
        logWithTag("updateShipStatus: orderNo:" + orderNo + " status:" + shipStatus);
        HashMap map = new HashMap();
        map.put("aid", this.sdkConfig.getAid());
        map.put("deviceId", DeviceInfoUtil.getDeviceId(this.context));
        map.put("orderNo", orderNo);
        map.put("shipStatus", shipStatus);
        PayNet.send(this.context, map, this.sdkConfig.getServerUrl(), "/PayServer/api/v3/order/updateShipStatus", new TypeToken<NetResultBean>() {
        }.getType(), new NetCallback() {
            // The result bean is not inspected: any response PayNet reports as a success reaches
            // the callback as a plain onSuccess.
            public void handleSuccess(NetResultBean netResultBean) {
                if (payCallback != null) {
                    payCallback.onSuccess();
                }
            }

            @Override
            public void onFailed(String code, String msg) {
                if (payCallback != null) {
                    payCallback.onFailed(code, msg);
                }
            }

            @Override
            public void onSuccess(Object obj) {
                // The cast relies on PayNet delivering an object of the type given by the
                // TypeToken above.
                handleSuccess((NetResultBean) obj);
            }
        });
    }

    // Order number: timestamp (yyyyMMddHHmmssSSS) followed by two 4-digit random numbers.
    public String genOrderNo(String prodId) {
        logWithTag("genOrderNo start.");
        Calendar calendar = Calendar.getInstance();
        long serverTime = OnlineConfig.getCacheAge();
        // A non-zero server time replaces the device clock as the time source. A zero value means
        // the current local time is used.
        if (serverTime != 0) {
            calendar.setTimeInMillis(serverTime);
        }
        int year = calendar.get(Calendar.YEAR);
        // Calendar months count from 0, so one is added.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int millis = calendar.get(Calendar.MILLISECOND);
        Random random = new Random();
        // nextInt(10000) yields 0 to 9999, and the %04d format pads it, so 42 becomes "0042".
        int firstRandom = random.nextInt(10000);
        int secondRandom = random.nextInt(10000);
        // The fields take 4+2+2+2+2+2+3+4+4 = 25 digits for any four-digit year. Uniqueness rests
        // on millisecond time plus the two random parts.
        String orderNo = String.format(Locale.ENGLISH, "%04d%02d%02d%02d%02d%02d%03d%04d%04d", year, month, day, hour, minute, second, millis, firstRandom, secondRandom);
        // Each call is also recorded as a new order for prodId, so calling this only to preview a
        // number still counts as an order.
        PayStatisticUtil.getInstance(this.context).newOrderStatistic(prodId);
        return orderNo;
    }

    public PayConfig getSdkConfig() {
        return this.sdkConfig;
    }

    /**
     * Null arguments throw an unchecked exception with no message; calling init again replaces
     * both stored values.
     */
    public void init(Context context, PayConfig payConfig) {
        if (context == null || payConfig == null) {
            throw new RuntimeException();
        }
        this.context = context;
        this.sdkConfig = payConfig;
    }

    public void reportSendStatus(OrderStatusInfo orderStatusInfo, PayCallback payCallback) {
        logWithTag("COMPayUtil---upSendStatus");
        // With no context or no status info, the failure "-100" goes only to a callback if one is
        // given; without one the call returns silently.
        if (this.context == null || orderStatusInfo == null) {
            if (payCallback != null) {
                payCallback.onFailed("-100", "Initialize the parameters first.");
                return;
            }
            return;
        }
        String error = orderStatusInfo.getValidationError();
        if (!TextUtils.isEmpty(error)) {
            if (payCallback != null) {
                payCallback.onFailed("-100", error);
            }
        } else {
            // The property count is turned into a string by concatenation before it is sent to the
            // statistic.
            PayStatisticUtil.getInstance(this.context).sendPropertyStatistic(orderStatusInfo.getOrderNo(), orderStatusInfo.getPropertyCount() + "", orderStatusInfo.getPropertyId());
            // Ship status 10 is sent for this report, and the caller's callback receives the
            // server outcome.
            updateShipStatus(orderStatusInfo.getOrderNo(), 10, payCallback);
        }
    }

    public void verifyOrder(final OrderInfo orderInfo, final PayCallback payCallback) {
        logWithTag("verifyOrder start.");
        // The same pre-checks as reportSendStatus apply: a missing context or order fails with
        // "-100", or silently when there is no callback.
        if (this.context == null || orderInfo == null) {
            if (payCallback != null) {
                payCallback.onFailed("-100", "Initialize the parameters first.");
                return;
            }
            return;
        }
        String error = orderInfo.getValidationError();
        if (!TextUtils.isEmpty(error)) {
            if (payCallback != null) {
                payCallback.onFailed("-100", error);
            }
        } else {
            // The verify-start statistic is recorded before the request is built, so it is counted
            // even when the request later fails.
            PayStatisticUtil.getInstance(this.context).startVerifyOrderStatistic(orderInfo.getProdId(), orderInfo.getOrderNo(), orderInfo.getThirdOrderNo());
            HashMap map = new HashMap();
            map.put("apiVer", "3.0");
            map.put("prodId", orderInfo.getProdId());
            map.put("currency", orderInfo.getCurrency());
            map.put("prodNum", orderInfo.getProdNum());
            map.put("prodType", mapProdType(orderInfo.getProdType()));
            // payStatus is always 20 here, and the mapped product type comes from mapProdType.
            map.put("payStatus", 20);
            map.put("orderNo", orderInfo.getOrderNo());
            // linkedOrderNo repeats the order's own number, userId is sent empty, and payChnl is
            // fixed to "google".
            map.put("linkedOrderNo", orderInfo.getOrderNo());
            map.put("thirdOrderNo", orderInfo.getThirdOrderNo());
            map.put("pkg", this.context.getPackageName());
            map.put("deviceId", DeviceInfoUtil.getDeviceId(this.context));
            map.put("userId", "");
            map.put("amount", orderInfo.getAmount());
            map.put("payChnl", "google");
            map.put("prodName", orderInfo.getProdName());
            map.put("aid", this.sdkConfig.getAid());
            map.put("thirdInfo", buildThirdInfo(orderInfo.getCredentials()));
            map.put("bizInfo", buildChannelInfo(orderInfo));
            map.put("extInfo", buildExtInfo(orderInfo));
            map.put("userInfo", buildUserInfo(orderInfo));
            // The purchase credentials are kept out of the log.
            HashMap logMap = new HashMap(map);
            // Only the copy loses thirdInfo; the map that is sent still carries it.
            logMap.remove("thirdInfo");
            logWithTag("verifyOrder params = " + logMap);
            PayNet.send(this.context, map, this.sdkConfig.getServerUrl(), "/PayServer/api/v3/order/purchaseOrder", new TypeToken<NetResultBean>() {
            }.getType(), new NetCallback() {
                @Override
                public void onSuccess(Object obj) {
                    handleSuccess((NetResultBean) obj);
                }

                // Runs for any response PayNet treats as a success, whatever code it holds. It
                // logs the code and message, then records a purchase success with the source
                // "server".
                public void handleSuccess(NetResultBean netResultBean) {
                    PayManager.logMessage("verifyOrder onOrderSuccess--- code = " + netResultBean.getCode() + ", msg = " + netResultBean.getMsg());
                    PayStatisticUtil.getInstance(PayManager.this.context).purchaseSucceedStatistic(orderInfo.getOrderNo(), orderInfo.getThirdOrderNo(), orderInfo.getAmount(), orderInfo.getPurchaseDetail(), orderInfo.getProdId(), orderInfo.getCurrency(), "server", orderInfo.getProdType(), orderInfo.getProdNum());
                    if (payCallback != null) {
                        payCallback.onSuccess();
                    }
                }

                @Override
                public void onFailed(String code, String msg) {
                    PayManager.logMessage("verifyOrder onOrderFailed--- code = " + code + ", errorMsg = " + msg);
                    // Failures are recorded under the fixed statistic code 30002, and the server's
                    // code and message are joined into the reason text.
                    PayStatisticUtil.getInstance(PayManager.this.context).purchaseFailedStatistic(orderInfo.getProdId(), orderInfo.getOrderNo(), 30002, "verify order failed,code:" + code + ",msg:" + msg);
                    if (payCallback != null) {
                        payCallback.onFailed(code, msg);
                    }
                }
            });
        }
    }
}
