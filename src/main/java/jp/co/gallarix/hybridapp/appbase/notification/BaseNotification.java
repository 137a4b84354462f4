/*
 * Owns the app's notification channels. update creates the channels the loaded contents config
 * declares, and createBuilder returns a builder only for a channel that exists. update must run
 * after the config is loaded and before builders are requested, or createBuilder returns null on
 * API 26 and up.
 */
package jp.co.gallarix.hybridapp.appbase.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import jp.co.gallarix.hybridapp.appbase.ContentsConfig;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;

/**
 * The app's notifications: their channels come from the contents' config.
 */
public final class BaseNotification {
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final BaseNotification instance = new BaseNotification();

    public static BaseNotification getInstance() {
        return instance;
    }

    /**
     * Creates, or renames, the notification channels the loaded config declares (API 26 and up).
     */
    public void update(Context context) {
        ContentsConfig config = ContentsManager.getInstance().config;
        // Below API 26 there are no channels to create, and without a loaded config there is
        // nothing to declare, so both return early.
        if ((config == null) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (ContentsConfig.NotificationChannel channel : config.notificationChannels) {
            // For an id that already exists, createNotificationChannel updates the name but does
            // not change an importance already set.
            manager.createNotificationChannel(new NotificationChannel(channel.id, channel.name, NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * A builder for a notification on channelId, or null when that channel does not exist (API 26
     * and up), as such a notification would not be shown.
     */
    public NotificationCompat.Builder createBuilder(Context context, String channelId) {
        // Below API 26 a builder is always returned, since there is no channel to check.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (context.getSystemService(NotificationManager.class).getNotificationChannel(channelId) == null)) {
            return null;
        }
        return new NotificationCompat.Builder(context, channelId);
    }
}
