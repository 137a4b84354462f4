/*
 * The boolean is the state at that moment: true when an active network reports connected.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity;

/**
 * Told whether the device is connected each time the network changes. Called on the connectivity
 * callback thread, not the UI thread.
 */
public interface NetworkConnectivityListener {
    void onConnectivityChanged(boolean connected);
}
