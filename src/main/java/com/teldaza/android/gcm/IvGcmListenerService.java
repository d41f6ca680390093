/*
 * Turns incoming GCM pushes into system notifications. onMessageReceived parses the JSON string
 * held under the bundle key "data" and checks a master preference plus a per-type preference, each
 * defaulting to true when never written. It then routes the payload to one of three builders: a
 * single highlights notification, one news notification per item, or one comment-style
 * notification per item. Each builder downloads a sized thumbnail, falling back to the bundled
 * fail_bck bitmap, and applies the sound and LED preferences. On Jelly Bean and later each builder
 * also attaches an expanded RemoteViews layout. News notifications carry OPEN and ADDBOOKMARK
 * buttons whose broadcasts reach NotificationActionReceiver with the item's JSON, and comment
 * notifications also broadcast the item's similar_group_id to the rest of the app.
 */
package com.teldaza.android.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.taltero.wordpress.fetcher.model.Post;
import com.google.android.gms.gcm.GcmListenerService;
import com.teldaza.android.materialnews.R;
import com.teldaza.android.materialnews.SplashScreenActivity;
import com.teldaza.android.util.MonthNames;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IvGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {

        Log.d("IVTAG", "REC: " + from);

        // The master switch is read before any parsing, so when it is off the payload is never
        // inspected and only the "ignored" log at the end runs.
        if (PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean("prefs_notif_toggle", true)) {
        try {

            // A missing "data" key or malformed JSON throws JSONException here; the catch at the
            // end only logs it, so no notification appears.
            JSONObject jData = new JSONObject(data.getString("data"));
            Log.d("IVTAG", "JDATA: " + jData.toString());

            // Payloads without "type" go to the else branch, which treats them like "general"
            // (same "messages" key, same preference); a type that matches no case shows nothing at
            // all.
            if (jData.has("type")) {

                String type = jData.getString("type");

                switch (type) {

                    // Highlights produce one notification for the whole "news" array rather than
                    // one per item.
                    case "highlights":
                        if (PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean("prefs_notif_highlights", true)) {
                            String jDateString = jData.getString("date");
                            Log.d("IVTAG", "RECEIVED DATE: " + jDateString);

                            // showHighlightsNotification reads entries 0 and 1 of "news", so the
                            // array needs at least two items; with fewer, getJSONObject throws and
                            // the outer catch logs it.
                            showHighlightsNotification(jDateString, jData.getJSONArray("news"));
                        }
                        break;

                    case "general":

                        if (PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean("prefs_notif_gen", true)) {

                            JSONArray jMessages = jData.getJSONArray("messages");

                            // Items are handled in order; if one throws JSONException, the
                            // notifications already posted for earlier items stay and the
                            // remaining items are skipped.
                            for (int i = 0; i < jMessages.length(); i++) {
                                JSONObject jMsg = jMessages.getJSONObject(i);
                                Log.d("IVTAG", "jMSG general: " + jMsg);
                                // Validation runs before any notification work, so an item lacking
                                // id, title, intro, url or thumb throws here and nothing is built
                                // for it.
                                checkNewsFields(jMsg);

                                showNewsNotification(jMsg, getString(R.string.notif_trending));
                            }
                        }
                        break;

                    case "live":

                        if (PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean("prefs_notif_live", true)) {

                            // For "live" pushes, the top-level title and "newsTitle" are shared by
                            // every item, while each item's own intro becomes the expanded body
                            // text.
                            String title = jData.getString("title");
                            String subtitle = jData.getString("newsTitle");
                            JSONArray jMessages = jData.getJSONArray("news");

                            for (int i = 0; i < jMessages.length(); i++) {
                                JSONObject jMsg = jMessages.getJSONObject(i);
                                Log.d("IVTAG", "jMSG live: " + jMsg);
                                checkNewsFields(jMsg);

                                // Passing null as commentOverviewUrl makes showCommentNotification
                                // set the item's url as the intent data, so a tap opens the
                                // article itself.
                                showCommentNotification(jMsg, title, subtitle, jMsg.getString("intro"), null);
                            }
                        }
                        break;

                    case "comment":

                        if (PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean("prefs_notif_comment", true)) {

                            // For "comment" pushes, the item's own title becomes the collapsed
                            // text and comment_text fills the expanded body.
                            String title = jData.getString("title");
                            String subtitle = jData.getString("comment_text");
                            JSONArray jMessages = jData.getJSONArray("news");

                            for (int i = 0; i < jMessages.length(); i++) {
                                JSONObject jMsg = jMessages.getJSONObject(i);
                                Log.d("IVTAG", "jMSG comment: " + jMsg);
                                checkNewsFields(jMsg);

                                // Passing the item url as commentOverviewUrl sends it as the
                                // "comment_url" extra instead of as intent data.
                                showCommentNotification(jMsg, title, jMsg.getString("title"), subtitle, jMsg.getString("url"));
                            }
                        }
                        break;
                }

            } else {

                // Untyped payloads share the "prefs_notif_gen" toggle with the "general" type.
                if (PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean("prefs_notif_gen", true)) {
                    JSONArray jMessages = jData.getJSONArray("messages");

                    for (int i = 0; i < jMessages.length(); i++) {
                        JSONObject jMsg = jMessages.getJSONObject(i);
                        Log.d("IVTAG", "jMSG: " + jMsg);
                        checkNewsFields(jMsg);

                        if (from.startsWith("/topics/")) {
                            // topic messages and device messages are currently handled alike
                        }

                        showNewsNotification(jMsg, getString(R.string.notif_trending));
                    }
                }
            }

        } catch (JSONException jExc) {
            Log.d("IVTAG", "Cannot parse json for data: " + data.getString("data"), jExc);
        }
        } else {
            Log.d("IVTAG", "Notification ignored!");
        }
    }

    /**
     * Builds one notification for a dated set of highlights, showing the first two items'
     * thumbnails and titles in the expanded view; a tap opens SplashScreenActivity with the raw
     * date string in the "highlights_date" extra.
     */
    private void showHighlightsNotification(String highlightsDateString, JSONArray jMessages) throws JSONException {
        Intent intent = new Intent(this, SplashScreenActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("highlights_date", highlightsDateString);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // A fixed request code and ID (3334) mean a new highlights push replaces the previous one
        // instead of stacking; FLAG_UPDATE_CURRENT gives the kept PendingIntent the new date.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 3334 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // Both icons start as the bundled fail_bck bitmap, so a download that fails with
        // IOException still leaves an image for each slot.
        Bitmap largeIcon = ((BitmapDrawable)getResources().getDrawable(R.drawable.fail_bck)).getBitmap();
        Bitmap largeIcon1 = ((BitmapDrawable)getResources().getDrawable(R.drawable.fail_bck)).getBitmap();

        // try-with-resources closes each stream after decoding; both downloads run one after the
        // other before the notification is built.
        try (InputStream in = new URL(Post.buildSizedUrl(jMessages.getJSONObject(0).getString("thumb"), 300, "compact", true)).openStream()) {
            largeIcon = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.d("IVTAG", "Error loading notif image: " + jMessages.getJSONObject(0).getString("thumb"), e);
        }

        try (InputStream in = new URL(Post.buildSizedUrl(jMessages.getJSONObject(1).getString("thumb"), 300, "compact", true)).openStream()) {
            largeIcon1 = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.d("IVTAG", "Error loading notif image: " + jMessages.getJSONObject(1).getString("thumb"), e);
        }

        String contentText = getString(R.string.notif_highlights_info_default);

        // parseCalendar returns null for an unparseable date, and contentText then keeps the
        // default string.
        Calendar cal = parseCalendar(highlightsDateString);

        if (cal != null) {

            // Produces "<prefix> (D. <month name> YYYY. <year word>)!"; Calendar.MONTH is
            // zero-based, so MonthNames.getMonthName receives 0 for January.
            contentText = new StringBuilder(getString(R.string.notif_highlights_info_calendar)).append(" (")
                    .append(cal.get(Calendar.DAY_OF_MONTH)).append(". ")
                    .append(MonthNames.getMonthName(cal.get(Calendar.MONTH))).append(" ")
                    .append(cal.get(Calendar.YEAR)).append(". ").append(getString(R.string.year)).append(")!")
                    .toString();
        }
        Log.d("IVTAG", "contentText: " + contentText);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notif)
                .setLargeIcon(largeIcon)
                .setContentTitle(getString(R.string.notif_highlights))
                .setContentText(contentText)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // The sound is a raw resource addressed by package name and resource id; it is added only
        // when the preference is on, which is the default.
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("prefs_notif_sound", true))
            notificationBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification));
        // Opaque green LED (ARGB), on for 300 ms and off for 1000 ms.
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("prefs_notif_led", true))
            notificationBuilder.setLights(0xff00ff00, 300, 1000);

        Notification newsNotification = null;

        // Expanded custom layouts exist from Jelly Bean on; older devices get only the collapsed
        // title and text set on the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            RemoteViews rView = new RemoteViews(getPackageName(),
                    R.layout.notification_highlights);

            rView.setTextViewText(R.id.notif_title,
                    getString(R.string.notif_highlights));
            rView.setTextViewText(R.id.notif_text,
                    contentText);

            rView.setImageViewBitmap(R.id.notif_image1, largeIcon);
            rView.setTextViewText(R.id.notif_news_title1,
                    jMessages.getJSONObject(0).getString("title"));

            rView.setImageViewBitmap(R.id.notif_image2, largeIcon1);
            rView.setTextViewText(R.id.notif_news_title2,
                    jMessages.getJSONObject(1).getString("title"));

            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            notificationBuilder.setAutoCancel(true);
            newsNotification = notificationBuilder.build();
            // The expanded layout is assigned directly to the built Notification's bigContentView
            // field after build().
            newsNotification.bigContentView = rView;
        } else {
            newsNotification = notificationBuilder.setContentTitle(getString(R.string.notif_highlights))
                    .setContentText(contentText).build();
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(3334 /* ID of notification */, newsNotification);
    }

    /**
     * Per-item notification: the item's id serves as both the PendingIntent request code and the
     * notification ID, so each post gets its own entry and a repeated id replaces the earlier one.
     */
    private void showNewsNotification(JSONObject jMsg, String title) throws JSONException {
        Intent intent = new Intent(this, SplashScreenActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(jMsg.getString("url")));

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets this content intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int)jMsg.getLong("id") /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Bitmap largeIcon = ((BitmapDrawable)getResources().getDrawable(R.drawable.fail_bck)).getBitmap();

        try (InputStream in = new URL(Post.buildSizedUrl(jMsg.getString("thumb"), 300, "compact", true)).openStream()) {
            largeIcon = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.d("IVTAG", "Error loading notif image: " + jMsg.getString("thumb"), e);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notif)
                .setLargeIcon(largeIcon)
                .setContentTitle(title)
                .setContentText(jMsg.getString("title"))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("prefs_notif_sound", true))
            notificationBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification));
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("prefs_notif_led", true))
            notificationBuilder.setLights(0xff00ff00, 300, 1000);

        Notification newsNotification = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            RemoteViews rView = new RemoteViews(getPackageName(),
                    R.layout.notification);
            rView.setImageViewBitmap(R.id.notif_image, largeIcon);

            rView.setTextViewText(R.id.notif_title,
                    jMsg.getString("title"));
            rView.setTextViewText(R.id.notif_text,
                    jMsg.getString("intro"));

            // Both buttons broadcast to NotificationActionReceiver carrying the whole item JSON;
            // they exist only in the expanded layout, not in the collapsed view.
            rView.setOnClickPendingIntent(R.id.open,
                    createActionIntent(getApplicationContext(), "OPEN", jMsg));

            rView.setOnClickPendingIntent(R.id.add_bookmark,
                    createActionIntent(getApplicationContext(), "ADDBOOKMARK", jMsg));

            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            notificationBuilder.setAutoCancel(true);
            newsNotification = notificationBuilder.build();
            newsNotification.bigContentView = rView;
        } else {
            newsNotification = notificationBuilder.setContentTitle(title)
                    .setContentText(jMsg.getString("title")).build();
        }

        NotificationManager notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify((int)jMsg.getLong("id") /* ID of notification */, newsNotification);
    }

    /**
     * Shared by the "live" and "comment" types: title and subtitle form the collapsed view, title,
     * subtitle and intro fill the expanded layout, and a non-null commentOverviewUrl replaces the
     * article url as the tap target.
     */
    private void showCommentNotification(JSONObject jMsg, String title, String subtitle, String intro, String commentOverviewUrl) throws JSONException {
        Log.d("IVTAG", "sendCommentNotif");

        Intent intent = new Intent(this, SplashScreenActivity.class);
        intent.setAction(Intent.ACTION_VIEW);

        if (commentOverviewUrl != null) {
            intent.putExtra("comment_url", commentOverviewUrl);
        } else {
            intent.setData(Uri.parse(jMsg.getString("url")));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // similar_group_id is not checked by checkNewsFields, so a missing one throws here. With
        // FLAG_UPDATE_CURRENT, a later matching intent under the same group code overwrites the
        // extras of the existing PendingIntent, so the newest comment_url is the one opened.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int)jMsg.getLong("similar_group_id") /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap largeIcon = ((BitmapDrawable)getResources().getDrawable(R.drawable.fail_bck)).getBitmap();
        try (InputStream in = new URL(Post.buildSizedUrl(jMsg.getString("thumb"), 300, "compact", true)).openStream()) {
            largeIcon = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.d("IVTAG", "Error loading notif image: " + jMsg.getString("thumb"), e);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notif)
                .setLargeIcon(largeIcon)
                .setContentTitle(title)
                .setContentText(subtitle)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("prefs_notif_sound", true))
            notificationBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification));
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("prefs_notif_led", true))
            notificationBuilder.setLights(0xff00ff00, 300, 1000);

        Notification newsNotification = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            RemoteViews rView = new RemoteViews(getPackageName(),
                    R.layout.notification_comment);

            rView.setImageViewBitmap(R.id.notif_image, largeIcon);

            rView.setTextViewText(R.id.notif_title,
                title);
            rView.setTextViewText(R.id.notif_subtitle, subtitle);
            rView.setTextViewText(R.id.notif_text,
                intro);

            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            notificationBuilder.setAutoCancel(true);
            newsNotification = notificationBuilder.build();
            newsNotification.bigContentView = rView;
        } else {
            newsNotification = notificationBuilder.setContentTitle(title)
                .setContentText(subtitle).build();
        }

        NotificationManager notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification ID comes from the item id, unlike the request code, which comes from
        // the group id.
        notificationManager.notify((int)jMsg.getLong("id") /* ID of notification */, newsNotification);

        // Notify other components in the app
        Intent newCommentsIntent = new Intent("com.teldaza.android.comment.new");
        // The group id travels as a long extra on a global broadcast with action
        // "com.teldaza.android.comment.new", sent after the notification is posted.
        newCommentsIntent.putExtra("similar_group_id", jMsg.getLong("similar_group_id"));
        sendBroadcast(newCommentsIntent);
    }

    /**
     * Parses "yyyy-MM-dd" into a GregorianCalendar in the default time zone; a ParseException is
     * logged and null is returned, which the caller treats as no date.
     */
    private Calendar parseCalendar(String dateString) {

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date date;
        Calendar dateCalendar = null;
        try {
            date = formatter.parse(dateString);
            dateCalendar = new GregorianCalendar();
            dateCalendar.setTime(date);
        } catch (ParseException e) {
            Log.d("IVTAG", "Could not parse date: " + dateString, e);
        }

        return dateCalendar;
    }

    /**
     * The post's id is the request code, so each notification's buttons keep their own jMsg;
     * FLAG_UPDATE_CURRENT refreshes them when the same post is pushed again.
     */
    protected PendingIntent createActionIntent(Context context, String action, JSONObject jMsg) {
        Intent actionIntent = new Intent(context, NotificationActionReceiver.class);
        actionIntent.setAction(action);
        // The whole item is serialised into the "data" extra; NotificationActionReceiver parses it
        // back and reads id, url and title from it.
        actionIntent.putExtra("data", jMsg.toString());

        // optLong returns 0 instead of throwing when "id" is absent or not numeric; the callers
        // here have already passed checkNewsFields.
        return PendingIntent.getBroadcast(context, (int) jMsg.optLong("id"), actionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // Throws a JSONException if a required news field is missing
    public void checkNewsFields(JSONObject news) throws JSONException {
        // getLong also throws when "id" is neither a number nor a numeric string. The read values
        // are discarded, because the exceptions are the only result that matters.
        long id = news.getLong("id");
        String title = news.getString("title");
        String intro = news.getString("intro");
        String url = news.getString("url");
        String thumbUrl = news.getString("thumb");
    }
}
