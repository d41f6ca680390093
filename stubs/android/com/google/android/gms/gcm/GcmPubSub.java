package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google's topic subscription service, which is not served here: it records each
 * topic it is given.
 */
public class GcmPubSub {

    private static GcmPubSub instance;

    private final List<String> topics = new ArrayList<>();

    public static synchronized GcmPubSub getInstance(Context context) {
        if (instance == null) {
            instance = new GcmPubSub();
        }
        return instance;
    }

    public synchronized void subscribe(String token, String topic, Bundle extras) {
        topics.add(topic);
    }

    public synchronized List<String> getTopics() {
        return new ArrayList<>(topics);
    }
}
