// Stand-in for Google Analytics' GoogleAnalytics (com.google.android.gms:play-services-analytics):
// one instance per process, making trackers that log their hits.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker() {
        return new Tracker();
    }
}
