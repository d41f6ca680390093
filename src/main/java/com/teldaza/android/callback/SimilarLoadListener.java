package com.teldaza.android.callback;

import android.util.Log;

import com.taltero.wordpress.fetcher.model.Category;
import com.taltero.wordpress.fetcher.model.Post;
import com.taltero.wordpress.fetcher.model.Site;
import com.taltero.wordpress.fetcher.fetch.LoadListener;
import com.teldaza.android.data.DataStore;
import com.teldaza.android.materialnews.SimilarActivity;
import com.teldaza.android.util.UiHelper;

import java.util.List;

/**
 * Stores similar posts in the DataStore list keyed "5" and notifies the activity.
 */
public class SimilarLoadListener implements LoadListener {

    private boolean firstLoad;

    private SimilarActivity activity;

    public SimilarLoadListener(final SimilarActivity activity) {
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
            DataStore.getInstance().getPosts("5").clear();
            firstLoad = false;
        }

        if (result.size() > 0) {
            // A null last element marks the end: loading is hidden and the marker dropped before
            // the posts are stored.
            if (result.get(result.size() - 1) == null) {
                UiHelper.getInstance().hideLoading(activity);
                result.remove(result.size() - 1);
            }
            DataStore.getInstance().addPosts("5", result);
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
