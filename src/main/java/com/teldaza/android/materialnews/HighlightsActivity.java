/*
 * Shows a popup grid of posts for a date passed in the Intent, stored in DataStore under key "6".
 * Each item offers bookmarking, sharing, a similar-posts link and optional text-to-speech.
 * onCreate calls reloadGrid, which clears the stored posts and asks ContentLoader to refresh them;
 * onResultsLoaded then redraws the grid or closes the popup when nothing came back. GridAdapter
 * reads DataStore on every call instead of holding a list. The speech engine is created in
 * onResume when the preference is on, becomes usable once HighlightsTtsInitListener sets ttsReady,
 * and is shut down in onPause.
 */
package com.teldaza.android.materialnews;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.taltero.wordpress.fetcher.fetch.ContentLoader;
import com.taltero.wordpress.fetcher.model.Post;
import com.taltero.wordpress.fetcher.util.DateFormatter;
import com.teldaza.android.callback.HighlightsLoadListener;
import com.teldaza.android.data.DataStore;
import com.teldaza.android.util.DisplayHelper;
import com.teldaza.android.util.PostStore;
import com.teldaza.android.util.ThemeUtil;
import com.teldaza.android.util.ToastUtil;
import com.teldaza.android.webview.ArticleLauncher;
import com.shehabic.droppy.DroppyClickCallbackInterface;
import com.shehabic.droppy.DroppyMenuItem;
import com.shehabic.droppy.DroppyMenuPopup;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class HighlightsActivity extends FragmentActivity implements AdapterView.OnItemClickListener {

    private GridView grid;
    private GridAdapter adapter;
    /**
     * Thumbnail width in pixels. onCreate replaces it with DisplayHelper.getImageWidth before any
     * row is drawn.
     */
    private int imageWidth = 320;

    /**
     * HighlightsTtsInitListener reads tts and writes ttsReady and speakingId, so these fields
     * cannot be private.
     */
    TextToSpeech tts;
    boolean ttsReady = false;
    /**
     * Id of the post being read aloud, or null. It picks the Play or Stop label and decides
     * whether a tap stops or starts speech; the init listener clears it when an utterance ends or
     * fails.
     */
    String speakingId;

    private HighlightsLoadListener loadListener;
    /**
     * True while a request is outstanding. loadHighlights sets it and onResultsLoaded clears it.
     */
    private boolean loading;
    private ProgressBar progressBar;

    /**
     * Date string from the "date" Intent extra, forwarded unchanged to every load request. It is
     * null if the extra is absent.
     */
    private String date;

    /**
     * Clearing ttsReady before shutdown drops the speech entry from menus opened later, because a
     * shut-down engine cannot speak. onResume builds a new engine.
     */
    private void stopSpeech() {
        if (tts != null) {
            speakingId = null;
            ttsReady = false;
            tts.shutdown();
        }
    }

    public void reloadGrid() {
        // Detaching the old adapter, attaching a fresh one and clearing the stored posts leaves
        // the grid empty until new results arrive.
        grid.setAdapter(null);
        adapter = new GridAdapter();
        grid.setAdapter(adapter);

        DataStore ds = DataStore.getInstance();
        ds.clearPosts("6");

        loadHighlights(date);
    }

    public void loadHighlights(String date) {
        // Prevents overlapping requests; onResultsLoaded clears the flag.
        if (!loading) {
            Log.d("IVTAG", "Loading highlights for date: " + date);
            loading = true;
            requestHighlights(false, date);
        }
    }

    public void requestHighlights(boolean refresh, String date) {
        // Created lazily on the first request and reused for every later one.
        if (loadListener == null) {
            loadListener = new HighlightsLoadListener(this);
        }

        ContentLoader loader = ContentLoader.getInstance(this);
        loader.refreshPostsByType(loadListener, "6", date);
    }

    public void onResultsLoaded() {
        hideLoading();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        DataStore ds = DataStore.getInstance();
        // An empty result closes the popup through onBackPressed, so the user never sees an empty
        // grid.
        if (ds.getPosts("6").size() == 0) {
            this.onBackPressed();
        }

        // Cleared last, so a new loadHighlights can start only after this result has been handled.
        loading = false;
    }

    /**
     * The grid is hidden only when a progress bar exists to take its place.
     */
    public void showLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            if (grid != null) grid.setVisibility(View.INVISIBLE);
        }
    }

    public void hideLoading() {
        if (grid != null) {
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
            grid.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtil.applyRedTheme(this);

        // Non-modal window that also gets touches outside itself, so tapping outside closes it
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        // A translucent window background keeps the screen behind the popup visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(0x7F000000));
        setContentView(R.layout.similar);

        grid = (GridView) findViewById(R.id.grid);
        grid.setOnItemClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        date = getIntent().getStringExtra("date");

        // Must be set before reloadGrid, so the first rows ask for thumbnails at the screen-based
        // width.
        imageWidth = DisplayHelper.getImageWidth(this);
        showLoading();
        reloadGrid();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Post item = (Post) adapterView.getItemAtPosition(i);
        ArticleLauncher.ArticleOpener launcher = new ArticleLauncher.ArticleOpener(this);
        launcher.open(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopSpeech();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Speech is opt-in through "prefs_tts_enabled", which defaults to false. The listener
        // receives the activity before the engine is built because onInit writes back into it.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefs_tts_enabled", false)) {
            HighlightsTtsInitListener initListener = new HighlightsTtsInitListener();
            initListener.activity = this;
            tts = new TextToSpeech(this, initListener);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                finish();
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Keeps no list of its own: count, items and ids come from DataStore key "6" on each call.
     * Calling notifyDataSetChanged after the store changes is therefore enough to redraw.
     */
    private class GridAdapter extends BaseAdapter implements View.OnClickListener {
        private final DateFormatter dateFormatter = new DateFormatter();

        public Post itemAt(int position) {
            DataStore ds = DataStore.getInstance();
            List<?> items = ds.getPosts("6");
            return (Post) items.get(position);
        }

        @Override
        public int getCount() {
            return DataStore.getInstance().getPosts("6").size();
        }

        @Override
        public Object getItem(int i) {
            return itemAt(i);
        }

        @Override
        public long getItemId(int i) {
            // Post ids must be decimal strings within int range, because they are parsed with
            // Integer.parseInt.
            return Integer.parseInt(itemAt(i).getId());
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            Post item = itemAt(i);

            Log.d("IVTAG", "ITEM: " + item);

            if (item != null) {
                // A recycled row still holds the previous post's image. Clearing it keeps that
                // image from showing while Picasso loads the new one, and posts without images
                // stay blank.
                if (view == null) {
                    LayoutInflater layoutInflater = getLayoutInflater();
                    view = layoutInflater.inflate(R.layout.grid_item_compact_2_line, viewGroup, false);
                } else {
                    ImageView iv = ((ImageView) view.findViewById(R.id.imageview_item));
                    if (iv != null) {
                        iv.setImageDrawable(null);
                    }
                }

                ImageView imageView = (ImageView) view.findViewById(R.id.imageview_item);
                if (item.getImages().size() > 0) {
                    String imageUrl = item.buildThumbnailUrl(imageWidth, "compact", true);
                    Picasso.with(getApplicationContext())
                            .load(imageUrl)
                            .error(R.drawable.fail_bck)
                            .into(imageView);
                }
                TextView source = ((TextView) view.findViewById(R.id.textview_source));
                source.setText(item.getSource());

                source.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Turns the source name into a hashtag search; for example "City News"
                        // becomes "#City_News".
                        String source = ((TextView) view).getText().toString();

                        if (source != null) {
                            SearchActivity.startSearch("#" + source.replace(" ", "_"), HighlightsActivity.this);
                        }
                    }
                });

                ((TextView) view.findViewById(R.id.textview_name)).setText(item.getTitle());
                ((TextView) view.findViewById(R.id.textview_intro)).setText(item.getIntro());
                ((TextView) view.findViewById(R.id.textview_date)).setText(dateFormatter.formatRelative(item.getPublishedDate(), System.currentTimeMillis()));

                View similarContainer = view.findViewById(R.id.similar_container);
                // The similar-posts counter appears only when the count is above zero. INVISIBLE
                // keeps the row's layout unchanged when it is hidden.
                if (item.getSimilarCount() > 0) {
                    TextView textViewSimilar = (TextView) view.findViewById(R.id.textview_similar);
                    textViewSimilar.setText(Integer.toString(item.getSimilarCount()));
                    // The Post is stored as the view tag so the shared onClick can tell which item
                    // was tapped.
                    similarContainer.setTag(item);
                    similarContainer.setOnClickListener(this);
                    similarContainer.setVisibility(View.VISIBLE);
                } else {
                    similarContainer.setVisibility(View.INVISIBLE);
                }

                View options = view.findViewById(R.id.options_rv);
                options.setTag(item);
                options.setOnClickListener(this);
            } else {
                if (view == null) {
                    LayoutInflater layoutInflater = getLayoutInflater();
                    view = layoutInflater.inflate(R.layout.grid_item_compact_2_line, viewGroup, false);
                }
            }

            return view;
        }

        @Override
        public void onClick(View view) {
            final Post item = (Post) view.getTag();

            if (view.getId() == R.id.options_rv) {
                DroppyMenuPopup.Builder builder = new DroppyMenuPopup.Builder(HighlightsActivity.this, view);
                // Menu callbacks branch on the clicked id. 999 is the id of the speech entry added
                // below, which is only added when ttsReady is true, so tts is set whenever the 999
                // branch runs.
                builder.fromMenu(R.menu.item_options).triggerOnAnchorClick(false).setOnClick(new DroppyClickCallbackInterface() {
                    @Override
                    public void call(View view, int id) {

                        if (id == R.id.option_bookmark) {
                            final boolean didSave = new PostStore(HighlightsActivity.this).addBookmark(item);
                            // Makes sure the toast is shown on the UI thread, whichever thread the
                            // menu callback runs on.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (didSave) {
                                        ToastUtil.makeToast(HighlightsActivity.this, R.string.bookmark_saved, Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(HighlightsActivity.this, getString(R.string.bookmark_save_failed), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }

                        if (id == R.id.option_share) {
                            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, item.getTitle());
                            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, item.getUrl());
                            // Shares through a chooser, with the post title as subject and its URL
                            // as text.
                            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_dialog_title)));
                        }

                        if (id == 999) {
                            Log.d("IVTAG", item.getId() + " == " + speakingId);

                            // Tapping the entry for the post being read stops playback. For any
                            // other post it starts reading that post, replacing any current
                            // speech.
                            if (item.getId().equals(speakingId)) {
                                // STOP
                                if (tts.isSpeaking()) {
                                    tts.stop();
                                }
                                speakingId = null;
                            } else {
                                // START
                                speakingId = item.getId();
                                HashMap<String, String> params = new HashMap<>();
                                // The post id doubles as the utterance id, so progress callbacks
                                // report which post they belong to.
                                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, item.getId());

                                Locale chosenLocale = new Locale("sr", "RS");
                                Log.d("IVTAG", "Chosen locale: " + chosenLocale);

                                // The setLanguage result is only logged; speech is attempted
                                // whatever it returns.
                                int setLanguageResult = tts.setLanguage(chosenLocale);

                                Log.d("IVTAG", "setLanguageResult: " + setLanguageResult);
                                tts.setSpeechRate(1.0f);
                                tts.setPitch(1.0f);

                                // QUEUE_FLUSH drops anything queued or playing before speaking the
                                // new text.
                                int ttsResult = tts.speak(item.getFullText(), TextToSpeech.QUEUE_FLUSH, params);

                                Log.d("IVTAG", "ttsResult: " + ttsResult);
                            }
                        }
                    }
                });

                if (ttsReady) {
                    DroppyMenuItem item_tts;
                    // The label reflects speakingId at the moment the menu opens: Stop for the
                    // post being read, Play for any other.
                    if (item.getId().equals(speakingId)) {
                        item_tts = new DroppyMenuItem(getString(R.string.stop), R.drawable.ic_action_stop);
                    } else {
                        item_tts = new DroppyMenuItem(getString(R.string.play), R.drawable.ic_action_play);
                    }

                    item_tts.setId(999);
                    builder.addMenuItem(item_tts);
                }

                DroppyMenuPopup droppyMenuPopup = builder.build();
                droppyMenuPopup.show();
            }

            if (view.getId() == R.id.similar_container) {
                Log.d("IVTAG", "Click on similar for id: " + item.getId());
                // Opens SimilarActivity with the whole Post in the "detail:_id" extra.
                Intent intent = new Intent(HighlightsActivity.this, SimilarActivity.class);
                intent.putExtra("detail:_id", item);
                startActivity(intent);
            }
        }
    }

}
