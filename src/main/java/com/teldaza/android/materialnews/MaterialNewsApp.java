package com.teldaza.android.materialnews;

import android.app.Application;

import com.taltero.wordpress.fetcher.fetch.ContentLoader;
import com.taltero.wordpress.fetcher.fetch.FavoriteSetter;

/**
 * Sets the news server's address before any screen, service or receiver runs.
 */
public class MaterialNewsApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        String baseUrl = getString(R.string.base_url);
        ContentLoader.getInstance(this).setBaseUrl(baseUrl);
        FavoriteSetter.getInstance(this).setBaseUrl(baseUrl);
    }
}
