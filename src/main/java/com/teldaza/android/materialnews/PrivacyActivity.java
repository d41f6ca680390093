package com.teldaza.android.materialnews;

public class PrivacyActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.privacy;
    }

    @Override
    protected void setupViews() {
        getSupportActionBar().setTitle(getString(R.string.privacy_title));
    }
}
