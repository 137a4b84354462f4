/*
 * Starts the default FirebaseApp from the application as soon as it is created, so Firebase
 * services used later, such as Cloud Messaging and its token callbacks, find it ready.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.firebase;

import android.app.Application;

import androidx.annotation.NonNull;

import com.google.firebase.FirebaseApp;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

/**
 * Starts the default FirebaseApp with the Firebase settings in the app's resources
 * (google_app_id, gcm_defaultSenderId, project_id, ...); Firebase Cloud Messaging runs on it.
 */
public final class FirebasePlugin implements IPluginBase {
    @Override
    public void onApplicationCreate(@NonNull final Application application) {
        FirebaseApp.initializeApp(application);
    }
}
