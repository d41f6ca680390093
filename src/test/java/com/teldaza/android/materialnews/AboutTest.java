/*
 * Drives the about screen under Robolectric against the base class's test server. One test checks
 * that the two links start a view intent for the portal's web address and a send intent carried as
 * the extra intent of the started one. The other checks the hidden unlock on the version label.
 * The screen is rebuilt before each test, so every test starts its tap count from zero.
 */
package com.teldaza.android.materialnews;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.taltero.wordpress.fetcher.util.Preferences;
import com.teldaza.android.ServerTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AboutTest extends ServerTestBase {

    private AboutActivity about;

    @Before
    public void startAbout() {
        // setup() runs the activity through create, start and resume, so its views and click
        // listeners exist before any test taps them.
        about = Robolectric.buildActivity(AboutActivity.class, new Intent()).setup().get();
    }

    @Test
    public void linksOpenBrowserAndMail() {
        about.findViewById(R.id.about_fragment_blog_url).performClick();
        Intent browser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://www.news-portal.example/"), browser.getData());

        about.findViewById(R.id.about_fragment_blog_mail).performClick();
        Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"info@news-portal.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void sixthTapOnVersionUnlocksLinesOnce() throws Exception {
        saveAppId("app-1");
        View version = about.findViewById(R.id.about_fragment_version_tv);
        // Five taps stay under the threshold: once the main looper has drained, max_lines is still
        // 0 and no set_max_lines request has gone out.
        for (int i = 0; i < 5; i++) {
            version.performClick();
        }
        shadowOf(getMainLooper()).idle();
        assertEquals(0, Preferences.getInt("max_lines", app));
        assertFalse(requested("json=set_max_lines"));

        // The sixth tap sets max_lines to 9999 at once, but the server call finishes later. The
        // test therefore waits for the success toast before counting exactly one request carrying
        // app id app-1.
        version.performClick();
        assertEquals(9999, Preferences.getInt("max_lines", app));
        waitUntil(() -> "Success!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.requests().stream().filter(r -> r.contains("app_id=app-1&json=set_max_lines")).count());

        // Once max_lines is nonzero, a further tap neither resets it nor sends a second request,
        // so the value set here, 3, survives and the request count stays at 1.
        Preferences.putInt("max_lines", 3, Preferences.getPrefs(app).edit());
        version.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(3, Preferences.getInt("max_lines", app));
        assertEquals(1, server.requests().stream().filter(r -> r.contains("json=set_max_lines")).count());
    }
}
