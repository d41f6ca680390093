package com.teldaza.android.data;

import com.taltero.wordpress.fetcher.model.Post;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide list of the posts that the main screen's loader delivers.
 */
public class PostStore {

    private static PostStore instance;

    private final List<Post> posts = new ArrayList<>();

    public static synchronized PostStore getInstance() {
        if (instance == null) {
            instance = new PostStore();
        }
        return instance;
    }

    public List<Post> getPosts() {
        return posts;
    }

    public void addPosts(List<Post> result) {
        posts.addAll(result);
    }
}
