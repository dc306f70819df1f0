/*
 * Public entry point for the remote configuration. The first init call stores the Options, builds
 * a Volley request queue and hands both to OnlineConfigManager. The static getters then read
 * config values and the server-time estimate from that manager, and refresh starts a fetch
 * schedule whose first request runs at once. Options carries the context, id, channels, server URL
 * and debug flag that the manager reads when it builds its base URL and requests, so it must be
 * filled in before init.
 */
package onlineconfig;

import com.android.volley.toolbox.Volley;

import android.content.Context;

import com.sdk.com.ComAppEnv;

public class OnlineConfig {
    private static volatile OnlineConfig instance;
    /**
     * Set after the first init. Later calls skip manager setup and only overwrite this class's
     * options field; the manager keeps the Options it received first.
     */
    private static boolean initialized;
    private static Options options;
    private static final Object lock = new Object();


    private OnlineConfig() {
    }


    public static String getValue(String key) {
        return OnlineConfigManager.getCachedValue(key);
    }

    /**
     * 返回估算的当前服务器时间，未知时返回0
     */
    public static long getCacheAge() {
        return OnlineConfigManager.getInstance().estimateServerTime();
    }


    public static OnlineConfig init(Context context, Options opt) {
        ComAppEnv.getAppEnv();
        options = opt;
        if (initialized) {
            return getInstance();
        }
        OnlineConfigManager.init(context, Volley.newRequestQueue(context), options);
        initialized = true;
        // This second call sees initialized set and returns the singleton, so the recursion goes
        // only one level deep.
        return init(context, opt);
    }

    /**
     * 获取OnlineConfig实例。
     */
    public static OnlineConfig getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new OnlineConfig();
                }
            }
        }
        return instance;
    }


    /**
     * 主动触发请求参数
     */
    public OnlineConfig refresh() {
        OnlineConfigManager.getInstance().restartScheduler();
        return instance;
    }

    public static class Options {
        private Context context;
        private String dbtId;
        private String channel;
        private String originalChannel;
        private String serverUrl;
        private boolean debug;

        public ConfigListener getListener() {
            return null;
        }

        public String getChannel() {
            return channel;
        }

        public Context getContext() {
            return context;
        }

        public String getDbtId() {
            return dbtId;
        }

        public String getServerUrl() {
            return serverUrl;
        }

        public boolean isDebug() {
            return debug;
        }

        public String getOriginalChannel() {
            return originalChannel;
        }

        public Options setContext(Context context) {
            this.context = context;
            return this;
        }

        public Options setDbtId(String dbtId) {
            this.dbtId = dbtId;
            return this;
        }

        public Options setServerUrl(String url) {
            this.serverUrl = url;
            return this;
        }

    }

}
