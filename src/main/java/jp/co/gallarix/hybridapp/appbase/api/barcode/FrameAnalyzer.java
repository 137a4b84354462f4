/*
 * One class in two roles. As the analyzer, it holds the ML Kit scanner as its resource; for each
 * frame it reports the rotation-adjusted image size to the overlay and starts a scan. The
 * completion listener is a new instance that holds that frame. It clears old rectangles and
 * publishes any results, which add new ones. It then closes the frame and posts an overlay redraw.
 */
package jp.co.gallarix.hybridapp.appbase.api.barcode;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.android.gms.tasks.OnCompleteListener;

import android.media.Image;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

/**
 * Analyzes camera frames and handles the scan results.
 */
public final class FrameAnalyzer implements ImageAnalysis.Analyzer, OnCompleteListener {
	/**
	 * The scanner in the analyzer role and the ImageProxy frame in the listener role; each method
	 * casts it to its own type.
	 */
	public final AutoCloseable resource;
	public final Barcode barcode;

	public FrameAnalyzer(@NonNull final Barcode barcode, @NonNull final AutoCloseable resource) {
		this.barcode = barcode;
		this.resource = resource;
	}

	@Override
	public void analyze(@NonNull final ImageProxy frame) {
		final Barcode barcode = this.barcode;
		final BarcodeScanner scanner = (BarcodeScanner)this.resource;
		final Image image = frame.getImage();
		// Frames that carry no image are not scanned.
		if (image == null) {
			return;
		}

		// Get image rotation
		final int rotation = frame.getImageInfo().getRotationDegrees();

		// Image size after rotation
		final boolean swapped = ((90 == rotation) || (270 == rotation));
		final int imageWidth = swapped ? image.getHeight() : image.getWidth();
		final int imageHeight = swapped ? image.getWidth() : image.getHeight();
		synchronized (barcode.scanLock) {
			final Barcode.OverlayView overlayView = barcode.overlayView;
			if (overlayView != null) {
				overlayView.setPreviewSize(imageWidth, imageHeight);
			}
		}

		// Scan barcode
		scanner.process(InputImage.fromMediaImage(image, rotation)).addOnCompleteListener(new FrameAnalyzer(barcode, frame));
	}

	@Override
	public void onComplete(@NonNull final Task task) {
		final Barcode barcode = this.barcode;
		final ImageProxy frame = (ImageProxy)this.resource;
		synchronized (barcode.scanLock) {
			final Barcode.OverlayView overlayView = barcode.overlayView;
			if (overlayView != null) {
				// Old rectangles are cleared before this frame's results add new ones, so only the
				// latest detections are shown.
				overlayView.clearGraphics();
			}
		}
		try {
			if (task.isSuccessful()) {
				final List barcodes = (List)task.getResult();
				if (!barcodes.isEmpty()) {
					barcode.publishResults(barcodes);
				}
			} else {
				// A failed scan is ignored and the frame is still closed below.
				task.getException();
			}
		} catch (IllegalStateException | RuntimeExecutionException e) { /* pass */ }
		// Closing the frame lets ImageAnalysis deliver the next one.
		frame.close();

		synchronized (barcode.scanLock) {
			final View overlayView = barcode.overlayView;
			if (null != overlayView) {
				overlayView.postInvalidate();
			}
		}
	}
}
