package jp.co.gallarix.hybridapp.appbase.plugin.notification;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

/**
 * The "notification" plugin as the notification API sees it.
 */
public interface INotificationPlugin extends IPluginBase {
    /**
     * The runtime permissions notifications need on API 33 and later.
     */
    String[] getPermissions();
}
