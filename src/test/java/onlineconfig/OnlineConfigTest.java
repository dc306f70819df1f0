/*
 * Exercises OnlineConfig against a local config server. The tests cover the cache age before and
 * after a fetch, the saving of parameters and their hash, reading values from memory and from
 * preferences, and the reuse of the saved hash. Test names start with a letter so that
 * NAME_ASCENDING runs them in order, and the a_ test must come before any fetch. Each fetch waits
 * for the server to record a new request and for the manager to finish handling it.
 */
package onlineconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import server.RemoteConfigServer;

/**
 * The library's singletons live for the whole process, as in an app: one init serves every test,
 * and the first test runs before any server time is known.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineConfigTest {
    private static RemoteConfigServer server;
    private static Application app;
    private OnlineConfig config;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = new RemoteConfigServer(Collections.singletonMap("greeting", "hello"));
            app = RuntimeEnvironment.getApplication();
        }
        // init runs before every test, and its returned instance is the one refresh is called on.
        config = OnlineConfig.init(app, new OnlineConfig.Options().setContext(app).setServerUrl(server.getUrl()));
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Refreshes and waits until the fetch has been answered and handled. */
    private void fetch() throws InterruptedException {
        JsonObject before = server.getLastRequest();
        config.refresh();
        // The reference comparison with before detects a new request object; fetching being false
        // means the answer has been handled.
        waitFor(() -> server.getLastRequest() != before && !OnlineConfigManager.getInstance().fetching);
    }

    @Test
    public void a_cacheAgeIsZeroUntilAFetchThenFollowsTheServerClock() throws Exception {
        assertEquals(0L, OnlineConfig.getCacheAge());
        long before = System.currentTimeMillis();
        fetch();
        long after = System.currentTimeMillis();
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        long age = OnlineConfig.getCacheAge();
        long hour = Duration.ofHours(1).toMillis();
        // After a one-hour clock jump, the value lies between before plus an hour and after plus
        // an hour, so it moves with the local clock from the point of the fetch.
        assertTrue(age >= before + hour && age <= after + hour);
    }

    @Test
    public void b_refreshFetchesAndSavesTheParameters() throws Exception {
        fetch();
        SharedPreferences prefs = app.getSharedPreferences(OnlineConfigManager.spName, 0);
        // The parameters are saved as JSON text with the server's hash beside them, under the keys
        // OnlineConfigManager exposes.
        assertTrue(prefs.getString(OnlineConfigManager.jsonKey, "").contains("\"greeting\":\"hello\""));
        assertEquals(server.getHash(), prefs.getString(OnlineConfigManager.hashKey, ""));
    }

    @Test
    public void c_getValueAnswersFromMemoryThenFromTheSavedCopy() throws Exception {
        fetch();
        assertEquals("hello", OnlineConfig.getValue("greeting"));
        // An unknown key gives "" rather than null.
        assertEquals("", OnlineConfig.getValue("unknown"));
        // A new process starts without the in-memory copy.
        Field cache = OnlineConfigManager.class.getDeclaredField("cache");
        cache.setAccessible(true);
        // Nulling the private cache through reflection forces the next getValue to read the saved
        // preferences.
        cache.set(OnlineConfigManager.getInstance(), null);
        assertEquals("hello", OnlineConfig.getValue("greeting"));
    }

    @Test
    public void d_unchangedParametersAreAnsweredSameAndKept() throws Exception {
        fetch();
        fetch();
        // The second request sends the hash saved by the first as cache_code, and the saved JSON
        // and the value survive the answer.
        assertEquals(server.getHash(), server.getLastRequest().get("cache_code").getAsString());
        assertTrue(app.getSharedPreferences(OnlineConfigManager.spName, 0).getString(OnlineConfigManager.jsonKey, "").contains("hello"));
        assertEquals("hello", OnlineConfig.getValue("greeting"));
    }
}
