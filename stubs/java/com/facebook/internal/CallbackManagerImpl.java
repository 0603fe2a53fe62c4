// Stand-in for the Facebook SDK's CallbackManagerImpl: keeps a callback per request code and hands
// each activity result to its callback (RESULT_OK is success, any other result an error).
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.HashMap;
import java.util.Map;

public final class CallbackManagerImpl implements CallbackManager {
    private final Map<Integer, FacebookCallback<?>> callbacks = new HashMap<>();

    public void registerCallback(int requestCode, FacebookCallback<?> callback) {
        callbacks.put(requestCode, callback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        FacebookCallback<?> callback = callbacks.get(requestCode);
        if (callback == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            // The result is always null here, whereas the SDK hands the callback a Sharer.Result.
            callback.onSuccess(null);
        } else {
            callback.onError(new FacebookException("Share not completed, result " + resultCode));
        }
    }
}
