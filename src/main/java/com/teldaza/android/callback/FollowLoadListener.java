/*
 * Hands site-list results to the follow screen and ignores categories and posts. A non-empty list
 * goes to the activity's setSites. A null last element is treated as an end marker: it hides the
 * loading indicator and is removed first. An empty list only hides the loading indicator.
 */
package com.teldaza.android.callback;

import com.taltero.wordpress.fetcher.model.Category;
import com.taltero.wordpress.fetcher.model.Post;
import com.taltero.wordpress.fetcher.model.Site;
import com.taltero.wordpress.fetcher.fetch.LoadListener;
import com.teldaza.android.materialnews.FollowActivity;
import com.teldaza.android.util.UiHelper;

import java.util.List;

public class FollowLoadListener implements LoadListener {

    private boolean firstLoad;

    private FollowActivity activity;

    public FollowLoadListener(final FollowActivity activity) {
        this.activity = activity;
        firstLoad = true;
    }

    @Override
    public void onSourcesLoaded(List<Site> result) {
        if (result.size() > 0) {
            // For example, [a, b, null] hides loading and passes [a, b], while [a, b] leaves
            // loading visible; the removal changes the list the caller passed in.
            if (result.get(result.size() - 1) == null) {
                UiHelper.getInstance().hideLoading(activity);
                result.remove(result.size() - 1);
            }

            activity.setSites(result);
        } else {
            UiHelper.getInstance().hideLoading(activity);
        }
    }

    @Override
    public void onCategoriesLoaded(List<Category> result) {
        // Not required
    }

    @Override
    public void onPostsLoaded(List<Post> result) {
        // Not required
    }

    @Override
    public void onPostsReloaded(List<Post> result) {
        // Not required
    }
}
