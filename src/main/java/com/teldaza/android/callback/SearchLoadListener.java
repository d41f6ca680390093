package com.teldaza.android.callback;

import android.util.Log;

import com.taltero.wordpress.fetcher.model.Category;
import com.taltero.wordpress.fetcher.model.Post;
import com.taltero.wordpress.fetcher.model.Site;
import com.taltero.wordpress.fetcher.fetch.LoadListener;
import com.teldaza.android.data.DataStore;
import com.teldaza.android.materialnews.SearchActivity;
import com.teldaza.android.util.UiHelper;

import java.util.List;

/**
 * Search results go into the same "4" list that HistoryLoadListener fills.
 */
public class SearchLoadListener implements LoadListener {

    private boolean firstLoad;

    private SearchActivity activity;

    public SearchLoadListener(final SearchActivity activity) {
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

        if (result.size() > 0) {
            // A trailing null marks the end: loading is hidden and the marker removed first.
            if (result.get(result.size() - 1) == null) {
                UiHelper.getInstance().hideLoading(activity);
                result.remove(result.size() - 1);
            }

            // As in the highlights and similar listeners, posts are still stored when the end
            // marker was present.
            DataStore.getInstance().addPosts("4", result);
        }

        activity.onResultsLoaded(result.size() > 0);

        Log.i("IVTAG", "Posts was loaded with size " + result.size());
    }

    @Override
    public void onPostsReloaded(List<Post> result) {
        // Not required
    }
}
