/*
 * Builds the main settings screen from R.xml.preferences and sends the events of six keyed
 * preferences to this fragment. Clicks on the follow, notification, about and privacy entries open
 * their activities. Changes to the layout or weather toggle entries, and any result from the
 * follow screen, call setSettingsChanged(true) on the host. Every such call casts getActivity() to
 * SettingsActivity, so the fragment must be hosted by that activity or a ClassCastException is
 * thrown.
 */
package com.teldaza.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.util.Log;
import android.view.MenuItem;

import com.teldaza.android.materialnews.AboutActivity;
import com.teldaza.android.materialnews.FollowActivity;
import com.teldaza.android.materialnews.PrivacyActivity;
import com.teldaza.android.materialnews.R;
import com.teldaza.android.materialnews.SettingsActivity;
import com.teldaza.android.materialnews.SettingsNotificationActivity;
import com.teldaza.android.util.SpeechUtil;

public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * These references are kept so the click and change callbacks can compare the incoming
     * preference's key against each one.
     */
    private Preference followPreference;
    private Preference layoutPreference;
    private Preference notifPreference;
    private Preference aboutPreference;
    private Preference privacyPreference;
    private Preference weatherTogglePreference;

    private void openAboutActivity() {
        Intent intent = new Intent(getActivity(), AboutActivity.class);
        startActivity(intent);
    }

    private void openPrivacyActivity() {
        Intent intent = new Intent(getActivity(), PrivacyActivity.class);
        startActivity(intent);
    }

    private void openNotificationSettings() {
        Log.d("IVTAG", "Open Notifs");
        Intent intent = new Intent(getActivity(), SettingsNotificationActivity.class);
        startActivity(intent);
    }

    private void openFollowActivity() {
        Intent intent = new Intent(getActivity(), FollowActivity.class);
        // Request code 777 is matched in onActivityResult. Because the fragment starts the
        // activity itself, the result comes back to this fragment.
        startActivityForResult(intent, 777);
    }


    /**
     * findPreference returns null for a key that is not in the XML. The listener call right after
     * it would then throw a NullPointerException, so every key here must exist in
     * R.xml.preferences.
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        addPreferencesFromResource(R.xml.preferences);
        followPreference = findPreference("followPref");
        followPreference.setOnPreferenceClickListener(this);
        layoutPreference = findPreference("layoutPref");
        layoutPreference.setOnPreferenceChangeListener(this);
        notifPreference = findPreference("notifPref");
        notifPreference.setOnPreferenceClickListener(this);
        aboutPreference = findPreference("aboutPref");
        aboutPreference.setOnPreferenceClickListener(this);
        privacyPreference = findPreference("privPref");
        privacyPreference.setOnPreferenceClickListener(this);

        weatherTogglePreference = findPreference("prefs_weather_toggle");
        weatherTogglePreference.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // These checks are not chained. Each compares getKey() values with ==, and every match
        // opens its screen.
        if (preference.getKey() == followPreference.getKey())
            openFollowActivity();
        if (preference.getKey() == notifPreference.getKey())
            openNotificationSettings();
        if (preference.getKey() == aboutPreference.getKey())
            openAboutActivity();
        if (preference.getKey() == privacyPreference.getKey())
            openPrivacyActivity();
        // Returning false reports the click as not handled, so the framework's default click
        // handling still runs after the activity is opened.
        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        // Both change branches set the same flag. Any other preference that uses this listener is
        // accepted without marking anything.
        if (preference.getKey() == layoutPreference.getKey())
            ((SettingsActivity) getActivity()).setSettingsChanged(true);
        else if (preference.getKey() == weatherTogglePreference.getKey()) {
            Log.d("IVTAG", "weather changed!");

            ((SettingsActivity) getActivity()).setSettingsChanged(true);
        }
        // Returning true lets the framework save the new value. Returning false would reject the
        // change.
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("IVTAG", "Result: " + requestCode + " " + resultCode + " " + data);
        switch (requestCode) {
            // The follow screen's result marks the settings as changed whatever the result code
            // is, including a cancelled result.
            case 777:
                ((SettingsActivity) getActivity()).setSettingsChanged(true);
                break;
            case 1111:
                // For request code 1111, the result code and host activity are passed to
                // SpeechUtil.checkTtsInstalled.
                SpeechUtil.checkTtsInstalled(resultCode, getActivity());
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is already in place when the preference
        // views are created. The theme is applied to the whole host activity, not just this
        // fragment.
        getActivity().setTheme(R.style.Platform_AppCompat_Light);
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

}
