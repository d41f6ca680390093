/*
 * Drives the main screen against the test server: its paged tabs, category spinner, weather card,
 * post options, menu and offline posts. start builds a screen, keeps its controller as the current
 * one and in a list that the after-test method pauses, and waits for the first tab's grid to show
 * rows. Tabs are found through the pager's fragment tags, rows are read by title, and count
 * tallies matching requests from the server log. Several checks compare the first tab with the
 * shared DataStore list "1".
 */
package com.teldaza.android.materialnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.taltero.wordpress.fetcher.model.Post;
import com.teldaza.android.ServerTestBase;
import com.teldaza.android.data.DataStore;
import com.teldaza.android.data.weather.Forecast;
import com.teldaza.android.tabs.Tab;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MainScreenTest extends ServerTestBase {

    /**
     * Every controller started in this test, so that none is left running after it.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();
    /**
     * The latest screen's controller, which tests pause and resume to rerun the tab's checks.
     */
    private ActivityController<MainActivity> controller;

    /**
     * Pauses the screens started, which stops their timed checks.
     */
    @After
    public void pauseScreens() {
        for (ActivityController<MainActivity> c : started) {
            c.pause();
        }
    }

    private MainActivity start() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        started.add(controller);
        MainActivity main = controller.get();
        waitUntil(() -> grid(main, 0).getChildCount() > 0);
        return main;
    }

    private Tab tab(MainActivity main, int position) {
        // Relies on the tag FragmentPagerAdapter gives its fragments, built from the pager id and
        // the position. A tab not yet created yields null here.
        return (Tab) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    private GridView grid(MainActivity main, int position) {
        return (GridView) tab(main, position).getView().findViewById(R.id.grid);
    }

    private String title(GridView grid, int child) {
        return ((TextView) grid.getChildAt(child).findViewById(R.id.textview_name)).getText().toString();
    }

    private int count(String part) {
        // Counts every logged request that contains the part. Unlike requested, this tells a first
        // load apart from a repeat of the same query.
        int n = 0;
        for (String request : server.requests()) {
            n += request.contains(part) ? 1 : 0;
        }
        return n;
    }

    private static TextView text(View v, String text) {
        // Depth-first search that returns the first TextView whose whole text equals the string,
        // or null if there is none.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = text(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return v instanceof TextView && text.equals(((TextView) v).getText().toString()) ? (TextView) v : null;
    }

    /**
     * Opens the options of the shown post with this title and taps the item.
     */
    private void choose(MainActivity main, GridView grid, String post, String item) {
        ((View) text(grid, post).getParent()).findViewById(R.id.options_rv).performClick();
        // The item is looked up from the window's decor view, not the grid. The walk then climbs
        // to the first ancestor with a click listener; if no ancestor has one, v becomes null and
        // the loop throws.
        View v = text(main.getWindow().getDecorView(), item);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    @Test
    public void tabsShowTheirPostsAndAChosenCategoryReloadsThem() throws Exception {
        MainActivity main = start();
        Spinner spinner = (Spinner) main.findViewById(R.id.category_spinner);
        // Five entries including All; selecting index 4 asks for category 4, as the later request
        // shows.
        waitUntil(() -> spinner.getCount() == 5);
        assertEquals("Marathon record falls in the rain", title(grid(main, 0), 0));

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        waitUntil(() -> grid(main, 1).getChildCount() > 0);
        assertEquals("Rail line gets an opening date", title(grid(main, 1), 0));

        spinner.setSelection(4);
        // Both tabs reload for the chosen category and show three posts each.
        waitUntil(() -> grid(main, 0).getCount() == 3 && grid(main, 1).getCount() == 3);
        assertEquals("What the new rail line changes for commuters", title(grid(main, 0), 0));
        assertEquals("Rail line gets an opening date", title(grid(main, 1), 0));
        assertTrue(requested("json=get_category_top&category_id=4"));

        // a later start asks for the categories with the app id it has now
        saveAppId("me");
        start();
        waitUntil(() -> requested("app_id=me&json=get_category_index"));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageAndPullToRefreshStartsAgain() throws Exception {
        MainActivity main = start();
        GridView grid = grid(main, 0);
        assertEquals(10, grid.getCount());

        // Reaching row 9 of 10 asks for page 1 of category 0 with initial=103, and two more posts
        // bring the count to 12.
        grid.setSelection(9);
        waitUntil(() -> grid.getCount() == 12);
        assertTrue(requested("json=get_category_new&category_id=0&initial=103&count=10&page=1"));

        grid.setSelection(0);
        // Refresh repeats the page 0 request, so that pattern is logged twice, and the grid
        // returns to the first 10 posts.
        tab(main, 0).onRefresh();
        waitUntil(() -> count("initial=0&count=10&page=0") == 2 && grid.getCount() == 10);
        assertEquals("Marathon record falls in the rain", title(grid, 0));
    }

    @Test
    public void timedCheckShowsTheMoreBannerAndTappingItPutsTheNewPostOnTop() throws Exception {
        MainActivity main = start();
        View more = tab(main, 0).getView().findViewById(R.id.more);
        // Publishes a newer post on the server. After the pause and resume, the check asks with
        // first=112, the id of the post now on top.
        server.publishNext();
        // the check runs 5 s after the tab resumes
        controller.pause().resume();
        waitUntil(() -> more.getVisibility() == View.VISIBLE);
        assertTrue(requested("reload?app_id=null&json=get_category_new&category_id=0&first=112"));

        // Tapping the banner hides it and puts the new post first, making 11.
        more.performClick();
        waitUntil(() -> grid(main, 0).getCount() == 11);
        assertEquals(View.GONE, more.getVisibility());
        assertEquals("Minister resigns after a long debate", title(grid(main, 0), 0));
    }

    @Test
    public void weatherCardShowsCityAndTemperaturesOnlyWithTheSettingOn() throws Exception {
        // A last known network location lets the screen fetch a forecast. With the setting off,
        // the card must stay away even after the forecast is stored and the screen resumes.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(45.8);
        location.setLongitude(16.0);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefs_weather_toggle", false).commit();
        MainActivity main = start();
        waitUntil(() -> DataStore.getInstance().getForecast() != null);
        controller.pause().resume();
        waitUntil(() -> grid(main, 0).getChildCount() > 0);
        assertEquals("Marathon record falls in the rain", title(grid(main, 0), 0));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefs_weather_toggle", true).commit();
        // A second screen with the setting on shows the card in row 0 with city and temperatures,
        // and the first post in row 1.
        MainActivity second = start();
        assertTop(grid(second, 0), true);
        View card = grid(second, 0).getChildAt(0);
        assertEquals("Zagreb, Croatia", ((TextView) card.findViewById(R.id.weather_location)).getText().toString());
        assertEquals("4 \u00b0C", ((TextView) card.findViewById(R.id.weather_sub1_temp)).getText().toString());
        assertEquals("-2 \u00b0C", ((TextView) card.findViewById(R.id.weather_sub1_temp_min)).getText().toString());
        assertEquals("Marathon record falls in the rain", title(grid(second, 0), 1));

        // a category hides the card, All brings it back
        Spinner spinner = (Spinner) second.findViewById(R.id.category_spinner);
        waitUntil(() -> spinner.getCount() == 5);
        // Category 4 shows its three posts with no card; going back to index 0 brings the card
        // back.
        spinner.setSelection(4);
        waitUntil(() -> grid(second, 0).getCount() == 3);
        assertEquals("What the new rail line changes for commuters", title(grid(second, 0), 0));
        spinner.setSelection(0);
        assertTop(grid(second, 0), true);

        // the setting turned off in Settings, then on again
        for (boolean on : new boolean[]{false, true}) {
            shadowOf(second).clickMenuItem(R.id.action_settings);
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefs_weather_toggle", on).commit();
            shadowOf(second).receiveResult(shadowOf(second).getNextStartedActivity(), Activity.RESULT_OK, null);
            assertTop(grid(second, 0), on);
        }

        // a forecast the card cannot show leaves a tap on the card with nothing to open
        DataStore.getInstance().setForecast(new ObjectMapper().readValue("{\"status\":\"error\"}", Forecast.class));
        GridView grid = grid(second, 0);
        ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
        waitUntil(() -> grid.getChildAt(0).findViewById(R.id.weather_error).getVisibility() == View.VISIBLE);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    /**
     * Waits until the first tab counts its posts and the card or not, then checks its top as the
     * screen shows it, and that only page 0 of the new posts was asked for.
     */
    private void assertTop(GridView grid, boolean card) throws InterruptedException {
        // The count must equal the stored posts, plus one when the card is on. For example, 10
        // posts give 11 rows with the card and 10 without; the first condition keeps an empty grid
        // from passing.
        waitUntil(() -> grid.getCount() > 1 && grid.getCount() == DataStore.getInstance().getPosts("1").size() + (card ? 1 : 0));
        // The first laid-out child is the weather view exactly when the card is expected.
        waitUntil(() -> grid.getChildCount() > 1 && (grid.getChildAt(0).getId() == R.id.weather_view) == card);
        assertEquals("Marathon record falls in the rain", title(grid, card ? 1 : 0));
        // Every new-posts request for category 0 must end in &page=0, so toggling the card reloads
        // only the first page.
        assertTrue(server.requests().stream()
                .noneMatch(r -> r.contains("get_category_new&category_id=0&initial=") && !r.endsWith("&page=0")));
    }

    @Test
    public void postOptionsBookmarkShareShowSimilarAndReadAloud() throws Exception {
        // Read aloud is switched on before start, so the tabs create speech engines.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefs_tts_enabled", true).commit();
        MainActivity main = start();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        // the last engine made is the top tab's: the system reports it ready
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        GridView top = grid(main, 1);
        String post = "Rail line gets an opening date";
        // Waits for the post's title in the second tab's grid, since choose searches for its row
        // by that text.
        waitUntil(() -> text(top, post) != null);

        // Bookmark saves the post, confirms with a toast, and writes its title into the bookmarks
        // file.
        choose(main, top, post, "Bookmark");
        assertEquals("Bookmark saved.", ShadowToast.getTextOfLatestToast());
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "bookmarks").toPath()))
                .contains(post));

        // Share sends a wrapped intent with the post's portal link for id 107.
        choose(main, top, post, "Share");
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://www.news-portal.example/vest/107-rail-line-opening-date", share.getStringExtra(Intent.EXTRA_TEXT));

        // Similar news passes the post itself, id 107, to the similar screen.
        choose(main, top, post, "Similar news");
        Intent similar = shadowOf(main).getNextStartedActivity();
        assertEquals(SimilarActivity.class.getName(), similar.getComponent().getClassName());
        assertEquals("107", ((Post) similar.getSerializableExtra("detail:_id")).getId());

        // Play speaks the title, a newline and then the body, at 100 percent of normal speed.
        choose(main, top, post, "Play");
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()
                .startsWith(post + "\nPassengers can ride"));
        assertEquals(100, speechRate());
    }

    /**
     * The rate the last engine speaks at, in percent of normal speed.
     */
    static int speechRate() {
        // Reads the engine's private mParams bundle by reflection, so it depends on that field's
        // name.
        return ((Bundle) ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams")).getInt("rate");
    }

    @Test
    public void unfollowReloadsWithoutTheSourceAndAFailureShowsFollowError() throws Exception {
        MainActivity main = start();
        // Unfollowing the top post's source sends set_source for source 2 and repeats the page 0
        // load, leaving 8 of the 10 posts.
        choose(main, grid(main, 0), "Marathon record falls in the rain", "Unfollow");
        waitUntil(() -> requested("json=set_source&i=2") && count("initial=0&count=10&page=0") == 2
                && grid(main, 0).getCount() == 8);
        assertEquals("Startup raises funds for delivery robots", title(grid(main, 0), 0));

        // With the server gone, the unfollow fails, the follow error toast shows, and the grid
        // keeps its 8 posts.
        server.stop();
        choose(main, grid(main, 0), "Startup raises funds for delivery robots", "Unfollow");
        waitUntil(() -> "Could not change the source.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(8, grid(main, 0).getCount());
    }

    @Test
    public void tappingAPostItsSourceAndItsCommentsOpenTheirScreens() throws Exception {
        MainActivity main = start();
        GridView grid = grid(main, 0);
        // Opening a post starts the article screen with the post's original address and writes the
        // post to the history file.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        Intent article = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailExternal.class.getName(), article.getComponent().getClassName());
        assertEquals("http://www.morning-ledger.example/marathon-record",
                ((Post) article.getSerializableExtra("detail:_id")).getOriginalUrl());
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "history").toPath())).contains("Marathon record"));
        // After the resume, the title of the read post is drawn in dark gray.
        controller.pause().resume();
        waitUntil(() -> ((TextView) grid.getChildAt(0).findViewById(R.id.textview_name)).getCurrentTextColor()
                == main.getResources().getColor(android.R.color.darker_gray));

        // Tapping the source label starts a search with a hashtag query for that source.
        grid.getChildAt(0).findViewById(R.id.textview_source).performClick();
        assertEquals("#Morning_Ledger_Example", shadowOf(main).getNextStartedActivity().getStringExtra("query"));

        // The comment area opens the comment screen for the same post, id 112.
        grid.getChildAt(0).findViewById(R.id.comment_container).performClick();
        Intent comments = shadowOf(main).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("112", ((Post) comments.getSerializableExtra("detail:_id")).getId());
    }

    @Test
    public void menuOpensSearchBookmarksHistoryAndSettings() throws Exception {
        MainActivity main = start();
        SearchView search = (SearchView) MenuItemCompat.getActionView(shadowOf(main).getOptionsMenu().findItem(R.id.action_search));
        // Submitting the query starts the search screen with the query as its extra.
        search.setQuery("rail", true);
        assertEquals("rail", shadowOf(main).getNextStartedActivity().getStringExtra("query"));
        // The three items and their screens are paired by index, so both arrays must stay in the
        // same order.
        int[] items = {R.id.action_bookmarks, R.id.action_history, R.id.action_settings};
        Class<?>[] screens = {BookmarksActivity.class, HistoryActivity.class, SettingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(main).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // The home item finishes the main screen.
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertTrue(main.isFinishing());
    }

    @Test
    public void cachedPostsShowWhenTheServerIsGone() throws Exception {
        // A first start loads the posts. After the server is stopped and list "1" is cleared from
        // DataStore, a new screen still shows the same 10 posts in the same order.
        start();
        server.stop();
        DataStore.getInstance().clearPosts("1");
        MainActivity offline = start();
        assertEquals(10, grid(offline, 0).getCount());
        assertEquals("Marathon record falls in the rain", title(grid(offline, 0), 0));
    }
}
