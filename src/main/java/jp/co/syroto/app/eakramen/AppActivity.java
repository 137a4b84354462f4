package jp.co.syroto.app.eakramen;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;

/**
 * Uses BaseActivity's behavior unchanged and declares no members.
 */
public final class AppActivity extends BaseActivity {}
