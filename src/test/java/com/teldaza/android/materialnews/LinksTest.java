/*
 * Tests how the splash screen routes incoming intents: an article link, an unknown article link, a
 * comment_url extra and a highlights_date extra. launch builds the splash with the intent, waits
 * until it has started something, and returns the most recently started intent. Any earlier ones
 * stay in the splash's shadow, which the tests read through the field. The highlights test then
 * builds the main screen and the highlights screen from the intents passed on.
 */
package com.teldaza.android.materialnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.taltero.wordpress.fetcher.model.Post;
import com.teldaza.android.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LinksTest extends ServerTestBase {

    private static final String LINK = "http://www.news-portal.example/vest/104-new-rail-line-tested";

    /**
     * Set by launch and read afterwards to take any intents still queued.
     */
    private SplashScreenActivity splash;

    @Test
    public void articleLinkOpensArticleOverMainScreen() throws Exception {
        // the latest started comes first: the article, then the main screen under it
        Intent article = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        assertEquals(DetailExternal.class.getName(), article.getComponent().getClassName());
        // The link is resolved to a post, so the article intent carries the whole post, title
        // included.
        assertEquals("New rail line tested at full speed", ((Post) article.getSerializableExtra("detail:_id")).getTitle());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownArticleLinkOpensMainScreen() throws Exception {
        Intent next = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.news-portal.example/vest/999-none")));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // An id the server does not know leads to the main screen alone, and nothing else was
        // started.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void commentUrlOpensThatPostsComments() throws Exception {
        Intent next = launch(new Intent().putExtra("comment_url", LINK));
        assertEquals(CommentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("104", ((Post) next.getSerializableExtra("detail:_id")).getId());

        // a link with its own query reaches the server whole, through the same request queue
        long threads = volleyThreads();
        launch(new Intent().putExtra("comment_url", LINK + "?from=push&lang=hr"));
        assertTrue(requested("link=" + Uri.encode(LINK + "?from=push&lang=hr")));
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void highlightsDateEndsInThatDatesHighlights() throws Exception {
        // The date passes from the splash into the main screen's intent, and from there into the
        // highlights screen's date extra.
        Intent main = launch(new Intent().putExtra("highlights_date", "2026-12-12"));
        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class, main).setup();
        MainActivity mainActivity = mainScreen.get();
        // pausing stops the tabs' timed check, which would outlive this test
        mainScreen.pause();
        Intent highlights = shadowOf(mainActivity).getNextStartedActivity();
        assertEquals(HighlightsActivity.class.getName(), highlights.getComponent().getClassName());
        assertEquals("2026-12-12", highlights.getStringExtra("date"));

        HighlightsActivity overlay = Robolectric.buildActivity(HighlightsActivity.class, highlights).setup().get();
        GridView grid = (GridView) overlay.findViewById(R.id.grid);
        // The adapter may still be null before loading, so the wait checks that before reading the
        // count.
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        ListAdapter adapter = grid.getAdapter();
        String[] titles = {"Council approves the city budget", "Ski season starts early",
                "Rail line gets an opening date", "Market prices stay steady before the holidays"};
        assertEquals(titles.length, adapter.getCount());
        // Rows are built straight from the adapter, so all four titles are checked in order, laid
        // out or not.
        for (int i = 0; i < titles.length; i++) {
            TextView name = (TextView) adapter.getView(i, null, grid).findViewById(R.id.textview_name);
            assertEquals(titles[i], name.getText().toString());
        }
    }

    private Intent launch(Intent intent) throws Exception {
        splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        // peek leaves the intent queued, so the get below consumes the same one.
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }
}
