/*
 * Pairs a plugin's registration name with the class BaseApplication instantiates for it.
 */
package jp.co.gallarix.hybridapp.appbase.plugin;

import androidx.annotation.NonNull;

/**
 * The name a plugin is registered under and the class BaseApplication instantiates for it.
 */
public final class PluginClassSpec {
    public final String name;
    public final Class<?> pluginClass;

    public PluginClassSpec(@NonNull final String name, @NonNull final Class<?> pluginClass) {
        this.name = name;
        this.pluginClass = pluginClass;
    }

    /**
     * Takes the class first and the name second, the reverse of the constructor; build puts them
     * back in constructor order.
     */
    public static final class Builder {
        public final Class<?> pluginClass;
        public final String name;

        public Builder(@NonNull final Class<?> pluginClass, @NonNull final String name) {
            this.pluginClass = pluginClass;
            this.name = name;
        }

        @NonNull
        public PluginClassSpec build() {
            return new PluginClassSpec(name, pluginClass);
        }
    }
}
