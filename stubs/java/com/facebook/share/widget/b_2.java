// Stand-in for the Facebook SDK's ShareDialog, under its scrambled name. It cannot reach Facebook:
// b(content) logs the link and hands the fragment the result a finished share brings, which the
// fragment passes to its callback manager and so to the callback registered with a(e, f).
package com.facebook.share.widget;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.facebook.e;
import com.facebook.f;
import com.facebook.internal.d;
import com.facebook.share.c_2;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;

public final class b_2 {
    private static final int REQUEST_CODE = 0xface;

    private final Fragment fragment;

    public b_2(Fragment fragment) {
        this.fragment = fragment;
    }

    public static boolean a(Class<? extends ShareContent> contentType) {
        return ShareLinkContent.class.isAssignableFrom(contentType);
    }

    public void a(e callbackManager, f<c_2.a_2> callback) {
        ((d) callbackManager).a(REQUEST_CODE, callback);
    }

    public void b(ShareContent content) {
        Log.d("ShareDialog", "share " + content.a);
        fragment.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, null);
    }
}
