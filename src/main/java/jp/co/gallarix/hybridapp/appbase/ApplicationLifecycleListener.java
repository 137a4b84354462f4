/*
 * The calls come in pairs: foreground passes the BaseApplication, and background passes no
 * argument.
 */
package jp.co.gallarix.hybridapp.appbase;

/**
 * Told by BaseApplication when the application comes to the foreground and when it goes to the
 * background.
 */
public interface ApplicationLifecycleListener {
    void onApplicationForeground(BaseApplication application);

    void onApplicationBackground();
}
