/*
 * Callback contract delivering variable argument lists for events and for messages.
 */
package com.teldaza.android.callback;

public interface ArgsCallback {

    void onEvent(Object ... args);

    void onMessage(Object ... args);
}
