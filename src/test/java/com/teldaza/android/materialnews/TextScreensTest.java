/*
 * Robolectric tests that build two activities and check what each shows: the privacy screen's
 * action bar title and body text, and the fetcher sample screen's text. They also check that the
 * privacy screen's up button closes it.
 */
package com.teldaza.android.materialnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextScreensTest {

    @Test
    public void privacyShowsItsText() {
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, new Intent()).setup().get();
        assertEquals(privacy.getString(R.string.privacy_title), privacy.getSupportActionBar().getTitle());
        TextView text = (TextView) privacy.findViewById(R.id.privacy_text);
        assertEquals(privacy.getString(R.string.privacy_text), text.getText().toString());
        // The up button arrives as the android.R.id.home menu item, and the test expects it to
        // finish the screen.
        shadowOf(privacy).clickMenuItem(android.R.id.home);
        assertTrue(privacy.isFinishing());
    }

    @Test
    public void fetcherSampleScreenShowsItsLayout() {
        Activity sample = Robolectric.buildActivity(com.taltero.wordpress.fetcher.MainActivity.class, new Intent()).setup().get();
        // android.R.id.content is the frame that holds the set content view, so its first child is
        // the layout's root, which the cast expects to be a TextView.
        TextView text = (TextView) ((ViewGroup) sample.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(sample.getString(R.string.hello_world), text.getText().toString());
    }
}
