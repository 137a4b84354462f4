/*
 * Adding and removing listeners is the whole contract; the implementation watches the network only
 * while at least one listener is added.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

/**
 * The "network_connectivity" plugin: BaseActivity listens to connectivity changes while started.
 */
public interface INetworkConnectivityPlugin extends IPluginBase {
    void addListener(NetworkConnectivityListener listener);

    void removeListener(NetworkConnectivityListener listener);
}
