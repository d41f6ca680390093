/*
 * Checks the bookmarks screen over posts saved through PostStore, reading the saved file back with
 * SearchTest's helpers. bookmarksOf stores the posts before the activity is built, so the screen
 * loads only what is already on file. The tests cover newest-first order, removing one bookmark,
 * removing when the file no longer parses, and removing all.
 */
package com.teldaza.android.materialnews;

import static com.teldaza.android.materialnews.SearchTest.readFile;
import static com.teldaza.android.materialnews.SearchTest.title;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;

import com.teldaza.android.ServerTestBase;
import com.teldaza.android.util.PostStore;

import java.io.FileOutputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class BookmarksTest extends ServerTestBase {

    /**
     * Stores each post in argument order, then starts the screen. The first test relies on that
     * order to expect the last id on top.
     */
    private BookmarksActivity bookmarksOf(String... ids) throws Exception {
        for (String id : ids) {
            new PostStore(app).addBookmark(fetchPost(id));
        }
        return Robolectric.buildActivity(BookmarksActivity.class).setup().get();
    }

    @Test
    public void listIsNewestFirstAndRemovingOneTakesItOffListAndFile() throws Exception {
        BookmarksActivity activity = bookmarksOf("101", "104", "107");
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        // Posts saved as 101, 104 and 107 show reversed: 107's title is in row 0 and 101's in row
        // 2.
        waitUntil(() -> grid.getChildCount() == 3);
        assertEquals("Rail line gets an opening date", title(grid, 0));
        assertEquals("Parliament opens its winter session", title(grid, 2));

        // Tapping the star on row 0 removes 107 from the grid. The file keeps its own oldest-first
        // order, 101 then 104.
        grid.getChildAt(0).findViewById(R.id.imageViewFav).performClick();
        waitUntil(() -> grid.getChildCount() == 2);
        assertEquals("New rail line tested at full speed", title(grid, 0));
        JSONArray file = readFile("bookmarks");
        assertEquals(2, file.length());
        assertEquals("101", file.getJSONObject(0).getString("id"));
        assertEquals("104", file.getJSONObject(1).getString("id"));

        // a file that no longer parses keeps the bookmark and says so
        try (FileOutputStream out = app.openFileOutput("bookmarks", 0)) {
            // An array opened but never closed makes the next removal fail to parse. The row
            // stays, the count remains 2, and a toast reports the failure.
            out.write("[{".getBytes());
        }
        grid.getChildAt(0).findViewById(R.id.imageViewFav).performClick();
        assertEquals("Could not remove the bookmark.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, grid.getCount());
    }

    @Test
    public void removeAllEmptiesListAndFileAndShowsEmptyView() throws Exception {
        BookmarksActivity activity = bookmarksOf("101", "104");
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        waitUntil(() -> grid.getChildCount() == 2);
        // Remove all clears the grid, shows the empty-state view and leaves an empty array in the
        // file.
        shadowOf(activity).clickMenuItem(R.id.action_remove_all);
        waitUntil(() -> grid.getChildCount() == 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_bookmarks_info).getVisibility());
        assertEquals(0, readFile("bookmarks").length());
    }
}
