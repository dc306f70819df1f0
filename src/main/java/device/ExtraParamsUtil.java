/*
 * Returns a new, empty, mutable HashMap on every call and never reads the context.
 */
package device;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ExtraParamsUtil {
    /**
     * Extra parameters for the online-config request; nothing in the project supplies any.
     */
    public static Map getExtraParams(Context context) {
        return new HashMap();
    }
}
