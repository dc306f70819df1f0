/*
 * Gathers device and app facts, some live from the platform and some kept in the private
 * preferences file "device_info". The install version, a random device id and a launch count are
 * written there when first needed and read back afterwards. getLaunchCount also uses a static flag
 * so that it adds only one launch per process.
 */
package device;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import appinfo.AppInfoHelper;

public class DeviceInfoUtil {
    private static final String PREFS_NAME = "device_info";
    /**
     * Set by the first getLaunchCount call; as a static field it resets only when the class is
     * loaded again, as in a new process.
     */
    private static boolean launchCounted;

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The version name the app had at the first call; kept from then on.
     */
    public static String getInstallVersion(Context context) {
        SharedPreferences prefs = getPrefs(context);
        String version = prefs.getString("install_version", null);
        // Only null means unsaved: if the version name couldn't be read, "" is saved and returned
        // from then on.
        if (version == null) {
            version = AppInfoHelper.getInstance(context).getVersionName();
            prefs.edit().putString("install_version", version).apply();
        }
        return version;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getLanguage(Context context) {
        return Locale.getDefault().getLanguage();
    }

    /**
     * A random id made at the first call and saved.
     */
    public static synchronized String getDeviceId(Context context) {
        // The method is synchronized, and apply updates memory at once, so two first calls in one
        // process can't save two different UUIDs.
        SharedPreferences prefs = getPrefs(context);
        String deviceId = prefs.getString("device_id", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", deviceId).apply();
        }
        return deviceId;
    }

    public static long getInstallTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 stands for an unreadable install time; otherwise the value is milliseconds since
            // the epoch.
            return 0L;
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getZone(Context context) {
        return TimeZone.getDefault().getID();
    }

    public static Map copyAttributes(Map attributes) {
        // A shallow copy: keys and values are shared and only the map is new; null stays null.
        return attributes == null ? null : new HashMap(attributes);
    }

    /**
     * How many times the app has started; the first call in a process counts this start.
     */
    public static synchronized int getLaunchCount(Context context) {
        SharedPreferences prefs = getPrefs(context);
        int count = prefs.getInt("launch_count", 0);
        // Example: with 4 saved, the first call in a process saves and returns 5, and later calls
        // return 5 without counting.
        if (!launchCounted) {
            launchCounted = true;
            count++;
            prefs.edit().putInt("launch_count", count).apply();
        }
        return count;
    }
}
