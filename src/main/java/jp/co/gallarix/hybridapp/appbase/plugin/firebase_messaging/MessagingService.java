package jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;

/**
 * The app's Firebase Cloud Messaging service: hands each push on to the firebase_messaging plugin.
 */
public final class MessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(@NonNull final RemoteMessage message) {
        final IPluginBase plugin = PluginManager.getInstance().getPlugin("firebase_messaging");
        if (plugin instanceof FirebaseMessagingPlugin) {
            ((FirebaseMessagingPlugin) plugin).onMessageReceived(message);
        }
    }

    @Override
    public void onNewToken(@NonNull final String token) {
        final IPluginBase plugin = PluginManager.getInstance().getPlugin("firebase_messaging");
        if (plugin instanceof FirebaseMessagingPlugin) {
            ((FirebaseMessagingPlugin) plugin).onNewToken(token);
        }
    }

    @Override
    public void onDeletedMessages() {
        final IPluginBase plugin = PluginManager.getInstance().getPlugin("firebase_messaging");
        if (plugin instanceof FirebaseMessagingPlugin) {
            ((FirebaseMessagingPlugin) plugin).onDeletedMessages();
        }
    }
}
