/*
 * Maps each selector to one Firebase Messaging call and answers the page through the api's
 * dispatch and error methods. The no-argument invoke serves token fetch and delete, the two flag
 * reads and the stored message list. The object-argument invoke serves the two flag writes, topic
 * subscribe and unsubscribe, and message deletion. Token and topic calls return a Task: a
 * MultiTaskHandler wrapping an ApiTaskCallback answers when it completes, after invoke has
 * returned. Flag reads, flag writes and plugin calls answer before invoke returns.
 */
package jp.co.gallarix.hybridapp.appbase.api.firebase_messaging;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.co.gallarix.hybridapp.appbase.api.ApiTaskCallback;

import com.google.firebase.messaging.FirebaseMessaging;

import jp.co.gallarix.hybridapp.appbase.api.MultiTaskHandler;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.FirebaseMessagingPlugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The firebasemessaging methods, one kind each (see the API's constructor). Task methods answer
 * when the Task completes, a failure with 1001; bad arguments answer 1. The received messages are
 * kept by the firebase_messaging plugin: without it they answer 4.
 */
public final class FirebaseMessagingMethod implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod {
    public final jp.co.gallarix.hybridapp.appbase.api.firebase_messaging.FirebaseMessaging api;
    public final int kind;

    public FirebaseMessagingMethod(jp.co.gallarix.hybridapp.appbase.api.firebase_messaging.FirebaseMessaging api, int kind) {
        this.api = api;
        this.kind = kind;
    }

    @Override
    public void invoke(@NonNull final String callbackId) {
        // Selectors 0, 1, 3 and 5 are named here; every other selector reaching this method reads
        // the plugin's messages.
        switch (kind) {
        case 0:
            // Nothing is sent from here; the listener answers once the token Task finishes, either
            // with its result or with an error.
            FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new MultiTaskHandler(7, new ApiTaskCallback(api, callbackId)));
            break;
        case 1:
            FirebaseMessaging.getInstance().deleteToken()
                .addOnCompleteListener(new MultiTaskHandler(5, new ApiTaskCallback(api, callbackId)));
            break;
        case 3:
            // Read synchronously from the Firebase instance and sent at once as a boolean.
            api.dispatchEvent(callbackId, FirebaseMessaging.getInstance().isAutoInitEnabled());
            break;
        case 5:
            api.dispatchEvent(callbackId, FirebaseMessaging.getInstance().deliveryMetricsExportToBigQueryEnabled());
            break;
        default:
            // The messages live in the plugin, not in Firebase, so the list is unavailable when no
            // plugin was created; e.g. an app without the plugin gets error 4 instead of an empty
            // list.
            final FirebaseMessagingPlugin plugin = jp.co.gallarix.hybridapp.appbase.api.firebase_messaging.FirebaseMessaging.getPlugin();
            if (plugin == null) {
                api.sendErrorCode(callbackId, 4);
                return;
            }
            api.dispatchEvent(callbackId, plugin.getMessages());
            break;
        }
    }

    @Override
    public void invoke(@NonNull final String callbackId, @Nullable final JSONObject args) {
        try {
            // Selectors 2, 4, 6 and 7 are named here; any other selector deletes one stored
            // message by its uuid.
            switch (kind) {
            case 2:
                // The setting is applied first and success is sent only afterwards, so a failure
                // while reading the argument leaves the setting unchanged.
                FirebaseMessaging.getInstance().setAutoInitEnabled((Boolean) JSONUtilities.readBooleanOption("enabled", args).get());
                api.dispatchEvent(callbackId);
                break;
            case 4:
                FirebaseMessaging.getInstance()
                    .setDeliveryMetricsExportToBigQuery((Boolean) JSONUtilities.readBooleanOption("enabled", args).get());
                api.dispatchEvent(callbackId);
                break;
            case 6:
                // The topic is read before the Task starts, so a bad topic argument never reaches
                // Firebase and is answered with 1 by the catch below.
                FirebaseMessaging.getInstance().subscribeToTopic((String) JSONUtilities.readStringOption("topic", args).get())
                    .addOnCompleteListener(new MultiTaskHandler(6, new ApiTaskCallback(api, callbackId)));
                break;
            case 7:
                FirebaseMessaging.getInstance().unsubscribeFromTopic((String) JSONUtilities.readStringOption("topic", args).get())
                    .addOnCompleteListener(new MultiTaskHandler(8, new ApiTaskCallback(api, callbackId)));
                break;
            default:
                final FirebaseMessagingPlugin plugin = jp.co.gallarix.hybridapp.appbase.api.firebase_messaging.FirebaseMessaging.getPlugin();
                if (plugin == null) {
                    api.sendErrorCode(callbackId, 4);
                    return;
                }
                // Success is sent after deleteMessage returns, whether or not a message with that
                // uuid existed.
                plugin.deleteMessage((String) JSONUtilities.readStringOption("uuid", args).get());
                api.dispatchEvent(callbackId);
                break;
            }
        } catch (JSONException e) {
            // Only argument-reading errors land here; failures of a Task are answered later by its
            // listener.
            api.sendErrorCode(callbackId, 1);
        }
    }
}
