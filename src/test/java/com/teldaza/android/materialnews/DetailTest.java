/*
 * Checks the two web page screens. The article screen loads the post's original address into its
 * WebView, shows it as the action bar title, and offers share and open-in-browser menu items. The
 * link screen loads a forwarding address with the link encoded as a query value, and its back
 * action starts the main screen. Each test builds its activity from an intent carrying the extra
 * that screen reads.
 */
package com.teldaza.android.materialnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.teldaza.android.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DetailTest extends ServerTestBase {

    @Test
    public void articlePageLoadsOriginalUrlAndItsMenuSharesOrOpensBrowser() throws Exception {
        Intent intent = new Intent(app, DetailExternal.class).putExtra("detail:_id", fetchPost("104"));
        DetailExternal activity = Robolectric.buildActivity(DetailExternal.class, intent).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        assertEquals("http://www.daily-wire.example/new-rail-line-tested", shadowOf(webView).getLastLoadedUrl());
        assertEquals("http://www.daily-wire.example/new-rail-line-tested", activity.getSupportActionBar().getTitle());

        // Share starts a wrapper whose extra intent is the send intent. It carries the post's
        // title and its portal link, not the original address.
        shadowOf(activity).clickMenuItem(R.id.action_share_news);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("New rail line tested at full speed", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://www.news-portal.example/vest/104-new-rail-line-tested", share.getStringExtra(Intent.EXTRA_TEXT));

        // Open in browser passes the original address, not the portal link, as the view intent's
        // data.
        shadowOf(activity).clickMenuItem(R.id.action_open_browser);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.daily-wire.example/new-rail-line-tested", browser.getDataString());
    }

    @Test
    public void linkPageLoadsForwardUrlAndBackOpensMainScreen() {
        String link = "http://www.news-portal.example/vest/104-new-rail-line-tested";
        Intent intent = new Intent(app, DetailBrowsable.class).putExtra("link", link);
        DetailBrowsable activity = Robolectric.buildActivity(DetailBrowsable.class, intent).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        // Uri.encode escapes the link's colon and slashes, so the whole link travels as a single
        // link parameter.
        assertEquals("http://www.newsportal.example/forward_browsable?u=true&link=" + Uri.encode(link), shadowOf(webView).getLastLoadedUrl());

        // Back starts the main screen and finishes this one.
        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
