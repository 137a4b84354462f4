/*
 * Runs on each application creation and hands all the work to
 * LocalNotificationScheduler.rescheduleAll, with the application as its context.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.api.ApiClassSpec;

/**
 * Arms the stored alerts' alarms again when the application is created, as alarms are lost on a
 * reboot or an update of the app.
 */
public final class LocalNotificationCreateHook implements ApiClassSpec.OnApplicationCreate {
    @Override
    public void onCreate(BaseApplication application) {
        LocalNotificationScheduler.rescheduleAll(application);
    }
}
