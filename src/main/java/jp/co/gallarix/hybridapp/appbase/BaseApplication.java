/*
 * Sets up the app process. At class load it loads the native library and fills the static API spec
 * table. On process creation it initializes bundled properties, configures the contents manager
 * from saved preferences and the theme, instantiates the registered plugins and runs the API
 * create hooks. It observes the process lifecycle and uses a start counter to turn start and stop
 * events into foreground and background calls on registered listeners. Termination tears this down
 * in turn, and memory-trim levels are forwarded to plugins; every overridden lifecycle method is
 * final, so subclasses cannot change this sequence.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Handler;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.gallarix.hybridapp.appbase.api.localstorage.ApiLifecycleHook;
import jp.co.gallarix.hybridapp.BundledProperties;
import jp.co.gallarix.hybridapp.appbase.api.ApiClassSpec;
import jp.co.gallarix.hybridapp.appbase.api.ApiManager;
import jp.co.gallarix.hybridapp.appbase.api.console.Console;
import jp.co.gallarix.hybridapp.appbase.api.contents.Contents;
import jp.co.gallarix.hybridapp.appbase.api.device.Device;
import jp.co.gallarix.hybridapp.appbase.api.event.Event;
import jp.co.gallarix.hybridapp.appbase.api.filesystem.FileSystem;
import jp.co.gallarix.hybridapp.appbase.api.globalization.Globalization;
import jp.co.gallarix.hybridapp.appbase.api.launcher.Launcher;
import jp.co.gallarix.hybridapp.appbase.api.localnotification.LocalNotification;
import jp.co.gallarix.hybridapp.appbase.api.localnotification.LocalNotificationCreateHook;
import jp.co.gallarix.hybridapp.appbase.api.localstorage.LocalStorage;
import jp.co.gallarix.hybridapp.appbase.api.notification.Notification;
import jp.co.gallarix.hybridapp.appbase.api.platform.Platform;
import jp.co.gallarix.hybridapp.appbase.api.preferences.Preferences;
import jp.co.gallarix.hybridapp.appbase.api.utilities.Utilities;
import jp.co.gallarix.hybridapp.appbase.api.webview.WebView;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginClassSpec;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;

/**
 * Base application that registers the built-in APIs, creates the plugins
 * and dispatches the process lifecycle to its listeners.
 */
public abstract class BaseApplication extends Application implements DefaultLifecycleObserver {
    /**
     * Загрузка нативной библиотеки и настройка точек входа Api
     */
    static {
        // Runs once when the class is loaded, before any instance exists; if the library cannot be
        // loaded, System.loadLibrary throws UnsatisfiedLinkError and class initialization fails.
        System.loadLibrary("native_jni");

        // Specs go into the shared static map keyed by their name, so a later put under the same
        // name replaces the earlier spec; onCreate and onTerminate iterate this map to run the
        // hooks.
        HashMap<String, ApiClassSpec> specs = ApiManager.specs;
        ApiClassSpec applicationSpec = new ApiClassSpec.Builder(jp.co.gallarix.hybridapp.appbase.api.application.Application.class, "application").build();
        specs.put(applicationSpec.name, applicationSpec);
        ApiClassSpec consoleSpec = new ApiClassSpec.Builder(Console.class, "console").build();
        specs.put(consoleSpec.name, consoleSpec);
        ApiClassSpec contentsSpec = new ApiClassSpec.Builder(Contents.class, "contents").build();
        specs.put(contentsSpec.name, contentsSpec);
        ApiClassSpec deviceSpec = new ApiClassSpec.Builder(Device.class, "device").build();
        specs.put(deviceSpec.name, deviceSpec);
        ApiClassSpec eventSpec = new ApiClassSpec.Builder(Event.class, "event").build();
        specs.put(eventSpec.name, eventSpec);
        ApiClassSpec fileSystemSpec = new ApiClassSpec.Builder(FileSystem.class, "filesystem").build();
        specs.put(fileSystemSpec.name, fileSystemSpec);
        ApiClassSpec globalizationSpec = new ApiClassSpec.Builder(Globalization.class, "globalization").build();
        specs.put(globalizationSpec.name, globalizationSpec);
        ApiClassSpec launcherSpec = new ApiClassSpec.Builder(Launcher.class, "launcher").build();
        specs.put(launcherSpec.name, launcherSpec);
        // localnotification gets only a create hook; it runs from onCreate while the ApiManager
        // still has no application.
        ApiClassSpec.Builder localNotificationBuilder = new ApiClassSpec.Builder(LocalNotification.class, "localnotification");
        localNotificationBuilder.onApplicationCreate = new LocalNotificationCreateHook();
        ApiClassSpec localNotificationSpec = localNotificationBuilder.build();
        specs.put(localNotificationSpec.name, localNotificationSpec);
        ApiClassSpec.Builder localStorageBuilder = new ApiClassSpec.Builder(LocalStorage.class, "localstorage");
        // localstorage is the one spec with both hooks, so it is set up in onCreate and finalized
        // in onTerminate; the int arguments are passed to the hook as given.
        localStorageBuilder.onApplicationCreate = new ApiLifecycleHook(1);
        localStorageBuilder.onApplicationTerminate = new ApiLifecycleHook(2);
        ApiClassSpec localStorageSpec = localStorageBuilder.build();
        specs.put(localStorageSpec.name, localStorageSpec);
        ApiClassSpec notificationSpec = new ApiClassSpec.Builder(Notification.class, "notification").build();
        specs.put(notificationSpec.name, notificationSpec);
        ApiClassSpec platformSpec = new ApiClassSpec.Builder(Platform.class, "platform").build();
        specs.put(platformSpec.name, platformSpec);
        ApiClassSpec preferencesSpec = new ApiClassSpec.Builder(Preferences.class, "preferences").build();
        specs.put(preferencesSpec.name, preferencesSpec);
        ApiClassSpec utilitiesSpec = new ApiClassSpec.Builder(Utilities.class, "utilities").build();
        specs.put(utilitiesSpec.name, utilitiesSpec);
        ApiClassSpec webViewSpec = new ApiClassSpec.Builder(WebView.class, "webview").build();
        specs.put(webViewSpec.name, webViewSpec);
    }

    public enum AppState {
        LAUNCHING,
        FOREGROUND_FIRST_TIME,
        FOREGROUND,
        BACKGROUND
    }

    /**
     * Net count of process start events minus stop events; only the steps from 0 to 1 and from 1
     * to 0 notify listeners.
     */
    public final AtomicInteger startCount = new AtomicInteger();
    /**
     * Guarded by its own monitor in add, remove and both dispatch loops; callbacks run while that
     * lock is held, so a listener should not add or remove listeners from inside a callback, as
     * that changes the list during iteration.
     */
    public final ArrayList<ApplicationLifecycleListener> lifecycleListeners = new ArrayList<>();

    /**
     * A listener added twice is notified twice, and one remove call drops only one occurrence.
     */
    public final void addLifecycleListener(ApplicationLifecycleListener listener) {
        synchronized (lifecycleListeners) {
            lifecycleListeners.add(listener);
        }
    }

    public final void removeLifecycleListener(ApplicationLifecycleListener listener) {
        synchronized (lifecycleListeners) {
            lifecycleListeners.remove(listener);
        }
    }

    /**
     * Kept empty and final: setup happens in Application.onCreate instead, and subclasses cannot
     * hook the process create event.
     */
    @Override
    public final void onCreate(LifecycleOwner owner) { }

    @Override
    public final void onCreate() {
        super.onCreate();

        // Initialize build properties
        BundledProperties.getInstance().initialize(this);

        // Add lifecycle hook
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // Initialize internal manager instances
        ContentsManager contentsManager = ContentsManager.InstanceHolder.INSTANCE;
        // Registered here on the main thread, so it is in the list before any activity start can
        // trigger onStart.
        addLifecycleListener(contentsManager);

        contentsManager.legacyDigest = "99f428221ac2c2d666ccd2daf234f2115f79faec14cfadc498c72e047dcf386d";
        SharedPreferences sharedPreferences = getSharedPreferences("contents_manager", MODE_PRIVATE);
        // Without saved values the digest stays null and the version -1, which is what
        // isCacheValid sees on a first launch.
        contentsManager.currentDigest = sharedPreferences.getString("current_contents_digest", null);
        contentsManager.currentVersion = sharedPreferences.getInt("current_contents_version", -1);
        // Status bar color of the app theme
        TypedArray array = getTheme().obtainStyledAttributes(jp.co.syroto.app.eakramen.R.style.AppTheme, new int[]{android.R.attr.statusBarColor});
        // Reads the theme's status bar color; if the style does not define it, getColor returns
        // the default 0.
        contentsManager.defaultBarColor = array.getColor(0, 0);
        // Returns the TypedArray to the framework; it must not be read after this.
        array.recycle();
        // Work posted through this handler runs on the main thread.
        contentsManager.handler = new Handler(getMainLooper());
        // All fields above are set before isCacheValid is called. Without contents the state is
        // left unchanged, and READY is set only after a load.
        if (contentsManager.isCacheValid(this)) {
            contentsManager.loadConfig(this);
            contentsManager.setState(ContentsManager.ContentsState.READY);
        }

        PluginManager pluginManager = PluginManager.getInstance();
        // Held weakly so the manager alone does not keep the Application reachable.
        pluginManager.application = new WeakReference<>(this);
        // The whole create-and-notify pass holds the plugins lock, so onTrimMemory and
        // onTerminate, which lock the same map, cannot iterate it half-filled.
        synchronized (pluginManager.plugins) {
            for (Map.Entry<String, PluginClassSpec> entry : PluginManager.specs.entrySet()) {
                PluginClassSpec spec = entry.getValue();
                String key = entry.getKey();
                Class<?> pluginClass = spec.pluginClass;
                IPluginBase plugin = null;
                try {
                    // Needs a public no-argument constructor, since getConstructor finds only
                    // public ones.
                    plugin = (IPluginBase) pluginClass.getConstructor().newInstance();
                } catch (NoSuchMethodException | SecurityException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
                    // A plugin that cannot be instantiated is skipped
                }
                // Example: with three specs where one constructor throws, two plugins are stored
                // and only those two receive onApplicationCreate.
                if (plugin != null) {
                    pluginManager.plugins.put(key, plugin);
                }
            }
            for (IPluginBase plugin : pluginManager.plugins.values()) {
                // Runs only after every spec has been tried, so each create callback happens once
                // all plugins are in the map.
                plugin.onApplicationCreate(this);
            }
        }

        ApiManager apiManager = ApiManager.getInstance();
        // Guard so the create hooks run at most once while application is set; onTerminate sets it
        // back to null, allowing another pass.
        if (apiManager.application == null) {
            apiManager.application = new WeakReference<>(this);
            // Iteration follows the HashMap, so the hooks are not guaranteed to run in the order
            // the static block registered them.
            for (ApiClassSpec spec : ApiManager.specs.values()) {
                ApiClassSpec.OnApplicationCreate onApplicationCreate = spec.onApplicationCreate;
                if (onApplicationCreate != null) {
                    onApplicationCreate.onCreate(this);
                }
            }
        }
    }

    @Override
    public final void onDestroy(LifecycleOwner owner) { }

    @Override
    public final void onPause(LifecycleOwner owner) { }

    @Override
    public final void onResume(LifecycleOwner owner) { }

    @Override
    public final void onStart(LifecycleOwner owner) {
        // Example: the first start takes the count from 0 to 1 and notifies; a second start
        // without a stop takes it to 2 and notifies nothing.
        if (1 == startCount.incrementAndGet()) {
            synchronized (lifecycleListeners) {
                for (ApplicationLifecycleListener listener : lifecycleListeners) {
                    // Foreground listeners receive the application, while background listeners
                    // below get no argument.
                    listener.onApplicationForeground(this);
                }
            }
            return;
        }
        startCount.get();
    }

    @Override
    public final void onStop(LifecycleOwner owner) {
        // Only the step from 1 to 0 reports background; with the count at 2, the first stop leaves
        // 1 and stays silent.
        if (0 == startCount.decrementAndGet()) {
            synchronized (lifecycleListeners) {
                for (ApplicationLifecycleListener listener: lifecycleListeners) {
                    listener.onApplicationBackground();
                }
            }
        }
    }

    @Override
    public final void onTerminate() {
        // Android calls onTerminate only in emulated process environments, never on production
        // devices, so this teardown cannot be relied on to run.
        super.onTerminate();

        // Remove lifecycle hook
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);

        // Finalize internal manager instances
        ContentsManager contentsManager = ContentsManager.InstanceHolder.INSTANCE;
        // The server is stopped before the manager leaves the listener list.
        contentsManager.stopServer();
        removeLifecycleListener(contentsManager);

        PluginManager pluginManager = PluginManager.getInstance();
        synchronized (pluginManager.plugins) {
            for (IPluginBase plugin : pluginManager.plugins.values()) {
                plugin.onApplicationTerminate(this);
            }
            // Cleared under the same lock after every plugin's terminate callback, so a later
            // onCreate rebuilds the map from the specs.
            pluginManager.plugins.clear();
        }
        pluginManager.application = null;

        ApiManager apiManager = ApiManager.getInstance();
        for (ApiClassSpec spec : ApiManager.specs.values()) {
            ApiClassSpec.OnApplicationTerminate onApplicationTerminate = spec.onApplicationTerminate;
            if (onApplicationTerminate != null) {
                onApplicationTerminate.onTerminate();
            }
        }
        // Reset last, after the terminate hooks, which lets the guard in onCreate run the create
        // hooks again.
        apiManager.application = null;
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Dispatch memory state
        PluginManager pluginManager = PluginManager.getInstance();
        synchronized (pluginManager.plugins) {
            for (IPluginBase plugin : pluginManager.plugins.values()) {
                // Each plugin gets the raw trim level under the plugins lock, and the executor
                // inspection below follows whatever the level.
                plugin.onTrimMemory(level);
            }
        }

        ApiManager.getInstance().inspectExecutors();
    }
}
