/*
 * Holds the state of one barcode scan and turns ML Kit results into JavaScript events. That state
 * is the bound camera, its provider, the preview view and an optional overlay view. "startScan" is
 * registered behind the camera permission and "stopScan" with no arguments, and both go to
 * BarcodeCommandHandler. OverlayView keeps a list of OverlayGraphic rectangles under graphicsLock.
 * Before drawing, onDraw recomputes a scale and offset that map analysed-image coordinates onto
 * the view. publishResults adds one rectangle per result under scanLock and sends an
 * "onScanResult" list of format codes and raw text. releaseCamera tears everything down, and
 * destroy schedules it on the UI thread.
 */
package jp.co.gallarix.hybridapp.appbase.api.barcode;

import androidx.camera.core.Camera;

import androidx.camera.lifecycle.ProcessCameraProvider;

import androidx.camera.view.PreviewView;

import android.Manifest;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;
import androidx.annotation.GuardedBy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class Barcode extends ApiExecutor {

	/**
	 * One filled rectangle in the overlay colour, drawn over a detected barcode's bounding box,
	 * with rounded corners when the overlay radius is positive.
	 */
	public static class OverlayGraphic {
		public final Paint paint;
		public final OverlayView overlayView;

		public final com.google.mlkit.vision.barcode.common.Barcode result;

		public OverlayGraphic(final OverlayView overlayView, final com.google.mlkit.vision.barcode.common.Barcode result) {
			this.overlayView = overlayView;
			this.result = result;
			this.paint = new Paint();
			this.paint.setColor(overlayView.color);
			this.paint.setStyle(Paint.Style.FILL);
		}

		/**
		 * Called only from OverlayView.onDraw while graphicsLock is held, so scale and offsets are
		 * read consistently with the last updateMatrix.
		 */
		public final void draw(final Canvas canvas) {
			// check
			final com.google.mlkit.vision.barcode.common.Barcode result = this.result;
			if (result == null) {
				return;
			}

			// calc barcode pos after scale
			final RectF barcodeRect = new RectF(result.getBoundingBox());
			final OverlayView overlayView = this.overlayView;
			// Maps image coordinates to view coordinates as x * scale - offset; for example scale
			// 3, offsetX 180 and left 100 give 300 - 180 = 120.
			barcodeRect.left = barcodeRect.left * overlayView.scale - overlayView.offsetX;
			barcodeRect.right = barcodeRect.right * overlayView.scale - overlayView.offsetX;
			// Normalises the horizontal edges so left is not greater than right before drawing.
			if (barcodeRect.left > barcodeRect.right) {
				// Swap
				final float swap = barcodeRect.left;
				barcodeRect.left = barcodeRect.right;
				barcodeRect.right = swap;
			}
			barcodeRect.top = barcodeRect.top * overlayView.scale - overlayView.offsetY;
			barcodeRect.bottom = barcodeRect.bottom * overlayView.scale - overlayView.offsetY;

			final float cornerRadius = overlayView.cornerRadius;
			// The radius is already in view pixels, because CameraSetupTask multiplies the CSS
			// radius by the WebView scale.
			if (0 < cornerRadius) {
				canvas.drawRoundRect(barcodeRect, cornerRadius, cornerRadius, paint);
			} else {
				canvas.drawRect(barcodeRect, paint);
			}
		}
	}

	/**
	 * View stacked over the camera preview that draws the current barcode rectangles, using a
	 * centre-crop mapping from analysed-image size to its own size.
	 */
	public static class OverlayView extends View {
		public final float cornerRadius;
		public final int color;

		/**
		 * Guards the graphics list and every mapping field, which are written by addGraphic,
		 * clearGraphics and setPreviewSize and read in onDraw.
		 */
		public final Object graphicsLock = new Object();

		@GuardedBy("graphicsLock")
		public final ArrayList<OverlayGraphic> graphics = new ArrayList<>();

		@GuardedBy("graphicsLock")
		public final Matrix matrix = new Matrix();

		@GuardedBy("graphicsLock")
		public float scale = 1.0f;

		@GuardedBy("graphicsLock")
		public float offsetX;
		@GuardedBy("graphicsLock")
		public float offsetY;

		@GuardedBy("graphicsLock")
		public int previewWidth;
		@GuardedBy("graphicsLock")
		public int previewHeight;

		/**
		 * True forces updateMatrix to recompute scale and offsets; set initially, on every layout
		 * change and on every preview-size report.
		 */
		@GuardedBy("graphicsLock")
		public boolean dirty = true;

		public OverlayView(final Context context
			, @ColorInt final int color, final float cornerRadius) {
			super(context);
			this.color = color;
			this.cornerRadius = cornerRadius;

			// A layout change alters getWidth and getHeight, so the mapping must be recomputed on
			// the next draw.
			this.addOnLayoutChangeListener((v, left, top, right, bottom
				, oldLeft, oldTop, oldRight, oldBottom) -> {
				synchronized (this.graphicsLock) {
					this.dirty = true;
				}
			});
		}

		public final void addGraphic(final OverlayGraphic graphic) {
			synchronized (this.graphicsLock) {
				this.graphics.add(graphic);
			}
		}

		public final void clearGraphics() {
			synchronized (this.graphicsLock) {
				this.graphics.clear();
			}
			// postInvalidate is callable off the UI thread and makes the removed rectangles
			// disappear on the next draw.
			postInvalidate();
		}

		/**
		 * Called for every analysed frame with the rotation-adjusted image size, so the mapping is
		 * marked dirty on each frame.
		 */
		public final void setPreviewSize(final int width, final int height) {
			synchronized (this.graphicsLock) {
				this.previewWidth = width;
				this.previewHeight = height;
				this.dirty = true;
			}
			postInvalidate();
		}

		@GuardedBy("graphicsLock")
		public final void updateMatrix() {
			// Leaves the previous mapping (initially scale 1, offsets 0) when nothing changed or
			// no frame size has been reported yet, which also avoids dividing by zero.
			if (!this.dirty) {
				return;
			} else if (this.previewWidth <= 0 || this.previewHeight <= 0) {
				return;
			}
			final int viewWidth = this.getWidth();
			final int viewHeight = this.getHeight();
			final float previewRatio = (float)this.previewWidth / (float)this.previewHeight;
			this.offsetX = 0;
			this.offsetY = 0;

			// Centre-crop fit. A view wider than the image scales by width and crops vertically,
			// otherwise it scales by height and crops horizontally. Example: image 480x640 (ratio
			// 0.75) in view 1080x1920 (ratio 0.5625) takes the else branch, so scale = 1920 / 640
			// = 3 and offsetX = (1920 * 0.75 - 1080) / 2 = 180.
			if (((float)viewWidth / (float)viewHeight) > previewRatio) {
				this.scale = (float)viewWidth / (float)this.previewWidth;
				this.offsetY = ((float)viewWidth / previewRatio - viewHeight) / 2;
			} else {
				this.scale = (float)viewHeight / (float)this.previewHeight;
				this.offsetX = ((float)viewHeight * previewRatio - viewWidth) / 2;
			}

			// The matrix holds the same scale-then-translate transform as the scale and offset
			// fields.
			this.matrix.reset();
			this.matrix.setScale(this.scale, this.scale);
			this.matrix.postTranslate(-this.offsetX, -this.offsetY);
			this.dirty = false;
		}

		@Override
		public final void onDraw(final Canvas canvas) {
			super.onDraw(canvas);

			synchronized (this.graphicsLock) {
				// The mapping is updated under the same lock as the drawing, so graphics never see
				// a half-updated scale and offset.
				this.updateMatrix();
				for (final OverlayGraphic graphic : this.graphics) {
					graphic.draw(canvas);
				}
			}
		}
	}

	/**
	 * Used both when registering startScan and in the handler's own permission check.
	 */
	public static final String[] CAMERA_PERMISSIONS = new String[]{Manifest.permission.CAMERA};

	/**
	 * Non-null only between a successful bind in CameraBindTask and releaseCamera; the command
	 * handler treats it as the "scan running" flag.
	 */
	public Camera camera;
	public ProcessCameraProvider cameraProvider;
	public PreviewView previewView;
	public OverlayView overlayView;

	/**
	 * Guards reads and writes of overlayView across releaseCamera, publishResults and
	 * FrameAnalyzer.
	 */
	public final Object scanLock = new Object();

	public Barcode(final Context context) {
		super(context);

		// One BarcodeCommandHandler class serves both commands through its argument and
		// no-argument invoke overloads.
		this.registerPermissionMethod("startScan", new BarcodeCommandHandler(this), CAMERA_PERMISSIONS);
		this.registerNoArgMethod("stopScan", new BarcodeCommandHandler(this));
	}

	/**
	 * カメラをクローズする
	 */
	public final void releaseCamera() {
		// camera is cleared first. The command handler treats a non-null value as "scan
		// running".
		final Camera camera = this.camera;
		if (null != camera) {
			this.camera = null;
		}
		final ProcessCameraProvider cameraProvider = this.cameraProvider;
		if (null != cameraProvider) {
			// unbindAll detaches the preview and analysis use cases bound in CameraBindTask,
			// stopping frame delivery.
			cameraProvider.unbindAll();
			this.cameraProvider = null;
		}

		// 古いpreviewViewをクリーンアップ
		final ApiBridge bridge = this.bridgeRef.get();
		// Without a bridge the views are only dropped from the fields, not removed from any
		// layout.
		final ViewGroup layout = (null != bridge) ? bridge.host.webViewContainer : null;
		synchronized (this.scanLock) {
			final OverlayView overlayView = this.overlayView;
			if (null != overlayView) {
				// Clearing the graphics first leaves no stale rectangles if the view is still
				// drawn before removal.
				overlayView.clearGraphics();
				if (null != layout) {
					layout.removeView(this.overlayView);
				}
				this.overlayView = null;
			}
		}
		final PreviewView previewView = this.previewView;
		if (null != previewView) {
			if (null != layout) {
				layout.removeView(previewView);
			}
			this.previewView = null;
		}
	}

	/**
	 * スキャン結果をJavaScriptに渡す
	 *
	 * @param values スキャン結果
	 */
	public final void publishResults(final List<com.google.mlkit.vision.barcode.common.Barcode> values) {
		// Each detected barcode yields an overlay rectangle and a map with "format" and "text".
		// All maps are sent together in one event.
		final ArrayList<Object> results = new ArrayList<>();
		for (final com.google.mlkit.vision.barcode.common.Barcode value : values) {
			// カメラにレクタングルを描画
			synchronized (this.scanLock) {
				final OverlayView overlayView = this.overlayView;
				if (null != overlayView) {
					final OverlayGraphic graphic = new OverlayGraphic(overlayView, value);
					// No invalidate here; FrameAnalyzer.onComplete posts one after publishing, so
					// the new rectangles appear then.
					this.overlayView.addGraphic(graphic);
				}
			}

			// 返り値を作成
			final HashMap<String, Object> result = new HashMap<>();

			final String messageText = value.getRawValue();

			final int formatCode;
			int format = value.getFormat();
			// Values above 4096 or equal to zero become -1, which falls to the default code 0.
			// Each single-bit value maps to its own bridge code, e.g. 256 gives 11 and 4096 gives
			// 1.
			if (4096 < format || 0 == format) {
				format = -1;
			}
			switch (format) {
			case 1:
				formatCode = 5;
				break;
			case 2:
				formatCode = 3;
				break;
			case 4:
				formatCode = 4;
				break;
			case 8:
				formatCode = 2;
				break;
			case 16:
				formatCode = 6;
				break;
			case 32:
				formatCode = 8;
				break;
			case 64:
				formatCode = 7;
				break;
			case 128:
				formatCode = 9;
				break;
			case 256:
				formatCode = 11;
				break;
			case 512:
				formatCode = 12;
				break;
			case 1024:
				formatCode = 13;
				break;
			case 2048:
				formatCode = 10;
				break;
			case 4096:
				formatCode = 1;
				break;
			default:
				formatCode = 0;
				break;
			}
			// format
			result.put("format", formatCode);

			// 文字列を設定
			result.put("text", messageText);

			results.add(result);
		}
		// Sent once per analysed frame; FrameAnalyzer does not call this for an empty list.
		this.notifyEvent("onScanResult", results);
	}

	/**
	 * 解放処理
	 */
	@Override
	public final void destroy() {
		// The base class is destroyed first, then the camera and views are released.
		super.destroy();
		// Goes through runOnUiThread rather than running here, because releaseCamera removes
		// views from the layout.
		this.runOnUiThread(this::releaseCamera);
	}
}
