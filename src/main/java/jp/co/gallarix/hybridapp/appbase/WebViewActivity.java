package jp.co.gallarix.hybridapp.appbase;

/**
 * The in-app web view screen the launcher API opens (action.VIEW_LAUNCHER, the URL as data and
 * "webview_options" as extra); every behaviour comes from BaseActivity.
 */
public final class WebViewActivity extends BaseActivity {}
