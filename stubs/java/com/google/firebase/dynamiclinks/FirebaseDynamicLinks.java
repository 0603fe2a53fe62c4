// Stand-in for Firebase Dynamic Links: the dynamic link is the data URI of the intent that opened
// the app; with no data URI there is no link and the task's result is null.
package com.google.firebase.dynamiclinks;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public final class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        PendingDynamicLinkData data = null;
        if (intent != null && intent.getData() != null) {
            data = new PendingDynamicLinkData(intent.getData().toString());
        }
        return new Task<>(data, null);
    }
}
