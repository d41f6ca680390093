/*
 * Sends a favorite-source choice to the server and reports the server's integer answer through a
 * Callback. A lazily created singleton keeps its own base url and the app id read from preferences
 * at construction. saveFavorite formats the save url on the calling thread, then an anonymous
 * AsyncTask performs the GET with short timeouts and reads the "result" field of the JSON reply.
 * The answer reaches Callback.onResult on the UI thread, with -1 whenever no 200 reply carrying
 * that field was parsed.
 */
package com.taltero.wordpress.fetcher.fetch;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.taltero.wordpress.fetcher.model.Site;
import com.taltero.wordpress.fetcher.util.JsonParser;
import com.taltero.wordpress.fetcher.util.Preferences;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class FavoriteSetter {
    private Context context;
    private static FavoriteSetter instance;
    /**
     * Separate from ContentLoader's base url; setBaseUrl must be called on this instance too, or
     * the save url begins with "null".
     */
    private String baseUrl;
    private String appId = null;

    private FavoriteSetter(Context context) {
        this.context = context;
        if (appId == null) {
            loadAppId();
        }
    }

    public static FavoriteSetter getInstance(Context context) {
        if (instance == null) {
            synchronized (FavoriteSetter.class) {
                if (instance == null) {
                    instance = new FavoriteSetter(context);
                }
            }
        }
        return instance;
    }

    public void loadAppId() {
        appId = Preferences.getString("app_id", context);
        Log.d("IVTAG", "NU Load app id -> " + appId);
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Both overloads funnel into saveFavorite, and the id goes into the query string as text, e.g.
     * id 42 gives i=42.
     */
    public void setFavorite(Site site, Callback callback) { saveFavorite(site.getId(), callback); }

    public void setFavoriteById(long id, Callback callback) {
        saveFavorite(Long.toString(id), callback);
    }

    public void saveFavorite(String id, final Callback callback) {
        // baseUrl and appId are read now, when the request is scheduled, not when the background
        // work runs.
        final String url = String.format("%s/save?app_id=%s&json=set_source&i=%s", getBaseUrl(), appId, id);

        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... voids) {
                return fetchFavorite(voids);
            }

            @Override
            protected void onPostExecute(Integer result) {
                deliverResult(result);
            }

            protected Integer fetchFavorite(Void[] vs) {
                // Stays -1 unless a 200 response parses and carries an integer "result".
                int ret = -1;
                BasicHttpParams httpParams = new BasicHttpParams();
                // 2 s to connect and 5 s of read inactivity; exceeding either throws into the
                // catch, so the callback gets -1.
                HttpConnectionParams.setConnectionTimeout(httpParams, 2000);
                HttpConnectionParams.setSoTimeout(httpParams, 5000);
                HttpClient client = new DefaultHttpClient(httpParams);
                try {
                    HttpGet httpGet = new HttpGet(url);
                    HttpResponse response = client.execute(httpGet);

                    Log.d("IVTAG", "Requested: "+url);

                    if (response.getStatusLine().getStatusCode() == 200) {
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        response.getEntity().writeTo(outputStream);
                        outputStream.close();
                        String result = outputStream.toString();
                        Log.d("IVTAG", "Received: " + result);

                        JSONObject object = JsonParser.parse(result);
                        // A missing or non-integer "result" throws JSONException before ret
                        // changes, so the result stays -1.
                        ret = object.getInt("result");

                    } else {
                        // Close the connection.
                        response.getEntity().getContent().close();
                    }
                } catch (Exception sovaJeRek) {
                    Log.i("IVTAG", "Error setting favorite!", sovaJeRek);
                } finally {
                    client.getConnectionManager().shutdown();
                }
                return ret;
            }

            protected void deliverResult(Integer result) {
                // Runs on the UI thread because onPostExecute does; the callback is called on
                // failures too.
                callback.onResult(result);
            }
        }.execute();
    }

    public interface Callback {
        void onResult(Integer result);
    }
}
