/*
 * Callback contract reporting integer progress updates, then completion.
 */
package com.teldaza.android.callback;

public interface ProgressCallback {

    void onProgress(int progress);

    void onDone();
}
