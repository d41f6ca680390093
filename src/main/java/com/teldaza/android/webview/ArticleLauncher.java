package com.teldaza.android.webview;

import android.app.Activity;
import android.content.Intent;

import com.taltero.wordpress.fetcher.model.Post;
import com.teldaza.android.materialnews.DetailExternal;
import com.teldaza.android.util.PostStore;

public class ArticleLauncher {

    /**
     * Opens a post's article page and records the post in the reading history.
     */
    public static class ArticleOpener {

        private final Activity activity;

        public ArticleOpener(Activity activity) {
            this.activity = activity;
        }

        public void open(Post post) {
            new PostStore(activity).addToHistory(post);
            Intent intent = new Intent(activity, DetailExternal.class);
            intent.putExtra("detail:_id", post);
            activity.startActivity(intent);
        }

        /**
         * Starts the screen of the given class first, so it stays under the article.
         */
        public void open(Post post, Class target) {
            activity.startActivity(new Intent(activity, target));
            open(post);
        }
    }
}
