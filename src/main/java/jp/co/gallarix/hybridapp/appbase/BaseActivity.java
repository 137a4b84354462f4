/*
 * Activity that shows a ContentsFragment as its whole content and works out from each launching
 * intent which URL it should open. handleIntent sets launchMode, initialUrl and webViewOption, and
 * loadContentsUrl passes that URL through PauseHandler so the fragment is only added or replaced
 * while the activity is resumed. onStart first runs the Play services security provider update
 * when the plugin exists, then makes sure the bundled contents are extracted through
 * ContentsManager. Lifecycle calls are passed on to every ApiClassSpec. Key-up events go to
 * ApiBridge as named events, and each URL's status and navigation bar rules are applied to both
 * the window and the fragment's ConstraintLayout.
 */
package jp.co.gallarix.hybridapp.appbase;

import androidx.appcompat.app.AppCompatActivity;

import androidx.core.os.BundleCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.view.WindowCompat;
import androidx.lifecycle.MutableLiveData;

import java.util.Objects;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiClassSpec;
import jp.co.gallarix.hybridapp.appbase.api.ApiManager;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.gallarix.hybridapp.appbase.plugin.google_play_services.IGooglePlayServicesPlugin;
import jp.co.gallarix.hybridapp.appbase.plugin.google_play_services.SecurityProviderUpdateListener;
import jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity.INetworkConnectivityPlugin;
import jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity.NetworkConnectivityListener;

public class BaseActivity extends AppCompatActivity implements SecurityProviderUpdateListener, NetworkConnectivityListener {
    /**
     * Key under which launchMode.value is saved in onSaveInstanceState and read back in onCreate
     * after recreation.
     */
    private static final String BUNDLE_KEY_VIEW_MODE = "view_mode";
    /**
     * Static, so it is shared by every instance in the process: once onSecurityProviderUpdated has
     * set it, later onStart calls skip the update and go straight to extraction.
     */
    public static boolean securityProviderReady = false;
    /**
     * Receives the latest value from onConnectivityChanged through postValue, so observers get it
     * on the main thread.
     */
    public final MutableLiveData<Boolean> connectivityState;
    public final MutableLiveData<Boolean> keyboardVisible;
    /**
     * Created in onCreate on the main looper; loadContentsUrl and the pause and resume callbacks
     * all rely on it being non-null.
     */
    public PauseHandler pauseHandler;
    /**
     * Added to the content view's ViewTreeObserver in onCreate and removed again in onDestroy, so
     * its lifetime matches the activity.
     */
    public final KeyboardVisibilityListener layoutListener;

    public WindowInsetsControllerCompat insetsController;

    /**
     * The int value is what gets persisted, and onCreate maps it back with a switch, so a new
     * constant also needs a new case there or recreation throws.
     */
    public enum LaunchMode {
        NORMAL(0),
        INTERNAL(1),
        LAUNCHER_API(2),
        NOTIFICATION(3),
        ;
        public final int value;
        LaunchMode(int code) {
            value = code;
        }
    }
    /**
     * The fragment currently attached under ContentsFragment's class-name tag; it stays null until
     * the first URL is shown or a restored fragment is found.
     */
    public ContentsFragment contentsFragment;
    public LaunchMode launchMode;
    public String initialUrl;
    public ContentsWebViewOption webViewOption;

    public BaseActivity() {
        super();

        launchMode = LaunchMode.NORMAL;
        initialUrl = null;
        webViewOption = null;
        keyboardVisible = new MutableLiveData<>();
        layoutListener = new KeyboardVisibilityListener(this);
        connectivityState = new MutableLiveData<>();

    }

    /**
     * Queues messages while the activity is paused and delivers them again from onResume. Fragment
     * transactions are therefore only committed while the activity is resumed; a commit after
     * state has been saved throws IllegalStateException.
     */
    public class PauseHandler extends Handler {
        /**
         * Delivery order is FIFO: onResume always takes element 0 first.
         */
        public final Vector pendingMessages = new Vector();
        public boolean paused = false;

        public PauseHandler(Looper looper) {
            super(looper);
        }

        /**
         * Only message code 100 builds a fragment; any other code is ignored. The URL and the
         * current webViewOption travel to the fragment as arguments, and either one is left out
         * when it is null.
         */
        public final void showContentsFragment(Message message) {
            switch (message.what) {
                case 100:
                    String url = (String) message.obj;
                    ContentsWebViewOption option = webViewOption;
                    ContentsFragment fragment = new ContentsFragment();
                    Bundle args = new Bundle();
                    if (url != null) {
                        args.putString("BUNDLE_KEY_LOAD_URL", url);
                    }
                    if (option != null) {
                        args.putParcelable("BUNDLE_KEY_WEBVIEW_OPTION", option);
                    }
                    fragment.setArguments(args);

                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setReorderingAllowed(true);
                    String tag = ContentsFragment.class.getName();
                    // The first fragment is added and every later one replaces it, so
                    // android.R.id.content never holds more than one ContentsFragment. The
                    // class-name tag is the key onCreate uses to find it again after recreation.
                    if (contentsFragment == null) {
                        transaction.add(android.R.id.content, fragment, tag);
                    } else {
                        transaction.replace(android.R.id.content, fragment, tag);
                    }
                    // commit() is asynchronous, but contentsFragment is updated at once, so other
                    // code can reach the new fragment before its view exists.
                    transaction.commit();

                    contentsFragment = fragment;
                    break;
                default:
                    break;
            }
        }

        /**
         * Looper recycles a Message once it has been dispatched, so a paused message is copied
         * before it is kept for onResume.
         */
        @Override
        public final void handleMessage(Message message) {
            if (paused) {
                Message copy = new Message();
                copy.copyFrom(message);
                pendingMessages.add(copy);
            } else {
                showContentsFragment(message);
            }
        }
    }

    /**
     * When paused, the message is posted 100 ms later, and handleMessage queues it again if the
     * activity is still paused by then. When not paused, the fragment is shown at once on the
     * calling thread.
     */
    public final void loadContentsUrl(String url) {
        Message message = pauseHandler.obtainMessage(100, url);
        if (pauseHandler.paused) {
            pauseHandler.sendMessageDelayed(message, 100);
        } else {
            pauseHandler.showContentsFragment(message);
        }
    }

    /**
     * On a fresh start the intent decides launchMode and initialUrl. On recreation the intent is
     * ignored and the saved mode wins, so a pending deep link is not reapplied.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pauseHandler = new PauseHandler(getMainLooper());
        getIntent();
        if (savedInstanceState == null) {
            handleIntent(getIntent(), true);
        }
        // Example: a bundle holding 2 restores LAUNCHER_API, while a fresh start keeps whatever
        // handleIntent chose, because the default passed to getInt is the current value.
        int bundleMode = launchMode.value;
        if (savedInstanceState != null) {
            bundleMode = savedInstanceState.getInt(BUNDLE_KEY_VIEW_MODE, bundleMode);
        }
        switch (bundleMode) {
            case 0:
                launchMode = LaunchMode.NORMAL;
                break;
            case 1:
                launchMode = LaunchMode.INTERNAL;
                break;
            case 2:
                launchMode = LaunchMode.LAUNCHER_API;
                break;
            case 3:
                launchMode = LaunchMode.NOTIFICATION;
                break;
            // A saved value that matches no constant stops creation here rather than falling back
            // to NORMAL.
            default:
                throw new IllegalArgumentException("Unknown view mode.");
        }

        // Lets the keyboard listener follow layout changes of the content view. The view or its
        // observer can be missing, and then the listener is not registered.
        View view = findViewById(android.R.id.content);
        if (view != null) {
            ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
            if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(layoutListener);
            }
        }

        // Lays content out edge to edge on every API level; the bars are shown, hidden and
        // coloured later by applySystemBarStyle using insetsController.
        Window window = getWindow();
        insetsController = new WindowInsetsControllerCompat(window, window.getDecorView());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.setDecorFitsSystemWindows(false);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowCompat.setDecorFitsSystemWindows(window, false);
        } else {
            // Before API 30 the same edge-to-edge layout is requested with the legacy system UI
            // visibility flags, which are OR-ed in so existing flags are kept.
            View decorView = window.getDecorView();
            int flags = decorView.getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(flags);
        }

        // A URL is loaded here only when ContentsManager reports a valid cache. When the cache is
        // not valid, nothing is loaded here and onStart calls ensureContentsExtracted. After
        // recreation FragmentManager has already restored the fragment, so it is only looked up by
        // its tag.
        if (savedInstanceState == null) {
            if (ContentsManager.InstanceHolder.INSTANCE.isCacheValid(this)) {
                loadContentsUrl(initialUrl);
            }
        } else {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(ContentsFragment.class.getName());
            if (fragment instanceof ContentsFragment) {
                contentsFragment = (ContentsFragment) fragment;
            }
        }
        ApiManager.getInstance();
        // Each registered ApiClassSpec receives onCreate, onResume and onPause in step with this
        // activity.
        for (ApiClassSpec spec : ApiManager.specs.values()) {
            spec.onCreate();
        }

    }

    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        // Intentionally does not call super; the fragment is looked up in onCreate.
    }

    /**
     * Saves only the launch mode; the fragment itself is saved and restored by FragmentManager.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(BUNDLE_KEY_VIEW_MODE, launchMode.value);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        View view = findViewById(android.R.id.content);
        if (view != null) {
            ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
            if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
                viewTreeObserver.removeOnGlobalLayoutListener(layoutListener);
            }
        }
    }

    /**
     * Intents that arrive later go through the same parsing with first false, so they reload the
     * existing fragment instead of setting initialUrl.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent, false);
    }

    /**
     * Chooses one URL from the action. The internal and launcher actions use the intent's data and
     * set launchMode, the notification click action uses the notification extra, a BROWSABLE VIEW
     * uses the data only when its scheme equals BuildConfig.applicationIds[0], and MAIN/LAUNCHER
     * uses the notification extra. Any other action yields a null URL.
     */
    public final void handleIntent(Intent intent, boolean first) {
        if (intent != null) {
            intent.hasCategory(android.app.Notification.INTENT_CATEGORY_NOTIFICATION_PREFERENCES);
            String action = intent.getAction();
            Set<String> categories = intent.getCategories();
            Uri data = intent.getData();
            String dataUrl = (null != data) ? data.toString() : null;

            // The notification URL may come as a String or as a Uri parcelable under the same key;
            // the String form is tried first.
            Bundle extras = intent.getExtras();
            String notificationUrl = null;
            if (extras != null) {
                notificationUrl = extras.getString("native_notification_click_url");
                if (notificationUrl == null) {
                    Uri uri = (Uri) BundleCompat.getParcelable(extras, "native_notification_click_url", Uri.class);
                    if (uri != null) {
                        notificationUrl = uri.toString();
                    }
                }
            }

            String url = null;
            // Reset on every intent, so web view options apply only to the launcher action that
            // carried them.
            webViewOption = null;
            if ("action.VIEW_INTERNAL".equals(action)) {
                launchMode = LaunchMode.INTERNAL;
                url = dataUrl;
            } else if ("action.VIEW_LAUNCHER".equals(action)) {
                launchMode = LaunchMode.LAUNCHER_API;
                if (extras != null) {
                    if (extras.containsKey("webview_options")) {
                        webViewOption = (ContentsWebViewOption) BundleCompat.getParcelable(extras, "webview_options", ContentsWebViewOption.class);
                    }
                }
                url = dataUrl;
            } else if ("NATIVE_NOTIFICATION_CLICK_ACTION".equals(action)) {
                url = notificationUrl;
            } else if (Intent.ACTION_VIEW.equals(action) && (categories != null && categories.contains(Intent.CATEGORY_BROWSABLE))) {
                // Example: a data URI whose scheme equals the first application id is loaded as
                // is; with any other scheme, or no data at all, the notification URL is used
                // instead, and it may also be null.
                if (dataUrl != null) {
                    Uri uri = Uri.parse(dataUrl);
                    if (Objects.equals(uri.getScheme(), BuildConfig.applicationIds[0])) {
                        url = dataUrl;
                    }
                }
                if (url == null) {
                    url = notificationUrl;
                }
            } else if (Intent.ACTION_MAIN.equals(action) && (categories != null && categories.contains(Intent.CATEGORY_LAUNCHER))) {
                url = notificationUrl;
            }

            // On the first intent the URL is only stored and onCreate loads it.
            if (first) {
                initialUrl = url;
            } else {
                // A later intent reloads the current fragment through ContentsRefreshTask on the
                // UI thread. When no fragment exists or its web view is not ready yet, the URL
                // from that intent is not applied.
                if (contentsFragment != null && contentsFragment.webViewReady) {
                    contentsFragment.initialUrl = url;
                    Activity activity = contentsFragment.getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new ContentsRefreshTask(contentsFragment, 0));
                    }
                }
            }
        }
    }

    /**
     * The connectivity listener is added here and removed in onStop, so callbacks arrive only
     * while the activity is started.
     */
    @Override
    public final void onStart() {
        super.onStart();
        // Plugins are looked up by name and used only if they implement the expected interface, so
        // a missing plugin simply skips that feature.
        IPluginBase plugin = PluginManager.getInstance().getPlugin("network_connectivity");
        if (plugin instanceof INetworkConnectivityPlugin) {
            ((INetworkConnectivityPlugin) plugin).addListener(this);
        }

        // Without the Play services plugin extraction starts at once. With it, extraction waits
        // for onSecurityProviderUpdated, or for the cancel listener of the failure dialog.
        if (securityProviderReady) {
            ensureContentsExtracted();
        } else if (!securityProviderReady) {
            plugin = PluginManager.getInstance().getPlugin("google_play_services");
            if (plugin instanceof IGooglePlayServicesPlugin) {
                ((IGooglePlayServicesPlugin) plugin).updateSecurityProvider(this, this);
            } else {
                ensureContentsExtracted();
            }
        }
    }

    /**
     * Unpauses before draining, so handleMessage shows each re-sent message instead of queuing it
     * again. Messages are re-sent oldest first.
     */
    @Override
    public final void onResume() {
        super.onResume();

        PauseHandler handler = pauseHandler;
        Vector pendingMessages = handler.pendingMessages;
        handler.paused = false;
        while (!pendingMessages.isEmpty()) {
            Message message = (Message) pendingMessages.elementAt(0);
            pendingMessages.removeElementAt(0);
            handler.sendMessage(message);
        }

        ApiManager.getInstance();
        for (ApiClassSpec spec : ApiManager.specs.values()) {
            spec.onResume();
        }

        // The bar style follows the page currently loaded; before the web view is ready it is
        // computed from a null URL.
        String url = null;
        if (contentsFragment != null && contentsFragment.webViewReady) {
            url = contentsFragment.webView.getUrl();
        }
        applySystemBarStyle(url);
    }

    /**
     * Setting paused before the API specs are told means any URL loaded from here on is held until
     * onResume.
     */
    @Override
    public final void onPause() {
        super.onPause();
        pauseHandler.paused = true;
        ApiManager.getInstance();
        for (ApiClassSpec spec : ApiManager.specs.values()) {
            spec.onPause();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        IPluginBase plugin = PluginManager.getInstance().getPlugin("network_connectivity");
        if (plugin instanceof INetworkConnectivityPlugin) {
            ((INetworkConnectivityPlugin) plugin).removeListener(this);
        }
    }

    @Override
    public final void onSecurityProviderUpdateFailed() {
        // Play services' error message; cancelling the dialog goes on with the contents.
        IPluginBase plugin = PluginManager.getInstance().getPlugin("google_play_services");
        new AlertDialog.Builder(this)
                .setMessage(getString(com.google.android.gms.common.R.string.common_google_play_services_unknown_issue, getApplicationInfo().loadLabel(getPackageManager())))
                .setOnCancelListener(new ActivityCancelListener(this, (IGooglePlayServicesPlugin) plugin))
                .show();
    }

    /**
     * Records success for the whole process and then continues with the extraction step that was
     * waiting for it.
     */
    @Override
    public final void onSecurityProviderUpdated() {
        securityProviderReady = true;
        ensureContentsExtracted();
    }

    @Override
    public final void onConnectivityChanged(boolean connected) {
        // Called on the connectivity callback thread, so the value is posted to the UI thread.
        connectivityState.postValue(connected);
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (contentsFragment != null) {
            ApiBridge api = contentsFragment.apiBridge;
        }
    }

    /**
     * While a fragment exists, key-ups are consumed and forwarded to the page as events. The
     * default handling runs only when a back key rule for the current URL allows it.
     */
    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        if (contentsFragment != null) {
            boolean useDefaultHandling = false;
            ApiBridge apiBridge = contentsFragment.apiBridge;
            // Back key rules are checked in their list order and the first pattern found in the
            // URL decides. Example: a rule whose pattern matches "/index" with enable true makes a
            // back press on "/index.html" reach super.onKeyUp and sends no backbutton event.
            if (KeyEvent.ACTION_UP == event.getAction()) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:
                        if (contentsFragment.webViewReady) {
                            ContentsManager contentsManager = ContentsManager.InstanceHolder.INSTANCE;
                            String url = contentsManager.stripLocalhostUrl(contentsFragment.webView.getUrl());
                            ContentsConfig config = contentsManager.config;
                            if (config != null && url != null) {
                                for (ContentsConfig.BackKeyRule rule : config.backKeyRules) {
                                    Pattern pattern = rule.urlPattern;
                                    if (pattern != null) {
                                        Matcher matcher = pattern.matcher(url);
                                        if (matcher.find()) {
                                            useDefaultHandling = rule.enable;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            // Menu, search and volume keys can never set useDefaultHandling, so with a fragment
            // present they always go to the page and are consumed.
            if (!useDefaultHandling && apiBridge != null) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        apiBridge.sendEvent("backbutton", null);
                        break;
                    case KeyEvent.KEYCODE_MENU:
                        apiBridge.sendEvent("menubutton", null);
                        break;
                    case KeyEvent.KEYCODE_SEARCH:
                        apiBridge.sendEvent("searchbutton", null);
                        break;
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        apiBridge.sendEvent("volumeupbutton", null);
                        break;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        apiBridge.sendEvent("volumedownbutton", null);
                        break;
                }
            }
            // Only events a back key rule lets through reach the default handling.
            if (!useDefaultHandling) {
                return true;
            }
        }
        // Without a fragment, and for keys a back key rule allows, the result is whatever the
        // default handling returns.
        if (!super.onKeyUp(keyCode, event)) {
            return false;
        }
        return true;
    }

    /**
     * Does nothing while the cache is valid. Otherwise the bundled contents are written to a temp
     * file in the cache directory, and that file is handed to beginUpdate with an
     * ExtractedContentsLoader callback.
     */
    public final void ensureContentsExtracted() {
        ContentsManager contentsManager = ContentsManager.InstanceHolder.INSTANCE;
        if (!contentsManager.isCacheValid(this)) {
            ExtractedContentsLoader callback = new ExtractedContentsLoader(this, contentsManager);
            ContentsManager.ContentsState errState = ContentsManager.ContentsState.EXTRACT_ERROR;
            File tmp = null;
            try {
                tmp = File.createTempFile("contents", ".tmp", getCacheDir());
                FileUtilities.extractContents(this, tmp);
                File extracted;
                if (tmp.exists()) {
                    extracted = tmp;
                } else {
                    extracted = null;
                }
                contentsManager.pendingVersion = 28;
                // On success the manager keeps the temp file in tempFile and it is not deleted
                // here. Every other outcome deletes the temp file and sets the EXTRACT_ERROR
                // state.
                if (extracted != null && contentsManager.beginUpdate(this, extracted, callback)) {
                    contentsManager.tempFile = tmp;
                    return;
                }
                tmp.delete();
                contentsManager.setState(errState);
            } catch (IOException ex) {
                if (tmp != null) {
                    tmp.delete();
                }
                contentsManager.setState(errState);
            }
        }
    }

    /**
     * Same start path as extraction, but for a file and version supplied by the caller, with
     * UpdatedContentsLoader passing the result on to the caller's callback.
     */
    public final void updateContents(File file, int version, String url, ContentsUpdateCallback callback) {
        ContentsManager contentsManager = ContentsManager.InstanceHolder.INSTANCE;
        UpdatedContentsLoader updateCallback = new UpdatedContentsLoader(this, contentsManager, url, callback);
        contentsManager.pendingVersion = version;
        // A ZIP that cannot be opened starts no extraction, so the caller is told here.
        if (!contentsManager.beginUpdate(this, file, updateCallback)) {
            updateCallback.onUpdateFailed();
        }
    }

    /**
     * Needs insetsController from onCreate. The status and navigation bar rules for the stripped
     * URL decide which bars are hidden or shown, their colours and icon styles, and how the
     * fragment's top and bottom views are constrained.
     */
    public final void applySystemBarStyle(String url) {
        ContentsManager contentsManager = ContentsManager.InstanceHolder.INSTANCE;
        String strippedUrl = contentsManager.stripLocalhostUrl(url);
        ContentsConfig.StatusBarRule statusBarRule = contentsManager.getStatusBarRule(strippedUrl);
        ContentsConfig.NavigationBarRule navigationBarRule = contentsManager.getNavigationBarRule(strippedUrl);

        Window window = this.getWindow();
        // Bar type masks: 1 = status bar, 2 = navigation bar
        boolean hideStatusBar = statusBarRule.hideBar;
        int barsToHide;
        int barsToShow;
        // Example: a hidden status bar with a visible navigation bar ends with barsToHide 1 and
        // barsToShow 2. Before API 35 visible bars are also made transparent, so the coloured
        // container views behind them show through.
        if (!hideStatusBar) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                window.setStatusBarColor(Color.TRANSPARENT);
            }
            barsToHide = 0;
            barsToShow = 1;
        } else {
            barsToShow = 0;
            barsToHide = 1;
        }
        boolean hideNavigationBar = navigationBarRule.hideBar;
        if (!hideNavigationBar) {
            barsToShow |= 2;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                window.setNavigationBarColor(Color.TRANSPARENT);
            }
        } else {
            barsToHide |= 2;
        }
        // Layout changes need the fragment's ConstraintLayout root and the insets it has recorded;
        // when either is missing, only the window-level bar settings below are applied.
        if (contentsFragment != null) {
            int statusBarColor = statusBarRule.backgroundColor;
            boolean statusBarOverlay = statusBarRule.contentInsets;

            int navigationBarColor = navigationBarRule.backgroundColor;
            boolean navigationBarOverlay = navigationBarRule.contentInsets;

            ConstraintLayout layout = (ConstraintLayout) contentsFragment.getView();
            if (layout != null && contentsFragment.systemInsets != null) {
                ConstraintSet constraints = new ConstraintSet();
                constraints.clone(layout);

                View topView = contentsFragment.topContainer;
                if (topView != null) {
                    // The top container takes the status bar height, or 0 when the bar is hidden.
                    // From top to bottom the chain is container, toolbar if present, then web
                    // view.
                    constraints.constrainHeight(topView.getId(), hideStatusBar ? 0 : contentsFragment.systemInsets.top);
                    View topToolBar = contentsFragment.topToolBar;
                    int webViewTopTo;
                    int topToolBarTo;
                    int topToolBarToSide;
                    int webViewTopToSide;
                    // With a hidden bar the toolbar, or the web view when there is no toolbar, is
                    // pinned to the parent's top.
                    if (hideStatusBar) {
                        if (topToolBar != null) {
                            webViewTopTo = topToolBar.getId();
                            topToolBarToSide = ConstraintSet.TOP;
                            topToolBarTo = ConstraintSet.PARENT_ID;
                            webViewTopToSide = ConstraintSet.BOTTOM;
                        } else {
                            topToolBarToSide = ConstraintSet.UNSET;
                            topToolBarTo = ConstraintSet.UNSET;
                            webViewTopTo = ConstraintSet.PARENT_ID;
                            webViewTopToSide = ConstraintSet.TOP;
                        }
                    } else {
                        constraints.connect(contentsFragment.topContainer.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
                        // In overlay mode the toolbar or web view is attached to the top of the
                        // element above it instead of its bottom, so it draws under the status bar
                        // area.
                        topToolBarToSide = statusBarOverlay ? ConstraintSet.TOP : ConstraintSet.BOTTOM;
                        if (statusBarOverlay) {
                            webViewTopToSide = ConstraintSet.TOP;
                        } else {
                            webViewTopToSide = ConstraintSet.BOTTOM;
                        }
                        if (topToolBar != null) {
                            topToolBarTo = contentsFragment.topContainer.getId();
                            webViewTopTo = topToolBar.getId();
                        } else {
                            webViewTopTo = contentsFragment.topContainer.getId();
                            topToolBarTo = ConstraintSet.UNSET;
                        }
                    }
                    if (topToolBar != null) {
                        constraints.connect(
                                topToolBar.getId(),
                                ConstraintSet.TOP,
                                topToolBarTo,
                                topToolBarToSide);
                    }

                    // The web view's top is always reconnected, so constraints left over from an
                    // earlier rule are replaced.
                    constraints.connect(contentsFragment.webView.getId(),
                            ConstraintSet.TOP,
                            webViewTopTo,
                            webViewTopToSide);

                    contentsFragment.topContainer.setBackgroundColor(statusBarColor);
                }

                View bottomView = contentsFragment.bottomBarView;
                if (bottomView != null) {
                    // The bottom mirrors the top: from bottom to top the chain is bar view,
                    // toolbar if present, spacer if present, then web view, with the bar view
                    // sized to the bottom inset or 0.
                    constraints.constrainHeight(bottomView.getId(), hideNavigationBar ? 0 : contentsFragment.systemInsets.bottom);
                    View bottomToolBar = contentsFragment.bottomToolBar;
                    int contentBottomTo;
                    int bottomToolBarTo = ConstraintSet.UNSET;
                    int bottomToolBarToSide;
                    int contentBottomToSide;
                    // With a hidden navigation bar the toolbar, or the content when there is no
                    // toolbar, is pinned to the parent's bottom.
                    if (hideNavigationBar) {
                        if (bottomToolBar != null) {
                            contentBottomTo = bottomToolBar.getId();
                            contentBottomToSide = ConstraintSet.TOP;
                            bottomToolBarTo = ConstraintSet.PARENT_ID;
                            bottomToolBarToSide = ConstraintSet.BOTTOM;
                        } else {
                            bottomToolBarTo = ConstraintSet.UNSET;
                            bottomToolBarToSide = ConstraintSet.UNSET;
                            contentBottomToSide = ConstraintSet.BOTTOM;
                            contentBottomTo = ConstraintSet.PARENT_ID;
                        }
                    } else {
                        constraints.connect(contentsFragment.bottomBarView.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
                        // Overlay attaches the content to the anchor's bottom so it extends under
                        // the navigation bar; otherwise it stops at the anchor's top.
                        if (navigationBarOverlay) {
                            contentBottomToSide = ConstraintSet.BOTTOM;
                        } else {
                            contentBottomToSide = ConstraintSet.TOP;
                        }
                        bottomToolBarToSide = navigationBarOverlay ? ConstraintSet.BOTTOM : ConstraintSet.TOP;
                        if (bottomToolBar != null) {
                            contentBottomTo = bottomToolBar.getId();
                            bottomToolBarTo = contentsFragment.bottomBarView.getId();
                        } else {
                            contentBottomTo = contentsFragment.bottomBarView.getId();
                        }
                    }
                    if (bottomToolBar != null) {
                        constraints.connect(
                                bottomToolBar.getId(),
                                ConstraintSet.BOTTOM,
                                bottomToolBarTo,
                                bottomToolBarToSide);
                    }

                    // When a spacer exists it sits between the web view and the bottom anchor, so
                    // the web view ends at the spacer's top.
                    View bottomSpacer = contentsFragment.bottomSpacer;
                    if (bottomSpacer != null) {
                        constraints.connect(contentsFragment.webView.getId(),
                                ConstraintSet.BOTTOM,
                                bottomSpacer.getId(),
                                ConstraintSet.TOP);
                        constraints.connect(bottomSpacer.getId(),
                                ConstraintSet.BOTTOM,
                                contentBottomTo,
                                contentBottomToSide);
                    } else {
                        constraints.connect(contentsFragment.webView.getId(),
                                ConstraintSet.BOTTOM,
                                contentBottomTo,
                                contentBottomToSide);
                    }
                    contentsFragment.bottomBarView.setBackgroundColor(navigationBarColor);
                }
                // All constraint edits are collected in the cloned set and applied to the layout
                // in one step.
                constraints.applyTo(layout);
            }
        }
        // The hide and show masks never overlap, since each bar is placed in exactly one of them.
        insetsController.hide(barsToHide);
        insetsController.show(barsToShow);
        boolean lightStatus = ContentsConfig.StatusBarStyle.LIGHT == statusBarRule.statusBarStyle;
        insetsController.setAppearanceLightStatusBars(lightStatus);
        boolean lightNav = ContentsConfig.NavigationBarStyle.LIGHT == navigationBarRule.navigationBarStyle;
        insetsController.setAppearanceLightNavigationBars(lightNav);
        int systemBarsBehavior;
        // With both bars visible, API 31 and up use the default behaviour and older versions show
        // bars on touch. When any bar is hidden, a swipe shows it temporarily.
        if (!hideStatusBar && !hideNavigationBar) {
            systemBarsBehavior = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? WindowInsetsControllerCompat.BEHAVIOR_DEFAULT : WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_TOUCH;
        } else {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE;
        }
        insetsController.setSystemBarsBehavior(systemBarsBehavior);
    }
}
