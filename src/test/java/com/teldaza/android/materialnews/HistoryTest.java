/*
 * Tests reading history. Posts opened from search results are added to the history file, the
 * history screen lists them newest first, and remove all empties both screen and file. A history
 * file that does not parse must leave the screen empty without stopping the main screen from
 * starting. Stored history is capped at 101 entries, and the oldest is dropped when a new one is
 * added.
 */
package com.teldaza.android.materialnews;

import static com.teldaza.android.materialnews.SearchTest.readFile;
import static com.teldaza.android.materialnews.SearchTest.search;
import static com.teldaza.android.materialnews.SearchTest.title;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;

import com.taltero.wordpress.fetcher.model.Post;
import com.teldaza.android.ServerTestBase;
import com.teldaza.android.util.PostStore;

import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class HistoryTest extends ServerTestBase {

    @Test
    public void postsReadShowNewestFirstAndRemoveAllEmptiesIt() throws Exception {
        SearchActivity results = search("rail");
        GridView resultGrid = (GridView) results.findViewById(R.id.grid);
        waitUntil(() -> resultGrid.getChildCount() == 3);
        // Opens post 104, then 110, from the search results. Each click records the post in
        // history before the article screen starts.
        resultGrid.performItemClick(resultGrid.getChildAt(2), 2, 104);
        resultGrid.performItemClick(resultGrid.getChildAt(0), 0, 110);
        assertEquals(DetailExternal.class.getName(), shadowOf(results).getNextStartedActivity().getComponent().getClassName());

        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        waitUntil(() -> grid.getChildCount() == 2);
        // 104 was read first and 110 last, so 110's title is in row 0.
        assertEquals("What the new rail line changes for commuters", title(grid, 0));
        assertEquals("New rail line tested at full speed", title(grid, 1));

        shadowOf(activity).clickMenuItem(R.id.action_remove_all);
        waitUntil(() -> grid.getChildCount() == 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_bookmarks_info).getVisibility());
        assertEquals(0, readFile("history").length());
    }

    @Test
    public void aHistoryFileThatDoesNotParseShowsNoHistoryAndTheMainScreenOpens() throws Exception {
        // An array opened but never closed gives a file that cannot parse.
        try (FileOutputStream out = app.openFileOutput("history", 0)) {
            out.write("[{".getBytes());
        }
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        waitUntil(() -> activity.findViewById(R.id.empty_bookmarks_info).getVisibility() == View.VISIBLE);
        // Starting the main screen with the broken file must not throw. The pause stops its timed
        // check so that it does not outlive the test.
        Robolectric.buildActivity(MainActivity.class).setup().pause();
    }

    @Test
    public void historyKeepsAtMost101DroppingTheOldest() throws Exception {
        JSONObject json = fetchPost("101").toJson();
        JSONArray full = new JSONArray();
        // Fills the file to the cap with 101 copies of post 101, numbered 1 to 101. Each copy is
        // parsed again from the string, so setting its id leaves the template unchanged.
        for (int id = 1; id <= 101; id++) {
            full.put(new JSONObject(json.toString()).put("id", "" + id));
        }
        try (FileOutputStream out = app.openFileOutput("history", 0)) {
            out.write(full.toString().getBytes());
        }
        Post read = fetchPost("104");
        // Adding one more would make 102, so the oldest, id 1, is dropped: id 2 comes first and
        // the new 104 is last, at index 100.
        new PostStore(app).addToHistory(read);

        JSONArray file = readFile("history");
        assertEquals(101, file.length());
        assertEquals("2", file.getJSONObject(0).getString("id"));
        assertEquals("104", file.getJSONObject(100).getString("id"));
    }
}
