package jp.co.gallarix.hybridapp.appbase.api.barcode;

import B.G_2;
import B.p0_2;

import N1.o_2;

import android.media.Image;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Analyzes camera frames and handles the scan results.
 */
public final class FrameAnalyzer implements G_2, N1.d_2 {
	/**
	 * Holds the scanner when the object analyses frames. Holds the frame when it is the completion
	 * callback for that frame's scan.
	 */
	public final AutoCloseable resource;
	public final Barcode barcode;

	public FrameAnalyzer(@NonNull final Barcode barcode, @NonNull final AutoCloseable resource) {
		this.barcode = barcode;
		this.resource = resource;
	}

	@Override
	public void e(@NonNull final p0_2 frame) {
		final Barcode barcode = this.barcode;
		final z2.c_2 scanner = (z2.c_2)this.resource;
		final Image image = frame.K.j();
		if (image == null) {
			return;
		}

		// Get image rotation
		final int rotation = frame.N.d();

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
		scanner.d(A2.a_2.a(image, rotation)).a(new FrameAnalyzer(barcode, frame));
	}

	@Override
	public void g(@NonNull final o_2 result) {
		final Barcode barcode = this.barcode;
		final p0_2 frame = (p0_2)this.resource;
		// Old rectangles are cleared before new ones are added for this frame.
		synchronized (barcode.scanLock) {
			final Barcode.OverlayView overlayView = barcode.overlayView;
			if (overlayView != null) {
				overlayView.clearGraphics();
			}
		}
		try {
			if (result.j()) {
				final List barcodes = (List)result.h();
				if (!barcodes.isEmpty()) {
					barcode.publishResults(barcodes);
				}
			} else {
				result.g();
			}
		} catch (IllegalStateException | N1.g_2 e) { /* pass */ }
		frame.close();

		synchronized (barcode.scanLock) {
			final View overlayView = barcode.overlayView;
			if (null != overlayView) {
				overlayView.postInvalidate();
			}
		}
	}
}
