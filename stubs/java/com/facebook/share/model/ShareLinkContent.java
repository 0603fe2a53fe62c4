// Stand-in for the Facebook SDK's ShareLinkContent: a link to share. a_2 is its Builder; the
// caller's a() and b() are setters whose values no longer reach them, so they leave the builder as
// it is; c() gives the builder as a ShareContent.a_2 to set the link on.
package com.facebook.share.model;

public final class ShareLinkContent extends ShareContent {

    public static final class a_2 extends ShareContent.a_2 {

        public a_2 a() {
            return this;
        }

        public a_2 b() {
            return this;
        }

        public ShareContent.a_2 c() {
            return this;
        }
    }

    public ShareLinkContent(a_2 builder, byte unused) {
        super(builder);
    }
}
