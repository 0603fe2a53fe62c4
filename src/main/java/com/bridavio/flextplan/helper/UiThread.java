/*
 * Queues a runnable on the main looper, so it runs later on the UI thread, never inline.
 */
package com.bridavio.flextplan.helper;

import android.os.Handler;
import android.os.Looper;

public final class UiThread
{
    public static void runOnMainThread(Runnable runnable) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(runnable);
    }
}
