/*
 * Supplies the one permission name the notification API must have granted at runtime before
 * posting.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.notification;

/**
 * Posting notifications needs POST_NOTIFICATIONS (a runtime permission from API 33).
 */
public final class NotificationPluginImpl implements INotificationPlugin {
    @Override
    public String[] getPermissions() {
        return new String[]{"android.permission.POST_NOTIFICATIONS"};
    }
}
