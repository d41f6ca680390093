package com.teldaza.android.callback;

import android.util.Log;

import com.taltero.wordpress.fetcher.model.Category;
import com.taltero.wordpress.fetcher.model.Post;
import com.taltero.wordpress.fetcher.model.Site;
import com.taltero.wordpress.fetcher.fetch.LoadListener;
import com.teldaza.android.data.DataStore;
import com.teldaza.android.materialnews.HighlightsActivity;
import com.teldaza.android.util.UiHelper;

import java.util.List;

/**
 * Stores highlighted posts in the DataStore list keyed "6" and notifies the activity.
 */
public class HighlightsLoadListener implements LoadListener {

    private boolean firstLoad;

    private HighlightsActivity activity;

    public HighlightsLoadListener(final HighlightsActivity activity) {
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
            DataStore.getInstance().getPosts("6").clear();
            firstLoad = false;
        }

        if (result.size() > 0) {
            // A null last element marks the end: loading is hidden and the marker dropped before
            // the posts are stored.
            if (result.get(result.size() - 1) == null) {
                UiHelper.getInstance().hideLoading(activity);
                result.remove(result.size() - 1);
            }
            DataStore.getInstance().addPosts("6", result);
        }

        activity.onResultsLoaded();

        // Logged after the marker is removed, so the count covers posts only.
        Log.i("IVTAG", "Posts was loaded with size " + result.size());
    }

    @Override
    public void onPostsReloaded(List<Post> result) {
        // Not required
    }
}
