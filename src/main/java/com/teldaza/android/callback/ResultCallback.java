/*
 * Callback contract delivering a single boolean outcome.
 */
package com.teldaza.android.callback;

public interface ResultCallback {

    void onResult(boolean result);
}
