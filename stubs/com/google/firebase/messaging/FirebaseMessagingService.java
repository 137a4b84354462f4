package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for FCM's FirebaseMessagingService. The app's subclass, declared in the manifest with
 * the action com.google.firebase.MESSAGING_EVENT, is started with what the push service delivers:
 * a new token (action com.google.firebase.messaging.NEW_TOKEN, extra "token"), a deleted-messages
 * notice (extra "message_type" = "deleted_messages") or else a message (see RemoteMessage). A run
 * or test delivers a push by starting the service with such an intent; it is handled on the
 * starting thread.
 */
public class FirebaseMessagingService extends Service {
    static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public void onMessageReceived(final RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    public void onNewToken(final String token) {
    }

    @Override
    public final int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
            onNewToken(intent.getStringExtra("token"));
        } else if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
            onDeletedMessages();
        } else {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(final Intent intent) {
        return null;
    }
}
