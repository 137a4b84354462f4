/*
 * Decides once, at construction, whether a camera quirk applies, by checking whether a quirk class
 * is present in a registry. The flag comes either from a given ContentHolder or, by variant, from
 * QuirkRegistry or ServiceHolder's shared registry. The two check methods use that flag to scan
 * capture request lists for particular flash or AE modes, and both return false whenever the flag
 * or the torch argument is false. A static helper copies a capture config into a new request with
 * flash mode set to 0.
 */
package app.camera;

import base.CaptureRequestBuilder;

import D.J_2;

import config.CaptureSurface;
import config.MutableOptions;
import config.OptionsFactory;

import android.hardware.camera2.CaptureRequest;

import androidx.camera.camera2.internal.compat.quirk.Preview3AThreadCrashQuirk;
import androidx.camera.camera2.internal.compat.quirk.StillCaptureFlashStopRepeatingQuirk;
import androidx.camera.camera2.internal.compat.quirk.TorchIsClosedAfterImageCapturingQuirk;
import androidx.camera.core.internal.compat.quirk.SurfaceOrderQuirk;

import app.bootstrap.ServiceHolder;

import app.compat.ContentHolder;

import j$.util.DesugarCollections;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import quirks.QuirkRegistry;

public final class CameraQuirks {

    public final boolean quirkActive;

    public CameraQuirks(ContentHolder holder) {
        quirkActive = holder.containsInstanceOf(Preview3AThreadCrashQuirk.class);
    }

    /**
     * Variant 2 checks the still-capture flash quirk and 3 the torch-closed quirk. Any other value
     * checks the surface-order quirk in ServiceHolder.registry, which must be non-null by then.
     */
    public CameraQuirks(int variant) {
        boolean active;
        switch (variant) {
            case 2:
                active = QuirkRegistry.registry
                        .findInstanceOf(StillCaptureFlashStopRepeatingQuirk.class) != null;
                break;
            case 3:
                active = QuirkRegistry.registry
                        .findInstanceOf(TorchIsClosedAfterImageCapturingQuirk.class) != null;
                break;
            default:
                active = ServiceHolder.registry
                        .findInstanceOf(SurfaceOrderQuirk.class) != null;
                break;
        }
        quirkActive = active;
    }

    public static J_2 buildRequestOptions(J_2 captureConfig) {
        CaptureRequestBuilder builder = new CaptureRequestBuilder();
        builder.templateType = captureConfig.c;

        // Copies every surface of the config into the builder's set, so duplicate surfaces
        // collapse into one.
        for (CaptureSurface surface : DesugarCollections.unmodifiableList(captureConfig.a)) {
            ((HashSet) ((HashSet) builder.surfaces)).add(surface);
        }

        builder.addOptions(captureConfig.b);

        // Added after the config's own options, so this FLASH_MODE value of 0 comes later than any
        // flash mode the config carries.
        MutableOptions mutableOptions2 = MutableOptions.create();
        mutableOptions2.insertOption(
                options.CaptureOption.createKey(CaptureRequest.FLASH_MODE),
                Integer.valueOf(0));
        builder.addOptions(new options.CaptureOption(2, OptionsFactory.build(mutableOptions2)));
        return builder.build();
    }

    public boolean hasTorchMode(ArrayList requests, boolean torchEnabled) {
        if (quirkActive && torchEnabled) {
            Iterator iterator = requests.iterator();
            while (iterator.hasNext()) {
                Integer flashMode = (Integer) ((CaptureRequest) iterator.next()).get(CaptureRequest.FLASH_MODE);
                // Returns on the first request whose FLASH_MODE is 2; requests without the key are
                // skipped, and an empty list gives false.
                if (flashMode != null && flashMode == 2) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasAutoFlashMode(ArrayList requests, boolean torchEnabled) {
        if (quirkActive && torchEnabled) {
            Iterator iterator = requests.iterator();
            while (iterator.hasNext()) {
                Integer aeMode = (Integer) ((CaptureRequest) iterator.next())
                        .get(CaptureRequest.CONTROL_AE_MODE);
                // AE modes 2 and 3 both match; requests with no AE mode are skipped.
                if (aeMode != null && (aeMode == 2 || aeMode == 3)) {
                    return true;
                }
            }
        }
        return false;
    }
}
