// Stand-in for Google Analytics' Tracker: set(String, String) keeps a parameter for later hits,
// send(Map) writes the hit with those parameters to the log instead of sending it to Google.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class Tracker {
    private final Map<String, String> params = new HashMap<>();

    Tracker() {
    }

    public synchronized void set(String key, String value) {
        params.put(key, value);
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<>(params);
        all.putAll(hit);
        Log.d("GAv4", "hit " + all);
    }
}
