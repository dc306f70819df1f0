/*
 * Lazily builds a single Volley RequestQueue the first time getInstance runs and hands that same
 * queue to every later caller.
 */
package net;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley queue on the application context.
 */
public class RequestQueueHolder {
    private static volatile RequestQueueHolder instance;
    private final RequestQueue queue;

    private RequestQueueHolder(Context context) {
        // Only the first caller's context is used, and only as the application context; contexts
        // passed later are ignored.
        this.queue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static RequestQueueHolder getInstance(Context context) {
        if (instance == null) {
            synchronized (RequestQueueHolder.class) {
                if (instance == null) {
                    instance = new RequestQueueHolder(context);
                }
            }
        }
        return instance;
    }

    public RequestQueue getQueue() {
        return queue;
    }
}
