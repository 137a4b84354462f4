/*
 * Turns each incoming push into plain maps, appends it under a fresh uuid to a JSON list in
 * private SharedPreferences, then hands the uuid and the map to every message listener. New tokens
 * and deleted-messages events are only relayed, never stored. Every stored path holds this
 * object's lock and rewrites the whole list. Every stored path also needs onApplicationCreate to
 * have set store first.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the push messages the app receives (MessagingService hands them here), in receiving order
 * under a new uuid each, until the page deletes them, and tells the listeners (the
 * firebasemessaging APIs) about messages, new tokens and deleted messages.
 */
public final class FirebaseMessagingPlugin implements IPluginBase {
    /**
     * Copy-on-write, so a listener may be added or removed while a loop notifies from its
     * snapshot.
     */
    public final List<OnNewTokenListener> newTokenListeners = new CopyOnWriteArrayList<>();
    public final List<OnMessageReceivedListener> messageListeners = new CopyOnWriteArrayList<>();
    public final List<OnDeletedMessagesListener> deletedMessagesListeners = new CopyOnWriteArrayList<>();
    /**
     * Holds one key, "messages", whose value is the whole kept list as JSON text.
     */
    private SharedPreferences store;

    @Override
    public void onApplicationCreate(@NonNull final Application application) {
        store = application.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
    }

    public void onMessageReceived(@NonNull final RemoteMessage message) {
        final HashMap remoteMessage = new HashMap();
        remoteMessage.put("messageId", message.getMessageId());
        remoteMessage.put("from", message.getFrom());
        remoteMessage.put("sentTime", message.getSentTime());
        remoteMessage.put("data", new HashMap(message.getData()));
        final RemoteMessage.Notification notification = message.getNotification();
        if (notification != null) {
            final HashMap values = new HashMap();
            values.put("title", notification.getTitle());
            values.put("body", notification.getBody());
            remoteMessage.put("notification", values);
        }
        // The uuid, not messageId, is what deleteMessage and the listeners use to name the entry.
        final String uuid = UUID.randomUUID().toString();
        final HashMap entry = new HashMap();
        entry.put("uuid", uuid);
        entry.put("remoteMessage", remoteMessage);
        // Read, append and commit share one lock with getMessages and deleteMessage, so two pushes
        // at once cannot both read the old list and lose an entry.
        synchronized (this) {
            final JSONArray messages = getMessages();
            messages.put(new JSONObject(entry));
            // commit writes before returning, so the entry is stored before any listener hears of
            // it.
            store.edit().putString("messages", messages.toString()).commit();
        }
        for (final OnMessageReceivedListener listener : messageListeners) {
            listener.onMessageReceived(uuid, remoteMessage);
        }
    }

    public void onNewToken(@NonNull final String token) {
        for (final OnNewTokenListener listener : newTokenListeners) {
            listener.onNewToken(token);
        }
    }

    public void onDeletedMessages() {
        for (final OnDeletedMessagesListener listener : deletedMessagesListeners) {
            listener.onDeletedMessages();
        }
    }

    /**
     * The kept messages, oldest first, each {uuid, remoteMessage}.
     */
    public synchronized JSONArray getMessages() {
        // A missing key reads as "[]"; text that is not a JSON array gives an empty list, which
        // the next append then writes over.
        try {
            return new JSONArray(store.getString("messages", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public synchronized void deleteMessage(@NonNull final String uuid) {
        final JSONArray messages = getMessages();
        for (int i = 0; i < messages.length(); i++) {
            // Only the first entry with that uuid is removed; an unknown uuid leaves the stored
            // list untouched.
            if (uuid.equals(messages.optJSONObject(i).optString("uuid"))) {
                messages.remove(i);
                store.edit().putString("messages", messages.toString()).commit();
                return;
            }
        }
    }

    public interface OnNewTokenListener {
        void onNewToken(@NonNull String token);
    }

    public interface OnMessageReceivedListener {
        /**
         * messageId receives the entry's uuid from onMessageReceived, not the push's own
         * messageId.
         */
        void onMessageReceived(@NonNull String messageId, @NonNull HashMap remoteMessage);
    }

    public interface OnDeletedMessagesListener {
        void onDeletedMessages();
    }
}
