/*
 * Shows one news tab as a scrolling grid of posts kept in the shared DataStore, loaded page by
 * page through ContentLoader with a TabLoadListener as the callback. Loading starts the first time
 * the tab becomes visible. Each bound cell near the end of the list asks for the next page, and
 * the loading flag blocks a second request until refreshGrid clears it. While resumed, the first
 * tab also polls for fresh posts on a timer, and the "more" banner lets the user merge them in.
 * Scrolling slides the activity's shared header, and each post has an options menu for bookmark,
 * share, similar posts, unfollow and text-to-speech.
 */
package com.teldaza.android.tabs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.taltero.wordpress.fetcher.model.Category;
import com.taltero.wordpress.fetcher.model.Post;
import com.taltero.wordpress.fetcher.fetch.ContentLoader;
import com.taltero.wordpress.fetcher.fetch.FavoriteSetter;
import com.taltero.wordpress.fetcher.util.DateFormatter;
import com.fasterxml.jackson.databind.JsonNode;
import com.github.ksoichiro.android.observablescrollview.ObservableGridView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.teldaza.android.data.DataStore;
import com.teldaza.android.data.weather.Forecast;
import com.teldaza.android.data.weather.Weather;
import com.teldaza.android.data.weather.WeatherHelper;
import com.teldaza.android.callback.TabLoadListener;
import com.teldaza.android.materialnews.CommentActivity;
import com.teldaza.android.materialnews.MainActivity;
import com.teldaza.android.materialnews.R;
import com.teldaza.android.materialnews.SearchActivity;
import com.teldaza.android.materialnews.SimilarActivity;
import com.teldaza.android.util.DisplayHelper;
import com.teldaza.android.util.DisplayUtil;
import com.teldaza.android.util.DisplayUtils;
import com.teldaza.android.util.PostStore;
import com.teldaza.android.util.SpeechUtil;
import com.teldaza.android.util.ToastUtil;
import com.teldaza.android.webview.ArticleLauncher;
import com.shehabic.droppy.DroppyClickCallbackInterface;
import com.shehabic.droppy.DroppyMenuItem;
import com.shehabic.droppy.DroppyMenuPopup;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fragment is its own listener for pull-to-refresh, taps on the more banner, touches, grid
 * item clicks and grid scroll callbacks, so all of that UI state lives in the fields below.
 */
public class Tab extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener, ObservableScrollViewCallbacks {
    private static final String IVTAG = "IVTAG";

    private ObservableGridView gridView;
    private GridAdapter gridAdapter;
    private String tabId;
    /**
     * Index of the last page requested. Paging raises it by one, while a refresh and the first
     * visible load set it back to 0.
     */
    private int page = 0;
    /**
     * Makes sure the first load from setUserVisibleHint happens only once in this fragment's life.
     */
    private boolean visibleLoaded = false;
    /**
     * Index into the tab_ids array, read from the arguments in onCreate. Only the tab at index 0
     * runs the polling timer.
     */
    private int position;
    private ProgressBar progressBar;

    private View headerView;
    private SwipeRefreshLayout swipeRefresh;

    private TabLoadListener feedCallback;
    private RelativeLayout moreLayout;
    /**
     * Whether the new-posts banner is due. Scroll and touch handlers hide the banner for a moment
     * and use this flag to decide whether to bring it back.
     */
    private boolean moreVisible = false;
    /**
     * Set when a drag hid the banner, so the delayed check after the finger lifts knows to show it
     * again.
     */
    private boolean touchPending = false;
    private Timer refreshTimer;

    /**
     * Guards against scheduling a second repeating task on the same timer.
     */
    private boolean timerRunning = false;
    /**
     * 2 * 60 * 1000 = 120000 ms, so the timer polls every two minutes after its first run.
     */
    private long refreshInterval = 2 * 60 * 1000;
    /**
     * Placeholder width. onCreate replaces it with the value from DisplayHelper before any
     * thumbnail URL is built.
     */
    private int imageWidth = 320;
    /**
     * Rewritten from preferences on every createItemView call, with "compact" as the default when
     * nothing is stored.
     */
    private String layoutPref = "comfort";
    /**
     * True from the moment a page request goes out until refreshGrid runs. While true, loadPage
     * ignores further calls.
     */
    private boolean loading = false;
    /**
     * Holds the ids of posts already read, which are drawn in gray, and stores bookmarks. It is
     * reloaded in onResume.
     */
    private PostStore readHistory;

    private TextToSpeech tts;
    /**
     * Id of the post currently being read aloud. The options menu compares against it to offer
     * Stop instead of Play.
     */
    private String speakingId;
    /**
     * Becomes true only after the engine's onInit reports a status other than ERROR. Until then
     * the Play item is left out of the menu.
     */
    private boolean ttsEnabled = false;

    /**
     * The weather card takes the first cell of tab "1" while the setting is on, no category is
     * selected and a forecast is at hand. It is decided anew on each call.
     */
    private boolean weatherShown() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("prefs_weather_toggle", true) && (currentCategory() == null || currentCategory().getId() == 0) && "1".equalsIgnoreCase(tabId) && DataStore.getInstance().getForecast() != null;
    }

    /**
     * Only the first tab polls. The first fetch runs 5 seconds after the start, then repeats every
     * refreshInterval. The task runs on the Timer's own background thread, not the UI thread.
     */
    private void startAsyncCheck() {
        if (position == 0 && !timerRunning) {
            Log.d(IVTAG, "Starting asyncCheck...");
            // A cancelled Timer cannot be scheduled again, which is why stopAsyncCheck nulls it
            // and a fresh one is made here.
            if (refreshTimer == null) {
                refreshTimer = new Timer();
            }
            refreshTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    fetchFeed();
                }
            }, 5000, refreshInterval);
            timerRunning = true;
        }
    }

    private void stopAsyncCheck() {
        if (timerRunning) {
            Log.d(IVTAG, "Stopping asyncCheck...");
            // Clearing the flag lets the next onResume schedule a new task.
            timerRunning = false;
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        }
    }

    /**
     * Asks for fresh posts with the tab's refresh key. This is separate from paging, which uses
     * the page key in loadCategory.
     */
    private void fetchFeed() {
        // The listener is made lazily and shared with loadCategory, so every response reaches this
        // fragment through the same object.
        if (feedCallback == null) {
            feedCallback = new TabLoadListener(this);
        }

        ContentLoader.getInstance(getActivity()).reloadPosts(feedCallback, currentCategory(), tabId, DataStore.getInstance().getRefreshKey(tabId));
    }

    private void releaseTts() {
        if (tts != null) {
            // Clearing speakingId and ttsEnabled keeps the menu from offering Stop or Play against
            // an engine that has been shut down. onResume builds a new engine.
            speakingId = null;
            ttsEnabled = false;
            tts.shutdown();
        }
    }

   @Override
    public void onRefresh() {
        // The forecast is updated only while the weather card is in the grid.
        if(weatherShown()) {
            WeatherHelper.updateWeather(getActivity());
        }

        // Drops any pending new-posts banner, because the whole list is about to be refetched.
        moreVisible = false;
        touchPending = false;
        hideMoreLayout();

        // Posts are cleared before loading starts, so the grid shows only the new first page.
        DataStore.getInstance().clearPosts(tabId);
        showProgress();
        page = 0;
        // Clearing the flag first keeps a request still in flight from blocking this reload in
        // loadPage.
        loading = false;
        loadPage(page);
        // The swipe spinner is stopped at once, because showProgress above already shows the tab's
        // own progress bar until refreshGrid hides it.
        swipeRefresh.setRefreshing(false);
    }

    /**
     * The page number is passed through to ContentLoader together with the currently selected
     * category.
     */
    public void loadPage(int page) {
        if (!loading) {
            Log.d(IVTAG, "Loading page: " + page);
            loading = true;
            loadCategory(currentCategory(), false, page);
        }
    }

    /**
     * Scroll offset from the previous callback, used to turn absolute positions into a per-event
     * delta.
     */
    int lastScrollY = 0;

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // Cancels any snap animation started by onUpOrCancelMotionEvent, so finger-driven movement
        // takes over right away.
        headerView.animate().cancel();

        int diff = scrollY - lastScrollY;
        lastScrollY = scrollY;

        int headerHeight = headerView.getMeasuredHeight();
        float translationY = -headerView.getTranslationY();
        // Hidden distance = the old hidden amount plus the scroll delta, clamped to 0 through the
        // header height. For example, with a 100 px header hidden by 30, scrolling down 50 hides
        // 80, and scrolling down another 40 stops at 100.
        float newTranslationY = Math.min(Math.max(diff + translationY, 0), headerHeight);
        headerView.setTranslationY(-newTranslationY);
    }

    /**
     * Pages use the tab's page key, while fetchFeed uses the refresh key.
     */
    public void loadCategory(Category category, boolean refresh, int page) {
        if (feedCallback == null) {
            feedCallback = new TabLoadListener(this);
        }
        ContentLoader.getInstance(getActivity()).loadPosts(feedCallback, category, tabId, DataStore.getInstance().getPageKey(tabId), page);
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        int headerHeight = headerView.getMeasuredHeight();
        float translationY = -headerView.getTranslationY();

        // Near the top of the grid, the header is always shown again.
        if (gridView.getCurrentScrollY() < headerHeight) {
            headerView.animate().translationY(0);
        } else {
            // The header snaps fully hidden only if it is within 10 px of hidden already. For
            // example, with a 100 px header, 92 px hidden snaps away, while 85 px hidden slides
            // back into view.
            if (translationY >= headerHeight - 10) {
                headerView.animate().translationY(-headerHeight);
            } else {
                headerView.animate().translationY(0);
            }
        }

        // The banner is only hidden or shown for the moment. moreVisible stays set, so the next
        // downward scroll can bring it back.
        if (scrollState == ScrollState.UP) {
            if (moreVisible) {
                hideMoreLayout();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (moreVisible) {
                showMoreLayout();
            }
        }
    }

    @Override
    public void onDownMotionEvent() {

    }

    /**
     * Cells come from DataStore's post list for this tab. When weatherShown is true, a weather
     * card takes cell 0 and every post moves down by one cell.
     */
    private class GridAdapter extends BaseAdapter implements View.OnClickListener {
        private final DateFormatter dateFormatter = new DateFormatter();

        @Override
        public int getCount() {
            int count = DataStore.getInstance().getPosts(tabId).size();
            // One extra cell is counted for the weather card.
            return weatherShown() ? count + 1 : count;
        }

        @Override
        public Object getItem(int position) {
            // The position is handed to getPost as it is. Callers such as onItemClick apply the
            // weather offset themselves before asking.
            return this.getPost(position);
        }

        @Override
        public long getItemId(int position) {
            // Skip the weather card in front of the posts: the card's cell has no post and gets id 0.
            Post t = this.getPost(weatherShown() ? position - 1 : position);
            // Post ids are strings that must hold a decimal integer. parseInt throws on anything
            // else.
            return t == null ? 0 : Integer.parseInt(t.getId());
        }

        @Override
        public int getViewTypeCount() {
            // Two view types: type 0 for the first cell and type 1 for all others. Type 0 covers
            // the first cell whether it shows weather or a post.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 can still be a post view, so createItemView checks the view's id before
            // reusing it.
            return position == 0 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are built or reused first and filled second. Both steps read weatherShown
            // again, so they agree within one call.
            convertView = createItemView(position, convertView, parent);
            bindView(position, convertView);
            return convertView;
        }

        /**
         * The layout preference is re-read on every call so a change in settings shows up on the
         * next rebind.
         */
        public View createItemView(int position, View convertView, ViewGroup parent) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            layoutPref = sharedPref.getString("layoutPref", "compact");

            boolean showWeatherInMagazineTab = position == 0 && weatherShown();

            // A recycled view is inflated anew when it is the weather card and the card is not
            // due here, or the reverse.
            if (convertView != null && showWeatherInMagazineTab != (convertView.getId() == R.id.weather_view)) {
                convertView = null;
            }
            if (convertView == null) {
                // Only the comfort value picks the larger item layout. Any other value falls back
                // to the compact layout.
                Log.d(IVTAG, "TabType: " + tabId + " pos: " + position);
                if (showWeatherInMagazineTab) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.grid_item_weather_compact, parent, false);
                } else if (layoutPref.equals("comfort")) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.grid_item_comfort, parent, false);
                } else {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.grid_item_compact, parent, false);
                }
            } else {
                // The old thumbnail is cleared from a reused view, so a post with no images, or
                // one still loading, does not show the previous post's picture.
                ImageView iv = (ImageView) convertView.findViewById(R.id.imageview_item);
                if (iv != null) {
                    iv.setImageDrawable(null);
                }
            }

            return convertView;
        }

        public Post getPost(int position) {
            return DataStore.getInstance().getPost(position, tabId);
        }

        public void bindView(int position, View v) {
            // The weather layout's root carries the weather_view id. Any other id is treated as a
            // post cell.
            switch (v.getId()) {
                case R.id.weather_view:
                    bindWeatherView(v);
                    break;
                default:
                    bindPostView(v, position);
            }
        }

        public void bindWeatherView(View v) {
            final Forecast forecast = DataStore.getInstance().getForecast();
            // The icon font is loaded from assets on each bind of the card.
            final Typeface weatherFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/weather.ttf");
            // Any failure from here on, such as a missing forecast, a missing JSON field or fewer
            // than four list entries, switches the card to its error panel instead of crashing.
            try {
                final Weather weather = Weather.fromForecast(forecast);

                TextView weatherLocation = (TextView) v.findViewById(R.id.weather_location);
                weatherLocation.setText(weather.getLocation());

                weatherLocation.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A search is started only when the forecast supplies a non-empty city
                        // name.
                        final String city = weather.getCity();
                        if (city != null && city.length() > 0) {
                            SearchActivity.startSearch(weather.getCity(), getActivity());
                        }
                    }
                });

                TextView source = (TextView) v.findViewById(R.id.textview_source);
                source.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        SearchActivity.startSearch(getString(R.string.weather_query), getActivity());
                    }
                });


                // Entry 0 is the current conditions. Entries 1 to 3 fill the three following days,
                // and each of those is labelled with getDayName of its offset.
                JsonNode[] list = weather.getList();
                JsonNode current = list[0];
                ((TextView) v.findViewById(R.id.weather_temp)).setText(Weather.getTemperatureForTimeOfDay(current.get("temp")));

                TextView weatherIcon = (TextView) v.findViewById(R.id.weather_icon);
                weatherIcon.setTypeface(weatherFont);
                // The icon glyph in the weather font is chosen from the numeric condition id of
                // the first element of the entry's weather array.
                weatherIcon.setText(Weather.getWeatherDescription(current.get("weather").get(0).get("id").asInt(), getActivity()));

                JsonNode sub1 = list[1];
                ((TextView) v.findViewById(R.id.weather_sub1_day)).setText(Weather.getDayName(1));
                ((TextView) v.findViewById(R.id.weather_sub1_temp)).setText(Weather.formatTemperature(sub1.get("temp").get("max").asDouble()));
                ((TextView) v.findViewById(R.id.weather_sub1_temp_min)).setText(Weather.formatTemperature(sub1.get("temp").get("min").asDouble()));

                TextView weatherIcon1 = (TextView) v.findViewById(R.id.weather_sub1_icon);
                weatherIcon1.setTypeface(weatherFont);
                weatherIcon1.setText(Weather.getWeatherDescription(sub1.get("weather").get(0).get("id").asInt(), getActivity()));

                JsonNode sub2 = list[2];
                ((TextView) v.findViewById(R.id.weather_sub2_day)).setText(Weather.getDayName(2));
                ((TextView) v.findViewById(R.id.weather_sub2_temp)).setText(Weather.formatTemperature(sub2.get("temp").get("max").asDouble()));
                ((TextView) v.findViewById(R.id.weather_sub2_temp_min)).setText(Weather.formatTemperature(sub2.get("temp").get("min").asDouble()));
                TextView weatherIcon2 = (TextView) v.findViewById(R.id.weather_sub2_icon);
                weatherIcon2.setTypeface(weatherFont);
                weatherIcon2.setText(Weather.getWeatherDescription(sub2.get("weather").get(0).get("id").asInt(), getActivity()));

                JsonNode sub3 = list[3];
                ((TextView) v.findViewById(R.id.weather_sub3_day)).setText(Weather.getDayName(3));
                ((TextView) v.findViewById(R.id.weather_sub3_temp)).setText(Weather.formatTemperature(sub3.get("temp").get("max").asDouble()));
                ((TextView) v.findViewById(R.id.weather_sub3_temp_min)).setText(Weather.formatTemperature(sub3.get("temp").get("min").asDouble()));
                TextView weatherIcon3 = (TextView) v.findViewById(R.id.weather_sub3_icon);
                weatherIcon3.setTypeface(weatherFont);
                weatherIcon3.setText(Weather.getWeatherDescription(sub3.get("weather").get(0).get("id").asInt(), getActivity()));

                // The URL is read once per bind and captured, so tapping the card opens the URL
                // from the latest bind in a viewer through ACTION_VIEW.
                final String url = WeatherHelper.getWeatherUrl(getActivity());
                v.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        Log.d(IVTAG, "Redirecting to weather provider Url: " + url);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    }
                });

            } catch (Exception e) {
                ((LinearLayout) v.findViewById(R.id.weather_container)).setVisibility(View.GONE);
                ((LinearLayout) v.findViewById(R.id.weather_error)).setVisibility(View.VISIBLE);
                Log.d(IVTAG, "Error displaying weather", e.fillInStackTrace());
                e.printStackTrace();
            }

        }

        /**
         * Binds one post cell, sets up its click targets and triggers loading of the next page as
         * the list end comes near.
         */
        public void bindPostView(View v, int position) {
            // Skip the weather card in front of the posts
            if (weatherShown()) {
                position -= 1;
            }

            Post post = getPost(position);

            // Loading starts when the cell is within four of the count. getCount includes the
            // weather card. For example, with 20 posts and no card, binding post 16 requests page
            // 1. With the card, the count is 21, so post 17 (cell 18) triggers it.
            if (position >= getCount() - 4) {
                if (!loading) {
                    loadPage(++page);
                    Log.i(IVTAG, "Magazine_Load_More " + page);
                }
            }

            ImageView iv = (ImageView) v.findViewById(R.id.imageview_item);
            // A post with no images keeps the blank image view left by createItemView.
            if (post.getImages().size() > 0) {
                // The thumbnail URL depends on the display width from onCreate, the current layout
                // preference and whether the device is a tablet.
                String url = post.buildThumbnailUrl(imageWidth, layoutPref, DisplayUtils.isTablet(getActivity()));
                Picasso.with(getActivity().getApplicationContext())
                        .load(url)
                        .error(R.drawable.fail_bck)
                        .into(iv);
            }

            TextView source = (TextView) v.findViewById(R.id.textview_source);
            source.setText(post.getSource());
            source.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Searches for the source as a hashtag, with spaces turned into underscores.
                    // For example, "City News" becomes "#City_News".
                    String s = ((TextView) v).getText().toString();
                    if (s != null) {
                        SearchActivity.startSearch("#" + s.replace(" ", "_"), getActivity());
                    }
                }
            });

            TextView name = (TextView) v.findViewById(R.id.textview_name);
            name.setText(post.getTitle());

            TextView intro = (TextView) v.findViewById(R.id.textview_intro);
            intro.setText(post.getIntro());

            // Read posts are drawn in gray and unread ones in black. Both colors are set every
            // time because cells are recycled.
            if (readHistory.containsPostId(post.getId())) {
                name.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.darker_gray));
                intro.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.darker_gray));
            } else {
                name.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.black));
                intro.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.black));
            }

            TextView date = (TextView) v.findViewById(R.id.textview_date);
            // The publish date is shown relative to the current time.
            String formattedDate = this.dateFormatter.formatRelative(post.getPublishedDate(), System.currentTimeMillis());
            date.setText(formattedDate);

            TextView comment = (TextView) v.findViewById(R.id.textview_comment);

            View commentRl = v.findViewById(R.id.comment_container);
            // Each click target carries its post as the tag. The adapter's onClick reads the post
            // back from there instead of from a position.
            commentRl.setTag(post);
            commentRl.setOnClickListener(this);

            // The count label is hidden for zero comments, so a recycled cell does not keep an old
            // number.
            if (post.getCommentCount() > 0) {
                comment.setText(Integer.toString(post.getCommentCount()));
                comment.setVisibility(View.VISIBLE);
            } else {
                comment.setVisibility(View.GONE);
            }

            View options = v.findViewById(R.id.options_rv);
            options.setTag(post);
            options.setOnClickListener(this);
        }

        @Override
        public void onClick(final View v) {
            // Both targets set in bindPostView carry their Post as the view tag.
            final Post post = (Post) v.getTag();

            if (v.getId() == R.id.options_rv) {
                final DroppyMenuPopup.Builder droppyBuilder = new DroppyMenuPopup.Builder(getActivity(), v);

                // Bookmark and share come from the menu resource. Play/Stop (999), Similar (888)
                // and Unfollow (777) are added below with ids assigned here, and the callback
                // tells them apart by those ids.
                droppyBuilder
                        .fromMenu(R.menu.item_options)
                        .triggerOnAnchorClick(false)
                        .setOnClick(new DroppyClickCallbackInterface() {

                            @Override
                            public void call(View view, int actionId) {
                                if (actionId == R.id.option_bookmark) {
                                    final boolean saveResult = readHistory.addBookmark((Post) v.getTag());
                                    if (saveResult) {
                                        // The toasts are posted through runOnUiThread, so they
                                        // show on the UI thread whatever thread runs this
                                        // callback.
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastUtil.makeToast(getActivity(), getString(R.string.bookmark_saved), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    } else {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getActivity(), getString(R.string.bookmark_save_failed), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }

                                if (actionId == R.id.option_share) {
                                    ((MainActivity) getActivity()).shareArticle(post);
                                }

                                // Unfollow: a loading toast stays up until the answer comes. A
                                // result of 0 reloads the tab, and any other result shows an
                                // error.
                                if (actionId == 777) {
                                    final Toast toast = ToastUtil.makeToast(getActivity(), getString(R.string.loading), Toast.LENGTH_LONG);
                                    toast.show();

                                    FavoriteSetter.getInstance(getActivity()).setFavoriteById(post.getSourceId(), new FavoriteSetter.Callback() {
                                        @Override
                                        public void onResult(Integer result) {
                                            toast.cancel();
                                            if (result == 0) {
                                                onRefresh();
                                            } else {
                                                ToastUtil.makeToast(getActivity(), getString(R.string.follow_error), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }

                                if (actionId == 888) {
                                    Intent intent = new Intent(getActivity(), SimilarActivity.class);
                                    intent.putExtra("detail:_id", post);
                                    startActivity(intent);
                                }

                                if (actionId == 999) {
                                    Log.d(IVTAG, post.getId() + " == " + speakingId);
                                    // Choosing the item for the post being spoken stops it.
                                    // Choosing any other post starts that post and replaces the
                                    // previous one.
                                    if (post.getId().equals(speakingId)) {
                                        if (tts.isSpeaking()) {
                                            tts.stop();
                                        }
                                        speakingId = null;
                                    } else {
                                        speakingId = post.getId();
                                        HashMap<String, String> params = new HashMap<String, String>();
                                        // The post id is passed as the utterance id, matching
                                        // speakingId.
                                        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, post.getId());

                                        // Speech uses a fixed sr-RS locale and default rate and
                                        // pitch, whatever the device language is.
                                        Locale setLoc = new Locale("sr", "RS");
                                        Log.d(IVTAG, "Chosen locale: " + setLoc);

                                        int setLanguageResult = tts.setLanguage(setLoc);
                                        Log.d(IVTAG, "setLanguageResult: " + setLanguageResult);

                                        tts.setSpeechRate(1.0f);
                                        tts.setPitch(1);

                                        int ttsResult = SpeechUtil.speakText(post.getFullText(), tts, params);
                                        Log.d(IVTAG, "ttsResult: " + ttsResult);
                                    }
                                }
                            }
                        });

                // The Play/Stop item appears only once the engine has initialised without error.
                // Its label follows whether this post is the one being spoken.
                if (ttsEnabled) {
                    DroppyMenuItem item;

                    if (post.getId().equals(speakingId)) {
                        item = new DroppyMenuItem(getString(R.string.stop), R.drawable.ic_action_stop);
                    } else {
                        item = new DroppyMenuItem(getString(R.string.play), R.drawable.ic_action_play);
                    }

                    item.setId(999);
                    droppyBuilder.addMenuItem(item);
                }

                // Similar appears only for posts that report at least one similar post.
                if (post.getSimilarCount() > 0) {
                    DroppyMenuItem item = new DroppyMenuItem(getString(R.string.show_similar), R.drawable.red_show_similar);
                    item.setId(888);
                    droppyBuilder.addMenuItem(item);
                }

                // Unfollow is offered only when the post has a source id other than -1, and a
                // separator sets it apart.
                if (post.getSourceId() != -1) {
                    DroppyMenuItem item = new DroppyMenuItem(getString(R.string.unfollow), R.drawable.ic_cancel);
                    item.setId(777);
                    droppyBuilder.addSeparator();
                    droppyBuilder.addMenuItem(item);
                }

                droppyBuilder.build()
                        .show();
            }

            // Tapping the comment area opens the comments screen with the post and this tab's id.
            if (v.getId() == R.id.comment_container) {
                Intent intent = new Intent(getActivity(), CommentActivity.class);
                intent.putExtra("detail:_id", post);
                intent.putExtra("detail:_tab_type", tabId);
                startActivity(intent);
            }
        }
    }

    /**
     * Marks the banner as due and shows it. moreVisible lets later scroll and touch events hide
     * the banner and show it again.
     */
    public void enableMore() {
        moreVisible = true;
        showMoreLayout();
    }

    public void showMoreLayout() {
        // Acts only when the banner is hidden. The 8 dp bottom margin is applied each time it is
        // shown.
        if (moreLayout != null && moreLayout.getVisibility() == View.GONE) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) moreLayout.getLayoutParams();
            if (params != null) {
                params.setMargins(0, 0, 0, DisplayUtil.dpToPx(getActivity(), 8));
                moreLayout.setLayoutParams(params);
            }
            moreLayout.setVisibility(View.VISIBLE);
        }
    }

    public void hideMoreLayout() {
        if (moreLayout != null && moreLayout.getVisibility() == View.VISIBLE) {
            moreLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Comes from a static field of MainActivity, so every tab reads the same selected category.
     */
    public Category currentCategory() {
        return MainActivity.selectedCategory;
    }

    /**
     * Clears the loading flag, as onRefresh does. A page that brings no posts never ends here, so
     * paging stops at the end of the list.
     */
    public void refreshGrid() {
        hideProgress();
        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
        loading = false;
    }

    public void resetAdapter() {
        // Detaching the adapter and attaching it again makes the grid drop its current views and
        // rebind from the start, which is used after new posts are merged in.
        gridView.setAdapter(null);
        gridView.setAdapter(gridAdapter);
    }

    public void showProgress() {
        // The grid is hidden only when there is a progress bar to show in its place.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            if (gridView != null) gridView.setVisibility(View.INVISIBLE);
        }
    }

    public void hideProgress() {
        // Both views are looked up in onViewCreated, so before that this does nothing.
        if (gridView != null) {
            if (progressBar != null) progressBar.setVisibility(View.INVISIBLE);
            gridView.setVisibility(View.VISIBLE);
        }
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public String getLayoutPref() {
        return layoutPref;
    }

    public String getTabId() {
        return tabId;
    }

    @Override
    public void onClick(View v) {
        // Taps on the banner merge the polled posts into the tab's list, rebuild the grid and put
        // the banner away.
        if (v.getId() == moreLayout.getId()) {
            DataStore.getInstance().mergeNewPosts(tabId);
            moreVisible = false;
            resetAdapter();
            hideMoreLayout();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must hold a "position" that is a valid index into the tab_ids array, or
        // this throws.
        Bundle args = getArguments();
        position = args.getInt("position");
        tabId = getResources().getStringArray(R.array.tab_ids)[position];

        imageWidth = DisplayHelper.getImageWidth(getActivity());

        readHistory = new PostStore(getActivity());
        // The read history is loaded here and again on every onResume.
        readHistory.loadPostMap();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tab, container, false);
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Subtracting one skips past the weather card. For cell 0 with the card shown, the index
        // becomes -1.
        final Post item = (Post) (parent.getItemAtPosition(weatherShown() ? position - 1 : position));
        // The weather card's own cell has no post.
        if (item != null) {
            new ArticleLauncher.ArticleOpener(getActivity()).open(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseTts();
        stopAsyncCheck();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new engine is made only when the setting is on. It is ready only after its
        // asynchronous onInit callback runs.
        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("prefs_tts_enabled", false)) {
            tts = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    ttsEnabled = status != TextToSpeech.ERROR;
                }
            });
        }
        // Reloading the history before refreshGrid means posts read in another screen show gray on
        // return.
        readHistory.loadPostMap();
        refreshGrid();
        startAsyncCheck();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches are also routed here from the grid, but only those reported for the swipe layout
        // are handled.
        if (swipeRefresh != null && v.getId() == swipeRefresh.getId()) {
            // Dragging hides the banner and remembers that it was due.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (moreVisible) {
                    touchPending = true;
                    moreVisible = false;
                    hideMoreLayout();
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // After the finger lifts, the banner comes back 500 ms later, unless touchPending
                // was cleared in the meantime.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (touchPending) {
                            touchPending = false;
                            moreVisible = true;
                            showMoreLayout();
                        }
                    }
                }, 500);
            }
        }

        // Returning false leaves the touch to the view, so refresh and scrolling still work.
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The header belongs to the host activity, which must be a MainActivity.
        headerView = ((MainActivity) this.getActivity()).getHeaderView();

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.default_background);
        swipeRefresh.setOnTouchListener(this);

        // Posted so the header has been measured. The refresh spinner then starts just below the
        // header and travels 200 px further.
        headerView.post(new Runnable() {

            @Override
            public void run() {
                swipeRefresh.setProgressViewOffset(true, headerView.getMeasuredHeight(), headerView.getMeasuredHeight() + 200);
            }
        });

        gridView = (ObservableGridView) view.findViewById(R.id.grid);
        gridView.setScrollViewCallbacks(this);
        gridView.setOnItemClickListener(this);

        gridAdapter = new GridAdapter();
        gridView.setAdapter(gridAdapter);
        gridView.setOnTouchListener(this);

        moreLayout = (RelativeLayout) view.findViewById(R.id.more);
        moreLayout.setOnClickListener(this);

        // The progress bar stays up until the first page arrives and refreshGrid hides it.
        showProgress();
        Log.d(IVTAG, "Create and run...");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Each time visibility changes, the shared header slides fully back into view.
        if (null != headerView) {
            Log.d(IVTAG, "ANIMATE");
            headerView.animate().translationY(0);
        }

        // The first load waits until the tab is actually shown. visibleLoaded keeps later
        // visibility changes from loading it again.
        if (isVisibleToUser && !visibleLoaded) {
            visibleLoaded = true;
            page = 0;
            loadPage(page);
        }
    }

}
