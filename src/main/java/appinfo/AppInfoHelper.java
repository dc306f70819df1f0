/*
 * Reads the app's own version name through PackageManager, holding only the application context.
 * getInstance builds a new helper on every call, so no instance is shared between callers.
 */
package appinfo;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInfoHelper {
    private final Context context;

    private AppInfoHelper(Context context) {
        // Keeping the application context rather than the caller's avoids holding on to an
        // Activity.
        this.context = context.getApplicationContext();
    }

    public static AppInfoHelper getInstance(Context context) {
        return new AppInfoHelper(context);
    }

    /**
     * The app's version name, or "" when the package can't be read.
     */
    public String getVersionName() {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName != null ? versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
