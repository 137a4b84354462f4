/*
 * Singleton registry of live ApiExecutor instances, keyed first by group and then by callback id,
 * plus a static table of ApiClassSpec entries by API name. A group has to be created with
 * ensureGroup before getOrCreateExecutor will cache executors in it. getOrCreateExecutor returns
 * the cached executor for a callback id or builds one through ApiCreator, and falls back to
 * DisabledApi for an unknown name. findExecutor reads the cache, and destroyExecutors tears a
 * whole group down. All access to the nested maps happens while holding the lock on executors.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Manager class that keeps ApiExecutor instances per group.
 * Used as a singleton.
 */
public class ApiManager {
    /**
     * Static and shared by every instance. It is a plain HashMap with no locking of its own.
     */
    public final static HashMap<String, ApiClassSpec> specs = new HashMap<>();
    @NonNull
    public final Map executors;
    @Nullable
    public WeakReference bridgeRef;
    /**
     * Set by BaseApplication.onCreate while no application is held; onTerminate resets it.
     */
    @Nullable
    public WeakReference application;


    /**
     * Holder idiom: the instance is created on the first getInstance() call.
     */
    public static final class InstanceHolder {
        public static final ApiManager instance = new ApiManager();
    }

    public ApiManager() {
        this.executors = Collections.synchronizedMap(new HashMap());
    }

    public static ApiManager getInstance() {
        return ApiManager.InstanceHolder.instance;
    }

    /**
     * If the group exists but has no entry for callbackId, a new executor is built from the named
     * spec. If ensureGroup was never called for "g", the executor is created and returned but not
     * stored, so findExecutor("g", id) returns null and every call creates a fresh one. A null
     * return means instantiation failed.
     */
    @Nullable
    public final ApiExecutor getOrCreateExecutor(@NonNull final Context context,
                                    @NonNull final ApiBridge bridge,
                                    @NonNull final String group,
                                    @NonNull final String name,
                                    @NonNull final String callbackId,
                                    @NonNull final JSONArray args) {
        synchronized (this.executors) {
            final Map map;
            if ((map = (Map)this.executors.get(group)) != null && map.containsKey(callbackId)) {
                return (ApiExecutor)map.get(callbackId);
            }
        }

        ApiClassSpec spec = specs.get(name);
        if (spec == null) {
            // An unregistered name still gets an executor, built from DisabledApi.
            spec = new ApiClassSpec.Builder(DisabledApi.class, name)
                .build();
        }

        final ApiCreator creator
            = new ApiCreator(context, bridge, group, callbackId, args, spec);
        creator.instantiate();
        final ApiExecutor executor;
        if ((executor = creator.executor) != null) {
            synchronized (this.executors) {
                final Map map;
                if ((map = (Map)this.executors.get(group)) != null) {
                    map.put(callbackId, executor);
                }
            }
        }
        return executor;
    }

    /**
     * Calls destroy() on every executor in the group and then drops the group. After that, new
     * executors for the group are not cached until ensureGroup runs again.
     */
    public final void destroyExecutors(@NonNull final String group) {
        synchronized (this.executors) {
            final Map map;
            if ((map = (Map)this.executors.get(group)) != null) {
                for (final Object value : map.values()) {
                    final ApiExecutor executor = (ApiExecutor)value;
                    executor.destroy();
                }
                this.executors.remove(group);
            }
        }
    }

    @Nullable
    public final ApiExecutor findExecutor(@NonNull final String group, @NonNull final String callbackId) {
        ApiExecutor executor = null;
        synchronized (this.executors) {
            final Map map;
            if ((map = (Map) this.executors.get(group)) != null) {
                executor = (ApiExecutor) map.get(callbackId);
            }
        }
        return executor;
    }

    /**
     * Idempotent: an existing group and its executors are left as they are.
     */
    public final void ensureGroup(@NonNull final String group) {
        synchronized (this.executors) {
            if (!this.executors.containsKey(group)) {
                this.executors.put(group, new HashMap());
            }
        }
    }

    public final void inspectExecutors() {
        synchronized (this.executors) {
            for (final Object groupExecutors : this.executors.values()) {
                final Map map = (Map) groupExecutors;
                for (final Object value : map.values()) {
                    final ApiExecutor executor = (ApiExecutor) value;
                    executor.getClass();
                }
            }
        }
    }
}
