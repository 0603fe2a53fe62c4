/*
 * Checks the push side of the app: how `FcmMessagingService` turns messages into notifications,
 * and how `FcmInstanceIdService` uploads a refreshed token. The messaging test reuses one
 * `Bundle`, adding keys step by step. It shows that a data-only message posts nothing, that a
 * notification message opens the splash with the message's own extras, and that the manifest
 * routes the SDK's actions to these classes. The token test registers a number first, starts the
 * service and waits for the preference flag that marks the upload as done.
 */
package com.dalnolin.bridavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.bridavio.flextplan.pushnotification.FcmBroadcastReceiver;
import com.bridavio.flextplan.pushnotification.FcmInstanceIdService;
import com.bridavio.flextplan.pushnotification.FcmMessagingService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTest {

    @Test
    public void notificationOpensSplashWithMessageDataAndDataOnlyPostsNothing() {
        FcmMessagingService service = Robolectric.setupService(FcmMessagingService.class);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Bundle push = new Bundle();
        push.putString("from", "sender");
        push.putString("screen", "history");

        // The bundle has no `gcm.notification.*` keys yet, so the message carries data only, and
        // nothing may be posted.
        service.onMessageReceived(new RemoteMessage(push));
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        // These keys give the `RemoteMessage` a notification part, which is what makes the service
        // post.
        push.putString("gcm.notification.title", "New plans");
        push.putString("gcm.notification.body", "Save more today");
        service.onMessageReceived(new RemoteMessage(push));

        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New plans", notification.extras.getString(Notification.EXTRA_TITLE));
        // The saved intent is the one wrapped in the notification's `PendingIntent`, so its
        // component and extras are what a tap would open.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(FPSplashActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("history", opens.getStringExtra("screen"));

        // A second message opens with its own data, not the first one's.
        push.putString("screen", "plans");
        // Reusing the changed bundle checks that each notification's `PendingIntent` keeps its own
        // extras instead of being updated with the first or latest one.
        service.onMessageReceived(new RemoteMessage(push));
        Notification second = shadowOf(manager).getAllNotifications().get(1);
        assertEquals("plans", shadowOf(second.contentIntent).getSavedIntent().getStringExtra("screen"));

        // The messaging SDK reaches the service and the wake-up receiver only through these actions.
        assertEquals(FcmMessagingService.class.getName(), context.getPackageManager()
                .queryIntentServices(sdkAction("com.google.firebase.MESSAGING_EVENT"), 0).get(0).serviceInfo.name);
        // The receiver is found by the legacy C2DM receive action, limited to this package by
        // `sdkAction`.
        assertEquals(FcmBroadcastReceiver.class.getName(), context.getPackageManager()
                .queryBroadcastReceivers(sdkAction("com.google.android.c2dm.intent.RECEIVE"), 0).get(0).activityInfo.name);
        // The one-shot PendingIntent and the unasked notification permission hold up to target 30.
        assertEquals(30, context.getApplicationInfo().targetSdkVersion);
    }

    @Test
    public void tokenRefreshSendsTokenForRegisteredNumber() {
        register();

        // Creates the service and delivers one start command with start id 1, as the system would
        // after a token change.
        Robolectric.buildService(FcmInstanceIdService.class).create().startCommand(0, 1);
        // The flag is written only once the token upload has finished, so waiting on it covers the
        // network round trip.
        waitFor(() -> prefs().getBoolean("on_refresh_fcm_iid_saved", false));

        // The stored id must equal the token the SDK reports, so the value that was uploaded is
        // the current token and not a stale one.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), prefs().getString("fcm_device_instance_id", ""));
        assertEquals(FcmInstanceIdService.class.getName(), context.getPackageManager()
                .queryIntentServices(sdkAction("com.google.firebase.INSTANCE_ID_EVENT"), 0).get(0).serviceInfo.name);
    }

    /**
     * Setting the package restricts the manifest query to this app's own components, so `get(0)`
     * is the app's service or receiver.
     */
    private Intent sdkAction(String action) {
        return new Intent(action).setPackage(context.getPackageName());
    }
}
