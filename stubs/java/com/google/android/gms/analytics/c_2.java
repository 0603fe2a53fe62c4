// Stand-in for Google Analytics' GoogleAnalytics (com.google.android.gms:play-services-analytics),
// under its scrambled name: a(context) is getInstance, c() is newTracker.
package com.google.android.gms.analytics;

import android.content.Context;

public final class c_2 {
    private static c_2 instance;

    public static synchronized c_2 a(Context context) {
        if (instance == null) {
            instance = new c_2();
        }
        return instance;
    }

    public Tracker c() {
        return new Tracker();
    }
}
