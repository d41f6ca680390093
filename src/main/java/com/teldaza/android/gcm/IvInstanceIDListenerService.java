package com.teldaza.android.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * A token refresh reruns the whole registration, so the server and topics receive the new token.
 */
public class IvInstanceIDListenerService extends InstanceIDListenerService {

    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Fetch updated Instance ID token and send it to the server.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
