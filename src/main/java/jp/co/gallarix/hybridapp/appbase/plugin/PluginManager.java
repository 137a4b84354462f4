/*
 * Process-wide holder of plugin specs and created plugins. Specs are static and filled by
 * registration; plugins is an instance map read here under its own lock.
 */
package jp.co.gallarix.hybridapp.appbase.plugin;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton holding the plugins. AppApplication registers specs; BaseApplication fills and clears
 * plugins (under its lock) and holds the application while it runs.
 */
public final class PluginManager {
    /**
     * Static and unsynchronized, so registrations are expected to finish before plugins are
     * created from these specs.
     */
    public static final HashMap<String, PluginClassSpec> specs = new HashMap<>();
    public final Map<String, IPluginBase> plugins = new HashMap<>();
    @Nullable
    public WeakReference application;

    public static final class InstanceHolder {
        public static final PluginManager instance = new PluginManager();
    }

    public static PluginManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Null when no plugin is created under the name.
     */
    @Nullable
    public IPluginBase getPlugin(@NonNull final String name) {
        // Locks the map itself, so a read waits while another holder of this lock fills or clears
        // it.
        synchronized (plugins) {
            return plugins.get(name);
        }
    }
}
