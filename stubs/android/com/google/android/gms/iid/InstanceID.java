package com.google.android.gms.iid;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for Google's instance id service, which is not served here: the token is made on this
 * machine, once per process.
 */
public class InstanceID {

    private static InstanceID instance;

    private final String token = UUID.randomUUID().toString();

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID();
        }
        return instance;
    }

    public String getToken(String authorizedEntity, String scope, android.os.Bundle options) {
        return token;
    }
}
