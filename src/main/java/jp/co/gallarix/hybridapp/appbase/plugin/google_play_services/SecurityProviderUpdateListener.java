/*
 * Receives one of the two outcomes of IGooglePlayServicesPlugin.updateSecurityProvider, with no
 * further detail.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.google_play_services;

/**
 * Told, on the main thread, how updating the security provider went.
 */
public interface SecurityProviderUpdateListener {
    void onSecurityProviderUpdated();

    void onSecurityProviderUpdateFailed();
}
