/*
 * Carries out the Device API calls, choosing the behaviour by the kind number that Device assigns
 * at registration. The no-argument entry point serves display info (1), the brightness query (3)
 * and the brightness reset (any other kind, registered as 5). The argument entry point serves beep
 * (0), keep-screen-on (2), brightness set (4), vibrate (6) and orientation (any other kind,
 * registered as 7). Window and orientation changes are posted to the activity's UI thread, where
 * DeviceUiTask and the other runnables apply them. The remaining calls answer directly with
 * dispatchEvent or sendErrorCode.
 */
package jp.co.gallarix.hybridapp.appbase.api.device;

import jp.co.gallarix.hybridapp.appbase.api.webview.ActionRunnable;


import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.RingtoneManager;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.gallarix.hybridapp.appbase.plugin.vibrator.IVibratorPlugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device API のメイン処理の呼び出し.
 */
public final class DeviceApiMethod implements ApiExecutor.ObjectArgsMethod, ApiExecutor.NoArgMethod {
    public final int kind;
    public final Device device;

    public DeviceApiMethod(final Device device, final int kind) {
        this.kind = kind;
        this.device = device;
    }

    @Override
    public void invoke(final String callbackId) {
        int brightnessPercent;
        final var device = this.device;
        switch (this.kind) {
            case 3:
                final var activity = (Activity) device.context;
                final var window = activity.getWindow();
                final var windowAttributes = window.getAttributes();
                final var brightness = windowAttributes.screenBrightness;
                // A negative value, such as BRIGHTNESS_OVERRIDE_NONE, means the window follows the
                // system brightness and no level can be reported, so error 3 is sent; a set value
                // of 0.5 is reported as 50.
                if (0 <= brightness) {
                    brightnessPercent = Math.round(brightness * 100.0f);
                    device.dispatchEvent(callbackId, brightnessPercent);
                } else {
                    device.sendErrorCode(callbackId, 3);
                }
                break;
            // The default label sits before case 1 but only catches kinds other than 1 and 3,
            // which here is the reset call.
            default:
                final var resetActivity = (Activity) device.context;
                final var resetWindow = resetActivity.getWindow();
                final var resetAttributes = resetWindow.getAttributes();
                resetAttributes.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                // No answer is sent here; the callback id is handed to ActionRunnable, which is
                // posted to the UI thread together with the changed attributes.
                resetActivity.runOnUiThread(new ActionRunnable(device, resetWindow, resetAttributes, callbackId, 2));
                break;
            case 1:
                var orientationType = "unspecified";
                final var displayInfo = new HashMap<String, Object>();
                final var infoActivity = (Activity) device.context;
                final var resources = infoActivity.getResources();
                final Display display;
                // From Android R the display comes from the activity; earlier releases use the
                // window manager's default display.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    display = infoActivity.getDisplay();
                } else {
                    display = infoActivity.getWindowManager().getDefaultDisplay();
                }
                // With no display the orientation stays unspecified; rotations of 0 and 180
                // degrees map to portrait, and 90 and 270 map to landscape.
                if (display != null) {
                    final var rotation = display.getRotation();
                    if (rotation == Surface.ROTATION_0) {
                        orientationType = "portrait";
                    } else if (rotation == Surface.ROTATION_90) {
                        orientationType = "landscape";
                    } else if (rotation == Surface.ROTATION_180) {
                        orientationType = "portrait";
                    } else if (rotation == Surface.ROTATION_270) {
                        orientationType = "landscape";
                    }
                }
                displayInfo.put("orientation", orientationType);
                // Width and height are pixel counts and density is the scale factor, all from the
                // activity's resource display metrics.
                final var metrics = resources.getDisplayMetrics();
                displayInfo.put("width", metrics.widthPixels);
                displayInfo.put("height", metrics.heightPixels);
                displayInfo.put("density", metrics.density);
                // preferredOrientation is a fixed list holding both values, whatever the device
                // state.
                final var preferredOrientations = new ArrayList();
                preferredOrientations.add("portrait");
                preferredOrientations.add("landscape");
                displayInfo.put("preferredOrientation", preferredOrientations);
                device.dispatchEvent(callbackId, displayInfo);
                break;
        }
    }

    @Override
    public void invoke(final String callbackId, final JSONObject arguments) {
        var orientation = "";
        final var device = this.device;
        switch (this.kind) {
            case 0:
                // A previous beep is cancelled through its executor, which its loop checks, so a
                // new call replaces the old sequence instead of overlapping it.
                if (device.beeper != null) {
                    if (!device.beeper.executor.isShutdown()) {
                        device.beeper.executor.shutdown();
                    }
                    device.beeper = null;
                }
                try {
                    // A missing or non-integer times skips the beep but still reports success
                    // below; a times of 0 or less still beeps once through Math.max.
                    final var repeatCount = arguments.getInt("times");
                    final var notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    final var ringtone = RingtoneManager.getRingtone(device.context.getApplicationContext(), notificationUri);
                    device.beeper = new Device.Beeper(ringtone, Math.max(repeatCount, 1));
                    device.beeper.executor.execute(device.beeper);
                }
                catch (JSONException ignored) {
                }
                device.dispatchEvent(callbackId);
                break;
            case 6:
                long duration = 0L;
                long[] pattern = null;
                try {
                    // A missing key, or a value of another type such as a string or a fractional
                    // number, gives error 1.
                    final var milliseconds = arguments.get("milliseconds");
                    if (milliseconds instanceof Integer) {
                        duration = ((Integer) milliseconds).longValue();
                    } else if (milliseconds instanceof Long) {
                        duration = (Long) milliseconds;
                    } else if (milliseconds instanceof JSONArray) {
                        final var array = (JSONArray) milliseconds;
                        // The pattern gets a leading 0 slot before the given entries, e.g. [200,
                        // 100, 300] becomes {0, 200, 100, 300}.
                        final var steps = new long[array.length() + 1];
                        steps[0] = 0;
                        int i = 0;
                        for (; i < array.length(); i++) {
                            final var stepDuration = array.getLong(i);
                            // e.g. [200, 0] stops at i = 1, so i stays below the length and the
                            // pattern is dropped.
                            if (0 >= stepDuration) {
                                break;
                            }
                            steps[i + 1] = stepDuration;
                        }
                        // A non-positive entry drops the pattern and a single vibration is used instead
                        if (i >= array.length()) {
                            pattern = steps;
                        }
                        // This 1000 ms duration is used only when the pattern was dropped, because
                        // a non-null pattern takes the vibratePattern branch.
                        duration = 1000L;
                    } else {
                        device.sendErrorCode(callbackId, 1);
                        return;
                    }
                }
                catch (JSONException e) {
                    device.sendErrorCode(callbackId, 1);
                    return;
                }

                // The vibration goes to the plugin registered as vibrator; without one that
                // implements IVibratorPlugin the call fails with error 5.
                final var plugin = PluginManager.getInstance().getPlugin("vibrator");
                if (plugin instanceof IVibratorPlugin) {
                    final var vibratorPlugin = (IVibratorPlugin) plugin;
                    if (pattern == null) {
                        vibratorPlugin.vibrate(device.context, duration);
                    } else {
                        vibratorPlugin.vibratePattern(device.context, pattern);
                    }
                    device.dispatchEvent(callbackId);
                } else {
                    device.sendErrorCode(callbackId, 5);
                }
                break;
            case 2:
                try {
                    // The flag is applied later on the UI thread, but success is dispatched as
                    // soon as the task is posted; a missing or non-boolean on skips the change yet
                    // still reports success.
                    final var shouldKeepScreenOn = arguments.getBoolean("on");
                    final var activity = (Activity) device.context;
                    activity.runOnUiThread(new KeepScreenOnRunnable(activity, shouldKeepScreenOn, 2));
                }
                catch (JSONException ignored) {
                }
                device.dispatchEvent(callbackId);
                break;
            case 4:
                try {
                    // The level is clamped to 1-100 (150 gives 100, 0 gives 1) and stored as a
                    // fraction from 0.01 to 1.0.
                    final var screenBrightnessLevel = Math.min(Math.max(arguments.getInt("level"), 1), 100);
                    final var activity = (Activity) device.context;
                    final var window = activity.getWindow();
                    final var windowAttributes = window.getAttributes();
                    windowAttributes.screenBrightness = screenBrightnessLevel / 100.0f;
                    // DeviceUiTask applies the attributes on the UI thread and answers with the
                    // clamped level, not the requested one.
                    activity.runOnUiThread(new DeviceUiTask(device, window, windowAttributes, callbackId, screenBrightnessLevel));
                }
                catch (JSONException e) {
                    device.sendErrorCode(callbackId, 1);
                }
                break;
            default:
                try {
                    // A missing orientation makes get() throw NoSuchElementException; both failure
                    // kinds give error 1.
                    orientation = JSONUtilities.readOptionalString("orientation", arguments).get();
                }
                catch (JSONException e) {
                    device.sendErrorCode(callbackId, 1);
                    return;
                }
                catch (NoSuchElementException e) {
                    device.sendErrorCode(callbackId, 1);
                    return;
                }
                // The sensor variants let the screen turn within the chosen orientation, and
                // unspecified allows free sensor rotation. An unknown string sends error 1 and
                // yields -1 as a marker, which ends the call below.
                final var requestedOrientation = switch (orientation) {
                    case "portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                    case "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                    case "unspecified" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                    default -> {
                        device.sendErrorCode(callbackId, 1);
                        yield -1;
                    }
                };
                if (requestedOrientation == -1) {
                    return;
                }
                final var activity = (Activity) device.context;
                // The request is applied on the UI thread, and the callback receives the
                // orientation string as given.
                activity.runOnUiThread(new DeviceUiTask(device, activity, requestedOrientation, callbackId, orientation));
        }
    }
}
