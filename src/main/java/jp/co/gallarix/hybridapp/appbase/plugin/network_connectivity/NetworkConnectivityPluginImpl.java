/*
 * Registers itself as the NetworkCallback with the first addListener and unregisters with the last
 * removeListener. Each onAvailable or onLost reads the active network at that moment and sends the
 * same boolean to every listener, so they get the overall state rather than one network's event.
 * The listener list is guarded by its own monitor, and onApplicationCreate must set
 * connectivityManager before the first addListener.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * Watches the networks through ConnectivityManager while at least one listener is added, and
 * tells every listener whether an active network is connected after each change.
 */
public final class NetworkConnectivityPluginImpl extends ConnectivityManager.NetworkCallback implements INetworkConnectivityPlugin {
    /**
     * Duplicates are allowed: a listener added twice needs two removes before the callback is
     * unregistered.
     */
    public final ArrayList<NetworkConnectivityListener> listeners = new ArrayList<>();
    public ConnectivityManager connectivityManager;

    @Override
    public void onApplicationCreate(@NonNull final Application application) {
        connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public void addListener(final NetworkConnectivityListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
            // The callback is registered with the first listener and unregistered with the last.
            if (1 == listeners.size()) {
                NetworkRequest request = new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
                connectivityManager.registerNetworkCallback(request, this);
            }
        }
    }

    @Override
    public void removeListener(final NetworkConnectivityListener listener) {
        synchronized (listeners) {
            // remove returns false for a listener never added, so such a call never unregisters
            // the callback.
            if (listeners.remove(listener) && listeners.isEmpty()) {
                connectivityManager.unregisterNetworkCallback(this);
            }
        }
    }

    @Override
    public void onAvailable(@NonNull final Network network) {
        notifyListeners();
    }

    @Override
    public void onLost(@NonNull final Network network) {
        notifyListeners();
    }

    public void notifyListeners() {
        // One lost network does not mean offline while another is still active.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // No active network (null) counts as offline.
        boolean connected = null != info && info.isConnected();
        synchronized (listeners) {
            // Walks a copy so a listener that removes itself from inside the call does not break
            // the loop.
            for (NetworkConnectivityListener listener : new ArrayList<>(listeners)) {
                listener.onConnectivityChanged(connected);
            }
        }
    }
}
