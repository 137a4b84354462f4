package jp.co.gallarix.hybridapp.appbase.plugin.google_play_services;

import android.app.Activity;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

/**
 * The "google_play_services" plugin as BaseActivity sees it.
 */
public interface IGooglePlayServicesPlugin extends IPluginBase {
    /**
     * Has Play services bring the security provider up to date, then tells the listener.
     */
    void updateSecurityProvider(Activity activity, SecurityProviderUpdateListener listener);
}
