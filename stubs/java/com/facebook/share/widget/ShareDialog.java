// Stand-in for the Facebook SDK's ShareDialog. It cannot reach Facebook: show(content) logs the
// link and hands the fragment the result a finished share brings, which the fragment passes to its
// callback manager and so to the callback registered with registerCallback.
package com.facebook.share.widget;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;

public final class ShareDialog {
    private static final int REQUEST_CODE = 0xface;

    private final Fragment fragment;

    public ShareDialog(Fragment fragment) {
        this.fragment = fragment;
    }

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return ShareLinkContent.class.isAssignableFrom(contentType);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, callback);
    }

    public void show(ShareContent content) {
        Log.d("ShareDialog", "share " + content.getContentUrl());
        fragment.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, null);
    }
}
