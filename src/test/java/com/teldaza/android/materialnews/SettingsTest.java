/*
 * Opens the settings screens under Robolectric and checks three things: where rows lead, which
 * changes make the main settings screen return RESULT_OK, and the notification switches. open
 * builds a preference activity, stores its fragment's RecyclerView in list, and waits for seven
 * rows. title, clickAndGetNext and the row clicks all index into that field, so open must run
 * first, and each later open replaces it. Started intents and result codes are read from the
 * activity's shadow, which records them instead of launching anything.
 */
package com.teldaza.android.materialnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.teldaza.android.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends ServerTestBase {

    /**
     * Set by each open call; the row helpers read whichever screen was opened last.
     */
    private RecyclerView list;

    private <T extends FragmentActivity> T open(Class<T> type) throws Exception {
        T activity = Robolectric.buildActivity(type, new Intent()).setup().get();
        // Both activities tested here host their preference fragment in settings_container; the
        // cast fails for any that does not.
        list = ((PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container)).getListView();
        // Preference rows are bound after setup returns, so this polls until the seven rows exist.
        // Both screens tested show exactly seven.
        waitUntil(() -> list.getChildCount() == 7);
        return activity;
    }

    private String title(int row) {
        // android.R.id.title is the standard title view of a preference row.
        return ((TextView) list.getChildAt(row).findViewById(android.R.id.title)).getText().toString();
    }

    private String clickAndGetNext(Activity activity, int row) {
        list.getChildAt(row).performClick();
        // getNextStartedActivity consumes the recorded intent, so consecutive calls each see their
        // own click's intent. If the click started nothing, it returns null and this line throws.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private int resultOnBack(Activity activity) {
        activity.onBackPressed();
        // Activity's result code starts as RESULT_CANCELED, so that is what comes back when
        // nothing set a result.
        return shadowOf(activity).getResultCode();
    }

    @Test
    public void rowsOpenSourcesNotificationsAboutAndPrivacy() throws Exception {
        SettingsActivity activity = open(SettingsActivity.class);
        // Rows 0, 1, 5 and 6 navigate. Rows 2 and 3 change settings in place (see the next test),
        // and row 4 is not checked.
        assertEquals(FollowActivity.class.getName(), clickAndGetNext(activity, 0));
        assertEquals(SettingsNotificationActivity.class.getName(), clickAndGetNext(activity, 1));
        assertEquals(AboutActivity.class.getName(), clickAndGetNext(activity, 5));
        assertEquals(PrivacyActivity.class.getName(), clickAndGetNext(activity, 6));
    }

    @Test
    public void layoutOrWeatherChangeOrReturnFromSourcesMakeBackReturnOk() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(Activity.RESULT_CANCELED, resultOnBack(open(SettingsActivity.class)));

        SettingsActivity activity = open(SettingsActivity.class);
        assertEquals("Show weather", title(3));
        // Clicking the weather row turns prefs_weather_toggle off. The default of true passed to
        // getBoolean makes the assertion fail if the key was never written.
        list.getChildAt(3).performClick();
        assertFalse(prefs.getBoolean("prefs_weather_toggle", true));
        assertEquals(Activity.RESULT_OK, resultOnBack(activity));

        activity = open(SettingsActivity.class);
        // Row 2 opens a list dialog; choosing item 0 stores "comfort" in layoutPref.
        list.getChildAt(2).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        waitUntil(() -> "comfort".equals(prefs.getString("layoutPref", null)));
        // Leaving through the toolbar's home button must also finish with RESULT_OK, not only
        // back.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        activity = open(SettingsActivity.class);
        list.getChildAt(0).performClick();
        // Coming back from the sources screen counts as a change even when it reports
        // RESULT_CANCELED, so back still yields RESULT_OK.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_OK, resultOnBack(activity));
    }

    @Test
    public void notificationSettingsShowTheirSwitches() throws Exception {
        SettingsNotificationActivity activity = open(SettingsNotificationActivity.class);
        // Expected titles in row order; every switch starts checked.
        String[] titles = {"Notifications", "Highlights", "Trending news", "Live news", "New comments", "Sound", "Light"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], title(i));
            assertTrue(((CheckBox) list.getChildAt(i).findViewById(R.id.checkbox)).isChecked());
        }
        // Row 3 is "Live news". Clicking it clears prefs_notif_live, and the default of true again
        // catches a missing write.
        list.getChildAt(3).performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("prefs_notif_live", true));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
