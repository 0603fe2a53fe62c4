// Stand-in for the Facebook SDK's FacebookSdk under its scrambled name: f() is
// getApplicationContext, the context given to FacebookSdk.sdkInitialize.
package com.facebook;

import android.content.Context;

public final class k {

    public static Context f() {
        return FacebookSdk.applicationContext;
    }
}
