/*
 * Loads the list of source sites and hands it to LoadListener.onSourcesLoaded. onPreExecute builds
 * the url from urlFormat, ContentLoader's base url and the app id, and uses that url itself as the
 * cache key. doInBackground requests it, parses the "sources" array and caches the raw body; when
 * the request or parse throws, the cached body for the same url is parsed and a null element
 * appended. The listener is called on every completion.
 */
package com.taltero.wordpress.fetcher.fetch;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.taltero.wordpress.fetcher.model.Site;
import com.taltero.wordpress.fetcher.util.JsonParser;
import com.taltero.wordpress.fetcher.util.NetworkState;
import com.taltero.wordpress.fetcher.util.Preferences;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SourceLoadTask extends AsyncTask<Void, Void, ArrayList<Site>> {

    private Context context;
    private LoadListener listener;
    private String cacheKey;
    /**
     * Shared by all instances; onPreExecute fills it into this task's own url.
     */
    public static String urlFormat = "%s/load?app_id=%s&json=get_sources";
    private String url;
    private String appId = null;

    public SourceLoadTask(Context context, LoadListener listener, String appId) {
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
     * Keeps every entry, with no hidden filter; a missing "sources" array throws JSONException.
     */
    private ArrayList<Site> parseSources(String data) throws JSONException {
        JSONObject object = JsonParser.parse(data);
        JSONArray srcs = object.getJSONArray("sources");
        ArrayList<Site> sources = new ArrayList<Site>();
        for (int i = 0; i < srcs.length(); i++) {
            Site source = new Site(srcs.getJSONObject(i));
            sources.add(source);
        }
        return sources;
    }

    private void updateCacheKey() {
        cacheKey = url;
    }

    protected ArrayList<Site> fetchSources(Void[] vs) {

        ArrayList<Site> sources = null;
        HttpClient client = new DefaultHttpClient();
        try {
            HttpGet httpGet = new HttpGet(url);
            HttpResponse response = client.execute(httpGet);
            Log.i("IVTAG", "Requesting: " + url);

            // A non-200 status leaves sources null with no cache lookup, so the listener gets an
            // empty list.
            if (response.getStatusLine().getStatusCode() == 200) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                response.getEntity().writeTo(outputStream);
                outputStream.close();
                String result = outputStream.toString();
                Log.i("IVTAG", "Received: " + result);

                sources = parseSources(result);

                // Cached once it parsed, so an unparseable body keeps the earlier entry.
                Preferences.saveString(context, result, cacheKey);
            } else {
                // Close the connection.
                response.getEntity().getContent().close();
            }

            // Reached after any response that raised no exception, a non-200 status included.
            NetworkState.getInstance().setOffline(false);

        } catch (Exception ignorable) {
            // Returns null when nothing was cached; parsing then throws before the null element is
            // added, so sources keeps its earlier value, null unless a fresh parse had succeeded.
            String result = Preferences.getString(cacheKey, context);

            try {
                sources = parseSources(result);
                // Only results read from the cache get this trailing null, e.g. two cached sources
                // give a list of three.
                sources.add(null);
            } catch (Exception e) {
                Log.i("IVTAG", "Throw Exception while parsing Source objects ", e);
            }
            Log.i("IVTAG", "Throw Exception while parsing Source objects ", ignorable);
        } finally {
            client.getConnectionManager().shutdown();
        }
        return sources;
    }

    protected void deliverSources(ArrayList<Site> sources) {
        super.onPostExecute(sources);
        // Unlike CategoryLoadTask, an empty or failed result still notifies the listener, with an
        // empty list.
        sources = sources != null ? sources : new ArrayList<Site>();
        listener.onSourcesLoaded(sources);
    }

    @Override
    protected ArrayList<Site> doInBackground(Void... voids) {
        return fetchSources(voids);
    }

    @Override
    protected void onPostExecute(ArrayList<Site> sources) {
        deliverSources(sources);
    }

}
