/*
 * Ties a dialog's cancel event to the activity: when the user cancels the dialog, for example with
 * the back button or a touch outside it, onCancel calls ensureContentsExtracted on the stored
 * activity.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.DialogInterface;

import jp.co.gallarix.hybridapp.appbase.plugin.google_play_services.IGooglePlayServicesPlugin;

public final class ActivityCancelListener implements DialogInterface.OnCancelListener {
    public final BaseActivity activity;
    public final IGooglePlayServicesPlugin plugin;

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.activity.ensureContentsExtracted();
    }

    public ActivityCancelListener(BaseActivity baseActivity, IGooglePlayServicesPlugin googlePlayServicesPlugin) {
        this.activity = baseActivity;
        this.plugin = googlePlayServicesPlugin;
    }
}
