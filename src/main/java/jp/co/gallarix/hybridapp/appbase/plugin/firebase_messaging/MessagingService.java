/*
 * Receives the Firebase Cloud Messaging callbacks and forwards each to the plugin
 * FirebaseMessaging.getPlugin() returns; when that is null the event is dropped, and nothing is
 * queued or retried.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import jp.co.gallarix.hybridapp.appbase.api.firebase_messaging.FirebaseMessaging;

/**
 * The app's Firebase Cloud Messaging service: hands each push on to the firebase_messaging plugin.
 */
public final class MessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(@NonNull final RemoteMessage message) {
        // Looked up on every callback rather than kept, so each callback reaches whatever plugin
        // is current at that moment.
        final FirebaseMessagingPlugin plugin = FirebaseMessaging.getPlugin();
        if (plugin != null) {
            plugin.onMessageReceived(message);
        }
    }

    @Override
    public void onNewToken(@NonNull final String token) {
        final FirebaseMessagingPlugin plugin = FirebaseMessaging.getPlugin();
        if (plugin != null) {
            plugin.onNewToken(token);
        }
    }

    @Override
    public void onDeletedMessages() {
        final FirebaseMessagingPlugin plugin = FirebaseMessaging.getPlugin();
        if (plugin != null) {
            plugin.onDeletedMessages();
        }
    }
}
