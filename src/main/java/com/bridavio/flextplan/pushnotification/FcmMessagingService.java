/*
 * Turns each incoming message that has a notification part into a system notification, while
 * messages without one are only logged. Tapping the notification opens the splash activity with
 * the message's data pairs as extras. Each notification gets a fresh id from
 * NotificationIdGenerator, which serves as both its notification id and its pending-intent request
 * code, and goes to channel "3030", which is created on Android O and later.
 */
package com.bridavio.flextplan.pushnotification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalnolin.bridavio.FPSplashActivity;
import com.dalnolin.bridavio.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FcmMessagingService extends FirebaseMessagingService {

    private void sendNotification(RemoteMessage remoteMessage) {
        // Data-only messages stop here and show nothing.
        if (remoteMessage.getNotification() != null) {
            String title = remoteMessage.getNotification().getTitle();
            String body = remoteMessage.getNotification().getBody();


            Intent intent = new Intent(this, FPSplashActivity.class);
            // CLEAR_TOP brings an existing splash instance to the top by finishing the activities
            // above it, instead of stacking another one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (remoteMessage.getData().size() > 0) {
                // Each data key becomes a string extra; for example, data {"page":"offers"}
                // arrives as extra "page" = "offers".
                for (String key : remoteMessage.getData().keySet()) {
                    intent.putExtra(key, remoteMessage.getData().get(key));
                }
            }

            // A fresh id per message keeps notifications, and their pending intents with their
            // extras, from replacing each other.
            int notificationId = NotificationIdGenerator.nextId();
            // ONE_SHOT lets the pending intent be sent only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);

            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Channel id "3030" must match the channel created below for the notification to
            // appear on Android O and later.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "3030")
                    .setSmallIcon(R.drawable.ic_notification_material)
                    .setColor(getResources().getColor(R.color.accent))
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setSound(notificationSound)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This runs for every message; creating a channel whose id already exists leaves
                // the existing channel in place.
                NotificationChannel channel = new NotificationChannel("3030", "General", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }

            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("dalnolin", "From: " + remoteMessage.getFrom());
        sendNotification(remoteMessage);
    }
}
