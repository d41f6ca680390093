package com.teldaza.android.materialnews;

import android.view.MenuItem;

import com.teldaza.android.fragment.SettingsNotificationFragment;

public class SettingsNotificationActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.settings;
    }

    @Override
    protected void setupViews() {
        getSupportActionBar().setTitle(getString(R.string.notif_settings_title));
        getSupportFragmentManager().beginTransaction().replace(R.id.settings_container, new SettingsNotificationFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
