/*
 * Fetches remote parameters on a background schedule and keeps them in memory and in
 * SharedPreferences. A one-thread scheduler runs FetchTask, which builds a memoized request map,
 * encrypts and signs it, posts it through Volley, waits up to 10 seconds, decrypts the reply and
 * passes it to handleResponse. A good reply is stored as JSON and flattened into the string cache
 * that getCachedValue reads. Its hash goes out as cache_code next time, so the server can answer
 * that the stored copy is still current. Replies also carry the server time, which is kept with an
 * elapsedRealtime stamp for estimateServerTime. The static options must be set by init before
 * getInstance first runs.
 */
package onlineconfig;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pdragon.common.SharedPreferencesUtil;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import appinfo.AppInfoHelper;

import attribution.AttributeManager;

import util.AesUtil;
import util.NamedThreadFactory;
import util.SignUtil;

import device.DeviceInfoUtil;
import device.ExtraParamsUtil;

class OnlineConfigManager {

    /**
     * 1,800,000 ms. It is used as the initial delay of every reschedule, so after a success, or
     * after ten failures in a row, the next fetch comes 30 minutes later.
     */
    public static long cacheExpireMs = 30 * 60 * 1000;
    public  static String spName = "onlineSp2";
    public  static String jsonKey = "onlineJson2";
    public  static String hashKey = "REQUEST_HASH_KEY";

    /**
     * Hash of the last stored config. It is restored from preferences by loadCachedHash, sent as
     * cache_code, and set to null when the server says same but no usable local copy exists.
     */
    private String cacheCode;
    /**
     * Server epoch millis from the last reply. Null means not yet read from preferences, and 0
     * means unknown.
     */
    private Long serverTimeMs;
    /**
     * The elapsedRealtime value taken when serverTimeMs arrived. The pair lets estimateServerTime
     * extrapolate the current server time.
     */
    public Long dynamicServerTimeMs;
    private String serverTimeZone;
    private Context context;
    private RequestQueue requestQueue;
    /**
     * Request map built once by buildRequestParams and then reused. Extra params and cache_code
     * added later stay in it for every following request.
     */
    private Map params;

    // 把解析后的内容缓存起来
    private ConcurrentHashMap cache;
    /**
     * 服务器URL
     */
    private String baseUrl;

    private static volatile OnlineConfigManager instance;

    private static OnlineConfig.Options options;
    ScheduledExecutorService scheduler;
    private static final Object lock = new Object();
    private boolean fetchSucceeded;
    // 标记是否正在同步
    boolean fetching;


    {
        fetchSucceeded = false;
        fetching = false;
        // Runs in the constructor, so options must already be set. If getInstance runs before
        // init, options is null and construction throws NullPointerException. The default host is
        // used when no server URL was given.
        baseUrl = (options.getServerUrl() == null) ? "https://remotecfg.example:8445" : options.getServerUrl();
    }


    private OnlineConfigManager() {
    }

    private String handleResponse(Context ctx, String response) {

        // result stays -1 if parsing throws. code becomes -1 for a non-0000 code or a failed cache
        // merge, and stays 0000 otherwise.
        String result = "-1";
        String code = "0000";
        try {
            JsonObject jo = new JsonParser().parse(response).getAsJsonObject();
            JsonElement json_code = jo.get("code");

            // 服务器最新的时间
            JsonElement json_server_time = jo.get("unixTimeStamp");
            // Time and zone are applied before the code check, so even an error reply updates the
            // clock.
            if (json_server_time != null) {
                setServerTime(json_server_time.getAsLong());
            }

            // 服务器最新的时区
            JsonElement json_server_timezone = jo.get("zoneTime");
            if (json_server_timezone != null) {
                setServerTimeZone(json_server_timezone.getAsString());
            }

            if (json_code.isJsonPrimitive() && "0000".equals(json_code.getAsJsonPrimitive().getAsString())) {
                JsonObject cfg = (JsonObject) jo.get("paramValueMap");
                // same means the client's stored copy matches the cache_code it sent. In that case
                // nothing in paramValueMap is used.
                if (cfg.has("resultCache") && "same".equals(cfg.get("resultCache").getAsString())) {
                    // 使用缓存中的数据
                    String cacheConfig = OnlineConfigManager.getPrefs(options.getContext()).getString(jsonKey, "");
                    try {
                        // A stored string that is empty or not a JSON object fails this cast,
                        // which leads to the catch below.
                        JsonObject cachejo = (JsonObject) new JsonParser().parse(cacheConfig);
                        // Stamps the app version that made this request into the stored JSON. It
                        // then becomes a config key, _cur_req_ver, that getCachedValue can read.
                        cachejo.addProperty("_cur_req_ver", AppInfoHelper.getInstance(ctx).getVersionName());
                        cacheConfig = cachejo.toString();
                        // 写入本地参数
                        saveString(ctx, OnlineConfigManager.jsonKey, cacheConfig);
                        updateCache(cacheConfig);
                        notifyStatus(2);
                        log("请求缓存生效中，缓存参数配置 = " + cacheConfig);

                    } catch (Exception e) {
                        log("请求缓存生效中，本地配置合并版本号失败");
                        // 本地没有可用的缓存：不带hash重新请求完整参数
                        code = "-1";
                        // Clearing both the field and the memoized map entry makes the next
                        // request ask for the full config.
                        cacheCode = null;
                        params.remove("cache_code");
                    }
                    log("请求缓存生效中，忽略下发的参数配置");

                } else {

                    cfg.addProperty("_cur_req_ver", AppInfoHelper.getInstance(ctx).getVersionName());
                    String config = cfg.toString();
                    // Without resultHashCode the previous cacheCode stays and is sent again.
                    if (jo.has("resultHashCode")) {
                        String configHash = jo.get("resultHashCode").getAsString();
                        // 写入本地对应的hash值,缓存起来下次请求参数时带上
                        setCacheCode(configHash);
                        log("保存下发的参数配置，hash = " + configHash);
                    }

                    // 写入本地参数
                    saveString(ctx, OnlineConfigManager.jsonKey, config);
                    updateCache(config);
                    notifyStatus(1);
                    log("请求缓存不生效，保存下发的参数配置");
                }

            } else {
                code = "-1";
            }
            // Example: code 0000 with a new map gives 0000, code 1001 gives -1, and a reply that
            // is not JSON gives -1 through the outer catch.
            result = code;
        } catch (Exception e) {
            log("同步程序异常，返回数据解析异常:" + e);
        }
        return result;

    }

    private void notifyStatus(int status) {
        OnlineConfig.Options current = options;
        if (current != null) {
            current.getListener();
        }
    }

    /**
     * Always false, so reportStart, reportFailed and reportSuccess return before building
     * anything.
     */
    public boolean isReportEnabled() {
        return false;
    }

    private void reportStart() {

        if (!isReportEnabled()) {
            return;
        }
        new HashMap<>().put("name", "start");
    }

    private void reportFailed() {

        if (!isReportEnabled()) {
            return;
        }
        new HashMap<>().put("result", "failed");
    }


    private void reportSuccess(int failCount) {

        if (!isReportEnabled()) {
            return;
        }
        HashMap map = new HashMap<>();
        map.put("result", "success");
        map.put("count", failCount);
    }


    /**
     * Builds the map on the first call and caches it in params. Later calls only refresh
     * cache_code when a hash is known, so values such as is_new and the install time stay as they
     * were on the first call.
     */
    private Map buildRequestParams(Context context) {
        if (params != null) {
            if (!TextUtils.isEmpty(cacheCode)) {
                params.put("cache_code", cacheCode);
            }

            return params;
        }

        try {
            String dbtId = options.getDbtId();
            Map result = new HashMap();
            String versionName = AppInfoHelper.getInstance(context).getVersionName();
            String channel = (options.getChannel() != null) ? options.getChannel() : "";
            String originalChannel = (options.getOriginalChannel() != null) ? options.getOriginalChannel() : "";
            TimeZone tz = TimeZone.getTimeZone("Asia/Shanghai");
            // Install time is formatted in the Asia/Shanghai zone. For example, 0 epoch millis
            // becomes 1970-01-01 08:00:00.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            long installTime = DeviceInfoUtil.getInstallTime(context);
            df.setTimeZone(tz);
            String installTimeStr = df.format(new Date(installTime));
            boolean isDebug = options.isDebug();

            result.put("_pkg", DeviceInfoUtil.getPackageName(context));
            String manufacturer = Build.MANUFACTURER;
            result.put("_manufacturer", manufacturer == null ? "UNKNOWN" : manufacturer);
            String brand = Build.BRAND;
            result.put("_brand", brand == null ? "UNKNOWN" : brand);
            result.put("afsource", "");
            result.put("afcampaign", "");
            result.put("zone", DeviceInfoUtil.getZone(context));
            result.put("_ad_id", "");
            String model = Build.MODEL;
            result.put("_dev_model", model != null ? model : "UNKNOWN");
            result.put("_inst_time", installTimeStr);
            result.put("_inst_ver", DeviceInfoUtil.getInstallVersion(context));
            result.put("_ori_chnl", originalChannel);
            result.put("_os_version", android.os.Build.VERSION.SDK_INT);
            result.put("_chnl_flag", "");
            result.put("_chnl2_flag", "");
            result.put("_chnl_country", "");
            result.put("_chnl_azb", "");
            result.put("_chnl_ab", "");
            result.put("_dbt_id", dbtId);
            result.put("_dev_id", DeviceInfoUtil.getDeviceId(context));
            result.put("_chnl", channel);
            result.put("lang", DeviceInfoUtil.getLanguage(context));
            result.put("_app_version", versionName);
            // Taken from the launch count at build time and never refreshed, because the map is
            // memoized.
            result.put("is_new", isNewUser(context));
            // 判断是否有带上hashcode参数
            if (getCacheCode() != null) {
                result.put("cache_code", getCacheCode());
            }

            // is_test is added only in debug mode; otherwise the key is absent, not false.
            if (isDebug) {
                result.put("is_test", true);
            }

            // 增加属性
            Map attMap = DeviceInfoUtil.copyAttributes(AttributeManager.getInstance().getAttributes(context));
            if (attMap != null && !attMap.isEmpty()) {
                result.putAll(attMap);
            } else {
                log("注意，uatt属性获取不到");
            }

            this.params = result;
            return result;
        } catch (Exception ex) {
            // Any failure while gathering values becomes a RuntimeException. FetchTask.run catches
            // it in its general branch, which stops the schedule.
            throw new RuntimeException("没有UMENG_APPKEY");
        }
    }

    /**
     * Loads the cache from the stored JSON on first use, then looks up key. A missing key, or any
     * exception, yields an empty string; that includes a call made before init, where getInstance
     * throws.
     */
    public static String getCachedValue(String key) {
        String value = "";
        try {
            if (OnlineConfigManager.getInstance().cache == null) {
                String cacheConfig = OnlineConfigManager.getPrefs(options.getContext()).getString(OnlineConfigManager.jsonKey, "");
                OnlineConfigManager.getInstance().updateCache(cacheConfig);
            }


            if (OnlineConfigManager.getInstance().cache.containsKey(key)) {
                value = (String) OnlineConfigManager.getInstance().cache.get(key);
            }
        } catch (Exception e) {
            // 出现异常按空来处理
        }
        return value;
    }


    /**
     * Reads the persisted value once and then serves the field. setServerTime and clearServerTime
     * keep the field and preferences in step.
     */
    private long getServerTime() {
        if (serverTimeMs == null) {
            serverTimeMs = SharedPreferencesUtil.getInstance().getLong(options.getContext(),"DBT_ServerTimeKey",0L);
        }
        return serverTimeMs;
    }

    private long getDynamicServerTime() {
        if (dynamicServerTimeMs == null) {
            dynamicServerTimeMs = SharedPreferencesUtil.getInstance().getLong(options.getContext(),"DBT_DynamicServerTimeKey",0L);
        }
        return dynamicServerTimeMs;
    }

    /**
     * Each call makes a new one-thread executor. Its FetchTask runs after initialDelayMillis and
     * then delayMillis after each run ends. The field points to the newest executor.
     */
    private void startSchedule(Context context, RequestQueue requestQueue, long initialDelayMillis, long delayMillis) {
        ScheduledExecutorService newScheduler = Executors.newScheduledThreadPool(1, new NamedThreadFactory("OnlineConfigNewThreadPool"));
        TimerTask task = new FetchTask(newScheduler, context, requestQueue);
        newScheduler.scheduleWithFixedDelay(task, initialDelayMillis, delayMillis, TimeUnit.MILLISECONDS);
        scheduler = newScheduler;

    }

    /**
     * Empty or {} input leaves existing entries untouched and only creates an empty map if none
     * exists. A parse failure empties the map. Example: {"a":1,"b":{"c":2}} yields a→"1" and
     * b→"{"c":2}".
     */
    private void updateCache(String cacheConfig) {
        if (instance.cache == null) {
            instance.cache = new ConcurrentHashMap();
        }

        if (!TextUtils.isEmpty(cacheConfig) && !"{}".equals(cacheConfig)) {
            try {
                JsonObject jo = (JsonObject) new JsonParser().parse(cacheConfig);
                // Entries are replaced as a whole, so keys missing from the new config disappear.
                OnlineConfigManager.getInstance().cache.clear();
                for (String key : jo.keySet()) {
                    String value = "";
                    JsonElement je = jo.get(key);
                    if (je != null && je.isJsonPrimitive()) {
                        value = je.getAsString();
                    } else if (je != null) {
                        value = je.toString();
                    }
                    if (value != null && key != null) {
                        getInstance().cache.put(key, value);
                    }
                }
            } catch (Exception e) {
                getInstance().cache.clear();
            }

        }
    }


    /**
     * Zeroes both values in memory and in preferences, so estimateServerTime returns 0 until a
     * reply brings a new timestamp.
     */
    private void clearServerTime() {
        serverTimeMs = dynamicServerTimeMs = 0L;
        SharedPreferencesUtil.getInstance().setLong(options.getContext(),"DBT_ServerTimeKey",0L);
        SharedPreferencesUtil.getInstance().setLong(options.getContext(),"DBT_DynamicServerTimeKey",0L);
    }

    /**
     * shutdown stops further periodic runs on the old executor but lets the running FetchTask
     * finish. A task can therefore reschedule itself and then carry on.
     */
    private void reschedule(ScheduledExecutorService executor, Context context, RequestQueue requestQueue, long initialDelayMillis, long delayMillis) {
        shutdownScheduler(executor);
        startSchedule(context, requestQueue, initialDelayMillis, delayMillis);
    }


    private String buildUrl(String action) {
        return baseUrl + action;
    }

    private void saveString(Context ctx, String key, String value) {
        SharedPreferences pref = OnlineConfigManager.getPrefs(ctx);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(key, value);
        // apply writes to disk in the background, while the in-memory preferences update at once.
        edit.apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(OnlineConfigManager.spName, Context.MODE_PRIVATE);
    }


    /**
     * Stores the queue and context used later by restartScheduler. Preference access goes through
     * options.getContext(), so Options needs its context set first.
     */
    public static OnlineConfigManager init(Context context, RequestQueue requestQueue, OnlineConfig.Options options) {
        OnlineConfigManager.options = options;
        instance = OnlineConfigManager.getInstance();
        instance.requestQueue = requestQueue;
        instance.context = context;
        //从本地获取
        instance.loadCachedHash();
        return instance;

    }

    public static OnlineConfigManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new OnlineConfigManager();
                }
            }
        }
        return instance;
    }

    private void loadCachedHash() {
        log("getCachedRequestHash begin...");
        SharedPreferences pref = OnlineConfigManager.getPrefs(options.getContext());
        // An empty stored hash leaves cacheCode as it was, so the first request omits cache_code.
        String configHash = pref.getString(OnlineConfigManager.hashKey, "");
        if (!TextUtils.isEmpty(configHash)) {
            log("getCachedRequestHash " + configHash);
            cacheCode = configHash;
        }
    }

    private void log(String msg) {
        OnlineConfig.Options current = options;
        if (current != null && current.isDebug()) {
            Log.d("DBT-NewOnlineParams", msg);
        }
    }

    private void shutdownScheduler(ScheduledExecutorService executor) {
        if (executor != null) {
            executor.shutdown();
        }
    }

    /**
     * Blocks the calling thread, here the scheduler's worker, for up to 10 seconds while waiting
     * on Volley. A timeout, a failed request or an interrupt surfaces as the declared exceptions.
     * The plaintext JSON is both encrypted and signed, and both values travel in the URL query of
     * the POST.
     */
    private String fetchParams(Context context, RequestQueue queue) throws UnsupportedEncodingException, InterruptedException, ExecutionException, TimeoutException {

        RequestFuture future = RequestFuture.newFuture();
        Map realParams = buildRequestParams(context);
        // Extra params are merged into the memoized map itself. They persist across requests and
        // overwrite keys with the same name.
        mergeMaps(realParams, ExtraParamsUtil.getExtraParams(context));
        String jsonData = new Gson().toJson(realParams);
        log("请求参数为 == " + jsonData);
        // 提交的内容加密
        String jsonEncrypt = SignUtil.encrypt(jsonData);
        // 进行签名
        String signB64 = SignUtil.sign(jsonData);
        String args = "?ENCODE_DATA=%s&sign=%s&scVer=%s";
        args = String.format(Locale.ENGLISH, args, jsonEncrypt, signB64, "1.1");
        Request jsonRequest = new StringRequest(Request.Method.POST, buildUrl("/DbtRemoteConfig/getParameter/obtain" + args), future, future);
        jsonRequest.setTag("OnlineConfigNewThread");
        queue.add(jsonRequest);
        String responseData = (String) future.get(10000L, TimeUnit.MILLISECONDS);
        // 解密服务器返回的数据
        responseData = AesUtil.decrypt(responseData, "REPLACE_WITH_KEY", "0000000000000000");
        log("json解密成功：" + responseData);
        return responseData;
    }

    private void mergeMaps(Map base, Map extra) {
        if (extra == null || extra.isEmpty()) {
            return;
        }
        if (base == null) {
            return;
        }
        base.putAll(extra);
    }

    class FetchTask extends TimerTask {
        private ScheduledExecutorService scheduler;
        private Context context;
        private RequestQueue queue;
        /**
         * Counts consecutive failures of this task only. A new FetchTask created by reschedule
         * starts again at 0.
         */
        private int failCount;

        public FetchTask(ScheduledExecutorService scheduler, Context context, RequestQueue queue) {
            super();
            this.context = context;
            this.scheduler = scheduler;
            this.queue = queue;

        }


        private void onException(Exception error) {
            onFailure();
        }

        private void onInvalidResponse() {
            onFailure();
        }

        private void onFailure() {
            // Failed runs retry every 5 seconds. On the tenth failure in a row the count resets
            // and the schedule restarts with a 30-minute initial delay, then runs every 5 seconds
            // again.
            if (++failCount >= 10) {
                //收集这些失败通知
                notifyStatus(0);
                reportFailed();
                failCount = 0;
                // 重新使用30分钟的频率进行上报
                reschedule(scheduler, context, queue, cacheExpireMs, 5 * 1000);
            }
        }


        @Override
        public void run() {
            beginFetch();
            try {
                if (failCount == 0) {
                    reportStart();
                }
                String response = fetchParams(context, queue);
                String result = handleResponse(context, response);
                // On success the schedule is replaced so the next fetch comes cacheExpireMs later.
                // reportSuccess receives the number of failures that preceded it.
                if ("0000".equals(result)) {
                    reportSuccess(failCount);
                    failCount = 0;
                    reschedule(scheduler, context, queue, cacheExpireMs, 5 * 1000);
                    markFetchSucceeded();
                } else {
                    onInvalidResponse();
                }


            } catch (InterruptedException e) {
                onException(e);
                // Restores the interrupt flag after the failure is counted.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                onException(e);
            } catch (TimeoutException e) {
                onException(e);
            } catch (Exception e) {
                // Any other exception, such as the RuntimeException from buildRequestParams, stops
                // this executor with no replacement. Fetching then halts until restartScheduler
                // runs.
                shutdownScheduler(scheduler);
            } finally {
                // Runs on every path, including the shutdown branch, so fetching never stays set
                // after a run.
                endFetch();
            }

        }
    }

    /**
     * The first fetch runs at once and repeats every 5 seconds until a success or ten failures
     * reschedule it.
     */
    public OnlineConfigManager restartScheduler() {
        startSchedule(context, requestQueue, 0, 5 * 1000);
        return OnlineConfigManager.getInstance();
    }

    /**
     * Example: server time 1,000,000 received at elapsed 5,000, and elapsed now 65,000, gives
     * 1,060,000. elapsedRealtime counts from boot, so a stored stamp larger than now means a
     * reboot since the sync, and the stored time is discarded.
     */
    public long estimateServerTime() {
        long serverTime = getServerTime();
        if (serverTime == 0L) {
            return 0L;
        }
        long dynamicServerTime = SystemClock.elapsedRealtime();
        long oldDynamicTime = getDynamicServerTime();
        if (oldDynamicTime == 0L || oldDynamicTime > dynamicServerTime) {
            clearServerTime();
            return 0L;
        }
        return serverTime + dynamicServerTime - oldDynamicTime;
    }

    void endFetch() {
        fetching = false;
    }


    void beginFetch() {
        fetching = true;
    }

    /**
     * Persisting the pair lets the estimate survive a process restart, though not a reboot.
     */
    void setServerTime(long serverTimeMs) {
        this.serverTimeMs = serverTimeMs;
        this.dynamicServerTimeMs = SystemClock.elapsedRealtime();
        SharedPreferencesUtil.getInstance().setLong(options.getContext(),"DBT_ServerTimeKey",serverTimeMs);
        SharedPreferencesUtil.getInstance().setLong(options.getContext(),"DBT_DynamicServerTimeKey",this.dynamicServerTimeMs);
    }

    void setServerTimeZone(String serverTimeZone) {
        // A null zone leaves the previous value in place.
        if (serverTimeZone == null) {
            return;
        }
        this.serverTimeZone = serverTimeZone;
        SharedPreferencesUtil.getInstance().setString(options.getContext(),"DBT_ServerTimeZoneKey",this.serverTimeZone);
    }

    public void markFetchSucceeded() {
        fetchSucceeded = true;
    }


    /**
     * A launch count of 0 or 1 counts as new.
     */
    public boolean isNewUser(Context context) {
        int launchCount = DeviceInfoUtil.getLaunchCount(context);
        // 设定在2次以内为新用户
        return launchCount < 2;
    }


    /**
     * Empty hashes are ignored. A valid one is persisted under hashKey, so loadCachedHash restores
     * it after a restart.
     */
    void setCacheCode(String cacheCode) {
        if (TextUtils.isEmpty(cacheCode)) {
            return;
        }
        this.cacheCode = cacheCode;
        saveString(options.getContext(), hashKey, cacheCode);

    }

    public String getCacheCode() {
        return cacheCode;

    }


}
