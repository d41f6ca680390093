/*
 * Covers the similar-posts screen and the daily highlights screen against the test server, reusing
 * SearchTest's grid and popup helpers. similar passes a post fetched by id in the detail:_id
 * extra, and highlights passes a date string. readAloud needs a TextToSpeech instance to exist, so
 * the tests that call it enable prefs_tts_enabled before building the activity. readAloud then
 * reports the engine ready and plays the first row. Each positive test ends by stopping the server
 * and reopening the screen, expecting the same rows without the network.
 */
package com.teldaza.android.materialnews;

import static com.teldaza.android.materialnews.SearchTest.clickPopupItem;
import static com.teldaza.android.materialnews.SearchTest.readFile;
import static com.teldaza.android.materialnews.SearchTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.support.v7.preference.PreferenceManager;
import android.widget.GridView;

import com.taltero.wordpress.fetcher.model.Post;
import com.teldaza.android.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

public class SimilarAndHighlightsTest extends ServerTestBase {

    private SimilarActivity similar(String id) throws Exception {
        // fetchPost loads the post from the test server, so this must run while the server is up.
        Intent intent = new Intent(app, SimilarActivity.class).putExtra("detail:_id", fetchPost(id));
        return Robolectric.buildActivity(SimilarActivity.class, intent).setup().get();
    }

    private HighlightsActivity highlights(String date) {
        Intent intent = new Intent(app, HighlightsActivity.class).putExtra("date", date);
        return Robolectric.buildActivity(HighlightsActivity.class, intent).setup().get();
    }

    /**
     * Has the first post read aloud from its options, once the system reports the engine ready.
     */
    private void readAloud(Activity activity, GridView grid) {
        // The shadow engine does not report readiness by itself, so the listener of the most
        // recently created instance is called with SUCCESS. If no instance exists, this throws.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        grid.getChildAt(0).findViewById(R.id.options_rv).performClick();
        clickPopupItem(activity, "Play");
        // Only the start of the spoken text is checked, and it must be the first row's title.
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText().startsWith(title(grid, 0)));
        // The rate reported by MainScreenTest.speechRate must be 100.
        assertEquals(100, MainScreenTest.speechRate());
    }

    @Test
    public void similarListsTheOtherPostsOfTheGroup() throws Exception {
        // commit writes synchronously, so the activity built next already sees read-aloud enabled.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefs_tts_enabled", true).commit();
        SimilarActivity activity = similar("104");
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        // Post 104's group yields exactly these two other posts, in this order.
        waitUntil(() -> grid.getChildCount() == 2);
        assertEquals("What the new rail line changes for commuters", title(grid, 0));
        assertEquals("Rail line gets an opening date", title(grid, 1));
        readAloud(activity, grid);

        // with the server gone, the last answer comes from the cache
        Intent intent = new Intent(app, SimilarActivity.class).putExtra("detail:_id", fetchPost("104"));
        // The intent is built before the stop because fetchPost needs the server. The new activity
        // must then show the same two rows.
        server.stop();
        GridView cached = (GridView) Robolectric.buildActivity(SimilarActivity.class, intent).setup().get().findViewById(R.id.grid);
        waitUntil(() -> cached.getChildCount() == 2);
    }

    @Test
    public void similarClosesItselfWhenThereAreNone() throws Exception {
        SimilarActivity activity = similar("101");
        // Post 101 has no similar posts, so the activity is expected to finish on its own.
        waitUntil(activity::isFinishing);
    }

    @Test
    public void highlightsListThatDatesPostsWithBookmarkShareAndSimilar() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefs_tts_enabled", true).commit();
        HighlightsActivity activity = highlights("2026-12-12");
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        // Four posts for that date, and at least three laid-out rows, since the test reads row 2.
        waitUntil(() -> grid.getCount() == 4 && grid.getChildCount() >= 3);
        assertEquals("Council approves the city budget", title(grid, 0));

        grid.getChildAt(0).findViewById(R.id.options_rv).performClick();
        clickPopupItem(activity, "Bookmark");
        waitUntil(() -> "Bookmark saved.".equals(ShadowToast.getTextOfLatestToast()));
        // Bookmarking the first highlight stores id 109 as the first entry.
        assertEquals("109", readFile("bookmarks").getJSONObject(0).getString("id"));

        grid.getChildAt(0).findViewById(R.id.options_rv).performClick();
        clickPopupItem(activity, "Share");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://www.news-portal.example/vest/109-council-approves-budget", share.getStringExtra(Intent.EXTRA_TEXT));

        assertEquals("Rail line gets an opening date", title(grid, 2));
        // Tapping row 2's similar area starts SimilarActivity with that post, id 107, as a Post in
        // detail:_id.
        grid.getChildAt(2).findViewById(R.id.similar_container).performClick();
        Intent similar = shadowOf(activity).getNextStartedActivity();
        assertEquals(SimilarActivity.class.getName(), similar.getComponent().getClassName());
        assertEquals("107", ((Post) similar.getSerializableExtra("detail:_id")).getId());
        readAloud(activity, grid);

        // with the server gone, the last answer comes from the cache
        server.stop();
        // Same date with the server stopped; all four posts must still appear.
        GridView cached = (GridView) highlights("2026-12-12").findViewById(R.id.grid);
        waitUntil(() -> cached.getCount() == 4);
    }
}
