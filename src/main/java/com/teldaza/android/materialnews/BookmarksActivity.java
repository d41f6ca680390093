/*
 * Shows the saved bookmarks in a grid. A load empties the in-memory post list held by DataStore
 * under key "3", then reads bookmarks from PostStore on a worker thread and hands them to a
 * BookmarksLoadListener. onResultsLoaded refreshes the grid on the UI thread and shows the
 * empty-state view when that list is empty. The adapter keeps no copy of its own and reads the
 * shared list on every call, so any change to the list must be followed by notifyDataSetChanged.
 * Removing one bookmark or all of them updates PostStore first, and the in-memory list changes
 * only when that succeeds.
 */
package com.teldaza.android.materialnews;

import android.content.Intent;
import android.os.AsyncTask;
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
import com.taltero.wordpress.fetcher.model.Post;
import com.teldaza.android.callback.BookmarksLoadListener;
import com.teldaza.android.data.DataStore;
import com.teldaza.android.util.DisplayHelper;
import com.teldaza.android.util.DisplayUtils;
import com.teldaza.android.util.PostStore;
import com.teldaza.android.webview.ArticleLauncher;

public class BookmarksActivity extends BaseActivity implements AdapterView.OnItemClickListener {


    private GridView gridView;
    private BookmarkAdapter adapter;

    /**
     * Thumbnail width in pixels. 320 holds only until setupViews replaces it with the width from
     * DisplayHelper.
     */
    private int imageSize = 320;
    private RelativeLayout emptyView;
    private BookmarksLoadListener loadListener;
    private ProgressBar progressBar;
    /**
     * True while a background read is running. loadFromFile sets it and onResultsLoaded clears it.
     */
    private boolean loading;

    private void shareApp() {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_app_text));
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                "https://play.google.com/store/apps/details?id=com.teldaza.android.materialnews");
        startActivity(shareIntent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.bookmarks;
    }

    @Override
    protected void setupViews() {
        getSupportActionBar().setTitle(getString(R.string.bookmarks_title));
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        emptyView = (RelativeLayout) findViewById(R.id.empty_bookmarks_info);
        gridView = (GridView) findViewById(R.id.grid);
        gridView.setOnItemClickListener(this);
        // The width must be set before loading starts, because getView builds thumbnail URLs from
        // it.
        imageSize = DisplayHelper.getImageWidth(this);
        showLoading();
        loadBookmarks();
    }



    /**
     * Initiates loading of bookmarks list in background.
     */
    public void loadBookmarks() {
        // The empty view is hidden here because onResultsLoaded only ever shows it and never hides it.
        emptyView.setVisibility(View.GONE);
        // The adapter is replaced and the shared list emptied before the read, so rows from an
        // earlier load never show while the new one runs.
        gridView.setAdapter(null);
        adapter = new BookmarkAdapter();
        gridView.setAdapter(adapter);
        DataStore.getInstance().clearPosts("3");
        loadFromFile();
    }


    public void onResultsLoaded() {
        // Work is posted to the UI thread, so this can be called from a background thread as well
        // as from click handlers.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The check reads the shared list after the refresh, so a list emptied by, for
                // example, removing the last bookmark brings up the empty-state view.
                if (DataStore.getInstance().getPosts("3").size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                loading = false;
            }
        });
    }

    /**
     * Loads Bookmarks data.
     */
    public void loadFromFile() {
        // The listener is created once and reused by later loads.
        if (loadListener == null) {
            loadListener = new BookmarksLoadListener(this);
        }
        // While a load is in flight, further calls are ignored until onResultsLoaded clears the flag.
        if (!loading) {
            Log.d("IVTAG", "Loading from file");
            loading = true;
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // Runs on the worker thread, so both the bookmark read and the listener call
                    // happen off the UI thread.
                    PostStore ps = new PostStore(BookmarksActivity.this);
                    loadListener.onPostsLoaded(ps.getBookmarks());
                    return null;
                }
            }.execute();
        }
    }

    /**
     * The grid is made INVISIBLE rather than GONE, so it keeps its layout space. Nothing changes
     * if there is no progress bar.
     */
    public void showLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            if (gridView != null) {
                gridView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void hideLoading() {
        if (gridView != null) {
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
            gridView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        Log.d("IVTAG", "onBackPressed!");
        // The result must be set before super finishes the activity, or the caller would not
        // receive RESULT_OK.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bookmarks_options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked item comes from the adapter's getItem, which is the Post at that position in
        // the shared list.
        Post item = (Post)parent.getItemAtPosition(position);
        ArticleLauncher.ArticleOpener opener = new ArticleLauncher.ArticleOpener(this);
        opener.open(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("IVTAG", "OnOptions: " + item);

        // The Home branch has no return, so the later checks still run before the call falls
        // through to super.
        if (item.getItemId() == android.R.id.home) {
            // This is called when the Home (Up) button is pressed
            // in the Action Bar.
            onBackPressed();
        }
        // Handle item selection
        if (item.getItemId() == R.id.action_remove_all) {
            PostStore ps = new PostStore(this);

            // The persistent store is cleared first. The in-memory list is emptied only when that
            // reports success; otherwise both stay unchanged and a toast reports the failure.
            if (ps.clearBookmarks()) {
                DataStore.getInstance().clearPosts("3");
                onResultsLoaded();
            } else {
                Toast.makeText(this, getString(R.string.bookmark_remove_all_failed), Toast.LENGTH_LONG).show();
            }
            return true;
        }

        if (item.getItemId() == R.id.action_share_app) {
            shareApp();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * An adapter that displays the bookmarked posts.
     */
    private class BookmarkAdapter extends BaseAdapter implements View.OnClickListener {

        public Post getBookmark(int position) {
            return (Post) DataStore.getInstance().getPosts("3").get(position);
        }

        @Override
        public int getCount() {
            return DataStore.getInstance().getPosts("3").size();
        }

        @Override
        public Object getItem(final int position) {
            return getBookmark(position);
        }

        @Override
        public long getItemId(final int position) {
            // Bookmark ids must be decimal integer strings, or parseInt throws
            // NumberFormatException.
            return Integer.parseInt(getBookmark(position).getId());
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // A recycled row keeps its last image. Clearing it stops a stale thumbnail from
            // showing while Picasso loads the new one, or from staying when the post has no
            // images.
            if (convertView == null) {
                // Inflate a new layout.
                convertView = getLayoutInflater().inflate(R.layout.grid_item_bookmark, parent, false);
            } else {
                // reset the image so we don't see the old one
                ImageView iv = (ImageView) convertView.findViewById(R.id.imageview_item);
                if (iv!=null){
                    iv.setImageDrawable(null);
                }
            }
            Post post = getBookmark(position);

            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageview_item);

            // Posts without images start no load, so the cleared image view stays empty on
            // recycled rows.
            if (post.getImages().size() > 0) {
                String url = post.buildThumbnailUrl(imageSize, "comfort", DisplayUtils.isTablet(BookmarksActivity.this));

                Picasso.with(getApplicationContext())
                        .load(url)
                        .error(R.drawable.fail_bck)
                        .into(imageView);
            }

            TextView source = ((TextView)convertView.findViewById(R.id.textview_source));
            source.setText(post.getSource());
            source.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView mSearch = (TextView)v;
                    String text = mSearch.getText().toString();
                    if (text != null) {
                        // Starts a hashtag search with spaces turned into underscores; for
                        // example, the source "World News" searches "#World_News".
                        SearchActivity.startSearch("#" + text.replace(" ", "_"), BookmarksActivity.this);

                    }
                }
            });
            ((TextView)convertView.findViewById(R.id.textview_name)).setText(post.getTitle());
            TextView tv = ((TextView)convertView.findViewById(R.id.textview_link));
            tv.setText(post.getRealUrl());

            ImageView favImageView = (ImageView)convertView.findViewById(R.id.imageViewFav);
            // The post is kept in the tag so the adapter's single onClick knows which bookmark to
            // remove.
            favImageView.setTag(post);
            favImageView.setOnClickListener(this);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            Post post = (Post)v.getTag();
            int id = v.getId();
            if (id == R.id.imageViewFav) {
                Log.d("IVTAG", "FAV");
                PostStore ps = new PostStore(BookmarksActivity.this);

                // The entry is removed from the in-memory list only after PostStore reports
                // success, and List.remove finds it by Post equality.
                if (ps.removeBookmark(post)) {
                    DataStore.getInstance().getPosts("3").remove(post);
                    onResultsLoaded();
                } else {
                    Toast.makeText(BookmarksActivity.this, getString(R.string.bookmark_remove_failed), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

}
