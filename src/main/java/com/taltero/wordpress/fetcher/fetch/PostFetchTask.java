/*
 * Fetches one page of posts from the content server on a background thread and hands them to a
 * LoadListener on the main thread. onPreExecute builds the request URL from the sort type,
 * category id and offset. doInBackground runs fetchPosts, which issues an HTTP GET, reads the body
 * as a string and passes it to parsePosts. onPostExecute then delivers the list. The url field is
 * the state shared between these steps, and AsyncTask runs onPreExecute before doInBackground, so
 * the URL is set before the request. Any failure along the way yields an empty list rather than an
 * error.
 */
package com.taltero.wordpress.fetcher.fetch;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.taltero.wordpress.fetcher.model.Category;
import com.taltero.wordpress.fetcher.model.Post;
import com.taltero.wordpress.fetcher.util.JsonParser;
import com.taltero.wordpress.fetcher.util.NetworkState;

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

public class PostFetchTask extends AsyncTask<Void, Void, ArrayList<Post>> {

    private static final String TAG = "IVTAG " + PostFetchTask.class.getSimpleName();
    private LoadListener listener;
    private Category category;
    private long offset;
    private Context context;
    private String url = "";
    /**
     * The placeholders are base URL, app id, category id and offset, in that order. The new and
     * top formats differ only in the json method name; for example, sort "2", base B, app A,
     * category 7 and offset 20 give
     * B/reload?app_id=A&json=get_category_top&category_id=7&first=20.
     */
    private String newPostsUrlFormat = "%s/reload?app_id=%s&json=get_category_new&category_id=%s&first=%s";
    private String topPostsUrlFormat = "%s/reload?app_id=%s&json=get_category_top&category_id=%s&first=%s";
    private String appId = null;
    /**
     * Null or "1" selects the new-posts format and "2" the top-posts format; any other value
     * leaves url empty.
     */
    private String sortType = null;

    public PostFetchTask(Context context, LoadListener listener, Category category, String sortType, long offset, String appId) {
        this.context = context;
        this.listener = listener;
        this.category = category;
        this.sortType = sortType;
        this.offset = offset;
        this.appId = appId;
    }

    /**
     * Reads the "posts" array of the response. With a category, every post is tagged with that
     * category alone. Without one, each post keeps its own parsed categories and gets the
     * response's "count_total". A missing key throws, which drops the whole page in fetchPosts.
     */
    private ArrayList<Post> parsePosts(String responseString) throws ParseException, JSONException {
        ArrayList<Post> posts = new ArrayList<>();

        JSONObject json = JsonParser.parse(responseString);
        JSONArray jsonPosts = json.getJSONArray("posts");
        for (int i = 0; i < jsonPosts.length(); i++) {
            if (category != null) {
                posts.add(new Post(jsonPosts.getJSONObject(i), category));
            } else {
                Post post = new Post(jsonPosts.getJSONObject(i));
                post.setTotalCount(json.getInt("count_total"));

                posts.add(post);
            }
        }
        return posts;
    }

    /**
     * result starts as an empty list, so a network error, a non-200 status or a parse failure all
     * return an empty list, never null.
     */
    protected ArrayList<Post> fetchPosts(Void... params) {
        ArrayList<Post> result = new ArrayList<Post>();

        HttpClient httpClient = new DefaultHttpClient();
        try {

            HttpGet httpGet = new HttpGet(url);
            HttpResponse httpResponse = httpClient.execute(httpGet);

            Log.i(TAG, "Requested: " + url);

            // The body stream is closed before throwing so the connection is released; the throw
            // only serves to reach the catch block.
            if (httpResponse.getStatusLine().getStatusCode() != 200) {
                httpResponse.getEntity().getContent().close();
                throw new Exception();
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            httpResponse.getEntity().writeTo(baos);
            baos.close();
            // The bytes are decoded with the platform's default charset.
            String responseString = baos.toString();

            Log.i(TAG, "Received: " + responseString);

            result = parsePosts(responseString);

            // The loading flag is cleared only after a successful parse; on failure it is left as
            // it was.
            NetworkState.getInstance().setLoading(false);
        } catch (Exception e) {
            Log.i(TAG, "Throw Exception while parsing Post objects {}", e);
        } finally {
            // Runs on every path, so the client's connections are released even after a failed
            // request.
            httpClient.getConnectionManager().shutdown();
        }
        return result;
    }

    @Override
    protected void onPostExecute(ArrayList<Post> posts) {
        super.onPostExecute(posts);
        // Guarantees the listener never receives null.
        if (posts == null) {
            posts = new ArrayList<Post>();
        }
        listener.onPostsReloaded(posts);
    }

    @Override
    protected ArrayList<Post> doInBackground(Void... params) {
        return fetchPosts(params);
    }

    /**
     * Before starting background thread
     **/
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // "0" is sent as the category id when no category is given; it is also kept if encoding
        // fails.
        String params = "0";
        if (category != null) {
            try {
                params = "" + URLEncoder.encode("" + category.getId(), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if (sortType == null) {
            url = String.format(newPostsUrlFormat, ContentLoader.getInstance(context).getBaseUrl(),
                    appId, params, offset);
        } else {
            switch (sortType) {
                case "1":
                    url = String.format(newPostsUrlFormat, ContentLoader.getInstance(context).getBaseUrl(),
                            appId, params, offset);
                    break;
                case "2":
                    url = String.format(topPostsUrlFormat, ContentLoader.getInstance(context).getBaseUrl(),
                            appId, params, offset);
            }
        }
    }
}
