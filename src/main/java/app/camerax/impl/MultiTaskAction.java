/*
 * Collects several camera, GL rendering, event-store and component-loading callbacks into one
 * class, where the int kind picks a branch and primary and secondary hold the two captured
 * operands that the branch casts to its expected types. The methods apply(Object), onEvent,
 * attach, run and load switch on kind. The methods onSnapshot, apply(Outcome), onResult and
 * queryEvents ignore kind and cast the same way every time. Each attach branch hands a Request to
 * scheduled or registered work and returns a string label for the pending operation. queryEvents
 * reads an event batch across priorities from SQLite and merges each event's metadata rows into
 * it.
 */
package app.camerax.impl;

import adapter.Callback;
import adapter.Request;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.SystemClock;
import android.os.Trace;
import android.view.Surface;

import app.messaging.AppInfo;

import async.Completer;
import async.Outcome;
import async.Transformer;

import callbacks.ResultForwarder;

import camera.CaptureSessionHandle;
import camera.DeferrableSurface;
import camera.StateEvent;
import camera.StateListener;
import camera.SurfaceClosedException;

import checks.NullChecks;

import com.google.firebase.FirebaseCommonRegistrar;

import app.compat.ContentHolder;
import components.Tracer;

import control.CameraFocusControl;
import control.CaptureHandle;
import control.CaptureSessionImpl;
import control.PayloadBuilder;

import datatransport.cct.CameraXConfig;
import datatransport.cct.CloseableSession;
import datatransport.cct.ConfigSnapshot;
import datatransport.cct.ConfigSource;
import datatransport.cct.EventBuilder;
import datatransport.cct.FocusRequest;
import datatransport.cct.FrameListener;
import datatransport.cct.FunctionAdapter;
import datatransport.cct.InitTask;
import datatransport.cct.Logger;
import datatransport.cct.ProcessorCallback;
import datatransport.cct.SurfaceRequest;
import datatransport.cct.UseCaseState;

import effects.RendererHolder;

import events.EventContext;

import executors.ManagedExecutor;
import executors.SerialExecutor;

import font.ExecutorProvider;

import functions.ProviderFunction;

import futures.CallbackRunnable;
import futures.FutureChain;
import futures.FutureResult;
import futures.FutureUtils;
import futures.TaskRunner;

import hooks.JsResultCallback;
import hooks.ZoomCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import maps.ResourceMap;

import opengl.GlChecks;
import opengl.ImageFormat;

import preview.CaptureResultCallback;
import preview.TextureViewImpl;
import preview.ZoomControl;

import processing.GlRenderer;
import processing.Pipeline;

import provider.CameraProviderHolder;

import reasons.EventReason;

import registry.ComponentContainer;
import registry.IntentHandler;
import registry.ResourceStore;

import results.PendingResult;

import scheduling.ErrorCallback;
import scheduling.EventCleaner;

import state.UseCaseStateHolder;

import store.EventMetadata;
import store.EventQueryConfig;
import store.EventRecord;
import store.EventStore;
import store.RowProcessor;

import sync.ResultSink;

import jp.co.gallarix.hybridapp.appbase.api.launcher.ActivityStartTask;

import transport.Priority;

/**
 * Shared callback implementation; {@code kind} selects which of the wrapped
 * actions runs, with {@code primary} and {@code secondary} as its operands.
 */
public final class MultiTaskAction implements Callback,
        StateListener,
        FrameListener,
        ResultSink,
        RowProcessor,
        Completer,
        Transformer,
        Tracer,
        TaskRunner {

    /**
     * Branch selector; any value without an explicit case in a method runs that method's default
     * branch, so the operands must match the default branch's casts or a ClassCastException
     * follows when the method runs.
     */
    public final int kind;

    /**
     * First captured operand; its type depends on kind and on which method is invoked, and is
     * checked only by the cast inside that branch.
     */
    public final Object primary;

    /**
     * Second captured operand, cast per branch just like primary.
     */
    public final Object secondary;


    /**
     * The caller must pair kind with operands of the types its branch casts to, because nothing is
     * validated here.
     */
    public MultiTaskAction(int kind, Object primary, Object secondary) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
    }


    @Override
    public PendingResult apply(Object in) {
        // Case 18 closes a capture handle and a session, while every other kind validates the
        // surfaces resolved for a capture session.
        switch (kind) {
            case 18:
                CaptureHandle original = (CaptureHandle)primary;
                DeferrableSurface closeable = (CloseableSession)secondary;

                Void view = (Void)in;

                // The handle is closed before the session, and the handle's close future is
                // returned so the caller chains on the handle's completion rather than the
                // session's.
                original.close();

                closeable.close();

                return original.closeFuture();
            default:
                CaptureSessionImpl captureSession = (CaptureSessionImpl)primary;
                ArrayList<DeferrableSurface> deferrableSurfaces = (ArrayList<DeferrableSurface>)secondary;

                // The code relies on this list being parallel to deferrableSurfaces, because the
                // index of a null entry is used to pick the DeferrableSurface reported as closed.
                List<Surface> surfaces = (List<Surface>)in;

                Logger.debug("SyncCaptureSessionBase", "[" + captureSession + "] getSurface done with results: " + surfaces);

                FutureResult result;
                // An empty list fails immediately, and both failure paths return FutureResult(1,
                // exception) rather than throwing.
                if (surfaces.isEmpty()) {
                    IllegalArgumentException exception = new IllegalArgumentException("Unable to open capture session without surfaces");

                    result = new FutureResult(1, exception);
                }
                else if (surfaces.contains(null)) {
                    // indexOf finds only the first null, so for [s0, null, null] the index is 1
                    // and just deferrableSurfaces.get(1) is reported, even though two surfaces are
                    // null.
                    int index = surfaces.indexOf(null);

                    SurfaceClosedException exception = new SurfaceClosedException("Surface closed", deferrableSurfaces.get(
                            index));

                    result = new FutureResult(1, exception);
                }
                else {
                    // Only a non-empty list with no null entries succeeds, and it is passed on
                    // unchanged as a completed future.
                    result = FutureUtils.completed(surfaces);
                }
                return result;
        }
    }


    @Override
    public void onSnapshot(ConfigSnapshot config2) {
        // This method does not look at kind and always treats the operands as a Pipeline and a
        // SurfaceRequest.
        Pipeline params = (Pipeline)primary;
        SurfaceRequest request = (SurfaceRequest)secondary;

        ImageFormat effectiveFormat;
        // YUV is chosen only when both hold, so a YUV target with yuvCapable false falls back to
        // DEFAULT.
        if (request.target.isYuv() && config2.yuvCapable) {
            effectiveFormat = ImageFormat.YUV;
        }
        else {
            effectiveFormat = ImageFormat.DEFAULT;
        }

        GlRenderer provider = params.renderer;
        // The renderer must already be initialized and this call must be on its GL thread before
        // any renderer state is touched.
        GlChecks.checkInitialized(provider.initialized, true);
        GlChecks.checkThread(provider.glThread);

        // The current program is re-activated only when the format actually changes, so repeated
        // snapshots with the same format do no GL work.
        if (provider.inputFormat != effectiveFormat) {
            provider.inputFormat = effectiveFormat;
            provider.activateProgram(provider.currentProgram);
        }

    }


    @Override
    public void onEvent(StateEvent index) {
        // Both branches forward the captured holder, not the incoming event, to the captured
        // listener, so the argument is ignored.
        switch (kind) {
            case 2:
                UseCaseState holder = (UseCaseState)primary;
                StateListener cb = (StateListener)secondary;

                // getClass() serves as a null check: a null holder throws NullPointerException
                // before the listener is called.
                holder.getClass();

                cb.onEvent(holder);
                break;
            default:
                UseCaseStateHolder state = (UseCaseStateHolder)primary;
                StateListener listener = (StateListener)secondary;

                // Same null check as above, applied to the state holder.
                state.getClass();

                listener.onEvent(state);
                break;
        }
    }

    @Override
    public Object attach(Request request) {
        // Every branch wires the request into asynchronous or registered work and returns a
        // descriptive label instead of a result.
        switch (kind) {
            case 1: {
                CameraXConfig cameraX = (CameraXConfig)primary;
                Context context = (Context)secondary;

                Executor executor = cameraX.executor;
                // The timestamp is taken before the task is queued and travels with it into
                // InitTask, together with the request that InitTask receives.
                long elapsedRealtime = SystemClock.elapsedRealtime();

                executor.execute(new InitTask(cameraX, context, executor, 1, request, elapsedRealtime));

                return "CameraX initInternal";
            }
            case 3: {
                SurfaceRequest surfaceRequest = (SurfaceRequest)primary;
                AtomicReference<Request> requestRef = (AtomicReference<Request>)secondary;

                // Case 3 only parks the request in the shared reference, so whoever holds that
                // reference decides when and how it completes.
                requestRef.set(request);

                return "SurfaceRequest-surface-recreation(" + surfaceRequest.hashCode() + ")";
            }
            case 5: {
                Pipeline pipeline = (Pipeline)primary;
                ConfigSource initState = (ConfigSource)secondary;

                Map<String, Object> initializerMap = Collections.EMPTY_MAP;

                // The ActivityStartTask receives the request and runs on the pipeline, and
                // ErrorCallback(1) is supplied as the submission's error path.
                pipeline.submit(new ActivityStartTask(pipeline, initState, request), new ErrorCallback(1));

                return "Init GlRenderer";
            }
            case 7: {
                RendererHolder holder = (RendererHolder)primary;
                ConfigSource initState = (ConfigSource)secondary;

                Map<String, Object> initializerMap = Collections.EMPTY_MAP;

                // Same as case 5, but submitted to a RendererHolder instead of a Pipeline.
                holder.submit(new ActivityStartTask(holder, initState, request), new ErrorCallback(1));

                return "Init GlRenderer";
            }
            case 8: {
                CameraProviderHolder providerHolder = (CameraProviderHolder)primary;
                CameraXConfig cameraX = (CameraXConfig)secondary;

                // The checkNotNull label is "this$0" as passed here.
                NullChecks.checkNotNull(providerHolder, "this$0");

                // The chain is built under the holder's lock: it starts from a null result, runs
                // the provider function on the shared executor, and a listener then passes the
                // chain's outcome to the request through ProcessorCallback.
                synchronized (providerHolder.lock) {
                    FutureChain initialChain = FutureChain.from(FutureResult.NULL_RESULT);
                    ProviderFunction function = new ProviderFunction(2, cameraX);
                    FunctionAdapter adapter = new FunctionAdapter(10, function);
                    ManagedExecutor executor = ExecutorProvider.executor();

                    FutureChain initChain = FutureUtils.chain(initialChain, adapter, executor);

                    ProcessorCallback callback = new ProcessorCallback(20, request, cameraX);
                    ManagedExecutor callbackExecutor = ExecutorProvider.executor();

                    initChain.addListener(new CallbackRunnable(0, initChain, callback), callbackExecutor);
                }

                return "ProcessCameraProvider-initializeCameraX";
            }
            case 9: {
                CaptureSessionHandle session = (CaptureSessionHandle)primary;
                ArrayList<CaptureResultCallback> callbacks = (ArrayList<CaptureResultCallback>)secondary;

                // The callback is kept in the shared list so the caller can reach it later, and it
                // is also registered with the session on the shared executor.
                CaptureResultCallback callback = new CaptureResultCallback(request, session);
                callbacks.add(callback);

                session.addCaptureCallback(ExecutorProvider.executor(), callback);

                return "waitForCaptureResult";
            }
            case 10: {
                TextureViewImpl textureView = (TextureViewImpl)primary;
                Surface surface = (Surface)secondary;

                Logger.debug("TextureViewImpl", "Surface set on Preview.");

                // ResultForwarder wraps the request, so the outcome of providing the surface is
                // routed back to whoever awaits this request.
                textureView.surfaceRequest.provideSurface(surface, ExecutorProvider.executor(), new ResultForwarder(3, request));

                return "provideSurface[request=" + textureView.surfaceRequest + " surface=" + surface + "]";
            }
            case 19: {
                CameraFocusControl focusControl = (CameraFocusControl)primary;
                FocusRequest action = (FocusRequest)secondary;

                // The focus work runs on the control's own executor, so this method only schedules
                // it.
                focusControl.executor.execute(new ActivityStartTask(focusControl, request, action, 13));

                return "startFocusAndMetering";
            }
            default: {
                ZoomControl zoomControl = (ZoomControl)primary;
                ZoomCallback zoomState = (ZoomCallback)secondary;

                ((SerialExecutor)zoomControl.executor).execute(new ActivityStartTask(zoomControl, request, zoomState, 14));

                return "setZoomRatio";
            }
        }
    }

    /**
     * This method ignores kind: it removes the named entry and passes the outcome through
     * unchanged.
     */
    @Override
    public Object apply(Outcome result) {
        ResourceStore store = (ResourceStore)primary;
        String name = (String)secondary;

        // The removal happens while holding the store's monitor, so it is serialized with other
        // code that synchronizes on the same store.
        synchronized (store) {
            ResourceMap resourceMap = (ResourceMap)store.entries;

            resourceMap.remove(name);

            return result;
        }
    }

    @Override
    public Object run() {
        // Case 11 deletes stored events by id, and every other kind records dropped-event counts
        // per session.
        switch (kind) {
            case 11:
                EventCleaner cleaner = (EventCleaner)primary;

                Iterable<Long> ids = ((Iterable<Long>)secondary);

                EventStore store = (EventStore)cleaner.store;

                // getClass() throws NullPointerException if the cleaner has no store, before any
                // database work is done.
                store.getClass();

                // An empty id set issues no DELETE at all.
                if (ids.iterator().hasNext()) {
                    String query = "DELETE FROM events WHERE _id in " + EventStore.toIdList(ids);

                    SQLiteDatabase database = store.getDatabase();

                    database.compileStatement(query).execute();
                }
                break;
            default:
                EventCleaner cleaner2 = (EventCleaner)primary;

                Map<String, Integer> invalidObjectEntries = (HashMap<String, Integer>)secondary;

                // Each entry maps a session id to a count, so {"s1"=3} becomes recordDropped(3,
                // INVALID_PAYLOD, "s1").
                for (Map.Entry<String, Integer> entry : invalidObjectEntries.entrySet()) {
                    EventStore store2 = (EventStore)cleaner2.recorder;

                    long count = entry.getValue();

                    String sessionID = entry.getKey();

                    store2.recordDropped(count, EventReason.INVALID_PAYLOD, sessionID);
                }
        }

        // Both branches produce no value and always return null.
        return null;
    }

    /**
     * The outcome is ignored: the stored intent is handed to the handler each time this fires.
     */
    @Override
    public void onResult(Outcome outcome) {
        IntentHandler handler = (IntentHandler)primary;

        handler.handle((Intent)secondary);
    }

    @Override
    public Object load(ComponentContainer container) {
        // Case 16 builds an AppInfo from the version name and a string picked by
        // resultCallback.kind, while other kinds load a component inside a trace section.
        switch (kind) {
            case 16:
                {
                    String versionName = (String)primary;
                    JsResultCallback resultCallback = (JsResultCallback)secondary;

                    Context context = (Context)container.get(Context.class);

                    String applicationContext;

                    // resultCallback.kind 4 yields targetSdkVersion, 5 yields minSdkVersion, 6
                    // yields a device form-factor label, and any other value yields a string
                    // derived from the installer package name. Each yields "" when unknown.
                    switch (resultCallback.kind) {
                        default:
                            PackageManager packageManager = context.getPackageManager();

                            String packageName = context.getPackageName();

                            String installerPackageName = packageManager.getInstallerPackageName(packageName);

                            // No recorded installer means an empty string rather than null.
                            if (installerPackageName != null) {
                                applicationContext = FirebaseCommonRegistrar.a(installerPackageName);
                            }
                            else {
                                applicationContext = "";
                            }
                            break;
                        case 4: {
                                ApplicationInfo info = context.getApplicationInfo();

                                if (info != null) {
                                    applicationContext = String.valueOf(info.targetSdkVersion);
                                } else {
                                    applicationContext = "";
                                }
                            }
                            break;
                        case 5: {
                                ApplicationInfo info = context.getApplicationInfo();

                                // ApplicationInfo.minSdkVersion exists only from API 24, so older
                                // devices get "".
                                if (info == null || Build.VERSION.SDK_INT < 24) {
                                    applicationContext = "";
                                } else {
                                    applicationContext = String.valueOf(info.minSdkVersion);
                                }
                            }
                            break;

                        case 6: {
                                int sdkInt = Build.VERSION.SDK_INT;

                                PackageManager featureManager = context.getPackageManager();

                                // The feature checks run in a fixed order: television, watch,
                                // automotive, embedded, and the first match wins.
                                if (featureManager.hasSystemFeature("android.hardware.type.television")) {
                                    applicationContext = "tv";
                                } else {
                                    PackageManager pm = context.getPackageManager();

                                    if (pm.hasSystemFeature("android.hardware.type.watch")) {
                                        applicationContext = "watch";
                                    } else {
                                        // "auto" is set in advance and kept only when the
                                        // automotive feature is present, otherwise the embedded
                                        // check decides.
                                        applicationContext = "auto";

                                        PackageManager pm2 = context.getPackageManager();

                                        if (!pm2.hasSystemFeature("android.hardware.type.automotive")) {
                                            PackageManager pm3 = context.getPackageManager();

                                            // The embedded feature is checked only on API 26 and
                                            // above, so an older device with none of the earlier
                                            // features gets "".
                                            if (sdkInt < 26 || !pm3.hasSystemFeature("android.hardware.type.embedded")) {
                                                applicationContext = "";
                                            } else {
                                                applicationContext = "embedded";
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                    }

                    // The computed string is paired with the version name.
                    return new AppInfo(versionName, applicationContext);
                }
            default:
                {
                    String name = (String)primary;
                    ContentHolder holder = (ContentHolder)secondary;

                    try {
                        // The finally block ends the section even when load throws, keeping begin
                        // and end calls balanced on this thread.
                        Trace.beginSection(name);

                        return holder.factory.load(container);
                    }
                    finally {
                        Trace.endSection();
                    }
                }
        }
    }

    /**
     * This method ignores kind: obj must be an open SQLiteDatabase, and the result is the event
     * list with any metadata merged in.
     */
    @Override
    public Object queryEvents(Object obj) {
        EventStore store = (EventStore)primary;
        EventContext context = (EventContext)secondary;

        SQLiteDatabase database = (SQLiteDatabase)obj;

        EventQueryConfig config = store.config;
        // Events of the context's own priority are loaded first, taking up to the full batch
        // limit.
        ArrayList<EventRecord> events = store.loadEvents(database, context, config.batchLimit);

        // The remaining room is filled from the other priorities in Priority.values() order. For
        // example, with batchLimit 100 and 70 events loaded, the next priority is asked for 30,
        // and once 100 are held the loop stops.
        for (Priority priority : Priority.values()) {
            if (priority != context.priority) {
                int reservedLimit = config.batchLimit - events.size();
                if (reservedLimit <= 0) {
                    break;
                }

                EventBuilder builder = EventContext.builder();
                builder.setName(context.name);

                if (priority == null) {
                    throw new NullPointerException("Null priority");
                }

                // The context is copied with only the priority swapped, so name and extras stay
                // the same.
                builder.priority = priority;

                builder.extras = context.extras;

                EventContext reservedContext = builder.build();
                ArrayList<EventRecord> reservedEvents = store.loadEvents(database, reservedContext, reservedLimit);
                events.addAll(reservedEvents);
            }
        }

        HashMap<Long, Set<EventMetadata>> metadataById = new HashMap<>();
        // The clause lists ids with commas only between them, e.g. event_id IN (4,7,9), and with
        // no events it becomes event_id IN ().
        StringBuilder idsQuery = new StringBuilder("event_id IN (");

        for (int i = 0; i < events.size(); i++) {
            EventRecord event = events.get(i);
            StringBuilder append = idsQuery.append(event.id);
            if (i < events.size() - 1) {
                append.append(',');
            }
        }

        String queryString = idsQuery.append(')').toString();

        // Metadata for all loaded events comes from one query, not one query per event.
        Cursor cursor = database.query("event_metadata", new String[]{ "event_id", "name", "value" },
                queryString, null, null, null, null);
        // The cursor is closed in finally so an exception while reading rows does not leave it
        // open.
        try {
            while (cursor.moveToNext()) {
                long eventId = cursor.getLong(0);

                // Rows are grouped by event id into a set created the first time that id appears.
                Set<EventMetadata> metadata = metadataById.get(eventId);

                if (metadata == null) {
                    metadata = new HashSet<>();
                    metadataById.put(eventId, metadata);
                }
                EventMetadata row = new EventMetadata(cursor.getString(1), cursor.getString(2));
                metadata.add(row);
            }
        }
        finally {
            cursor.close();
        }

        ListIterator<EventRecord> eventIterator = events.listIterator();

        while (eventIterator.hasNext()) {
            EventRecord event = eventIterator.next();
            long id = event.id;

            // Events without metadata rows are left as they are.
            if (!metadataById.containsKey(id)) {
                continue;
            }

            Set<EventMetadata> eventMetadata = metadataById.get(id);

            // The payload is rebuilt with its metadata added, and the record keeps its id and
            // context.
            PayloadBuilder builder = event.event.toBuilder();

            Iterator<EventMetadata> metadataIterator = eventMetadata.iterator();

            while (metadataIterator.hasNext()) {
                EventMetadata entry = metadataIterator.next();

                String name = entry.name;
                String value = entry.value;
                builder.addMetadata(name, value);
            }

            EventRecord updated = new EventRecord(id, event.context, builder.build());

            // ListIterator.set replaces the record in place, so the batch order is unchanged.
            eventIterator.set(updated);
        }

        return events;
    }

    /**
     * Fixes kind to 5 so the operands match attach case 5.
     */
    public MultiTaskAction(Pipeline pipeline, ConfigSource initState) {
        kind = 5;

        Map<String, Object> initializers = Collections.EMPTY_MAP;
        this.primary = pipeline;
        this.secondary = initState;
    }

    /**
     * Fixes kind to 7 so the operands match attach case 7.
     */
    public MultiTaskAction(RendererHolder holder, ConfigSource state) {
        kind = 7;

        Map<String, Object> initializers = Collections.EMPTY_MAP;
        this.primary = holder;
        this.secondary = state;
    }

    /**
     * Fixes kind to 9, storing the session and callback list that attach case 9 casts to.
     */
    public MultiTaskAction(ZoomControl zoomControl, CaptureSessionHandle session, ArrayList callbacks) {
        kind = 9;

        this.primary = session;
        this.secondary = callbacks;
    }
}
