/*
 * Shows a paged grid of search results for a query passed in through an ACTION_SEARCH intent.
 * handleIntent reads the query and calls reloadSearch, which clears the shared "4" list in
 * DataStore and asks ContentLoader for page 1. SearchLoadListener later calls back
 * onResultsLoaded, which refreshes the adapter. ResultsAdapter reads its rows straight from that
 * shared list, and when a row near the end is drawn it requests the next page through loadPage.
 * The isLoading flag and the page counter are the state these steps share.
 */
package com.teldaza.android.materialnews;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.taltero.wordpress.fetcher.fetch.ContentLoader;
import com.taltero.wordpress.fetcher.model.Post;
import com.taltero.wordpress.fetcher.util.DateFormatter;
import com.teldaza.android.callback.SearchLoadListener;
import com.teldaza.android.data.DataStore;
import com.teldaza.android.util.PostStore;
import com.teldaza.android.webview.ArticleLauncher;
import com.shehabic.droppy.DroppyClickCallbackInterface;
import com.shehabic.droppy.DroppyMenuPopup;

public class SearchActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private GridView grid;
    private ProgressBar progressBar;
    /**
     * True while a page request is outstanding, and also after an empty page has ended paging;
     * loadPage and getView both check it before asking for more.
     */
    private boolean isLoading;
    /**
     * Number of the last page requested; getView pre-increments it before each further request,
     * and reloadSearch resets it to 1.
     */
    private int page = 1;
    /**
     * Created on the first fetch and reused for every later page, so all results come back through
     * the same listener.
     */
    private SearchLoadListener resultListener;
    private ResultsAdapter adapter;
    private RelativeLayout emptyResultsInfo;
    private Toast bookmarkToast;

    private String query;

    /**
     * Builds the intent that handleIntent expects: the ACTION_SEARCH action plus the raw query
     * under the "query" extra. Without that action, handleIntent ignores the intent and nothing
     * loads.
     */
    public static void startSearch(String query, Activity activity) {
        Intent searchIntent = new Intent(activity, SearchActivity.class);
        searchIntent.setAction(Intent.ACTION_SEARCH);
        searchIntent.putExtra("query", query);
        activity.startActivity(searchIntent);
    }

    /**
     * Reached from onCreate and from onNewIntent. reloadSearch uses grid and emptyResultsInfo, so
     * setupViews must already have bound them.
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            Log.d("IVTAG", "SEARCH: " + query);
            query = intent.getStringExtra("query");
            getSupportActionBar().setTitle(getString(R.string.search_title) + ": " + query);
            reloadSearch();
        }

    }

    /**
     * Hands a plain-text message, with a subject and a fixed store link as its text, to whatever
     * app handles ACTION_SEND.
     */
    private void shareApp() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_text));
        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.teldaza.android.materialnews");
        startActivity(sendIntent);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.search;
    }

    @Override
    protected void setupViews() {
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        emptyResultsInfo = (RelativeLayout) findViewById(R.id.empty_results_info);
        grid = (GridView) findViewById(R.id.grid);
        grid.setOnItemClickListener(this);

        // The toast is built once here, and every successful bookmark shows this same instance.
        bookmarkToast = Toast.makeText(this, getString(R.string.bookmark_saved), Toast.LENGTH_SHORT);
        bookmarkToast.getView().setBackgroundColor(getResources().getColor(R.color.default_background));

        // The grid stays hidden behind the progress bar until the first onResultsLoaded calls
        // hideLoading.
        showLoading();
    }

    /**
     * The isLoading guard allows at most one request at a time. It is cleared in onResultsLoaded
     * when the page brought posts, and by reloadSearch for a new search.
     */
    public void loadPage(int page) {
        if (!isLoading) {
            Log.d("IVTAG", "Loading page: " + page);
            isLoading = true;
            fetchResults(false, page);
        }
    }

    /**
     * Each call sends one search request for the current query and the given page into the "4"
     * list; the results arrive later through resultListener.
     */
    public void fetchResults(boolean reload, int page) {
        if (resultListener == null) {
            resultListener = new SearchLoadListener(this);
        }
        ContentLoader.getInstance(this).searchPosts(resultListener, query, true, "4", page);
    }


    /**
     * Refreshes the grid from the shared list. When the list is empty, the empty-results view is
     * shown; when the page brought no posts, isLoading stays true, so getView asks for no further
     * pages.
     */
    public void onResultsLoaded(boolean pageHadPosts) {
        hideLoading();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // Emptiness is judged on the whole accumulated list rather than on the latest page, so the
        // empty view appears only when page 1 itself returned nothing.
        if (DataStore.getInstance().getPosts("4").size() == 0) {
            emptyResultsInfo.setVisibility(View.VISIBLE);
        } else if (pageHadPosts) {
            isLoading = false;
        }
    }


    /**
     * The order matters. A fresh adapter is attached, the "4" list is cleared, and then loading
     * starts from the first page, so the grid shows nothing from an earlier search.
     */
    public void reloadSearch() {
        emptyResultsInfo.setVisibility(View.GONE);
        grid.setAdapter(null);
        adapter = new ResultsAdapter();
        grid.setAdapter(adapter);
        DataStore.getInstance().clearPosts("4");
        page = 1;
        // isLoading is forced false so that loadPage runs even if an earlier search had stopped
        // paging or still has a request pending.
        isLoading = false;
        loadPage(page);
    }

    public void showLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            if (grid != null)
                grid.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Acts only once grid is bound; it reverses showLoading by hiding the progress bar and
     * revealing the grid.
     */
    public void hideLoading() {
        if (grid != null) {
            if (progressBar != null)
                progressBar.setVisibility(View.INVISIBLE);
            grid.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.empty, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition goes through ResultsAdapter.getItem, so the clicked Post comes from
        // the shared "4" list.
        Post post = (Post) parent.getItemAtPosition(position);
        new ArticleLauncher.ArticleOpener(this).open(post);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new search intent delivered to this running activity replaces the query and restarts
        // from page 1 through reloadSearch.
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("IVTAG", "OnOptions: " + item);
        // After onBackPressed, the item still falls through to the share check and then to the
        // superclass handler.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        boolean handled = true;
        if (item.getItemId() == R.id.action_share_app) {
            shareApp();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;

    }

    /**
     * Every call reads the current "4" list from DataStore, so calling notifyDataSetChanged after
     * a page arrives is enough to show the new rows.
     */
    private class ResultsAdapter extends BaseAdapter implements View.OnClickListener {
        private final DateFormatter timeFormatter;

        public ResultsAdapter() {
            super();
            timeFormatter = new DateFormatter();
        }

        public Post getItemAt(int position) {
            return (Post) DataStore.getInstance().getPosts("4").get(position);
        }

        @Override
        public int getCount() {
            return (DataStore.getInstance().getPosts("4").size());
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
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.grid_item_compact, parent, false);
            else {
                // A recycled row still holds the previous post's picture. Clearing it first keeps
                // that picture from showing while the new one loads, or when the new post has no
                // image.
                ImageView imageView = (ImageView) convertView.findViewById(R.id.imageview_item);
                if (imageView != null) {
                    imageView.setImageDrawable(null);
                }
            }
            Post item = getItemAt(position);

            // Near the end of the list, fetch the next page
            if (position >= getCount() - 4 && !isLoading) {
                // Example: with 20 posts, drawing any of positions 16 to 19 while idle bumps page
                // from 1 to 2 and requests it. isLoading then blocks further requests until
                // onResultsLoaded clears it.
                loadPage(++page);
                Log.i("IVTAG", "Magazine_Load_More" + " " + page);
            }

            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageview_item);
            if (item.getImages().size() > 0) {
                String url = item.getLargestImageUrl();

                // Loads the largest image asynchronously into the row, and shows the fail_bck
                // drawable if the load fails.
                Picasso.with(getApplicationContext()).load(url).error(R.drawable.fail_bck).into(imageView);
            }

            TextView nameText = (TextView) convertView.findViewById(R.id.textview_source);
            nameText.setText(item.getSource());

            TextView titleText = (TextView) convertView.findViewById(R.id.textview_name);
            titleText.setText(item.getTitle());

            TextView textDescription = (TextView) convertView.findViewById(R.id.textview_intro);
            textDescription.setText(item.getIntro());

            TextView textTime = (TextView) convertView.findViewById(R.id.textview_date);
            textTime.setText(timeFormatter.formatRelative(item.getPublishedDate(), System.currentTimeMillis()));

            View optionsButton = convertView.findViewById(R.id.options_rv);
            // The Post rides on the button's tag, so the shared onClick knows which row was
            // pressed.
            optionsButton.setTag(item);
            optionsButton.setOnClickListener(this);

            return convertView;
        }

        @Override
        public void onClick(final View v) {
            // One adapter instance listens to every row's options button; the row is identified by
            // the tag set in getView.
            final Post post = (Post) v.getTag();
            if (v.getId() == R.id.options_rv) {
                DroppyMenuPopup.Builder popup = new DroppyMenuPopup.Builder(SearchActivity.this, v);
                popup.fromMenu(R.menu.item_options).triggerOnAnchorClick(false).setOnClick(new DroppyClickCallbackInterface() {
                    @Override
                    public void call(View view, int id) {
                        // The result of addBookmark picks the toast: the prebuilt short one on
                        // success, or a long failure message otherwise.
                        if (id == R.id.option_bookmark) {
                            final PostStore postStore = new PostStore(SearchActivity.this);
                            boolean didSave = postStore.addBookmark((Post) v.getTag());
                            if (didSave) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        bookmarkToast.show();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(SearchActivity.this, getString(R.string.bookmark_save_failed), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                        if (id == R.id.option_share) {
                            shareArticle(post);
                        }
                    }
                }).build().show();
            }
        }

    }


}
