/*
 * Logs each received broadcast, then takes a screen-bright wake lock with ACQUIRE_CAUSES_WAKEUP,
 * which turns the screen on, and releases it at once.
 */
package com.bridavio.flextplan.pushnotification;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class FcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("FcmBroadcaseReceiver: ", "received");
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP, "example");
        wakeLock.acquire();
        wakeLock.release();
    }
}
