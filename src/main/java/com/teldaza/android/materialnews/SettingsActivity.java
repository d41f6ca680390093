package com.teldaza.android.materialnews;

import android.view.MenuItem;

import com.teldaza.android.fragment.SettingsFragment;

/**
 * Hosts SettingsFragment. Back reports RESULT_OK when a setting that changes the lists changed.
 */
public class SettingsActivity extends BaseActivity {

    private boolean settingsChanged = false;

    @Override
    protected int getLayoutId() {
        return R.layout.settings;
    }

    @Override
    protected void setupViews() {
        getSupportActionBar().setTitle(getString(R.string.settings_title));
        getSupportFragmentManager().beginTransaction().replace(R.id.settings_container, new SettingsFragment()).commit();
    }

    public void setSettingsChanged(boolean settingsChanged) {
        this.settingsChanged = settingsChanged;
    }

    @Override
    public void onBackPressed() {
        if (settingsChanged) {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
