/*
 * Bridges Firebase Cloud Messaging to the script side in two directions. The constructor registers
 * ten methods, each a FirebaseMessagingMethod carrying its own operation number. It also
 * subscribes this instance to the plugin's token, message and deleted-messages listener lists, so
 * those callbacks become bridge events. The plugin is looked up under "firebase_messaging" both at
 * construction and in destroy, and destroy must run to take the instance back off the three lists.
 * Without such a plugin the methods are still registered, but no events are forwarded.
 */
package jp.co.gallarix.hybridapp.appbase.api.firebase_messaging;


import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiError;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.FirebaseMessagingPlugin;

/**
 * Firebase Cloud Messaging 情報にアクセスするためのAPIクラスです。
 *
 * <p>
 * <a href="https://firebase.google.com/docs/cloud-messaging">Firebase Cloud Messaging</a>
 * にアクセスするためのAPIを提供します。
 * </p>
 *
 */
public class FirebaseMessaging
        extends ApiExecutor
        implements
        FirebaseMessagingPlugin.OnNewTokenListener,
        FirebaseMessagingPlugin.OnMessageReceivedListener,
        FirebaseMessagingPlugin.OnDeletedMessagesListener
{
    public FirebaseMessaging(@NonNull final Context context)
    {
        super(context);
        this.registerNoArgMethod("getFcmToken", new FirebaseMessagingMethod(this, 0));
        this.registerNoArgMethod("deleteToken", new FirebaseMessagingMethod(this, 1));
        this.registerObjectArgsMethod("setAutoInitEnabled", new FirebaseMessagingMethod(this, 2));
        this.registerNoArgMethod("isAutoInitEnabled", new FirebaseMessagingMethod(this, 3));
        this.registerObjectArgsMethod("setDeliveryMetricsExportToBigQuery", new FirebaseMessagingMethod(this, 4));
        this.registerNoArgMethod("deliveryMetricsExportToBigQueryEnabled", new FirebaseMessagingMethod(this, 5));
        this.registerObjectArgsMethod("subscribeToTopic", new FirebaseMessagingMethod(this, 6));
        this.registerObjectArgsMethod("unsubscribeFromTopic", new FirebaseMessagingMethod(this, 7));
        this.registerNoArgMethod("getMessages", new FirebaseMessagingMethod(this, 8));
        this.registerObjectArgsMethod("deleteMessage", new FirebaseMessagingMethod(this, 9));
        // Subscription happens only if the plugin exists at construction time; a plugin registered
        // later never receives this instance.
        final FirebaseMessagingPlugin plugin = FirebaseMessaging.getPlugin();
        if (null != plugin) {
            plugin.newTokenListeners.add(this);
            plugin.messageListeners.add(this);
            plugin.deletedMessagesListeners.add(this);
        }
    }

    @NonNull
    public static ApiError toApiError(@Nullable final Exception e)
    {
        // Every failure maps to error code 1001 and carries the exception message, or a null
        // message when no exception is given.
        return new ApiError(null != e ? e.getMessage() : null, 1001);
    }

    @Nullable
    public static FirebaseMessagingPlugin getPlugin()
    {
        FirebaseMessagingPlugin plugin = null;
        final IPluginBase registered = PluginManager.getInstance().getPlugin("firebase_messaging");
        // instanceof also rejects null, so an unregistered name and a plugin of another type both
        // yield null.
        if (registered instanceof FirebaseMessagingPlugin) {
            plugin = (FirebaseMessagingPlugin)registered;
        }
        return plugin;
    }

    @Override
    @AnyThread
    public final void onMessageReceived(@NonNull final String messageId, @NonNull final HashMap remoteMessage)
    {
        final HashMap args = new HashMap();
        // The payload pairs the message id, under "uuid", with the received message map as given.
        args.put("uuid", messageId);
        args.put("remoteMessage", remoteMessage);
        // The event is dropped silently when no bridge reference is held or it yields none; the
        // same check guards all three callbacks.
        final ApiBridge bridge = null != this.bridgeRef ? this.bridgeRef.get() : null;
        if (null != bridge) {
            bridge.sendEvent("firebase_messaging_message_received", args);
        }
    }

    @Override
    @AnyThread
    public final void onNewToken(@NonNull final String token)
    {
        final HashMap args = new HashMap();
        args.put("token", token);
        final ApiBridge bridge = null != this.bridgeRef ? this.bridgeRef.get() : null;
        if (null != bridge) {
            bridge.sendEvent("firebase_messaging_new_token", args);
        }
    }

    @Override
    @AnyThread
    public final void onDeletedMessages()
    {
        final ApiBridge bridge = null != this.bridgeRef ? this.bridgeRef.get() : null;
        if (null != bridge) {
            // This event has no arguments, so null is sent as the payload.
            bridge.sendEvent("firebase_messaging_deleted_messages", null);
        }
    }

    @Override
    public final void destroy()
    {
        // The plugin is looked up again rather than kept, so removal relies on the same plugin
        // instance still being registered under that name.
        final FirebaseMessagingPlugin plugin = FirebaseMessaging.getPlugin();
        if (null != plugin) {
            plugin.newTokenListeners.remove(this);
            plugin.messageListeners.remove(this);
            plugin.deletedMessagesListeners.remove(this);
        }
    }
}
