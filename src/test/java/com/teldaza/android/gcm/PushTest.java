package com.teldaza.android.gcm;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.view.View;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import com.teldaza.android.ServerTestBase;
import com.teldaza.android.materialnews.R;
import com.teldaza.android.materialnews.SplashScreenActivity;
import com.teldaza.android.util.PostStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushTest extends ServerTestBase {

    private JSONObject item(long id, String title) throws Exception {
        return new JSONObject().put("id", id).put("title", title).put("intro", "Intro " + id)
                .put("url", "http://www.news-portal.example/vest/" + id + "-x")
                .put("thumb", server.baseUrl() + "/thumb/" + id + ".png").put("similar_group_id", 500);
    }

    private void push(JSONObject payload) {
        Bundle bundle = new Bundle();
        bundle.putString("data", payload.toString());
        Robolectric.setupService(IvGcmListenerService.class).onMessageReceived("/topics/info", bundle);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private String shown(int id) {
        Notification n = notifications().getNotification(id);
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    private Intent opens(int id) {
        return shadowOf(notifications().getNotification(id).contentIntent).getSavedIntent();
    }

    @Test
    public void eachKindOfPushPostsItsNotification() throws Exception {
        push(new JSONObject().put("type", "highlights").put("date", "2026-12-09")
                .put("news", new JSONArray().put(item(101, "A")).put(item(102, "B"))));
        push(new JSONObject().put("type", "general").put("messages", new JSONArray().put(item(201, "Rail news"))));
        push(new JSONObject().put("type", "live").put("title", "Live").put("newsTitle", "The match")
                .put("news", new JSONArray().put(item(202, "Goal"))));
        push(new JSONObject().put("type", "comment").put("title", "New comment").put("comment_text", "Nice")
                .put("news", new JSONArray().put(item(203, "Rail line").put("similar_group_id", 503))));
        push(new JSONObject().put("messages", new JSONArray().put(item(204, "Port news"))));

        assertEquals("Highlights: Highlights of the day (9. Decembra 2026. year)!", shown(3334));
        assertEquals("2026-12-09", opens(3334).getStringExtra("highlights_date"));
        // the next day's highlights, pushed before a tap, open that day
        push(new JSONObject().put("type", "highlights").put("date", "2026-12-10")
                .put("news", new JSONArray().put(item(101, "A")).put(item(102, "B"))));
        assertEquals("2026-12-10", opens(3334).getStringExtra("highlights_date"));
        assertEquals("Trending: Rail news", shown(201));
        assertEquals("http://www.news-portal.example/vest/201-x", opens(201).getDataString());
        assertEquals("Live: The match", shown(202));
        assertEquals("New comment: Rail line", shown(203));
        assertEquals("http://www.news-portal.example/vest/203-x", opens(203).getStringExtra("comment_url"));
        assertEquals("Trending: Port news", shown(204));
        assertTrue(requested("/thumb/201.png?sw=300x"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                "com.teldaza.android.comment.new".equals(i.getAction()) && i.getLongExtra("similar_group_id", 0) == 503));
    }

    @Test
    public void switchedOffKindsAndItemsMissingAFieldPostNothing() throws Exception {
        JSONObject general = new JSONObject().put("type", "general").put("messages", new JSONArray().put(item(201, "Rail news")));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefs_notif_toggle", false).commit();
        push(general);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefs_notif_toggle", true)
                .putBoolean("prefs_notif_gen", false).commit();
        push(general);
        assertEquals(0, notifications().size());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefs_notif_gen", true).commit();
        general.getJSONArray("messages").getJSONObject(0).remove("url");
        push(general);
        assertEquals(0, notifications().size());
    }

    @Test
    public void notificationButtonsOpenBookmarkAndShareThePost() throws Exception {
        saveAppId("me");
        JSONObject rail = item(104, "New rail line");
        push(new JSONObject().put("messages", new JSONArray().put(rail)));
        push(new JSONObject().put("messages", new JSONArray().put(item(110, "Newer"))));
        // the older notification's buttons act on its own post
        View older = notifications().getNotification(104).bigContentView.apply(app, null);
        older.findViewById(R.id.add_bookmark).performClick();
        waitUntil(() -> "New rail line: Bookmark saved".equals(shown(104)));
        assertEquals("New rail line tested at full speed", new PostStore(app).getBookmarks().get(0).getTitle());
        older.findViewById(R.id.open).performClick();
        shadowOf(getMainLooper()).idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(rail.getString("url"), open.getDataString());
        assertNull(notifications().getNotification(104));
        assertEquals("Trending: Newer", shown(110));

        long threads = volleyThreads();
        NotificationActionReceiver receiver = new NotificationActionReceiver();
        receiver.onReceive(app, new Intent("ADDBOOKMARK").putExtra("data", item(999, "Gone").toString()));
        waitUntil(() -> "Gone: Could not save the bookmark".equals(shown(999)));
        assertEquals(threads, volleyThreads());

        receiver.onReceive(app, new Intent("SHARE").putExtra("data", rail.toString()));
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(rail.getString("url"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void tokenRefreshSendsTheTokenSubscribesAndBroadcastsCompletion() throws Exception {
        saveAppId("me");
        List<Intent> completed = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed.add(intent);
            }
        }, new IntentFilter("registrationComplete"));
        Robolectric.setupService(IvInstanceIDListenerService.class).onTokenRefresh();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(RegistrationIntentService.class, started).create().get().onHandleIntent(started);

        assertTrue(GcmPubSub.getInstance(app).getTopics().contains("/topics/info"));
        String token = InstanceID.getInstance(app).getToken(null, "GCM", null);
        waitUntil(() -> completed.size() == 1 && requested("app_id=me&json=set_key&key=" + token));
        // the server's answer then lands on the main looper
        long answered = System.currentTimeMillis() + 500;
        waitUntil(() -> System.currentTimeMillis() > answered);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", false));
    }
}
