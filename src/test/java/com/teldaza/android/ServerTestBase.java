package com.teldaza.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.android.volley.NetworkDispatcher;
import com.c.a.a_2;
import com.taltero.wordpress.fetcher.fetch.ContentLoader;
import com.taltero.wordpress.fetcher.fetch.FavoriteSetter;
import com.taltero.wordpress.fetcher.model.Post;
import com.taltero.wordpress.fetcher.util.Preferences;
import com.teldaza.android.data.DataStore;
import com.teldaza.android.materialnews.MainActivity;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.function.BooleanSupplier;

import newsserver.NewsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the news server stand-in for each test and points the app at it, as a fresh process
 * would be: the process-wide singletons start anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    protected NewsServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The splash screen's run count leaves the preferences file written before any other
        // screen. While the file is missing, MODE_MULTI_PROCESS reloads it from disk on each read,
        // and a reload can drop a write made meanwhile on another thread.
        Preferences.getPrefs(app).edit().commit();
        server = NewsServer.start(0);
        for (Class<?> type : new Class<?>[]{ContentLoader.class, FavoriteSetter.class, DataStore.class, a_2.class}) {
            Field instance = type.getDeclaredField(type == a_2.class ? "queue" : "instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        MainActivity.selectedCategory = null;
        ContentLoader.getInstance(app).setBaseUrl(server.baseUrl());
        FavoriteSetter.getInstance(app).setBaseUrl(server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Stores an app id as registration does, so requests carry it.
     */
    protected void saveAppId(String appId) {
        Preferences.saveString(app, appId, "app_id");
        ContentLoader.getInstance(app).loadAppId();
        FavoriteSetter.getInstance(app).loadAppId();
    }

    protected String get(String path) throws Exception {
        try (InputStream in = new URL(server.baseUrl() + path).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /**
     * The post as the server gives it in full, as screens pass it to each other.
     */
    protected Post fetchPost(String id) throws Exception {
        return new Post(new JSONObject(get("/load?json=get_full_news&id=" + id)).getJSONObject("news"));
    }

    /**
     * The live Volley network threads, whichever request queue started them.
     */
    protected static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    protected boolean requested(String part) {
        for (String request : server.requests()) {
            if (request.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the main looper until the condition holds, as the background answers arrive.
     */
    protected void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
