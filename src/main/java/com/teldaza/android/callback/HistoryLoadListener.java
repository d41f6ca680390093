/*
 * Receives post results for the history screen and appends each non-empty batch to the shared
 * DataStore list under key "4", the same key the search listener writes to. After each batch,
 * including an empty one, the activity's onResultsLoaded is called. Sources, categories and
 * reloads are ignored.
 */
package com.teldaza.android.callback;

import android.util.Log;

import com.taltero.wordpress.fetcher.model.Category;
import com.taltero.wordpress.fetcher.model.Post;
import com.taltero.wordpress.fetcher.model.Site;
import com.taltero.wordpress.fetcher.fetch.LoadListener;
import com.teldaza.android.data.DataStore;
import com.teldaza.android.materialnews.HistoryActivity;

import java.util.List;

public class HistoryLoadListener implements LoadListener {

    private boolean firstLoad;

    private HistoryActivity activity;

    public HistoryLoadListener(final HistoryActivity activity) {
        this.activity = activity;
        firstLoad = true;
    }

    @Override
    public void onSourcesLoaded(List<Site> result) {
        // Not required
    }

    @Override
    public void onCategoriesLoaded(List<Category> result) {
        // Not required
    }

    @Override
    public void onPostsLoaded(List<Post> result) {
        // If this isn't the first loading, empty the existing cache
        if (!firstLoad) {
            DataStore.getInstance().getPosts("4").clear();
            firstLoad = false;
        }

        // An empty batch stores nothing, but onResultsLoaded is still called below.
        if (result.size() > 0)
            DataStore.getInstance().addPosts("4", result);

        activity.onResultsLoaded();

        Log.i("IVTAG", "Posts was loaded with size " + result.size());
    }

    @Override
    public void onPostsReloaded(List<Post> result) {
        // Not required
    }
}
