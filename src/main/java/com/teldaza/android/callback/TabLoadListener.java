/*
 * Stores fetched posts for one tab in the shared DataStore, keyed by the tab's id, and keeps the
 * tab's grid in step. Initial loads strip a trailing null end marker and hide the loading
 * indicator. They then append the posts, prefetch thumbnails with Picasso and refresh the grid.
 * Reload results go through addReloadedPosts, are prefetched the same way and re-enable the tab's
 * load-more. An empty batch skips storing, prefetching and the grid or load-more update.
 */
package com.teldaza.android.callback;

import android.util.Log;

import com.squareup.picasso.Picasso;
import com.taltero.wordpress.fetcher.model.Category;
import com.taltero.wordpress.fetcher.model.Post;
import com.taltero.wordpress.fetcher.model.Site;
import com.taltero.wordpress.fetcher.fetch.LoadListener;
import com.teldaza.android.data.DataStore;
import com.teldaza.android.tabs.Tab;
import com.teldaza.android.util.DisplayUtils;
import com.teldaza.android.util.UiHelper;

import java.util.List;

public class TabLoadListener implements LoadListener {

    private boolean firstLoad;

    private Tab tab;

    public TabLoadListener(Tab tab) {
        this.tab = tab;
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
            Log.d("IVTAG", "Empty all posts");
            DataStore.getInstance().getPosts(tab.getTabId()).clear();
            firstLoad = false;
        }

        Log.d("IVTAG", "Posts size: " + result.size());

        if (result.size() > 0) {
            // A null last element marks the final page: for example, [p1, p2, null] hides loading
            // and stores [p1, p2]. The removal changes the list the caller passed in.
            if (result.get(result.size() - 1) == null) {
                UiHelper.getInstance().hideLoading(tab.getActivity());
                result.remove(result.size() - 1);
            }

            DataStore.getInstance().addPosts(tab.getTabId(), result);

            // Picasso's fetch() downloads each image into its cache without a target view.
            preloadImages(result);

            tab.refreshGrid();
        }

        Log.i("IVTAG", "Posts was loaded with size " + result.size());
    }

    @Override
    public void onPostsReloaded(List<Post> result) {
        Log.d("IVTAG", "Reloaded posts size: " + result.size());

        if (result.size() > 0) {
            DataStore.getInstance().addReloadedPosts(tab.getTabId(), result);

            preloadImages(result);

            // Load-more is re-enabled only when the reload returned posts.
            tab.enableMore();
        }

        Log.i("IVTAG", "Posts was loaded with size " + result.size());
    }

    private void preloadImages(List<Post> posts) {
        // Both the Picasso context and the tablet check need the activity, so nothing is
        // prefetched without it.
        if (tab == null || tab.getActivity() == null) {
            return;
        }

        for (Post post : posts) {
            // Each URL is built from the tab's image width, layout preference and tablet check, so
            // a different width or layout gives a different URL and a separate cache entry.
            Picasso.with(tab.getActivity().getApplicationContext()).load(
                post.buildThumbnailUrl(tab.getImageWidth(), tab.getLayoutPref(), DisplayUtils.isTablet(tab.getActivity()))).fetch();
        }
    }

}
