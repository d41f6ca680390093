/*
 * Receives results of background loads on the UI thread; CategoryLoadTask, PostLoadTask and
 * SourceLoadTask each call only their own method.
 */
package com.taltero.wordpress.fetcher.fetch;

import com.taltero.wordpress.fetcher.model.Category;
import com.taltero.wordpress.fetcher.model.Post;
import com.taltero.wordpress.fetcher.model.Site;

import java.util.List;

public interface LoadListener {
    void onPostsLoaded(List<Post> posts);

    void onCategoriesLoaded(List<Category> categories);

    void onSourcesLoaded(List<Site> sources);

    void onPostsReloaded(List<Post> posts);
}
