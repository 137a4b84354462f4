package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for FCM's RemoteMessage, read from the extras FCM delivers: "google.message_id",
 * "from", "google.sent_time" (ms), "gcm.notification.title" / "gcm.notification.body", and every
 * other extra as a data pair.
 */
public final class RemoteMessage {
    private final Bundle extras;

    public RemoteMessage(final Bundle extras) {
        this.extras = extras;
    }

    public String getMessageId() {
        return this.extras.getString("google.message_id");
    }

    public String getFrom() {
        return this.extras.getString("from");
    }

    public long getSentTime() {
        return this.extras.getLong("google.sent_time");
    }

    public Map<String, String> getData() {
        final Map<String, String> data = new HashMap<>();
        for (final String key : this.extras.keySet()) {
            // Extras "collapse_key" and "message_type" land in the data map here, whereas FCM's
            // RemoteMessage leaves them out.
            if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")) {
                data.put(key, String.valueOf(this.extras.get(key)));
            }
        }
        return data;
    }

    public Notification getNotification() {
        final String title = this.extras.getString("gcm.notification.title");
        final String body = this.extras.getString("gcm.notification.body");
        return title == null && body == null ? null : new Notification(title, body);
    }

    public static final class Notification {
        private final String title;
        private final String body;

        Notification(final String title, final String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return this.title;
        }

        public String getBody() {
            return this.body;
        }
    }
}
