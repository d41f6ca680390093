/*
 * Obtains a GCM registration token and registers it. onHandleIntent runs on the IntentService
 * worker thread and fetches the token for the configured sender id. It then queues a Volley GET
 * that hands the token to the content server, subscribes the token to each entry in topics, and
 * records the outcome in the "sentTokenToServer" preference. A local "registrationComplete"
 * broadcast follows on every run, whether it succeeded or failed. IvInstanceIDListenerService
 * starts this service whenever the token is refreshed.
 */
package com.teldaza.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.c.a.a_2;
import com.taltero.wordpress.fetcher.fetch.ContentLoader;
import com.taltero.wordpress.fetcher.util.Preferences;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.teldaza.android.materialnews.R;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {

    /**
     * Each name is subscribed as "/topics/<name>"; pushes from these arrive in onMessageReceived
     * with a "from" value starting with that prefix.
     */
    private static final String[] topics = {"info"};

    public RegistrationIntentService() {
        super("IVTAG");
    }

    private void subscribeTopics(String token) {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : topics) {
            // subscribe throws IOException on failure, which reaches the catch in onHandleIntent
            // and marks the token as not sent.
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

    private void sendTokenToServer(String token, final Context context) {

        RequestQueue queue = a_2.a(this);

        // The three %s slots take the base URL, the stored app_id and the token, in that order,
        // inserted without URL encoding.
        String url = String.format(
            "%s/save?app_id=%s&json=set_key&key=%s",
            ContentLoader.getInstance(this).getBaseUrl(), Preferences.getString("app_id", this), token);

        Log.d("IVTAG", "Requested: " + url);

        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d("IVTAG", "Response: " + response);

                    try {
                        JSONObject jObj = new JSONObject(response);
                        // A positive "result" counts as accepted; otherwise the flag is left as it
                        // is. A reply without "result" throws JSONException, which is logged.
                        if (jObj.getInt("result") > 0) {
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("sentTokenToServer", true).apply();
                        }
                    } catch (JSONException e) {
                        Log.d("IVTAG", "JSON exception when sending gcm key", e);
                    }

                }
            }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("IVTAG", "Send gcm key error: " + error);
            }
        }
        );

        queue.add(getRequest);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken blocks on the network, which is why it runs inside onHandleIntent on the
            // worker thread.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    "GCM", null);

            Log.i("IVTAG", "GCM Registration Token: " + token);

            // Send token to server
            sendTokenToServer(token, this);

            // Subscribe to topic channels
            subscribeTopics(token);

            // Reached only when getToken and every subscribe call returned without throwing; the
            // server request has only been queued at this point, and its reply is handled later in
            // onResponse.
            prefs.edit().putBoolean("sentTokenToServer", true).apply();
        } catch (Exception e) {
            Log.d("IVTAG", "Failed to complete token refresh", e);
            // Any exception, including a failed subscription, records false so a later run can try
            // again.
            prefs.edit().putBoolean("sentTokenToServer", false).apply();
        }

        // Notify UI that registration has completed
        Intent registrationComplete = new Intent("registrationComplete");
        // Sent after both the success and the failure path, so listeners must check
        // "sentTokenToServer" to learn the outcome.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
