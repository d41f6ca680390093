/*
 * Shows, in a dialog-style window, the posts similar to the Post passed in the "detail:_id" extra,
 * and lets each be opened, bookmarked, shared or read aloud. onCreate reads that Post and calls
 * reloadSimilar, which clears the shared "5" list and asks ContentLoader to fill it.
 * SimilarLoadListener later calls onResultsLoaded, which refreshes SimilarAdapter, or closes the
 * window when nothing came back. Text-to-speech is created in onResume when a preference allows it
 * and is shut down in onPause, and speakingId, shared by the options popup and the utterance
 * callbacks, records which post is being read.
 */
package com.teldaza.android.materialnews;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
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
import com.teldaza.android.callback.SimilarLoadListener;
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
import java.util.Locale;

public class SimilarActivity extends FragmentActivity implements AdapterView.OnItemClickListener {

    private GridView grid;
    private ProgressBar progressBar;
    /**
     * Set by loadSimilar and cleared only in onResultsLoaded, so a second request cannot start
     * while one is outstanding.
     */
    private boolean isLoading;
    private SimilarLoadListener resultListener;
    private SimilarAdapter adapter;

    /**
     * The post whose similar posts are listed; its id is sent with the load request.
     */
    private Post item;

    /**
     * Used until onCreate replaces it with the value from DisplayHelper; it is passed to
     * buildThumbnailUrl for each row.
     */
    private int imageWidth = 320;

    private TextToSpeech tts;
    /**
     * Id of the post currently being read aloud, or null. It decides whether the popup offers play
     * or stop, and whether choosing that item stops speech or starts it.
     */
    private String speakingId;

    /**
     * Set only after the engine has initialized without error on Lollipop or newer; the popup adds
     * the speech item only while this is true.
     */
    private boolean ttsReady = false;

    /**
     * Clears the speaking state and releases the engine. The field keeps the shut-down instance
     * until initTts replaces it on the next resume.
     */
    private void stopSpeech() {
        if (tts != null) {
            speakingId = null;
            ttsReady = false;
            tts.shutdown();
        }
    }


    /**
     * The order matters: a fresh adapter is attached, the "5" list is cleared, and only then is
     * the load requested, so no posts of an earlier item remain visible.
     */
    public void reloadSimilar() {
        grid.setAdapter(null);
        adapter = new SimilarAdapter();
        grid.setAdapter(adapter);
        DataStore.getInstance().clearPosts("5");
        // If a load is still pending, isLoading makes loadSimilar skip this request.
        loadSimilar(item.getId());
    }

    public void loadSimilar(String id) {
        if (!isLoading) {
            Log.d("IVTAG", "Loading similar for id: " + id);
            isLoading = true;
            fetchSimilar(false, id);
        }
    }

    public void fetchSimilar(boolean reload, String id) {
        if (resultListener == null) {
            resultListener = new SimilarLoadListener(this);
        }
        // Each call requests the "5" list for the given post id; the results arrive later through
        // resultListener.
        ContentLoader.getInstance(this).loadPostsByType(resultListener, "5", id);
    }


    public void onResultsLoaded() {
        hideLoading();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // An empty result leaves nothing to show, so the window closes itself through
        // onBackPressed.
        if (DataStore.getInstance().getPosts("5").size() == 0) {
            onBackPressed();
        }
        // Unlike the search screen, loading is unlocked whatever came back.
        isLoading = false;
    }


    public void showLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            if (grid != null)
                grid.setVisibility(View.INVISIBLE);
        }
    }

    public void hideLoading() {
        if (grid != null) {
            if (progressBar != null)
                progressBar.setVisibility(View.INVISIBLE);
            grid.setVisibility(View.VISIBLE);
        }
    }

    public void initTts() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Speech stays off unless the prefs_tts_enabled preference is true; in that case tts stays
        // null and ttsReady stays false.
        if (sharedPrefs.getBoolean("prefs_tts_enabled", false)) {
            tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // Any status other than ERROR counts as success. On API levels below Lollipop
                    // the engine is created but never marked ready, so the popup never offers
                    // speech there.
                    if (status != TextToSpeech.ERROR) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ttsReady = true;
                            // These progress callbacks are not delivered on the UI thread, which
                            // is why each toast is posted through runOnUiThread.
                            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                                @Override
                                public void onStart(String utteranceId) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtil.makeToast(SimilarActivity.this, R.string.tts_play, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }

                                @Override
                                public void onDone(String utteranceId) {
                                    // Clearing speakingId when an utterance ends, or fails below,
                                    // makes the next popup offer play again.
                                    speakingId = null;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtil.makeToast(SimilarActivity.this, R.string.tts_stop, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }

                                @Override
                                public void onError(String utteranceId) {
                                    speakingId = null;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtil.makeToast(SimilarActivity.this, R.string.tts_error, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            });

                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtil.applyRedTheme(this);
        // With FLAG_NOT_TOUCH_MODAL, touches outside the window go to the windows behind it.
        // FLAG_WATCH_OUTSIDE_TOUCH still reports them here as ACTION_OUTSIDE, which onTouchEvent
        // handles.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        getWindow().setBackgroundDrawable(new ColorDrawable(0x7f000000));


        // The content view must be set before findViewById can find the grid and the progress bar.
        setContentView(R.layout.similar);
        grid = (GridView) findViewById(R.id.grid);
        grid.setOnItemClickListener(this);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        Intent intent = getIntent();
        // The caller must put a serializable Post under detail:_id; reloadSimilar reads its id, so
        // a missing extra ends in a NullPointerException.
        item = (Post) intent.getSerializableExtra("detail:_id");
        imageWidth = DisplayHelper.getImageWidth(this);
        // The progress bar shows until onResultsLoaded hides it.
        showLoading();
        reloadSimilar();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Post post = (Post) parent.getItemAtPosition(position);
        new ArticleLauncher.ArticleOpener(this).open(post);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Shutting the engine down on every pause stops any speech when the window leaves the
        // screen; onResume builds a new engine.
        stopSpeech();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initTts();
    }


    // Any touch on the dialog-like window, including outside it, closes the activity
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                finish();
                handled = true;
                break;
            default:
                // Other actions, such as moves, get the default handling.
                handled = super.onTouchEvent(event);
                break;
        }
        return handled;
    }

    private class SimilarAdapter extends BaseAdapter implements View.OnClickListener {
        private final DateFormatter timeFormatter;

        public SimilarAdapter() {
            super();
            timeFormatter = new DateFormatter();
        }

        public Post getItemAt(int position) {
            // Rows are read live from the "5" list, so notifyDataSetChanged in onResultsLoaded is
            // enough to show them.
            return (Post) DataStore.getInstance().getPosts("5").get(position);
        }

        @Override
        public int getCount() {
            return (DataStore.getInstance().getPosts("5").size());
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            // Post ids are strings; this expects them to hold an integer, and Integer.parseInt
            // throws NumberFormatException otherwise.
            return Integer.parseInt(getItemAt(position).getId());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Post item = getItemAt(position);
            Log.d("IVTAG", "ITEM: " + item);
            // A null entry still gets an inflated but unfilled row, so the grid has a view for
            // that position.
            if (item != null) {
                if (convertView == null)
                    convertView = getLayoutInflater().inflate(R.layout.grid_item_compact_2_line, parent, false);
                else {
                    // Clears the picture left over from the previous post on a recycled row before
                    // the new one loads.
                    ImageView imageView = (ImageView) convertView.findViewById(R.id.imageview_item);
                    if (imageView != null) {
                        imageView.setImageDrawable(null);
                    }
                }

                ImageView imageView = (ImageView) convertView.findViewById(R.id.imageview_item);
                if (item.getImages().size() > 0) {
                    // The thumbnail URL is built for the width taken from DisplayHelper, instead
                    // of using the largest image.
                    String url = item.buildThumbnailUrl(imageWidth, "compact", true);
                    Picasso.with(getApplicationContext()).load(url).error(R.drawable.fail_bck).into(imageView);
                }

                TextView nameText = (TextView) convertView.findViewById(R.id.textview_source);
                nameText.setText(item.getSource());
                // Tapping the source name starts a search for it as a tag: spaces become
                // underscores and a # is prefixed, so Daily News becomes #Daily_News.
                nameText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String query = ((TextView) v).getText().toString();
                        if (query != null) {
                            SearchActivity.startSearch("#" + query.replace(" ", "_"), SimilarActivity.this);
                        }
                    }
                });

                TextView titleText = (TextView) convertView.findViewById(R.id.textview_name);
                titleText.setText(item.getTitle());

                TextView textDescription = (TextView) convertView.findViewById(R.id.textview_intro);
                textDescription.setText(item.getIntro());
                TextView textTime = (TextView) convertView.findViewById(R.id.textview_date);
                textTime.setText(timeFormatter.formatRelative(item.getPublishedDate(), System.currentTimeMillis()));

                // The similar_container view is hidden in every row of this list.
                convertView.findViewById(R.id.similar_container).setVisibility(View.INVISIBLE);

                View optionsButton = convertView.findViewById(R.id.options_rv);
                // The Post is stored on the button's tag, so the shared onClick can tell which row
                // was pressed.
                optionsButton.setTag(item);
                optionsButton.setOnClickListener(this);
            } else {
                if (convertView == null)
                    convertView = getLayoutInflater().inflate(R.layout.grid_item_compact_2_line, parent, false);
            }

            return convertView;
        }

        @Override
        public void onClick(final View v) {
            final Post post = (Post) v.getTag();
            if (v.getId() == R.id.options_rv) {
                DroppyMenuPopup.Builder popup = new DroppyMenuPopup.Builder(SimilarActivity.this, v);
                // The popup is configured here but built only after the optional speech item has
                // been added below.
                popup.fromMenu(R.menu.item_options_similar).triggerOnAnchorClick(false).setOnClick(new DroppyClickCallbackInterface() {
                    @Override
                    public void call(View view, final int id) {
                        if (id == R.id.option_bookmark) {
                            final PostStore postStore = new PostStore(SimilarActivity.this);
                            // Shows a short saved toast or a long failure toast, depending on
                            // whether addBookmark reports success.
                            boolean didSave = postStore.addBookmark((Post) v.getTag());
                            if (didSave) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtil.makeToast(SimilarActivity.this, R.string.bookmark_saved, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(SimilarActivity.this, getString(R.string.bookmark_save_failed), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                        if (id == R.id.option_share) {
                            // Sharing uses the post's title as the subject and its URL as the
                            // text, offered through a chooser.
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, post.getTitle());
                            sendIntent.putExtra(Intent.EXTRA_TEXT, post.getUrl());
                            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_dialog_title)));
                        }
                        // Play/stop item added below when text-to-speech is ready
                        if (id == 999) {
                            Log.d("IVTAG", post.getId() + " == " + speakingId);
                            // Choosing the item on the post already being read stops the speech
                            // and clears speakingId; choosing it on any other post starts reading
                            // that one.
                            if (post.getId().equals(speakingId)) {
                                if (tts.isSpeaking()) {
                                    tts.stop();
                                }
                                speakingId = null;
                            } else {
                                // speakingId is set before speaking so the next popup shows stop;
                                // onDone or onError clears it again.
                                speakingId = post.getId();
                                HashMap<String, String> params = new HashMap<String, String>();
                                // The post id doubles as the utterance id, which is the value the
                                // progress listener receives.
                                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, post.getId());
                                // Text is read with the Serbian (Serbia) locale at normal rate and
                                // pitch, and the result of setLanguage is only logged. speak uses
                                // QUEUE_FLUSH, which discards anything still queued, so only this
                                // post is read.
                                Locale locale = new Locale("sr", "RS");
                                Log.d("IVTAG", "Chosen locale: " + locale);
                                int setLanguageResult = tts.setLanguage(locale);
                                Log.d("IVTAG", "setLanguageResult: " + setLanguageResult);
                                tts.setSpeechRate(1.0f);
                                tts.setPitch(1.0f);
                                //noinspection deprecation
                                int ttsResult = tts.speak(post.getFullText(), TextToSpeech.QUEUE_FLUSH, params);
                                Log.d("IVTAG", "ttsResult: " + ttsResult);
                            }
                        }
                    }
                });
                // The label and icon follow speakingId: stop for the post being read, play
                // otherwise. The id 999 ties this item to the check in the callback above.
                if (ttsReady) {
                    DroppyMenuItem ttsItem;
                    if (post.getId().equals(speakingId)) {
                        ttsItem = new DroppyMenuItem(getString(R.string.stop), R.drawable.ic_action_stop);
                    } else {
                        ttsItem = new DroppyMenuItem(getString(R.string.play), R.drawable.ic_action_play);
                    }
                    ttsItem.setId(999);
                    popup.addMenuItem(ttsItem);
                }
                popup.build().show();
            }

            // Opens another SimilarActivity for the clicked post, passing it under the same
            // detail:_id extra that onCreate reads.
            if (v.getId() == R.id.similar_container) {
                Log.d("IVTAG", "Click on similar for id: " + post.getId());
                Intent intent = new Intent(SimilarActivity.this, SimilarActivity.class);
                intent.putExtra("detail:_id", post);
                startActivity(intent);
            }
        }
    }


}
