// Stand-in for the Facebook SDK's ShareContent: content to share, with its link in a; a_2 is its
// Builder, whose field a is the link.
package com.facebook.share.model;

import android.net.Uri;

public abstract class ShareContent {
    public final Uri a;

    public static class a_2 {
        public Uri a;
    }

    protected ShareContent(a_2 builder) {
        this.a = builder.a;
    }
}
