/*
 * Reads and writes long and string values in one private preferences file, "common_prefs". A
 * single eagerly built instance keeps no state of its own, and each call takes the Context used to
 * open the file.
 */
package com.pdragon.common;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {
    private static final String PREFS_NAME = "common_prefs";
    private static final SharedPreferencesUtil instance = new SharedPreferencesUtil();

    public static SharedPreferencesUtil getInstance() {
        return instance;
    }

    private SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public long getLong(Context context, String key, long defValue) {
        return getPrefs(context).getLong(key, defValue);
    }

    public void setLong(Context context, String key, long value) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a
        // following getLong sees the value.
        getPrefs(context).edit().putLong(key, value).apply();
    }

    public void setString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }
}
