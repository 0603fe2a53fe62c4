// Stand-in for Firebase Cloud Messaging's RemoteMessage: a push as FCM delivers it, a Bundle of
// extras. Build one from a Bundle with "from" (the sender), optionally "gcm.notification.title" and
// "gcm.notification.body" (the notification payload), and any other string entries (the data
// payload; keys starting with "gcm." or "google." are not data).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    /** The notification payload: its title and body. */
    public static final class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }

    public String getFrom() {
        return extras.getString("from");
    }

    public Notification getNotification() {
        String title = extras.getString("gcm.notification.title");
        String body = extras.getString("gcm.notification.body");
        if (title == null && body == null) {
            return null;
        }
        return new Notification(title, body);
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // Only "from" and the "gcm." and "google." prefixes are left out, whereas FCM's
            // getData also leaves out "message_type" and "collapse_key".
            if (value instanceof String && !key.equals("from") && !key.startsWith("gcm.") && !key.startsWith("google.")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
