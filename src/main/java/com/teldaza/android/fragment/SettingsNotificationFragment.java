/*
 * Shows the notification settings screen from R.xml.preferances_notif. No listeners are attached,
 * so changed values are only stored by the preference framework. The host activity's theme is
 * switched to light AppCompat before creation.
 */
package com.teldaza.android.fragment;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.MenuItem;

import com.teldaza.android.materialnews.R;

public class SettingsNotificationFragment extends PreferenceFragmentCompat {


    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        addPreferencesFromResource(R.xml.preferances_notif);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the preference views are built with it.
        getActivity().setTheme(R.style.Platform_AppCompat_Light);
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

}
