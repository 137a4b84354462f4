/*
 * Hosts a WebView that shows pages served by a local content server, which the ContentsManager
 * singleton starts, with optional top and bottom toolbars built from a ContentsWebViewOption.
 * onCreate reads the start URL and options from the arguments or from saved state, and registers
 * this fragment with the application and ContentsManager listener lists. onCreateView then builds
 * the WebView, the ApiBridge and the layout, onViewCreated installs the clients and settings, and
 * onViewStateRestored calls loadUrl, which resolves the URL against the server. Battery
 * broadcasts, orientation changes and app foreground or background changes reach the page as
 * bridge events. Toolbar views follow the bridge's title and URL LiveData, and the webViewReady
 * flag gates most WebView calls made after setup.
 */
package jp.co.gallarix.hybridapp.appbase;

import androidx.core.os.BundleCompat;

import androidx.fragment.app.Fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import java.util.Objects;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.gallarix.hybridapp.appbase.plugin.screenshot_detector.IScreenshotDetectorPlugin;
import jp.co.gallarix.hybridapp.appbase.plugin.screenshot_detector.OnScreenshotDetectedListener;

import androidx.appcompat.widget.AppCompatImageView;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class ContentsFragment extends Fragment
                              implements ApplicationLifecycleListener,
                                         ContentsManagerListener,
                                         OnScreenshotDetectedListener,
                                         OnApplyWindowInsetsListener {

    /**
     * Port of the local content server, or -1 until loadUrl or a restore in onCreate or
     * onCreateView sets it; loadUrl compares localhost URLs against it.
     */
    public int serverPort = -1;
    /**
     * Created in onCreateView, possibly replaced there when a restored page needs a different
     * port, and destroyed and set back to null in onDestroy.
     */
    public WebView webView = null;
    /**
     * Set true once onCreateView has assigned webView and false again in onDestroyView; toolbar
     * buttons and lifecycle callbacks check it before touching the WebView.
     */
    public boolean webViewReady = false;
    /**
     * Set by onCreateView when a restored localhost page had to move to a new server port;
     * onViewStateRestored loads it in place of initialUrl.
     */
    public String redirectUrl = null;
    /**
     * Start URL taken from the arguments or from saved state, where a saved "webview_url" takes
     * precedence; it is handed to loadUrl when the WebView has no page yet.
     */
    public String initialUrl;
    /**
     * Read from the arguments or saved state and written back in onSaveInstanceState, so it
     * survives process restarts unchanged.
     */
    public String closedUrl;
    /**
     * WebView user agent captured right after creation, before any config changes it, so loadUrl
     * always appends to the untouched string and never appends twice.
     */
    public String baseUserAgent = null;
    public ContentsWebViewOption webViewOption;
    public RelativeLayout webViewContainer;
    public ConstraintLayout topContainer;
    public ConstraintLayout bottomSpacer;
    public ConstraintLayout bottomBarView;
    public ConstraintLayout topToolBar;
    public ConstraintLayout bottomToolBar;
    /**
     * Top and bottom system bar insets converted to dp in onApplyWindowInsets.
     */
    public float topInsetDp;
    public float bottomInsetDp;
    /**
     * Raw system bar insets in pixels from the latest onApplyWindowInsets call; null until the
     * first one.
     */
    public Insets systemInsets;

    /**
     * Created in onCreateView together with the WebView; several callbacks return early while it
     * is still null.
     */
    public ApiBridge apiBridge;

    /**
     * Created in onCreate so its launchers are registered before the fragment starts;
     * launchActivityForResult reads it.
     */
    public MyLifeCycleObserver lifeCycleObserver;

    // ----------------------------------------------------------------------------------------
    @Nullable
    static public Bitmap loadBitmap(@NonNull Context context, String filePath) {
        // Resolves filePath under the CONTENTS root of the local content directory and decodes it.
        // The result is null when the path is null, when it does not resolve, when it names a
        // missing file or a directory, or when BitmapFactory cannot decode the file.
        Bitmap bitmap = null;
        if (null != filePath) {
            ContentsManager contentsManager = ContentsManager.InstanceHolder.INSTANCE;
            File file = contentsManager.resolveLocalPath(context, filePath, ContentsManager.LocalDirectoryRoot.CONTENTS);
            if (null != file) {
                if (file.exists() && file.isFile()) {
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                }
            }
        }
        return bitmap;
    }

    // ----------------------------------------------------------------------------------------
    @Nullable
    public ConstraintLayout createToolBar(@NonNull Context context, @NonNull ContentsWebViewToolBar toolBar) {
        // Builds a toolbar of an optional title and a row of image buttons, or returns null when
        // there is no text (size zero or less) and no button. The title and buttons subscribe to
        // apiBridge LiveData, so apiBridge must already be set; onCreateView creates it before
        // calling this method.
        if (0 >= toolBar.textSize && 0 == toolBar.buttons.length) {
            return null;
        }

        // The outer layout holds the title and a nested button layout; cs collects its constraints
        // and is applied once at the end.
        ConstraintLayout layout = new ConstraintLayout(context);
        layout.setId(View.generateViewId());
        ConstraintSet cs = new ConstraintSet();
        cs.clone(layout);

        // 背景指定
        int len = toolBar.backgroundColors.length;
        // Two or more colours become a top-to-bottom gradient, one colour becomes a solid fill,
        // and an empty array leaves no background.
        if (0 < len) {
            if (1 < len) {
                layout.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, toolBar.backgroundColors));
            } else {
                layout.setBackgroundColor(toolBar.backgroundColors[0]);
            }
        }

        // テキスト
        WebViewTitleView textView = null;
        // The title view exists only for a positive text size; without it the button group is
        // centred by the else branch further down.
        if (0 < toolBar.textSize) {
            textView = new WebViewTitleView(context, null);
            textView.setId(View.generateViewId());
            layout.addView(textView);

            textView.setTextColor(toolBar.textColor);
            textView.setTextSize(toolBar.textSize);
            // Enum ordinals 1, 2 and 3 pick START, END and MIDDLE truncation; any other ordinal
            // keeps the TextView default.
            switch (toolBar.ellipsize.ordinal()) {
            case 1:     textView.setEllipsize(TextUtils.TruncateAt.START);    break;
            case 2:     textView.setEllipsize(TextUtils.TruncateAt.END);      break;
            case 3:     textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);   break;
            default:    break;
            }
            // Zero or a negative count leaves the line count unlimited.
            if (0 < toolBar.maxLines) {
                textView.setMaxLines(toolBar.maxLines);
            }
            // The title follows the bridge's title LiveData for as long as the bridge's lifecycle
            // owner is active.
            apiBridge.titleLiveData.observe(apiBridge.lifecycleOwner, textView);
            cs.connect(textView.getId(), TOP, PARENT_ID, TOP);
            cs.connect(textView.getId(), BOTTOM, PARENT_ID, BOTTOM);
            cs.constrainWidth(textView.getId(), ConstraintSet.MATCH_CONSTRAINT);
            cs.constrainHeight(textView.getId(), ConstraintSet.WRAP_CONTENT);
        }

        // ボタン
        len = toolBar.buttons.length;
        int[] refArray = new int[len];
        WebViewToolBarButton previousButton = null;
        // Buttons sit in their own ConstraintLayout, so their horizontal chain is laid out apart
        // from the title and the group is placed as one block.
        ConstraintLayout layoutButton = new ConstraintLayout(context);
        layoutButton.setId(View.generateViewId());
        layout.addView(layoutButton);
        cs.connect(layoutButton.getId(), TOP, PARENT_ID, TOP);
        cs.connect(layoutButton.getId(), BOTTOM, PARENT_ID, BOTTOM);
        ConstraintSet csButton = new ConstraintSet();
        csButton.clone(layoutButton);
        // Each button listens to URL changes so it can enable itself, and its minimum size, taken
        // from its images or configured dp, becomes its fixed size in the chain.
        for (int i = 0; i < len; ++i) {
            ContentsWebViewToolBarButton button = toolBar.buttons[i];
            WebViewToolBarButton imageButton = new WebViewToolBarButton(context, button);
            apiBridge.urlLiveData.observe(apiBridge.lifecycleOwner, imageButton);
            layoutButton.addView(imageButton);

            refArray[i] = imageButton.getId();

            // ボタン最小サイズ
            csButton.constrainWidth(imageButton.getId(), imageButton.getMinimumWidth());
            csButton.constrainHeight(imageButton.getId(), imageButton.getMinimumHeight());

            csButton.connect(imageButton.getId(), TOP,    PARENT_ID, TOP);
            csButton.connect(imageButton.getId(), BOTTOM, PARENT_ID, BOTTOM);
            // Each button is linked both ways to the one before it and the first to the parent's
            // left edge, which together form a horizontal chain.
            if (null != previousButton) {
                csButton.connect(previousButton.getId(), RIGHT, imageButton.getId(), LEFT);
                csButton.connect(imageButton.getId(), LEFT, previousButton.getId(), RIGHT);
            } else {
                csButton.connect(imageButton.getId(), LEFT, PARENT_ID, LEFT);
            }
            previousButton = imageButton;
        }
        // Closes the chain by anchoring the last button to the parent's right edge; with no
        // buttons nothing is connected.
        if (null != previousButton) {
            csButton.connect(previousButton.getId(), RIGHT, PARENT_ID, RIGHT);
        }

        int chainStyle;
        // Alignment ordinals 1, 3 and 4 map to packed, spread-inside and spread chains; other
        // ordinals get Integer.MIN_VALUE, which means no chain style and a wrap-content group
        // width.
        switch (toolBar.buttonAlignment.ordinal()) {
        case 1:     chainStyle = ConstraintSet.CHAIN_PACKED;  break;
        case 3:     chainStyle = ConstraintSet.CHAIN_SPREAD_INSIDE;  break;
        case 4:     chainStyle = ConstraintSet.CHAIN_SPREAD;  break;
        default:    chainStyle = Integer.MIN_VALUE;  break;
        }
        cs.constrainHeight(layoutButton.getId(), ConstraintSet.WRAP_CONTENT);
        if (Integer.MIN_VALUE != chainStyle) {
            // A chain style needs at least two buttons; one button or none with such an alignment
            // throws IllegalArgumentException out of onCreateView.
            if (len < 2) {
                throw new IllegalArgumentException("must have 2 or more widgets in a chain");
            }
            // The chain is relinked here with -1 as the margin argument, and the style is set on
            // the head button, refArray[0].
            csButton.setHorizontalChainStyle(refArray[0], chainStyle);
            csButton.connect(refArray[0],   LEFT, PARENT_ID, LEFT, -1);
            for (int i=1; i<len; ++i) {
                csButton.connect(refArray[i], LEFT, refArray[i-1], RIGHT, -1);
                csButton.connect(refArray[i-1], RIGHT, refArray[i], LEFT, -1);
            }
            csButton.connect(refArray[len-1], RIGHT, PARENT_ID, RIGHT, -1);
        } else {
            cs.constrainWidth(layoutButton.getId(), ConstraintSet.WRAP_CONTENT);
        }
        // Button constraints are applied to the inner layout before cs is applied to the outer
        // one, since both sets were cloned separately.
        csButton.applyTo(layoutButton);

        // With a title, RIGHT alignment puts the title on the left and the buttons on the right,
        // and LEFT alignment mirrors this; the title's MATCH_CONSTRAINT width fills the space
        // between. Other alignments add no horizontal link between the two.
        if (null != textView) {
            if (ContentsWebViewOption.ToolBarButtonAlignment.RIGHT == toolBar.buttonAlignment) {
                cs.connect(layoutButton.getId(), RIGHT, PARENT_ID, RIGHT);
                cs.connect(layoutButton.getId(), LEFT, textView.getId(), RIGHT);
                cs.connect(textView.getId(), RIGHT, layoutButton.getId(), LEFT);
                cs.connect(textView.getId(), LEFT, PARENT_ID, LEFT);
            } else if (ContentsWebViewOption.ToolBarButtonAlignment.LEFT == toolBar.buttonAlignment) {
                cs.connect(layoutButton.getId(), LEFT, PARENT_ID, LEFT);
                cs.connect(layoutButton.getId(), RIGHT, textView.getId(), LEFT);
                cs.connect(textView.getId(), LEFT, layoutButton.getId(), RIGHT);
                cs.connect(textView.getId(), RIGHT, PARENT_ID, RIGHT);
            }
        } else {
            // Without a title, the button group is centred between the parent's start and end.
            cs.connect(layoutButton.getId(), START, PARENT_ID, START);
            cs.connect(layoutButton.getId(), END,   PARENT_ID, END);
        }

        // Returns a layout whose own placement in the root is decided by onCreateView.
        cs.applyTo(layout);
        return layout;
    }

    // ----------------------------------------------------------------------------------------
    static public class MyLifeCycleObserver implements DefaultLifecycleObserver {
        /**
         * Owns the two result launchers: it registers them in onCreate and unregisters them in
         * onDestroy. Registration with a LifecycleOwner must happen before that owner is STARTED,
         * which is why this runs from the fragment's onCreate. The hashCode suffix keeps the
         * registry keys different for each observer instance.
         */
        public static final String activityKeyPrefix = MyLifeCycleObserver.class.getSimpleName() + ".startActivityForResult#";
        public static final String permissionsKeyPrefix = MyLifeCycleObserver.class.getSimpleName() + ".requestPermissions#";

        /**
         * Registry of the hosting activity, passed in from ContentsFragment.onCreate.
         */
        public final ActivityResultRegistry activityRegistry;
        public ActivityResultLauncher activityLauncher;
        /**
         * Handler for the next activity result, replaced on each launchActivityForResult call.
         */
        public OnActivityResultHandler activityResultHandler;

        public ActivityResultLauncher permissionLauncher;
        public OnRequestPermissionsResultHandler permissionsResultHandler;

        public MyLifeCycleObserver(@NonNull ActivityResultRegistry registry) {
            activityRegistry = registry;
        }

        @Override
        public void onCreate(@NonNull LifecycleOwner sourceLifecycleOwner) {
            // Results are delivered through a LifeCycleResultDispatcher constructed with this
            // observer and index 0; the permission launcher below uses index 1.
            activityLauncher = activityRegistry.register(
                    activityKeyPrefix + hashCode(),
                    sourceLifecycleOwner,
                    new ActivityResultContracts.StartActivityForResult(),
                    new LifeCycleResultDispatcher(this, 0)
            );
            permissionLauncher = activityRegistry.register(
                    permissionsKeyPrefix + hashCode(),
                    sourceLifecycleOwner,
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    new LifeCycleResultDispatcher(this, 1)
            );
        }

        @Override
        public void onStart(@NonNull LifecycleOwner sourceLifecycleOwner) {
        }

        @Override
        public void onResume(@NonNull LifecycleOwner sourceLifecycleOwner) {
        }

        @Override
        public void onPause(@NonNull LifecycleOwner sourceLifecycleOwner) {
        }

        @Override
        public void onStop(@NonNull LifecycleOwner sourceLifecycleOwner) {
        }

        @Override
        public void onDestroy(@NonNull LifecycleOwner sourceLifecycleOwner) {
            // Unregisters both keys so the registry drops their callbacks once the owner is
            // destroyed.
            activityLauncher.unregister();
            permissionLauncher.unregister();
        }
    } // MyLifeCycleObserver

    /**
     * Callback for an activity started through launchActivityForResult.
     */
    public interface OnActivityResultHandler {
        void onActivityResult(ActivityResult result);
    }

    /**
     * Callback for a multiple-permission request, keyed by permission name with true for granted.
     */
    public interface OnRequestPermissionsResultHandler {
        void onRequestPermissionsResult(Map<String,Boolean> grantResults);
    }

    /**
     * Toolbar title that shows each String the title LiveData emits.
     */
    public static class WebViewTitleView extends AppCompatTextView implements Observer {
        public WebViewTitleView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void onChanged(Object param) {
            // The cast means the observed LiveData must emit String values; any other type throws
            // ClassCastException.
            setText((String)param);
        }

    } // WebViewTitleView

    /**
     * Image button for one toolbar entry. It draws state-dependent images, enables itself from the
     * current URL and navigation history, and on click closes, goes back or forward, reloads, or
     * shares. As an inner class it reaches webView and webViewReady of the enclosing fragment
     * directly.
     */
    public class WebViewToolBarButton extends AppCompatImageView implements View.OnClickListener, Observer {
        /**
         * Compiled enable patterns, or null when the button config gives none, which means any URL
         * enables the button.
         */
        public final ArrayList<Pattern> urlPatterns;
        public final ContentsWebViewToolBarButton toolBarButton;
        @SuppressLint("ClickableViewAccessibility")
        public WebViewToolBarButton(@NonNull Context context, ContentsWebViewToolBarButton button) {
            super(context);
            toolBarButton = button;
            setId(View.generateViewId());

            String filePath;
            Bitmap imageNormal = null;
            Bitmap imageDisabled = null;
            Bitmap imagePressed = null;
            // The minimum size grows to the largest width and height among the images that loaded,
            // then explicit dp sizes override it.
            float imageWidth = 0;
            float imageHeight = 0;
            // 通常
            filePath = button.imageNormal;
            if (null != filePath) {
                imageNormal = loadBitmap(context, filePath);
                if (null != imageNormal) {
                    imageWidth = Math.max(imageWidth, imageNormal.getWidth());
                    imageHeight = Math.max(imageHeight, imageNormal.getHeight());
                }
            }
            // 押下
            filePath = button.imagePressed;
            if (null != filePath) {
                imagePressed = loadBitmap(context, filePath);
                if (null != imagePressed) {
                    imageWidth = Math.max(imageWidth, imagePressed.getWidth());
                    imageHeight = Math.max(imageHeight, imagePressed.getHeight());
                }
            }
            // 無効
            filePath = button.imageDisabled;
            if (null != filePath) {
                imageDisabled = loadBitmap(context, filePath);
                if (null != imageDisabled) {
                    imageWidth = Math.max(imageWidth, imageDisabled.getWidth());
                    imageHeight = Math.max(imageHeight, imageDisabled.getHeight());
                }
            }

            // Convert dp to pixels
            DisplayMetrics displayMetrics = ((Activity)context).getResources().getDisplayMetrics();
            float pixelDensity = displayMetrics.density;

            // A configured width or height in dp replaces the image size. For example, 40 dp at
            // density 2.75 gives 110 pixels, and 41 dp gives 112.75, truncated to 112 by the int
            // cast below.
            if (0 < button.width) {
                imageWidth = button.width * pixelDensity;
            }
            if (0 < button.height) {
                imageHeight = button.height * pixelDensity;
            }

            // StateListDrawable uses the first entry whose state set matches, in the order added:
            // enabled and not pressed, then pressed, then disabled. A missing image simply leaves
            // out its entry.
            StateListDrawable stateListDrawable = new StateListDrawable();

            if (null != imageNormal) {
                stateListDrawable.addState(new int[] {
                        android.R.attr.state_enabled,
                        -android.R.attr.state_pressed,
                }, new BitmapDrawable(getResources(), imageNormal));
            }
            if (null != imagePressed) {
                stateListDrawable.addState(new int[] {
                        android.R.attr.state_pressed,
                }, new BitmapDrawable(getResources(), imagePressed));
            }
            if (null != imageDisabled) {
                stateListDrawable.addState(new int[] {
                        -android.R.attr.state_enabled,
                }, new BitmapDrawable(getResources(), imageDisabled));
            }
            setBackground(stateListDrawable);
            setClickable(true);

            // The minimum size doubles as the button's width and height in the toolbar chain,
            // through constrainWidth and constrainHeight in createToolBar.
            setMinimumWidth((int)imageWidth);
            setMinimumHeight((int)imageHeight);

            // Invalid regexes are skipped silently. A non-null but empty list yields no patterns,
            // so the button is disabled whenever a URL is known.
            String[] patterns = button.enabledUrlPatterns;
            if (null != patterns) {
                urlPatterns = new ArrayList<>();
                for (String item : patterns) {
                    try {
                        Pattern urlPattern = Pattern.compile(item);
                        urlPatterns.add(urlPattern);
                    } catch (PatternSyntaxException ignored) {
                    }
                }
            } else {
                urlPatterns = null;
            }
            // Clicks are handled by onClick below, which acts by button type.
            setOnClickListener(this);
        }

        @Override
        public void onChanged(Object param) {
            boolean enabled;
            String url = (String)param;
            // Patterns are matched against the URL with the local-server prefix removed by
            // stripLocalhostUrl, so rules can name content paths rather than the port-dependent
            // localhost address.
            url = ContentsManager.InstanceHolder.INSTANCE.stripLocalhostUrl(url);
            // find() succeeds on a match anywhere in the URL, so a pattern such as "detail"
            // enables the button on any URL containing it unless the pattern is anchored. A null
            // URL or no pattern list leaves the button enabled.
            if (null != url && null != urlPatterns) {
                enabled = false;
                for (Pattern item : urlPatterns) {
                    Matcher matcher = item.matcher(url);
                    if (matcher.find()) {
                        enabled = true;
                        break;
                    }
                }
            } else {
                enabled = true;
            }
            // Back (ordinal 1) and forward (ordinal 2) buttons also need history in that
            // direction; this is checked only while the WebView is ready, otherwise the pattern
            // result alone stands.
            switch (toolBarButton.type.ordinal()) {
            case 1:     // back
                if (webViewReady) {
                    enabled = enabled && webView.canGoBack();
                }
                break;
            case 2:     // forward
                if (webViewReady) {
                    enabled = enabled && webView.canGoForward();
                }
                break;
            default:
                break;
            }
            setEnabled(enabled);
        }

        @Override
        public void onClick(View v) {
            // Null when the host activity is not a BaseActivity or the fragment is detached; only
            // the close action needs it.
            Activity activity = getBaseActivity();
            switch (toolBarButton.type.ordinal()) {
            case 0:     // close
                // Close finishes the host with RESULT_OK and, when known, the current URL as the
                // result data.
                if (null != activity && webViewReady) {
                    Intent resultIntent = new Intent();
                    String url = webView.getUrl();
                    if (null != url) {
                        Uri uri = Uri.parse(url);

                        ContentsManager contentsManager = ContentsManager.InstanceHolder.INSTANCE;
                        String serverRootUrl = contentsManager.getServerRootUrl();
                        if (null != serverRootUrl) {
                            if (url.startsWith(serverRootUrl)) {
                                Uri.Builder builderUri = uri.buildUpon();
                                builderUri.scheme(null);
                                builderUri.authority(null);
                                uri = builderUri.build();
                            }
                        }

                        resultIntent.setData(uri);
                    }
                    // When the WebView has no URL, the result Intent carries no data.
                    activity.setResult(Activity.RESULT_OK, resultIntent);
                    activity.finish();
                }
                break;
            case 1:     // back
                // Back and forward check the history again, since the click can come after the
                // enabled state was last computed.
                if (webViewReady) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                }
                break;
            case 2:     // forward
                if (webViewReady) {
                    if (webView.canGoForward()) {
                        webView.goForward();
                    }
                }
                break;
            case 3:     // reload
                if (webViewReady) {
                    // Reload, like back and forward, does nothing once onDestroyView has cleared
                    // webViewReady.
                    webView.reload();
                }
                break;
            case 4:     // share
                if (webViewReady) {
                    // Share sends the URL as plain text with the page title through the system
                    // chooser, started from the fragment.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
                    intent.putExtra(Intent.EXTRA_TITLE, webView.getTitle());
                    intent.setType("text/plain");
                    Intent chooser = Intent.createChooser(intent, null);
                    ContentsFragment.this.startActivity(chooser);
                }
                break;
            default:
                break;
            }
        }
    } // WebViewToolBarButton

    // ----------------------------------------------------------------------------------------
    public BaseActivity getBaseActivity() {
        // Returns null when the fragment is detached or the host is some other Activity type.
        Activity activity = getActivity();
        if (activity instanceof BaseActivity baseActivity) {
            return baseActivity;
        }
        return null;
    }

    // ----------------------------------------------------------------------------------------
    public void loadUrl(String url) {
        // Resolves the URL to show, in priority order: the given URL after rewrite rules and
        // server resolution, then the WebView's current URL with its localhost port corrected,
        // then the server's default URL. It also applies config to the WebView settings on each
        // call. webView must already exist, since its settings are read without a check.
        Context context = getContext();
        if (null == context) return;

        ContentsManager contentsManager = ContentsManager.InstanceHolder.INSTANCE;
        // The config is loaded and the server started before anything else, so serverPort and
        // getServerUrl below reflect the running server.
        contentsManager.loadConfig(context);
        serverPort = contentsManager.startServer(context);

        ContentsConfig contentsConfig = contentsManager.getConfig(context);

        // ----------------------------------------
        // User-Agent append
        WebSettings webSettings = webView.getSettings();
        String appendUserAgent = null;
        if (null != contentsConfig) {
            appendUserAgent = contentsConfig.userAgent;
        }
        // With replaceUserAgent the configured string replaces the whole agent; otherwise it is
        // appended after a space to baseUserAgent. A config without userAgent leaves the current
        // agent as it is.
        if (null != appendUserAgent) {
            if (contentsConfig.replaceUserAgent) {
                webSettings.setUserAgentString(appendUserAgent);
            } else {
                webSettings.setUserAgentString(baseUserAgent + " " + appendUserAgent);
            }
        }

        // A gesture is required unless the config allows autoplay of video or of audio; either
        // flag alone is enough. With no config a gesture is always required.
        boolean requiresUserGesture = null == contentsConfig || !contentsConfig.autoplayVideo && !contentsConfig.autoplayAudio;
        webSettings.setMediaPlaybackRequiresUserGesture(requiresUserGesture);
        // ----------------------------------------

        String loadUrl = null;
        String webViewUrl;
        if (null != url) {
            webViewUrl = url;
            // the first matching URL modifier rule rewrites the URL
            ContentsConfig currentConfig = contentsManager.config;
            if (null != currentConfig) {
                for (Object item : currentConfig.urlModifierRules) {
                    ContentsConfig.UrlModifierRule rule = (ContentsConfig.UrlModifierRule) item;
                    Matcher matcher = rule.pattern.matcher(webViewUrl);
                    if (matcher.matches()) {
                        webViewUrl = matcher.replaceAll(rule.replacement);
                        break;
                    }
                }
            }
            Uri uri = Uri.parse(webViewUrl);
            if (null != uri) {
                // A URL without a scheme, including the path saved by onSaveInstanceState(), is resolved against the
                // local server.
                if (null == uri.getScheme()) {
                    webViewUrl = contentsManager.getServerUrl(webViewUrl);
                }
                loadUrl = webViewUrl;
            }
        }
        String redirectedUrl = null;
        // The WebView's current URL is used as a fallback and also to skip loading a page that is
        // already showing.
        if (webViewReady) {
            redirectedUrl = webView.getUrl();
        }
        if (null == loadUrl && null != redirectedUrl) {
            webViewUrl = redirectedUrl;
            Uri uri = Uri.parse(webViewUrl);
            if (null != uri) {
                String scheme = uri.getScheme();
                String host = uri.getHost();
                int port = uri.getPort();

                if (Objects.equals(scheme, "http") && Objects.equals(host, "localhost") && port != serverPort) {
                    uri = uri.buildUpon().encodedAuthority("localhost:" + serverPort).build();
                }
                if (null != uri) {
                    webViewUrl = uri.toString();
                    loadUrl = webViewUrl;
                }
            }
        }

        // When neither an explicit nor a current URL applies, the server's default URL is used.
        if (null == loadUrl) {
            loadUrl = contentsManager.getServerUrl(null);
        }

        // Skips the load when the resolved URL equals what the WebView already shows, so a
        // repeated call does not reload the page.
        if (null != loadUrl && !loadUrl.equals(redirectedUrl)) {
            webView.loadUrl(loadUrl);
        }
    }

    // ----------------------------------------------------------------------------------------
    public void launchActivityForResult(Intent intent, OnActivityResultHandler handler) {
        // Does nothing when the observer does not exist yet, before onCreate.
        MyLifeCycleObserver observer = lifeCycleObserver;
        if (null == observer) return;

        // Only one handler is held: launching again before the first result arrives replaces it,
        // so that result goes to the newer handler.
        observer.activityResultHandler = handler;
        observer.activityLauncher.launch(intent);
    }

    // ----------------------------------------------------------------------------------------
    // android.content.BroadcastReceiver
    public final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before onCreateView has created the bridge are dropped.
            if (null == apiBridge) return;

            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                int batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                // Charging here means plugged into AC, USB or wireless power; any other plugged
                // value counts as not charging.
                final boolean isCharging = BatteryManager.BATTERY_PLUGGED_AC == batteryStatus || BatteryManager.BATTERY_PLUGGED_USB == batteryStatus || BatteryManager.BATTERY_PLUGGED_WIRELESS == batteryStatus;

                // Converts the level to a percentage with integer division; for example, level 57
                // of scale 200 gives 28. A scale of zero or less sends the raw level instead.
                if (0 < scale) {
                    level = (level * 100) / scale;
                }
                // Only ACTION_BATTERY_CHANGED produces an event; the other actions in the filter
                // are received and ignored.
                Map<String, Object> param = new HashMap<>();
                param.put("level", level);
                param.put("plugged", isCharging);
                apiBridge.sendEvent("battery", param);
            } else if (Intent.ACTION_BATTERY_LOW.equals(action)) {
            } else if (Intent.ACTION_BATTERY_OKAY.equals(action)) {
            } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
            } else if (Intent.ACTION_POWER_USAGE_SUMMARY.equals(action)) {
            }
        }
    };

    // ------------------------------------------------------------
    public final ConnectivityStateListener keyboardListener = new ConnectivityStateListener(this, 0);
    /**
     * Both listeners are the same class told apart by the second argument, 0 or 1; as final fields
     * they are the same instances that onStart adds and onStop removes.
     */
    public final ConnectivityStateListener connectivityListener = new ConnectivityStateListener(this, 1);


    // ----------------------------------------------------------------------------------------
    /*
     * jp.co.gallarix.hybridapp.appbase.ApplicationLifecycleListener
     */

    @Override
    public void onApplicationForeground(BaseApplication application) {
        // Forwards application foreground and background changes to the page as events with no
        // parameters; before the bridge exists they are dropped.
        if (null == apiBridge) return;
        apiBridge.sendEvent("foreground", null);
    }

    @Override
    public void onApplicationBackground() {
        if (null == apiBridge) return;
        apiBridge.sendEvent("background", null);
    }

    // ----------------------------------------------------------------------------------------
    /*
     * jp.co.gallarix.hybridapp.appbase.ContentsManagerListener
     */

    @Override
    public void onContentsUpdated() {
        // The refresh task is posted to the UI thread, so this callback may run on any thread;
        // when the fragment is detached the update is dropped.
        Activity activity = getActivity();
        if (null != activity) {
            activity.runOnUiThread(new ContentsRefreshTask(this, 1));
        }
    }

    // ----------------------------------------------------------------------------------------
    /*
     * androidx.core.view.OnApplyWindowInsetsListener
     */
    @NonNull
    @Override
    public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
        // Reads the status and navigation bar rules for the current page, with the localhost
        // prefix removed; a WebView that is not ready gives a null URL.
        ContentsManager contentsManager = ContentsManager.InstanceHolder.INSTANCE;
        String url;
        if (webViewReady) {
            url = webView.getUrl();
        } else {
            url = null;
        }
        url = contentsManager.stripLocalhostUrl(url);
        contentsManager.getStatusBarRule(url);
        contentsManager.getNavigationBarRule(url);

        // Stores the system bar insets and converts them to dp. For example, a 84-pixel top inset
        // at density 2.625 gives topInsetDp 32.
        systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());

        // Convert pixels to DP
        Resources resources = requireContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        topInsetDp = systemInsets.top / metrics.density;
        bottomInsetDp = systemInsets.bottom / metrics.density;

        // Lifts bottomSpacer above the on-screen keyboard by the part of the keyboard height not
        // already covered by the navigation bar and the bottom toolbar. For example, ime 900,
        // system bottom 63 and toolbar 150 give a 687-pixel margin; a hidden keyboard gives 0.
        if (null != getView() && null != bottomSpacer) {
            int height;
            if (null != bottomToolBar) {
                height = bottomToolBar.getHeight();
            } else {
                height = 0;
            }
            ConstraintSet cs = new ConstraintSet();
            cs.clone((ConstraintLayout) getView());
            int marginBottom = Math.max(0, imeInsets.bottom - (systemInsets.bottom + height));
            cs.setMargin(bottomSpacer.getId(), BOTTOM, marginBottom);
            cs.applyTo((ConstraintLayout) getView());
        }

        // The insets are passed on unconsumed, so child views still receive them.
        return ViewCompat.onApplyWindowInsets(v, insets);
    }

    /* ********************************************************************************* */
    /* Fragment */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The observer's onCreate registers the result launchers while the fragment is being
        // created, which is the latest point the registry accepts.
        lifeCycleObserver = new MyLifeCycleObserver(requireActivity().getActivityResultRegistry());
        getLifecycle().addObserver(lifeCycleObserver);

        Context context = getContext();
        BaseApplication application;
        // Foreground and background notifications come only when the application class is a
        // BaseApplication; onDestroy removes the listener under the same check.
        if(null != context && context.getApplicationContext() instanceof BaseApplication baseApplication) {
            application = baseApplication;
        } else {
            application = null;
        }
        if (null != application) {
            application.addLifecycleListener(this);
        }

        ContentsManager contentsManager = ContentsManager.InstanceHolder.INSTANCE;
        // The listener list is locked here and in onDestroy(). The entry is a WeakReference, so the list
        // alone does not keep this fragment reachable.
        synchronized (contentsManager.listeners) {
            contentsManager.listeners.add(new WeakReference<>(this));
        }

        // On a fresh start the values come from the arguments; on a restore they come from the
        // saved state written by onSaveInstanceState.
        if (null == savedInstanceState) {
            Bundle bundle = getArguments();
            if (null != bundle) {
                initialUrl = bundle.getString(BUNDLE_KEY_LOAD_URL);

                closedUrl = bundle.getString(BUNDLE_KEY_WEBVIEW_CLOSED_URL);
                webViewOption = BundleCompat.getParcelable(bundle, BUNDLE_KEY_WEBVIEW_OPTION, ContentsWebViewOption.class);
            }
        } else {
            initialUrl = savedInstanceState.getString(BUNDLE_KEY_LOAD_URL);
            closedUrl = savedInstanceState.getString(BUNDLE_KEY_WEBVIEW_CLOSED_URL);
            webViewOption = BundleCompat.getParcelable(savedInstanceState, BUNDLE_KEY_WEBVIEW_OPTION, ContentsWebViewOption.class);

            // A saved current page replaces the original start URL, so the user returns to where
            // they were.
            String webViewUrl = savedInstanceState.getString("webview_url");
            if (null != webViewUrl) {
                initialUrl = webViewUrl;
            }

            // getInt returns 0 when no port was saved, which skips the restart; the saved value
            // exists only if the WebView was ready at save time.
            int serverPort = savedInstanceState.getInt("server_port");
            if (0 < serverPort && null != context) {
                this.serverPort = contentsManager.reuseOrStartServer(context, serverPort);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Context context = getContext();
        BaseApplication application;
        // Undoes the registrations made in onCreate, in the same order.
        if(null != context && context.getApplicationContext() instanceof BaseApplication baseApplication) {
            application = baseApplication;
        } else {
            application = null;
        }
        if (null != application) {
            application.removeLifecycleListener(this);
        }

        ContentsManager contentsManager = ContentsManager.InstanceHolder.INSTANCE;
        // Only entries that point at this fragment are removed; entries whose referent was already
        // collected stay.
        synchronized (contentsManager.listeners) {
            for (Iterator<WeakReference<ContentsManagerListener>> iterator = contentsManager.listeners.iterator(); iterator.hasNext();) {
                WeakReference<ContentsManagerListener> item = iterator.next();
                if (this == item.get()) {
                    iterator.remove();
                }
            }
        }

        // The bridge is torn down before the WebView it was created with.
        if (null != apiBridge) {
            apiBridge.destroy();
        }

        // The chrome client is cleared before destroy(), and the field is set to null so no later
        // call reaches the destroyed WebView.
        if (null != webView) {
            webView.setWebChromeClient(null);
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onDestroyView() {
        // The flag is cleared before super so that clicks, pause and save calls after this point
        // skip the WebView, which itself lives on until onDestroy.
        webViewReady = false;
        if (null != apiBridge) {
            apiBridge.active = false;
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        // The WebView and bridge are paused before super.onPause and resumed in onResume in the
        // same order; both steps are skipped for parts not yet created.
        if (webViewReady) {
            webView.onPause();
        }
        if (null != apiBridge) {
            apiBridge.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (webViewReady) {
            webView.onResume();
        }
        if (null != apiBridge) {
            apiBridge.resume();
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The arguments-derived values are always saved, so onCreate can rebuild the fragment even
        // when the view was gone at save time.
        outState.putString(BUNDLE_KEY_LOAD_URL, initialUrl);
        outState.putString(BUNDLE_KEY_WEBVIEW_CLOSED_URL, closedUrl);
        outState.putParcelable(BUNDLE_KEY_WEBVIEW_OPTION, webViewOption);
        if (webViewReady) {
            // saveState stores the back and forward history that onCreateView restores when the
            // content cache is still valid.
            webView.saveState(outState);
            String webViewUrl = webView.getUrl();
            if (null != webViewUrl) {
                ContentsManager contentsManager = ContentsManager.InstanceHolder.INSTANCE;
                String serverRootUrl = contentsManager.getServerRootUrl();

                if (null != serverRootUrl) {
                    if (webViewUrl.startsWith(serverRootUrl)) {
                        Uri uri = Uri.parse(webViewUrl);
                        Uri.Builder builderUri = uri.buildUpon();
                        builderUri.scheme(null);
                        builderUri.authority(null);
                        uri = builderUri.build();
                        webViewUrl = uri.toString();
                    }
                }
                outState.putString("webview_url", webViewUrl);
            }
            // The port is saved so onCreate() can ask for the same server again on restore.
            outState.putInt("server_port", serverPort);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Setup needs the WebView from onCreateView; without it, or without a context, the WebView
        // is left unconfigured.
        if (null == webView) return;

        Context context = getContext();
        if (null == context) return;

        // The bridge object becomes visible to page JavaScript under the name "Bridge".
        webView.addJavascriptInterface(apiBridge, "Bridge");

        ContentsWebChromeClient23 contentsWebChromeClient;
        contentsWebChromeClient = new ContentsWebChromeClient23(context, apiBridge);

        ContentsWebViewClient23 contentsWebViewClient;
        // The newest WebView client class the API level supports is chosen: API 27 and up, 26, 24,
        // or else the 23 base class that all of them extend.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            contentsWebViewClient = new ContentsWebViewClient27(context, apiBridge);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            contentsWebViewClient = new ContentsWebViewClient26(context, apiBridge);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            contentsWebViewClient = new ContentsWebViewClient24(context, apiBridge);
        } else {
            contentsWebViewClient = new ContentsWebViewClient23(context, apiBridge);
        }
        webView.setWebViewClient(contentsWebViewClient);
        webView.setWebChromeClient(contentsWebChromeClient);

        // Configure WebView settings
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // setDatabaseEnabled is called only below API 35.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            webSettings.setDatabaseEnabled(true);
        }
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setGeolocationEnabled(true);
        webSettings.setSupportMultipleWindows(true);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs after onViewCreated has installed the clients, so the first load goes through them.
        // A page moved to a new port loads redirectUrl; otherwise loadUrl runs only when
        // restoreState left the WebView with no page.
        if (null != redirectUrl) {
            webView.loadUrl(redirectUrl);
        } else {
            if (null == webView.getUrl()) {
                loadUrl(initialUrl);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Context context = getContext();
        if (null != context) {
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current
            // battery state soon after registering and the page hears a battery event on each
            // start.
            IntentFilter batteryFilter = new IntentFilter();
            batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            batteryFilter.addAction(Intent.ACTION_BATTERY_LOW);
            batteryFilter.addAction(Intent.ACTION_BATTERY_OKAY);
            batteryFilter.addAction(Intent.ACTION_POWER_CONNECTED);
            batteryFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            batteryFilter.addAction(Intent.ACTION_POWER_USAGE_SUMMARY);

            int receiverFlags = ContextCompat.RECEIVER_NOT_EXPORTED;
            // With receiverFlags set to RECEIVER_NOT_EXPORTED alone, exactly one flag is present
            // and neither check throws.
            if ((receiverFlags & ContextCompat.RECEIVER_EXPORTED) == 0 && (receiverFlags & ContextCompat.RECEIVER_NOT_EXPORTED) == 0) {
                throw new IllegalArgumentException("One of either RECEIVER_EXPORTED or RECEIVER_NOT_EXPORTED is required");
            }
            if ((receiverFlags & ContextCompat.RECEIVER_EXPORTED) != 0 && (receiverFlags & ContextCompat.RECEIVER_NOT_EXPORTED) != 0) {
                throw new IllegalArgumentException("Cannot specify both RECEIVER_EXPORTED and RECEIVER_NOT_EXPORTED");
            }
            // The receiver is registered not-exported.
            ContextCompat.registerReceiver(context, batteryReceiver, batteryFilter, receiverFlags);
        }

        // Screenshot detection runs only while hosted by a BaseActivity, and stops in onStop() under
        // the same condition.
        if (null != getBaseActivity()) {
            // The plugin is looked up by name, and detection starts only when it implements
            // IScreenshotDetectorPlugin.
            IPluginBase pluginBase = PluginManager.getInstance().getPlugin("screenshot_detector");
            if (pluginBase instanceof IScreenshotDetectorPlugin plugin) {
                plugin.startDetection();
            }
        }

        // ------------------------------------------------------------
        BaseActivity baseActivity = getBaseActivity();
        if (null == baseActivity) return;

        // The two state observers are added here and removed in onStop() with the same instances, so
        // the pair must stay matched.
        baseActivity.keyboardVisible.observe(baseActivity, keyboardListener);
        baseActivity.connectivityState.observe(baseActivity, connectivityListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        Context context = getContext();
        if (null != context) {
            // Mirrors the registration in onStart(); unregisterReceiver throws IllegalArgumentException
            // if the receiver was never registered.
            context.unregisterReceiver(batteryReceiver);
        }
        if (null != getBaseActivity()) {
            IPluginBase pluginBase = PluginManager.getInstance().getPlugin("screenshot_detector");
            if (pluginBase instanceof IScreenshotDetectorPlugin plugin) {
                plugin.stopDetection();
            }
        }

        // ------------------------------------------------------------
        BaseActivity baseActivity = getBaseActivity();
        if (null == baseActivity) return;

        // Removes the same listener instances that onStart added.
        baseActivity.keyboardVisible.removeObserver(keyboardListener);
        baseActivity.connectivityState.removeObserver(connectivityListener);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Builds a root ConstraintLayout with the WebView between optional toolbars, a top
        // container and a bottom bar view, plus an overlay matching the WebView's bounds. It also
        // restores history when possible, creates the bridge and installs the insets listener.
        Context context = getContext();
        if (null == context) return null;
        ConstraintLayout rootLayout = new ConstraintLayout(context);
        rootLayout.setId(View.generateViewId());
        ConstraintSet cs = new ConstraintSet();
        cs.clone(rootLayout);
        cs.connect(rootLayout.getId(), START, PARENT_ID, START);
        cs.connect(rootLayout.getId(), END, PARENT_ID, END);
        cs.connect(rootLayout.getId(), TOP, PARENT_ID, TOP);
        cs.connect(rootLayout.getId(), BOTTOM, PARENT_ID, BOTTOM);

        // ------------------------------------------------------------
        // webView
        WebView webView = new WebView(context);
        // History is restored only when the content cache is still valid; otherwise a fresh
        // WebView starts with no URL and onViewStateRestored loads initialUrl.
        if (null != savedInstanceState) {
            // 状態の復元 : プロセス終了時の対応
            ContentsManager contentsManager = ContentsManager.InstanceHolder.INSTANCE;
            if (contentsManager.isCacheValid(context)) {
                webView.restoreState(savedInstanceState);

                String redirectUrl, url = webView.getUrl();
                if (null != url) {
                    Uri uri = Uri.parse(url);
                    if (null != uri) {
                        String scheme = uri.getScheme();
                        String host = uri.getHost();
                        int port = uri.getPort();
                        if ("http".equalsIgnoreCase(scheme) && "localhost".equalsIgnoreCase(host)) {
                            // The restored page is on the local server, so that server is reused
                            // or restarted on the saved port. If the port comes back different,
                            // the restored WebView is destroyed and a fresh one created, dropping
                            // its history. The same URL on the new port is then stored in
                            // redirectUrl for onViewStateRestored() to load. A result of zero or less leaves
                            // serverPort untouched.
                            int nextServerPort = contentsManager.reuseOrStartServer(context, port);
                            if (0 < nextServerPort) {
                                if (port != nextServerPort) {
                                    webView.destroy();

                                    webView = new WebView(context);
                                    uri = uri.buildUpon().encodedAuthority(host + ":" + nextServerPort).build();
                                    redirectUrl = uri.toString();
                                    this.redirectUrl = redirectUrl;
                                }
                                serverPort = nextServerPort;
                            }
                        }
                    }
                }
            }
        }
        // webViewReady turns true here, before the toolbars are built, so their buttons can use
        // the WebView from the start.
        this.webView = webView;
        webViewReady = true;
        // Captured before loadUrl changes the agent, so it is the WebView's own default.
        baseUserAgent = webView.getSettings().getUserAgentString();

        webView.setId(View.generateViewId());
        rootLayout.addView(webView);
        // The bridge must exist before createToolBar, which subscribes views to its title and URL
        // LiveData.
        apiBridge = new ApiBridge(this, webView);

        // ------------------------------------------------------------
        // topToolBar, bottomToolBar
        topToolBar = null;
        bottomToolBar = null;

        // topContainer sits at the top edge; the top toolbar and the WebView hang below it.
        topContainer = new ConstraintLayout(context);
        topContainer.setId(View.generateViewId());
        rootLayout.addView(topContainer);
        cs.connect(topContainer.getId(), START, PARENT_ID, START);
        cs.connect(topContainer.getId(), END, PARENT_ID, END);
        cs.connect(topContainer.getId(), TOP, PARENT_ID, TOP);

        // bottomSpacer gets only horizontal constraints here; onApplyWindowInsets sets its bottom
        // margin from the keyboard inset.
        bottomSpacer = new ConstraintLayout(context);
        bottomSpacer.setId(View.generateViewId());
        rootLayout.addView(bottomSpacer);
        cs.connect(bottomSpacer.getId(), START, PARENT_ID, START);
        cs.connect(bottomSpacer.getId(), END, PARENT_ID, END);

        // bottomBarView is pinned to the bottom edge; the bottom toolbar and the WebView sit above
        // it.
        bottomBarView = new ConstraintLayout(context);
        bottomBarView.setId(View.generateViewId());
        rootLayout.addView(bottomBarView);
        cs.connect(bottomBarView.getId(), START, PARENT_ID, START);
        cs.connect(bottomBarView.getId(), END, PARENT_ID, END);
        cs.connect(bottomBarView.getId(), BOTTOM, PARENT_ID, BOTTOM);

        // A toolbar is added only when its option is present and createToolBar returns a layout,
        // and that call may throw for a chain with fewer than two buttons.
        if (null != webViewOption) {
            if (null != webViewOption.topToolBar) {  // TOP
                ContentsWebViewToolBar toolBar = webViewOption.topToolBar;
                topToolBar = createToolBar(context, toolBar);
                if (null != topToolBar) {
                    rootLayout.addView(topToolBar);
                    cs.constrainHeight(topToolBar.getId(), ConstraintSet.WRAP_CONTENT);
                    cs.connect(topToolBar.getId(), START, PARENT_ID, START);
                    cs.connect(topToolBar.getId(), END, PARENT_ID, END);
                    if (null != topContainer) {
                        cs.connect(topToolBar.getId(), TOP, topContainer.getId(), BOTTOM);
                    } else {
                        cs.connect(topToolBar.getId(), TOP, PARENT_ID, TOP);
                    }
                }
            }
            if (null != webViewOption.bottomToolBar) {  // BOTTOM
                ContentsWebViewToolBar toolBar = webViewOption.bottomToolBar;
                bottomToolBar = createToolBar(context, toolBar);
                if (null != bottomToolBar) {
                    rootLayout.addView(bottomToolBar);
                    cs.constrainHeight(bottomToolBar.getId(), ConstraintSet.WRAP_CONTENT);
                    cs.connect(bottomToolBar.getId(), START, PARENT_ID, START);
                    cs.connect(bottomToolBar.getId(), END, PARENT_ID, END);
                    if (null != bottomBarView) {
                        cs.connect(bottomToolBar.getId(), BOTTOM, bottomBarView.getId(), TOP);
                    } else {
                        cs.connect(bottomToolBar.getId(), BOTTOM, PARENT_ID, BOTTOM);
                    }
                }
            }
        }
        // The WebView fills the space between the innermost views above and below it: the top
        // toolbar or topContainer, and the bottom toolbar or bottomBarView.
        if (null != topToolBar && null != bottomToolBar) {
            cs.connect(webView.getId(), TOP,    topToolBar.getId(), BOTTOM);
            cs.connect(webView.getId(), BOTTOM, bottomToolBar.getId(), TOP);
        } else if (null != topToolBar){
            cs.connect(webView.getId(), TOP,    topToolBar.getId(), BOTTOM);
            if (null != bottomBarView) {
                cs.connect(webView.getId(), BOTTOM, bottomBarView.getId(), TOP);
            } else {
                cs.connect(webView.getId(), BOTTOM, PARENT_ID, BOTTOM);
            }
        } else if (null != bottomToolBar) {
            if (null != topContainer) {
                cs.connect(webView.getId(), TOP, topContainer.getId(), BOTTOM);
            } else {
                cs.connect(webView.getId(), TOP,    PARENT_ID, TOP);
            }
            cs.connect(webView.getId(), BOTTOM, bottomToolBar.getId(), TOP);
        } else {
            if (null != topContainer) {
                cs.connect(webView.getId(), TOP, topContainer.getId(), BOTTOM);
            } else {
                cs.connect(webView.getId(), TOP,    PARENT_ID, TOP);
            }
            if (null != bottomBarView) {
                cs.connect(webView.getId(), BOTTOM, bottomBarView.getId(), TOP);
            } else {
                cs.connect(webView.getId(), BOTTOM, PARENT_ID, BOTTOM);
            }
        }
        cs.connect(webView.getId(), START,  PARENT_ID, START);
        cs.connect(webView.getId(), END,    PARENT_ID, END);

        // Added after the WebView and constrained to its four edges, so it covers exactly the
        // WebView area and is drawn above it.
        webViewContainer = new RelativeLayout(context);
        webViewContainer.setId(View.generateViewId());
        rootLayout.addView(webViewContainer);
        cs.connect(webViewContainer.getId(), TOP, webView.getId(), TOP);
        cs.connect(webViewContainer.getId(), BOTTOM, webView.getId(), BOTTOM);
        cs.connect(webViewContainer.getId(), START, webView.getId(), START);
        cs.connect(webViewContainer.getId(), END, webView.getId(), END);

        // All root constraints are applied in one step once every child has been added.
        cs.applyTo(rootLayout);
        // The insets listener is attached to the root, so onApplyWindowInsets receives the root
        // view and adjusts bottomSpacer.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, this);
        return rootLayout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only portrait and landscape send an orientationchanged event with that name; any other
        // orientation value sends nothing.
        switch (newConfig.orientation) {
        case Configuration.ORIENTATION_PORTRAIT:
            if (null != apiBridge) {
                Map<String, Object> param = new HashMap<>();
                param.put("orientation", "portrait");
                apiBridge.sendEvent("orientationchanged", param);
            }
            break;
        case Configuration.ORIENTATION_LANDSCAPE:
            if (null != apiBridge) {
                Map<String, Object> param = new HashMap<>();
                param.put("orientation", "landscape");
                apiBridge.sendEvent("orientationchanged", param);
            }
            break;
        }
    }

    // ------------------------------------------------------------------------------------------------------------------------
    private static final String BUNDLE_KEY_LOAD_URL = "BUNDLE_KEY_LOAD_URL";
    /**
     * Bundle keys shared by the arguments and saved state, so onCreate reads both with the same
     * names.
     */
    private static final String BUNDLE_KEY_WEBVIEW_CLOSED_URL = "BUNDLE_KEY_WEBVIEW_CLOSED_URL";
    private static final String BUNDLE_KEY_WEBVIEW_OPTION = "BUNDLE_KEY_WEBVIEW_OPTION";

    // constraint anchors
    private static final int PARENT_ID = 0;
    /**
     * These anchors have the same values as the ConstraintSet side constants and PARENT_ID, so
     * they can be passed straight to connect and setMargin.
     */
    private static final int LEFT = 1;
    private static final int RIGHT = 2;
    private static final int TOP = 3;
    private static final int BOTTOM = 4;
    private static final int START = 6;
    private static final int END = 7;
}
