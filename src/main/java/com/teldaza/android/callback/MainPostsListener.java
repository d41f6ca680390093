/*
 * Feeds the main screen: category lists go to the activity and post batches go into the PostStore
 * singleton. The first onPostsLoaded call on a listener empties the store before appending, and
 * later calls on the same listener only append. As a result the store holds just the posts
 * delivered since this listener's first batch.
 */
package com.teldaza.android.callback;

import com.taltero.wordpress.fetcher.model.Category;
import com.taltero.wordpress.fetcher.model.Post;
import com.taltero.wordpress.fetcher.model.Site;
import com.taltero.wordpress.fetcher.fetch.LoadListener;
import com.teldaza.android.data.PostStore;
import com.teldaza.android.materialnews.MainActivity;

import java.util.List;

public class MainPostsListener implements LoadListener {

    private MainActivity activity;

    private boolean reload;

    /**
     * False until the first post batch arrives, so the store is cleared only once per listener.
     */
    private boolean cleared;

    public MainPostsListener(MainActivity activity, boolean reload) {
        this.activity = activity;
        this.reload = reload;
    }

    @Override
    public void onSourcesLoaded(List<Site> result) {
        // Not required
    }

    @Override
    public void onCategoriesLoaded(List<Category> result) {
        // A null or empty category list is not passed to the activity.
        if (result != null && result.size() > 0) {
            activity.setCategories(result);
        }
    }

    @Override
    public void onPostsLoaded(List<Post> result) {
        if (!cleared) {
            PostStore.getInstance().getPosts().clear();
            cleared = true;
        }

        // The clear above runs even when the first batch is empty, so an empty first result leaves
        // the store empty.
        if (result.size() > 0) {
            PostStore.getInstance().addPosts(result);
        }
    }

    @Override
    public void onPostsReloaded(List<Post> result) {

    }
}
