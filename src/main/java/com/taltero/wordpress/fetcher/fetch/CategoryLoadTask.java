/*
 * Loads the category list in the background and hands it, filtered and sorted, to a LoadListener
 * on the UI thread. onPreExecute runs first on the UI thread and builds the request url from
 * urlFormat, ContentLoader's base url and the app id, then derives the cache key from that url.
 * doInBackground requests the url, parses the "categories" array and stores the raw body under the
 * key; when the request or the parse throws, the body cached under the same key is parsed instead.
 * onPostExecute sorts the result with CategoryComparator and calls onCategoriesLoaded only for a
 * non-empty list.
 */
package com.taltero.wordpress.fetcher.fetch;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.taltero.wordpress.fetcher.model.Category;
import com.taltero.wordpress.fetcher.model.Descriptor;
import com.taltero.wordpress.fetcher.util.CategoryComparator;
import com.taltero.wordpress.fetcher.util.JsonParser;
import com.taltero.wordpress.fetcher.util.Preferences;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryLoadTask extends AsyncTask<Void, Void, ArrayList<Category>> {

    private Context context;
    private LoadListener listener;
    /**
     * Shared by all instances; onPreExecute fills it into this task's own url.
     */
    public static String urlFormat = "%s/load?app_id=%s&json=get_category_index";
    private String url;
    /**
     * Placeholder only; onPreExecute replaces it with a key derived from the url before
     * doInBackground touches the cache.
     */
    private String cacheKey = "CATEGS";
    private String appId = null;

    public CategoryLoadTask(Context context, LoadListener listener, String appId) {
        this.context = context;
        this.listener = listener;
        this.appId = appId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        url = String.format(urlFormat,
                ContentLoader.getInstance(context).getBaseUrl(),
                appId);
        updateCacheKey();
    }

    /**
     * Builds a Category from each element of the "categories" array and drops those whose title is
     * hidden; a missing array throws JSONException.
     */
    private ArrayList<Category> parseCategories(String data) throws JSONException {
        JSONObject object = JsonParser.parse(data);
        JSONArray cats = object.getJSONArray("categories");
        ArrayList<Category> categories = new ArrayList<Category>();
        for (int i = 0; i < cats.length(); i++) {
            Category category = new Category(cats.getJSONObject(i));
            if (!isHidden(category)) {
                categories.add(category);
            }
        }
        return categories;
    }

    private void updateCacheKey() {
        cacheKey = new Descriptor(url).compose();
    }

    /**
     * Matches by title against ContentLoader's hidden list, which stays empty until a caller adds
     * titles to the list getHiddenCategories returns.
     */
    private boolean isHidden(Category category) {
        return ContentLoader.getInstance(context).getHiddenCategories().contains(category.getTitle());
    }

    protected ArrayList<Category> fetchCategories(Void[] vs) {

        ArrayList<Category> categories = null;

        HttpClient client = new DefaultHttpClient();
        try {
            HttpGet httpGet = new HttpGet(url);
            HttpResponse response = client.execute(httpGet);
            Log.i("IVTAG", "Requesting: " + url);

            // A non-200 status neither parses nor reads the cache, so categories stays null and
            // the listener is not called.
            if (response.getStatusLine().getStatusCode() == 200) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                response.getEntity().writeTo(outputStream);
                outputStream.close();
                String result = outputStream.toString();
                Log.i("IVTAG", "Received: " + result);

                categories = parseCategories(result);

                // The raw body is cached once it parsed, so a body that fails to parse keeps the
                // earlier entry.
                Preferences.saveString(context, result, cacheKey);

            } else {
                // Close the connection.
                response.getEntity().getContent().close();
            }
        } catch (Exception ignorable) {
            // getString returns null when no body was cached; JsonParser then throws, the inner
            // catch absorbs it and categories stays null.
            String result = Preferences.getString(cacheKey, context);

            try {
                categories = parseCategories(result);
            } catch (Exception e) {
                Log.i("IVTAG", "Throw Exception while parsing Category objects ");
            }
            Log.i("IVTAG", "Throw Exception while parsing Category objects ");
        } finally {
            // Runs on every path, including after the cache fallback, so the client's connections
            // are released.
            client.getConnectionManager().shutdown();
        }

        return categories;
    }

    protected void deliverCategories(ArrayList<Category> categories) {
        super.onPostExecute(categories);

        // Null (a failure with no usable cache) and empty lists are both dropped without notifying
        // the listener.
        if (categories != null) {
            if (categories.size() > 0) {
                Collections.sort(categories, new CategoryComparator());
                listener.onCategoriesLoaded(categories);
            }
        }
    }

    @Override
    protected ArrayList<Category> doInBackground(Void... voids) {
        return fetchCategories(voids);
    }

    @Override
    protected void onPostExecute(ArrayList<Category> categories) {
        deliverCategories(categories);
    }

}
