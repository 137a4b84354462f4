/*
 * Registers three notification-permission methods, each a NotificationPermissionExecutor with its
 * own id, and looks up the plugin named "notification" once at construction.
 */
package jp.co.gallarix.hybridapp.appbase.api.notification;


import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.gallarix.hybridapp.appbase.plugin.notification.INotificationPlugin;

public final class Notification extends ApiExecutor {

    // 通知プラグイン
    public INotificationPlugin plugin;

    public Notification(Context context) {
        super(context);

        // プラグインを取得
        IPluginBase registered = PluginManager.getInstance().getPlugin("notification");

        // plugin stays null when nothing is registered under that name or the object is not an
        // INotificationPlugin, so readers of the field must handle null.
        if (registered instanceof INotificationPlugin) {
            this.plugin = (INotificationPlugin)registered;
        }

        registerNoArgMethod("showNotificationSettings", new NotificationPermissionExecutor(this, 0));
        registerObjectArgsMethod("requestAuthorization", new NotificationPermissionExecutor(this, 1));
        registerNoArgMethod("getNotificationStatus", new NotificationPermissionExecutor(this, 2));
    }
}
