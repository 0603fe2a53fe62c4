// Stand-in for Firebase Cloud Messaging's RemoteMessage: a push as FCM delivers it, a Bundle of
// extras. Build one from a Bundle with "from" (the sender), optionally "gcm.notification.title" and
// "gcm.notification.body" (the notification payload), and any other string entries (the data
// payload; keys starting with "gcm." or "google." are not data).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    public final Bundle a;

    public RemoteMessage(Bundle extras) {
        this.a = extras;
    }

    /** The notification payload: title {@code a}, body {@code b}. */
    public static final class Notification {
        public final String a;
        public final String b;

        Notification(String title, String body) {
            this.a = title;
            this.b = body;
        }
    }

    public Notification getNotification() {
        String title = a.getString("gcm.notification.title");
        String body = a.getString("gcm.notification.body");
        if (title == null && body == null) {
            return null;
        }
        return new Notification(title, body);
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : a.keySet()) {
            Object value = a.get(key);
            if (value instanceof String && !key.equals("from") && !key.startsWith("gcm.") && !key.startsWith("google.")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
