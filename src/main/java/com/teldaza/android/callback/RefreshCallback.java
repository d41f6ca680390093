/*
 * Callback contract for a full refresh or a refresh of one positioned item.
 */
package com.teldaza.android.callback;

public interface RefreshCallback {

    void onRefresh();

    void onItemRefresh(int position);
}
