/*
 * A broadcast receiver whose onReceive does nothing, so every intent delivered to it is dropped.
 */
package com.bridavio.flextplan.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MySMSBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
