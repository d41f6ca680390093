package com.teldaza.android.materialnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.taltero.wordpress.fetcher.util.Preferences;
import com.teldaza.android.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashScreenTest extends ServerTestBase {

    @Test
    public void firstRunRegistersThenOpensMainScreen() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, new Intent()).setup().get();
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(Preferences.getString("app_id", app));
    }
}
