/*
 * Process-wide entry point for content loading: a lazily created singleton holding the base url,
 * the app id read from preferences, a fixed page size of 10 and the hidden category titles. Each
 * load method starts a fresh AsyncTask and passes in the app id held at that moment; the tasks
 * read the base url and page size back from this instance in their onPreExecute, so setBaseUrl has
 * to run before any load starts or the url begins with "null".
 */
package com.taltero.wordpress.fetcher.fetch;

import android.content.Context;
import android.util.Log;

import com.taltero.wordpress.fetcher.model.Category;
import com.taltero.wordpress.fetcher.model.Post;
import com.taltero.wordpress.fetcher.util.Preferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ContentLoader {

    private String baseUrl;
    private String appId;
    private int postsPerPage;
    private List<String> hiddenCategories;
    private Context context;
    private static ContentLoader instance;

    private ContentLoader(Context context) {
        this.context = context;
        this.postsPerPage = 10;
        if (appId == null) {
            loadAppId();
        }
    }

    /**
     * Only the first call's context is kept; later calls return the existing instance and ignore
     * their argument.
     */
    public static ContentLoader getInstance(Context context) {
        if (instance == null) {
            synchronized (ContentLoader.class) {
                if (instance == null) {
                    instance = new ContentLoader(context);
                }
            }
        }
        return instance;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public int getPostsPerPage() {
        return postsPerPage;
    }

    /**
     * Created on first use and returned itself, not a copy, so titles callers add to it are what
     * CategoryLoadTask filters out.
     */
    public List<String> getHiddenCategories() {
        if (hiddenCategories == null) {
            hiddenCategories = new ArrayList<String>();
        }
        return hiddenCategories;
    }

    /**
     * Tasks started afterwards get the reloaded id; tasks already created keep the id they were
     * given.
     */
    public void loadAppId() {
        appId = Preferences.getString("app_id", context);
        Log.d("IVTAG", "NF Load app id -> " + appId);
    }

    public void loadCategories(LoadListener listener) {
        new CategoryLoadTask(context, listener, appId).execute();
    }

    /**
     * initial is the last post's id as a long, e.g. "1520" gives 1520; a null post or a
     * non-numeric id leaves it at 0.
     */
    public void loadPosts(LoadListener listener, Category category, String type, Post lastPost, int page) {
        long initial = 0;
        if (lastPost != null) {
            try {
                initial = Long.parseLong(lastPost.getId());
            } catch (NumberFormatException ignorable) {
            }
        }
        new PostLoadTask(context, listener, category, type, page, initial, appId).execute();
    }

    public void reloadPosts(LoadListener listener, Category category, String type, Post firstPost) {
        Log.d("IVTAG", "Reload posts...");

        // With no first post or a non-numeric id no task starts, so the listener hears nothing.
        if (firstPost != null) {
            try {
                new PostFetchTask(context, listener, category, type, Long.parseLong(firstPost.getId()), appId).execute();
            } catch (NumberFormatException ignorable) {
            }
        }
    }

    public void loadSources(LoadListener listener) {
        new SourceLoadTask(context, listener, appId).execute();
    }

    public void loadPostsByType(LoadListener listener, String type, String argument) {
        new PostLoadTask(context, listener, type, argument, appId).execute();
    }

    /**
     * Encodes the query as UTF-8 form data, e.g. "a b" becomes "a+b"; if encoding fails the raw
     * query is sent.
     */
    public void searchPosts(LoadListener listener, String query, boolean newOnly, String type, int page) {
        try {
            query = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("IVTAG", "Unsupported encoding", e);
        }
        new PostLoadTask(context, listener, query, newOnly, type, page, appId).execute();
    }

    public void refreshPostsByType(LoadListener listener, String type, String argument) {
        new PostLoadTask(context, listener, type, argument, appId).execute();
    }

}
