/*
 * Gives every screen the same creation sequence: apply the theme, set the layout the subclass
 * names, install the toolbar as the action bar, configure the action bar for up navigation, then
 * let the subclass wire its views and run a finishing hook. It also offers a helper that shares a
 * post's title and link through a chooser.
 */
package com.teldaza.android.materialnews;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;

import com.taltero.wordpress.fetcher.model.Post;
import com.teldaza.android.util.ThemeUtil;

/**
 * Base activity for the application.
 */
public abstract class BaseActivity extends ActionBarActivity {


    /**
     * A quarter of the maximum heap in bytes; for example, a 256 MB limit gives 64 MB.
     */
    private static final int cacheSize = (int) (Runtime.getRuntime().maxMemory() * 0.25);

    protected Toolbar toolbar;

    protected abstract int getLayoutId();

    protected abstract void setupViews();

    protected void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    protected void initActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.app_name));
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    protected void onInitFinished() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before setContentView so the inflated views pick it up. initToolbar
        // must come before initActionBar because the support action bar comes from the toolbar
        // when one is present.
        super.onCreate(savedInstanceState);
        ThemeUtil.applyRedTheme(this);
        setContentView(getLayoutId());
        initToolbar();
        initActionBar();
        setupViews();
        onInitFinished();
    }

    /*
        * Helper method to create and start intent to share article
        */
    public void shareArticle(Post p) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, p.getTitle());
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, p.getUrl());
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_dialog_title)));
    }

}
