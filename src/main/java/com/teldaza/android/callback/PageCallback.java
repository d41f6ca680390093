/*
 * Callback contract reporting a page number per page, then an end signal.
 */
package com.teldaza.android.callback;

public interface PageCallback {

    void onPage(int page);

    void onEnd();
}
