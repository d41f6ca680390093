package com.teldaza.android.data;

import com.taltero.wordpress.fetcher.model.Post;
import com.teldaza.android.data.weather.Forecast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Process-wide store of the shown posts, one list per key: each tab's id, "3" bookmarks, "4"
 * history and search, "5" similar and "6" highlights. Newer posts found by a reload wait in a
 * separate list until mergeNewPosts puts them on top.
 */
public class DataStore {

    private static DataStore instance;

    private final HashMap<String, List<Post>> posts = new HashMap<>();
    private final HashMap<String, List<Post>> newPosts = new HashMap<>();
    private Forecast forecast;

    public static synchronized DataStore getInstance() {
        if (instance == null) {
            instance = new DataStore();
        }
        return instance;
    }

    private static List<Post> listFor(HashMap<String, List<Post>> lists, String key) {
        List<Post> list = lists.get(key);
        if (list == null) {
            list = new ArrayList<>();
            lists.put(key, list);
        }
        return list;
    }

    /**
     * The live list, so callers may change it directly.
     */
    public synchronized List<Post> getPosts(String key) {
        return listFor(posts, key);
    }

    public synchronized void addPosts(String key, List<Post> result) {
        getPosts(key).addAll(result);
    }

    public synchronized void clearPosts(String key) {
        getPosts(key).clear();
        listFor(newPosts, key).clear();
    }

    /**
     * Null when there is no post at that position.
     */
    public synchronized Post getPost(int position, String key) {
        List<Post> list = getPosts(key);
        return position >= 0 && position < list.size() ? list.get(position) : null;
    }

    public synchronized Post findPost(String key, String id) {
        for (Post post : getPosts(key)) {
            if (post != null && post.getId().equals(id)) {
                return post;
            }
        }
        return null;
    }

    /**
     * The last post loaded, from which the next page goes on; null when the list is empty.
     */
    public synchronized Post getPageKey(String key) {
        List<Post> list = getPosts(key);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /**
     * The newest post known, waiting or shown; a reload asks for the posts after it.
     */
    public synchronized Post getRefreshKey(String key) {
        List<Post> waiting = listFor(newPosts, key);
        return waiting.isEmpty() ? getPost(0, key) : waiting.get(0);
    }

    /**
     * A reload brings posts newer than every known one, so they go on top of those waiting.
     */
    public synchronized void addReloadedPosts(String key, List<Post> result) {
        listFor(newPosts, key).addAll(0, result);
    }

    public synchronized void mergeNewPosts(String key) {
        List<Post> waiting = listFor(newPosts, key);
        getPosts(key).addAll(0, waiting);
        waiting.clear();
    }

    public synchronized Forecast getForecast() {
        return forecast;
    }

    public synchronized void setForecast(Forecast forecast) {
        this.forecast = forecast;
    }
}
