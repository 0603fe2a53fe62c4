// Stand-in for the Facebook SDK's CallbackManagerImpl, under its scrambled name: keeps a callback
// per request code and hands each activity result to its callback (RESULT_OK is success, any
// other result an error).
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;

import com.facebook.e;
import com.facebook.f;
import com.facebook.h;

import java.util.HashMap;
import java.util.Map;

public final class d implements e {
    private final Map<Integer, f<?>> callbacks = new HashMap<>();

    public void a(int requestCode, f<?> callback) {
        callbacks.put(requestCode, callback);
    }

    @Override
    public void a(int requestCode, int resultCode, Intent data) {
        f<?> callback = callbacks.get(requestCode);
        if (callback == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            callback.a();
        } else {
            callback.a(new h("Share not completed, result " + resultCode));
        }
    }
}
