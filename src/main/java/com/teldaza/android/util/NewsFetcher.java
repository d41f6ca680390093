/*
 * Looks up one news item by its link on the server at ContentLoader's base URL and reports through
 * an ArgsCallback. A parsed "news" object goes to onEvent as a Post. Failures go to onMessage with
 * -1 when building the Post or onEvent throws, -2 when the response is not JSON or lacks "status",
 * and -3 on a network or HTTP error. A status other than "ok" calls neither method.
 */
package com.teldaza.android.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.c.a.a_2;
import com.taltero.wordpress.fetcher.model.Post;
import com.taltero.wordpress.fetcher.fetch.ContentLoader;
import com.taltero.wordpress.fetcher.util.Preferences;
import com.teldaza.android.callback.ArgsCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsFetcher {

	public static void fetchNewsFromLink(String link, final ArgsCallback callback, Context context) {
		// Every call uses the process's one request queue.
		RequestQueue queue = a_2.a(context);
		String format = "%s/load?app_id=%s&json=get_news_from_link&link=%s";
		// Uri.encode escapes the whole link, including ':' and '/', so it travels as a single
		// query value.
		String url = String.format(format, ContentLoader.getInstance(context).getBaseUrl(), Preferences.getString("app_id", context), Uri.encode(link));
		Log.d("IVTAG" , "Fetching News from Url: " + url);
		StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.d("IVTAG", "Response: " + response);
				try {
					JSONObject jresponse = new JSONObject(response);
					if ("ok".equals(jresponse.getString("status"))) {
						Post post = null;
						try {
							post = new Post(jresponse.getJSONObject("news"));
							callback.onEvent(post);
						} catch (Exception e) {
							callback.onMessage(-1);
							Log.d("IVTAG", "Could not create Post from JSONObject!", e);
						}
					}
				} catch (JSONException e) {
					callback.onMessage(-2);
					Log.d("IVTAG", "JSON exception when sending gcm key", e);
				}
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				callback.onMessage(-3);
				Log.d("IVTAG", "Send gcm key error: ", error.fillInStackTrace());

			}

		});
		queue.add(sr);
	}
}
