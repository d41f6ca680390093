package com.taltero.wordpress.fetcher.util;

import android.app.Activity;
import android.widget.Toast;

import com.taltero.resources.AppResources;

/**
 * Process-wide network flags that the load tasks set, and the error shown when a page fails.
 */
public class NetworkState {

    private static NetworkState instance;

    private boolean offline;
    private boolean loading;

    public static synchronized NetworkState getInstance() {
        if (instance == null) {
            instance = new NetworkState();
        }
        return instance;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void showError(Activity activity) {
        Toast.makeText(activity, AppResources.Strings.internet_error, Toast.LENGTH_LONG).show();
    }
}
