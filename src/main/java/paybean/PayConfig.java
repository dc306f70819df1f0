/*
 * Carries the aid, appId and server URL for the pay module; the setters return this for chaining
 * and check nothing, so any field may stay null.
 */
package paybean;

/**
 * The pay module's settings, filled by the app.
 */
public class PayConfig {
    private String aid;
    private String appId;
    private String serverUrl;

    public String getAid() {
        return aid;
    }

    public String getAppId() {
        return appId;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public PayConfig setAid(String aid) {
        this.aid = aid;
        return this;
    }

    public PayConfig setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public PayConfig setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        return this;
    }
}
