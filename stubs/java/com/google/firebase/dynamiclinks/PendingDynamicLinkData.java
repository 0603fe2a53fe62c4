// Stand-in for Firebase Dynamic Links' PendingDynamicLinkData: a.a is the link text.
package com.google.firebase.dynamiclinks;

public final class PendingDynamicLinkData {
    public final DynamicLinkData a;

    /** The link itself, its text in {@code a}. */
    public static final class DynamicLinkData {
        public final String a;

        DynamicLinkData(String link) {
            this.a = link;
        }
    }

    PendingDynamicLinkData(String link) {
        this.a = new DynamicLinkData(link);
    }
}
