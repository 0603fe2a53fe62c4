// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a Service whose
// onMessageReceived is handed each incoming push (a test builds a RemoteMessage and calls it).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
