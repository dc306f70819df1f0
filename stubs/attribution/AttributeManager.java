/*
 * Stand-in for the attribution SDK, which can't be had here: it has no attribution data, so it
 * answers an empty map.
 */
package attribution;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class AttributeManager {
    private static final AttributeManager instance = new AttributeManager();

    public static AttributeManager getInstance() {
        return instance;
    }

    public Map getAttributes(Context context) {
        return new HashMap();
    }
}
