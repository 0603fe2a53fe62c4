// Stand-in for Firebase Dynamic Links' PendingDynamicLinkData: getLink() is the link, or null.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public final class PendingDynamicLinkData {
    private final String link;

    PendingDynamicLinkData(String link) {
        this.link = link;
    }

    public Uri getLink() {
        return link != null ? Uri.parse(link) : null;
    }
}
