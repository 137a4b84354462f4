package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (FCM is a push service that cannot be
 * reached from here). There is one per default FirebaseApp (the served firebase-common); it keeps,
 * per install, in the app's SharedPreferences "com.google.firebase.messaging": the registration
 * token (made by the first getToken after install or deleteToken, and handed as a new token to the
 * messaging service the app's manifest declares for com.google.firebase.MESSAGING_EVENT), the
 * subscribed topics and the two settings. Token and topic work runs on a worker thread, as FCM's
 * does, and answers as Tasks.
 */
public final class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private final FirebaseApp app;
    private final Context context;
    private final SharedPreferences store;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private FirebaseMessaging(final FirebaseApp app) {
        this.app = app;
        this.context = app.getApplicationContext();
        this.store = this.context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseMessaging getInstance() {
        final FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseMessaging(app);
        }
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.call(this.worker, () -> {
            String token = this.store.getString("token", null);
            if (token == null) {
                // A random UUID made on the phone, where FCM gets its token from its servers.
                token = UUID.randomUUID().toString();
                this.store.edit().putString("token", token).commit();
                final ResolveInfo service = this.context.getPackageManager().resolveService(
                    new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(this.context.getPackageName()), 0);
                if (service != null) {
                    this.context.startService(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                        .setClassName(this.context, service.serviceInfo.name).putExtra("token", token));
                }
            }
            return token;
        });
    }

    public Task<Void> deleteToken() {
        return Tasks.call(this.worker, () -> {
            this.store.edit().remove("token").commit();
            return null;
        });
    }

    public boolean isAutoInitEnabled() {
        // Defaults to true without reading the manifest's auto-init meta-data, which FCM consults.
        return this.store.getBoolean("auto_init", true);
    }

    public void setAutoInitEnabled(final boolean enable) {
        this.store.edit().putBoolean("auto_init", enable).apply();
    }

    public boolean deliveryMetricsExportToBigQueryEnabled() {
        return this.store.getBoolean("export_to_big_query", false);
    }

    public void setDeliveryMetricsExportToBigQuery(final boolean enable) {
        this.store.edit().putBoolean("export_to_big_query", enable).apply();
    }

    public Task<Void> subscribeToTopic(final String topic) {
        return updateTopics(topic, true);
    }

    public Task<Void> unsubscribeFromTopic(final String topic) {
        return updateTopics(topic, false);
    }

    private Task<Void> updateTopics(final String topic, final boolean subscribe) {
        return Tasks.call(this.worker, () -> {
            if (!topic.matches("[a-zA-Z0-9-_.~%]{1,900}")) {
                throw new IllegalArgumentException("Invalid topic name: " + topic);
            }
            final Set<String> topics = new HashSet<>(this.store.getStringSet("topics", Collections.emptySet()));
            if (subscribe) {
                topics.add(topic);
            } else {
                topics.remove(topic);
            }
            this.store.edit().putStringSet("topics", topics).commit();
            return null;
        });
    }
}
