/*
 * Lifecycle hooks every plugin can receive, each defaulting to doing nothing, so a plugin
 * implements only the ones it needs.
 */
package jp.co.gallarix.hybridapp.appbase.plugin;

import android.app.Application;

import androidx.annotation.NonNull;

/**
 * Base of every plugin. BaseApplication creates one instance per PluginClassSpec (public
 * no-argument constructor) and calls these hooks; a plugin overrides the ones it needs.
 */
public interface IPluginBase {
    default void onApplicationCreate(@NonNull final Application application) {
    }

    default void onApplicationTerminate(@NonNull final Application application) {
    }

    default void onTrimMemory(final int level) {
    }
}
