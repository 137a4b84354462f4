/*
 * Registers named API and plugin specs into the static maps ApiManager.specs and
 * PluginManager.specs. The registration runs once, in the static initializer, when the JVM
 * initializes the class, which happens before any instance exists. Each spec is built from an
 * implementing class and a string name and is stored under spec.name. Because this is a map put, a
 * later entry with the same name would replace an earlier one.
 */
package jp.co.syroto.app.eakramen;

import java.util.List;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.api.ApiClassSpec;
import jp.co.gallarix.hybridapp.appbase.api.ApiManager;
import jp.co.gallarix.hybridapp.appbase.api.barcode.Barcode;
import jp.co.gallarix.hybridapp.appbase.api.firebase_messaging.FirebaseMessaging;
import jp.co.gallarix.hybridapp.appbase.api.geolocation.Geolocation;
import jp.co.gallarix.hybridapp.appbase.api.image.Image;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginClassSpec;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase.FirebasePlugin;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.FirebaseMessagingPlugin;
import jp.co.gallarix.hybridapp.appbase.plugin.google_play_services.GooglePlayServicesPluginImpl;
import jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity.NetworkConnectivityPluginImpl;
import jp.co.gallarix.hybridapp.appbase.plugin.notification.NotificationPluginImpl;
import jp.co.gallarix.hybridapp.appbase.plugin.vibrator.VibratorPluginImpl;

public final class AppApplication extends BaseApplication {

  static {
    {
      // One variable is reused across the nested blocks, and each block builds its spec and
      // registers it immediately.
      ApiClassSpec spec;
      {
        spec = new ApiClassSpec.Builder(Barcode.class, "barcode").build();
        ApiManager.specs.put(spec.name, spec);
      }
      {
        spec = new ApiClassSpec.Builder(FirebaseMessaging.class, "firebasemessaging").build();
        ApiManager.specs.put(spec.name, spec);
      }
      {
        spec = new ApiClassSpec.Builder(Geolocation.class, "geolocation").build();
        ApiManager.specs.put(spec.name, spec);
      }
      {
        // reads Image's static list before its spec is registered
        List mimeTypes = Image.JPEG_MIME_TYPES;
        // Because the field read above is a static, non-constant field, reading it forces Image's
        // static initialization, so that has finished before the builder receives the class.
        spec = new ApiClassSpec.Builder(Image.class, "image").build();
        ApiManager.specs.put(spec.name, spec);
      }
    }

    {
      // Plugins follow the same build-then-put pattern, but they go into PluginManager's map.
      PluginClassSpec spec;
      {
        spec =
            new PluginClassSpec.Builder(NetworkConnectivityPluginImpl.class, "network_connectivity")
                .build();
        PluginManager.specs.put(spec.name, spec);
      }
      {
        spec = new PluginClassSpec.Builder(NotificationPluginImpl.class, "notification").build();
        PluginManager.specs.put(spec.name, spec);
      }
      {
        spec = new PluginClassSpec.Builder(VibratorPluginImpl.class, "vibrator").build();
        PluginManager.specs.put(spec.name, spec);
      }
      {
        spec =
            new PluginClassSpec.Builder(GooglePlayServicesPluginImpl.class, "google_play_services")
                .build();
        PluginManager.specs.put(spec.name, spec);
      }
      {
        spec = new PluginClassSpec.Builder(FirebasePlugin.class, "firebase").build();
        PluginManager.specs.put(spec.name, spec);
      }
      {
        spec = new PluginClassSpec.Builder(FirebaseMessagingPlugin.class, "firebase_messaging").build();
        PluginManager.specs.put(spec.name, spec);
      }
    }
  }
}
