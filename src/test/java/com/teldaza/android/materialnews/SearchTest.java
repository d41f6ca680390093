/*
 * Drives the search screen under Robolectric against the test server and checks three things:
 * paging, the empty state, and the bookmark and share actions reached from a result's options
 * popup. search builds and starts a SearchActivity from an ACTION_SEARCH intent. Results arrive
 * asynchronously, so the tests poll with waitUntil. find and clickPopupItem locate a popup entry
 * by its visible text and click its nearest clickable ancestor. title reads a row's name. readFile
 * parses a JSON array the app wrote to its files directory. These helpers are static so other
 * tests in the package reuse them.
 */
package com.teldaza.android.materialnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.teldaza.android.ServerTestBase;

import java.io.File;
import java.nio.file.Files;


import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends ServerTestBase {

    static SearchActivity search(String query) {
        // The "query" key matches SearchManager.QUERY, the standard search extra. setup() takes
        // the activity through create, start and resume before returning.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).setAction(Intent.ACTION_SEARCH).putExtra("query", query);
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    /**
     * Clicks the Droppy popup item with the given title, as a user taps it.
     */
    static void clickPopupItem(Activity activity, String title) {
        // Searches from the activity's decor view. If no TextView there has exactly this text,
        // find returns null and the loop below throws a NullPointerException.
        View item = find(activity.getWindow().getDecorView(), title);
        // The label may not be the clickable view, so this climbs parents until one has a
        // listener. The cast assumes each parent on the way is a View.
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        item.performClick();
    }

    /**
     * Depth-first, pre-order search. A view matches when it is a TextView whose text equals the
     * string exactly, and children are visited in index order, so the first match in that order
     * wins. Returns null when nothing matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String title(GridView grid, int row) {
        // row is a child index among laid-out views, not an adapter position, so it only works for
        // rows that currently exist.
        return ((TextView) grid.getChildAt(row).findViewById(R.id.textview_name)).getText().toString();
    }

    static JSONArray readFile(String name) throws Exception {
        // Reads the whole file, decodes it with the platform default charset and parses a
        // top-level JSON array. A missing file or non-array content throws.
        return new JSONArray(new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), name).toPath())));
    }

    @Test
    public void resultsLoadPageByPageAndStopAtTheEnd() throws Exception {
        SearchActivity activity = search("the");
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        // getCount is the adapter's item count and getChildCount the laid-out views. Waiting on
        // both ensures the first 10 results are loaded and row 0 exists before its title is read.
        waitUntil(() -> grid.getCount() == 10 && grid.getChildCount() > 0);
        assertEquals("Marathon record falls in the rain", title(grid, 0));
        assertFalse(requested("page=2"));

        // Selecting the last of the 10 rows reaches the end of the list. The grid must then grow
        // to 11 and page 3 must be requested.
        grid.setSelection(9);
        waitUntil(() -> grid.getCount() == 11 && requested("page=3"));
        // end is captured once as a fixed half-second deadline. Polling until it passes gives any
        // further page request time to appear before checking that page 4 was never asked for.
        long end = System.currentTimeMillis() + 500;
        waitUntil(() -> System.currentTimeMillis() > end);
        assertFalse(requested("page=4"));

        // a new search starts again from its first page
        activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", "rail"));
        // The rail query yields three results, so the grid must replace the earlier 11 rather than
        // append to them.
        waitUntil(() -> grid.getCount() == 3 && grid.getChildCount() == 3);
        assertEquals("What the new rail line changes for commuters", title(grid, 0));
    }

    @Test
    public void noResultsShowsTheEmptyView() throws Exception {
        SearchActivity activity = search("nothing-matches");
        View empty = activity.findViewById(R.id.empty_results_info);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
    }

    @Test
    public void bookmarkFromResultOptionsIsSavedAndShareSendsThePost() throws Exception {
        SearchActivity activity = search("rail");
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        waitUntil(() -> grid.getChildCount() == 3);
        // options_rv in the first row opens the options popup, whose items are then clicked by
        // label.
        grid.getChildAt(0).findViewById(R.id.options_rv).performClick();
        clickPopupItem(activity, "Bookmark");
        // The toast marks the save as done; reading the file before it could see stale or missing
        // content.
        waitUntil(() -> "Bookmark saved.".equals(ShadowToast.getTextOfLatestToast()));
        JSONArray bookmarks = readFile("bookmarks");
        assertEquals(1, bookmarks.length());
        // Exactly one bookmark, the first rail result with id 110.
        assertEquals("110", bookmarks.getJSONObject(0).getString("id"));

        grid.getChildAt(0).findViewById(R.id.options_rv).performClick();
        clickPopupItem(activity, "Share");
        // The started intent wraps the real send intent in EXTRA_INTENT, as a chooser intent does.
        // The shared text is the post's link.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://www.news-portal.example/vest/110-rail-line-what-changes", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
