// Stand-in for Google Analytics' HitBuilders, under its scrambled name: d.c_2 is
// ScreenViewBuilder, whose a() (build) gives the screen-view hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class d {

    public static class c_2 {
        public Map<String, String> a() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
