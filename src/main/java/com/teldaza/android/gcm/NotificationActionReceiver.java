/*
 * Handles taps on notification buttons: each broadcast carries an action name and the item JSON in
 * the "data" extra, as built by createActionIntent. OPEN launches SplashScreenActivity on the
 * item's url and removes the notification. ADDBOOKMARK shows a "saving" status, asks PostStore to
 * fetch the post, and reports success or error in the same notification slot. SHARE opens the
 * system send chooser with title and url. Every branch of the action check calls
 * completeWakefulIntent once its work ends, and for ADDBOOKMARK that happens inside the fetch
 * callback.
 */
package com.teldaza.android.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.teldaza.android.callback.ResultCallback;
import com.teldaza.android.materialnews.R;
import com.teldaza.android.materialnews.SplashScreenActivity;
import com.teldaza.android.util.PostStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles actions of GCM notifications.
 */
public class NotificationActionReceiver extends WakefulBroadcastReceiver {

    /**
     * Assigned at the start of each onReceive and read by showStatusNotification, including from
     * the fetchPost callback, so it must be set before any status notification is shown.
     */
    private NotificationManager notificationManager;

    @Override
    public void onReceive(Context context, final Intent incomingIntent) {

        // The application context is captured as final so the anonymous ResultCallback can use it.
        final Context c = context.getApplicationContext();

        Log.d("IVTAG", "RECEIVED INTENT: " + incomingIntent);

        notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);


        try {
            final JSONObject jMsg = new JSONObject(incomingIntent.getStringExtra("data"));
            // The same id is read twice: as text for PostStore.fetchPost (getString coerces a
            // numeric value) and as a long for the notification ID.
            final String id = jMsg.getString("id");

            final long notifId = jMsg.getLong("id");
            Log.d("IVTAG", "PARSED MSG: " + jMsg);

            if ("OPEN".equals(incomingIntent.getAction())) {
                // open
                Log.d("IVTAG", "OPEN");

                Intent i = new Intent(c, SplashScreenActivity.class);
                i.setAction(Intent.ACTION_VIEW);
                i.setData(Uri.parse(jMsg.getString("url")));
                // NEW_TASK is needed because the activity is started from a receiver, not from an
                // Activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    c.startActivity(i);
                } catch (Exception e) {
                    Log.d("IVTAG", "CCCC", e);
                }

                // Tapping a RemoteViews button does not trigger auto-cancel, which applies to the
                // content intent, so the news notification is removed explicitly by its post id.
                notificationManager.cancel((int)notifId);

                WakefulBroadcastReceiver.completeWakefulIntent(incomingIntent);

            } else if ("ADDBOOKMARK".equals(incomingIntent.getAction())) {

                    Log.d("IVTAG", "ADD_BOOKMARK");
                    // The status notification uses the post id as its ID, so it replaces the
                    // expanded news notification for that post; the callback later replaces it
                    // again with the saved or error text.
                    showStatusNotification(jMsg, c.getString(R.string.notif_bookmark_saving), c);

                    new PostStore(c).fetchPost(id, new ResultCallback() {
                        @Override
                        public void onResult(boolean success) {

                            if (success) {
                                showStatusNotification(jMsg, c.getString(R.string.notif_bookmark_saved), c);
                            } else {
                                showStatusNotification(jMsg, c.getString(R.string.notif_bookmark_saving_error), c);
                            }
                            // The wakeful intent is completed only here, after the fetch reports
                            // back, not when onReceive returns.
                            WakefulBroadcastReceiver.completeWakefulIntent(incomingIntent);
                        }
                    }, c);

            } else if ("SHARE".equals(incomingIntent.getAction())) {
                    Log.d("IVTAG", "SHARE");
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                String shareSub = jMsg.getString("title");
                String shareBody = jMsg.getString("url");
                i.putExtra(Intent.EXTRA_SUBJECT, shareSub);
                i.putExtra(Intent.EXTRA_TEXT, shareBody);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // can be called from non-activity
                c.startActivity(i);

                WakefulBroadcastReceiver.completeWakefulIntent(incomingIntent);

            } else {
                WakefulBroadcastReceiver.completeWakefulIntent(incomingIntent);
            }
        } catch (JSONException jExc) {
            Log.d("IVTAG", "Could not parse JSON data: " +
                    incomingIntent.getStringExtra("data"));
        }
    }

    /**
     * Plain status notification with no large icon, sound or light; a tap opens the article
     * through a one-shot intent whose request code matches the one showNewsNotification uses.
     */
    private void showStatusNotification(JSONObject jMsg, String text, Context c) {
        try {
            Intent intent = new Intent(c, SplashScreenActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(jMsg.getString("url")));

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(c, (int) jMsg.getLong("id") /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(c)
                    .setSmallIcon(R.drawable.ic_notif)
                    .setContentTitle(jMsg.getString("title"))
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);

            notificationManager.notify((int) jMsg.getLong("id") /* ID of notification */,
                    notificationBuilder.build());
        } catch (JSONException jExc) {
            Log.d("IVTAG", "Cannot parse JSON", jExc);
        }
    }
}
