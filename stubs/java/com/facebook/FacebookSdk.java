// Stand-in for the Facebook SDK's FacebookSdk (com.facebook.android:facebook-core): keeps the
// application context it was initialised with (read back through k.f()).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
