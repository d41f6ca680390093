/*
 * Sends one GET request per call that records a ViralAction on the server, carrying the app_id
 * from Preferences and the action's numeric code.
 */
package com.teldaza.android.util;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.c.a.a_2;
import com.taltero.wordpress.fetcher.fetch.ContentLoader;
import com.taltero.wordpress.fetcher.util.Preferences;

public class ViralUpdater {

	/**
	 * Filled in order with the base URL, the app_id and the action code, so RATE ends in "&a=2".
	 */
	public static String viralUrlFormat = "%s/save?app_id=%s&json=set_viral&a=%s";
	
	/**
	 * Each constant carries an explicit code, so reordering or adding constants does not change
	 * what is sent for existing ones.
	 */
	public enum ViralAction {
		SHARE(1),
		RATE(2),
		NOT_NOW(3),
		BLOCK(4);
		
		private int code;
		
		private ViralAction(int code) {
			this.code = code;
		}
		
		public int getCode() {
			return code;
		}
	}
	
	/**
	 * Reports the action to ContentLoader's base URL. The response and any
	 * error are only logged.
	 */
	public static void updateViews(final ViralAction action, Context context) {
		// Every call uses the process's one request queue.
		RequestQueue queue = a_2.a(context);
	    // The code is an int, but %s formats it as its decimal digits.
	    String url = String.format(viralUrlFormat, ContentLoader.getInstance(context).getBaseUrl(),
	    		Preferences.getString("app_id", context), action.getCode());
	    Log.i("IVTAG" , "Requested: " + url);
	    StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

	        @Override
	        public void onResponse(String response) {
	        	Log.i("IVTAG", "Response: " + response);
	        }

	    }, new Response.ErrorListener() {

	        @Override
	        public void onErrorResponse(VolleyError error) {
	        	Log.i("IVTAG", "Update views error: " + error);

	        }

	    });
	    queue.add(sr);
	}
}
