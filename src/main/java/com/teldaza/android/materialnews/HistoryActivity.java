/*
 * Shows the reading history as a grid backed by DataStore key "4". setupViews calls reloadGrid,
 * which clears the stored posts and calls loadHistory; loadHistory reads PostStore history on a
 * background AsyncTask and hands it to HistoryLoadListener. onResultsLoaded posts its work to the
 * UI thread, redraws the grid and shows the empty view when nothing is stored. The options menu
 * can clear the whole history, and leaving the screen always returns RESULT_OK.
 */
package com.teldaza.android.materialnews;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.teldaza.android.callback.HistoryLoadListener;
import com.teldaza.android.data.DataStore;
import com.teldaza.android.util.DisplayHelper;
import com.teldaza.android.util.DisplayUtils;
import com.teldaza.android.util.PostStore;
import com.teldaza.android.webview.ArticleLauncher;

import java.util.List;

public class HistoryActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private GridView grid;
    private GridAdapter adapter;
    /**
     * setupViews replaces this with DisplayHelper's width before reloadGrid draws any row.
     */
    private int imageWidth = 320;

    private HistoryLoadListener loadListener;
    /**
     * Blocks a second background read until onResultsLoaded clears the flag.
     */
    private boolean loading;

    private ProgressBar progressBar;

    private RelativeLayout emptyView;

    private void shareApp() {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_app_text));
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.teldaza.android.materialnews");
        startActivity(sharingIntent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.history;
    }

    @Override
    protected void setupViews() {
        getSupportActionBar().setTitle( getString(R.string.history_title) );

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        emptyView = (RelativeLayout) findViewById(R.id.empty_bookmarks_info);
        grid = (GridView) findViewById(R.id.grid);
        grid.setOnItemClickListener(this);

        imageWidth = DisplayHelper.getImageWidth(this);
        showLoading();
        reloadGrid();
    }

    public void reloadGrid() {
        // The empty view is hidden first and shown again only by onResultsLoaded, when nothing was
        // loaded.
        emptyView.setVisibility(View.GONE);
        grid.setAdapter(null);
        adapter = new GridAdapter();
        grid.setAdapter(adapter);

        DataStore ds = DataStore.getInstance();
        ds.clearPosts("4");

        loadHistory();
    }

    public void onResultsLoaded() {
        // Posted to the UI thread because it can be reached from a background read as well as from
        // the menu handler.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                DataStore ds = DataStore.getInstance();
                // Shows the empty-history panel when the store holds no posts, for example after
                // remove-all.
                if (ds.getPosts("4").size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }

                loading = false;
            }
        });
    }

    public void loadHistory() {
        // Created once and reused for every read.
        if(loadListener == null){
            loadListener = new HistoryLoadListener(this);
        }

        if (!loading) {
            Log.d("IVTAG", "Loading from file");
            loading = true;

            // Reading the stored history runs off the UI thread, and the listener is called from
            // that background thread.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    PostStore store = new PostStore(HistoryActivity.this);
                    loadListener.onPostsLoaded(store.getHistory());
                    return null;
                }
            }.execute();
        }
    }

    public void showLoading(){
        if(progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            if (grid != null) grid.setVisibility(View.INVISIBLE);
        }
    }

    public void hideLoading(){

        if(grid != null) {
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
            grid.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed(){
        Log.d("IVTAG", "onBackPressed!");
        // Set on every exit, whether or not anything changed.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bookmarks_options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Post item = (Post) adapterView.getItemAtPosition(i);
        ArticleLauncher.ArticleOpener launcher = new ArticleLauncher.ArticleOpener(this);
        launcher.open(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Log.d("IVTAG", "OnOptions: " + item);

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        // Clears the stored history first. Only on success are the in-memory posts cleared and
        // onResultsLoaded run, which shows the empty view because key "4" is now empty; on failure
        // the grid stays as it was and a toast is shown.
        if (item.getItemId() == R.id.action_remove_all) {
            boolean removed = new PostStore(this).clearHistory();
            if (removed) {
                DataStore ds = DataStore.getInstance();
                ds.clearPosts("4");
                onResultsLoaded();
                setResult(RESULT_OK);
            } else {
                Toast.makeText(this, getString(R.string.bookmark_remove_all_failed), Toast.LENGTH_LONG).show();
            }
            return true;

        } else if (item.getItemId() == R.id.action_share_app) {
            shareApp();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Like the highlights grid, it reads DataStore key "4" on each call instead of keeping a list.
     */
    private class GridAdapter extends BaseAdapter implements View.OnClickListener {

        public Post itemAt(int position) {
            DataStore ds = DataStore.getInstance();
            List<?> items = ds.getPosts("4");
            return (Post) items.get(position);
        }

        @Override
        public int getCount() {
            return DataStore.getInstance().getPosts("4").size();
        }

        @Override
        public Object getItem(int i) {
            return itemAt(i);
        }

        @Override
        public long getItemId(int i) {
            // Post ids must be decimal strings within int range, because they go through
            // Integer.parseInt.
            return Integer.parseInt(itemAt(i).getId());
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                LayoutInflater layoutInflater = getLayoutInflater();
                view = layoutInflater.inflate(R.layout.grid_item_bookmark, viewGroup, false);
            } else {
                // Clears a recycled row's old image so it does not show while Picasso loads the
                // new thumbnail.
                ImageView iv = ((ImageView) view.findViewById(R.id.imageview_item));
                if (iv != null) {
                    iv.setImageDrawable(null);
                }
            }
            Post item = itemAt(i);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageview_item);
            if(item.getImages().size() > 0){
                // Requests a "comfort" thumbnail at imageWidth, passing whether DisplayUtils
                // reports a tablet.
                String imageUrl = item.buildThumbnailUrl(imageWidth, "comfort", DisplayUtils.isTablet(HistoryActivity.this));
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
                    // Starts a hashtag search on the source; for example "City News" becomes
                    // "#City_News".
                    String source = ((TextView)view).getText().toString();

                    if (source != null) {
                        SearchActivity.startSearch("#" + source.replace(" ", "_"), HistoryActivity.this );
                    }
                }
            });

            ((TextView) view.findViewById(R.id.textview_name)).setText(item.getTitle());
            ((TextView) view.findViewById(R.id.textview_link)).setText(item.getRealUrl());

            ImageView clear = (ImageView) view.findViewById(R.id.imageViewFav);
            clear.setTag(item);
            clear.setOnClickListener(this);
            // The imageViewFav icon from the grid_item_bookmark layout is hidden on history rows.
            clear.setVisibility(View.GONE);

            return view;
        }

        @Override
        public void onClick(View view) {
        }
    }

}
