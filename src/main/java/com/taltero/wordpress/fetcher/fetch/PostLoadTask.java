/*
 * Loads one page of posts for a category listing, bookmarks, a search, similar posts or
 * highlights, and passes the list to LoadListener.onPostsLoaded. Each constructor fills only the
 * fields its kind of request needs; onPreExecute picks a url template by type and fills it from
 * ContentLoader's base url and page size, and that url also becomes the cache key. doInBackground
 * fetches and parses the "posts" array, caching the raw body on success. On any failure, a non-200
 * status included, it parses the body cached for the same url and appends a null element.
 */
package com.taltero.wordpress.fetcher.fetch;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.taltero.wordpress.fetcher.model.Category;
import com.taltero.wordpress.fetcher.model.Post;
import com.taltero.wordpress.fetcher.util.JsonParser;
import com.taltero.wordpress.fetcher.util.NetworkState;
import com.taltero.wordpress.fetcher.util.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostLoadTask extends AsyncTask<Void, Void, ArrayList<Post>> {
    private static final String LOG_TAG = "IVTAG " + PostLoadTask.class.getSimpleName();
    private int page;
    private Category category;
    private String type;
    private long initial;
    /**
     * Equals url, so every distinct category, page, query or argument has its own cache entry.
     */
    private String saveKey;
    private String url = "";
    private String argument;
    private String query;
    private boolean newOnly;
    /**
     * Arguments are filled positionally in onPreExecute: base url, app id, category, initial,
     * count, page for this template.
     */
    private String newCategoryUrlFormat = "%s/load?app_id=%s&json=get_category_new&category_id=%s&initial=%s&count=%s&page=%s";
    private String topCategoryUrlFormat = "%s/load?app_id=%s&json=get_category_top&category_id=%s&count=%s&page=%s";
    private String bookmarksUrlFormat = "%s/load?app_id=%s&json=get_bookmarks&count=%s&page=%s";
    private String searchUrlFormat = "%s/search?app_id=%s&json=search&query=%s&new=%s&count=%s&page=%s";
    private String similarUrlFormat = "%s/load?app_id=%s&json=get_similar&i=%s";
    private String highlightsUrlFormat = "%s/load?app_id=%s&json=get_highlights&date=%s";
    private Context context;
    private LoadListener listener;
    private String appId = null;

    /**
     * Category listing: type "1" or null asks for new posts after initial, "2" for top posts;
     * ContentLoader passes initial 0 when there is no last post.
     */
    public PostLoadTask(Context context, LoadListener listener, Category category, String type, int page, long initial, String appId) {
        this.context = context;
        this.listener = listener;
        this.category = category;
        this.type = type;
        this.page = page;
        this.initial = initial;
        this.appId = appId;
    }

    /**
     * Similar posts (type "5") or highlights (type "6"); argument goes into the url as given, as
     * i= or date=.
     */
    public PostLoadTask(Context context, LoadListener listener, String type, String argument, String appId) {
        this.context = context;
        this.listener = listener;
        this.argument = argument;
        this.type = type;
        this.appId = appId;
    }

    /**
     * Search (type "4"); the query must arrive already URL-encoded, as ContentLoader.searchPosts
     * does, and newOnly is written as true or false.
     */
    public PostLoadTask(Context context, LoadListener listener, String query, boolean newOnly, String type, int page, String appId) {
        this.context = context;
        this.listener = listener;
        this.query = query;
        this.newOnly = newOnly;
        this.type = type;
        this.page = page;
        this.appId = appId;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Digits pass through URLEncoder unchanged, e.g. page 2 gives "2".
        String encPage = "";
        try {
            encPage += URLEncoder.encode("" + page, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Without a category the category_id slot is "0".
        String encCateg = "0";
        if (category != null) {
            try {
                encCateg = "" + URLEncoder.encode("" + category.getId(), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // A null type builds the same new-posts url as type "1"; e.g. category 7, initial 0, page
        // size 10, page 2 fill category_id=7&initial=0&count=10&page=2.
        if (type == null) {
            url = String.format(newCategoryUrlFormat, ContentLoader.getInstance(context).getBaseUrl(), appId,
                    encCateg, initial,
                    ContentLoader.getInstance(context).getPostsPerPage(), encPage);
        } else {
            // Any other type leaves url, and so the cache key, at the empty initial value.
            switch (type) {
                case "1":
                    url = String.format(newCategoryUrlFormat, ContentLoader.getInstance(context).getBaseUrl(), appId,
                            encCateg, initial,
                            ContentLoader.getInstance(context).getPostsPerPage(), encPage);
                    break;
                case "2":
                    url = String.format(topCategoryUrlFormat, ContentLoader.getInstance(context).getBaseUrl(), appId,
                            encCateg, ContentLoader.getInstance(context).getPostsPerPage(), encPage);
                    break;
                case "3":
                    url = String.format(bookmarksUrlFormat, ContentLoader.getInstance(context).getBaseUrl(), appId,
                            ContentLoader.getInstance(context).getPostsPerPage(), encPage);
                    break;
                case "4":
                    url = String.format(searchUrlFormat, ContentLoader.getInstance(context).getBaseUrl(), appId, query, newOnly,
                            ContentLoader.getInstance(context).getPostsPerPage(), encPage);
                    break;
                case "5":
                    url = String.format(similarUrlFormat, ContentLoader.getInstance(context).getBaseUrl(), appId, argument);
                    break;
                case "6":
                    url = String.format(highlightsUrlFormat, ContentLoader.getInstance(context).getBaseUrl(), appId, argument);
                    break;
            }
        }
        setSaveKey(url);
    }

    /**
     * With a category each Post is built with it; without one each Post also gets "count_total",
     * which must then be present or JSONException is thrown.
     */
    private ArrayList<Post> parsePosts(String data) throws ParseException, JSONException {
        ArrayList<Post> posts = new ArrayList<Post>();
        JSONObject object = JsonParser.parse(data);
        JSONArray postArray = object.getJSONArray("posts");
        for (int i = 0; i < postArray.length(); i++) {
            if (this.category != null) {
                posts.add(new Post(postArray.getJSONObject(i), this.category));
            } else {
                Post post = new Post(postArray.getJSONObject(i));
                post.setTotalCount(object.getInt("count_total"));
                posts.add(post);
            }
        }
        return posts;
    }

    private void setSaveKey(String url) {
        saveKey = url;
    }

    protected ArrayList<Post> fetchPosts(Void[] vs) {

        ArrayList<Post> posts = new ArrayList<Post>();
        HttpClient client = new DefaultHttpClient();
        try {

            Log.i(LOG_TAG, "Requesting: " + url);
            HttpResponse response = client.execute(new HttpGet(url));

            if (response.getStatusLine().getStatusCode() == 200) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                response.getEntity().writeTo(outputStream);
                outputStream.close();
                String result = outputStream.toString();
                Log.i(LOG_TAG, "Received: " + result);

                posts = parsePosts(result);
                // Saved only after the body parsed, so a body that fails to parse never replaces
                // the cached one.
                Preferences.saveString(context, result, saveKey);
                NetworkState.getInstance().setOffline(false);
            } else {
                // Close the connection.
                response.getEntity().getContent().close();
                // Throwing routes a non-200 status into the same cache fallback as network and
                // parse errors.
                throw new Exception();
            }

        } catch (Exception fuckinCrappy) {
            Log.d("IVTAG", "Reading keyToSave: " + saveKey);
            // getString yields null when nothing was cached for this url; parsing then throws and
            // posts keeps what it held, the initial empty list when the fresh parse failed.
            String result = Preferences.getString(saveKey, context);
            try {
                posts = parsePosts(result);
            } catch (Exception should_not_ever_happen) {
                Log.i(LOG_TAG, "Throw Exception while parsing Post objects {}", should_not_ever_happen);
            }
            // Every fallback result ends with a null element, even when nothing could be parsed,
            // giving [null]; listeners must allow for it.
            posts.add(null);
            Log.i(LOG_TAG, "Throw Exception while parsing Post objects {}", fuckinCrappy);
        } finally {
            client.getConnectionManager().shutdown();
        }
        return posts;
    }

    protected void deliverPosts(ArrayList<Post> posts) {
        super.onPostExecute(posts);
        // The listener is called on every completion, with an empty list in place of null.
        posts = posts != null ? posts : new ArrayList<Post>();
        listener.onPostsLoaded(posts);
    }

    @Override
    protected ArrayList<Post> doInBackground(Void... voids) {
        return fetchPosts(voids);
    }

    @Override
    protected void onPostExecute(ArrayList<Post> posts) {
        deliverPosts(posts);
    }
}
