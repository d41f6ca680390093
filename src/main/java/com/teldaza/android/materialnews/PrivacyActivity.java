package com.teldaza.android.materialnews;

import android.view.MenuItem;

public class PrivacyActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.privacy;
    }

    @Override
    protected void setupViews() {
        getSupportActionBar().setTitle(getString(R.string.privacy_title));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
