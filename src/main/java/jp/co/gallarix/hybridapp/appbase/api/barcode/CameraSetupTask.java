/*
 * Runs on the UI thread for startScan. It adds a PreviewView to the WebView container, with
 * margins that place it over the CSS rectangle. When a highlight colour was given, it adds an
 * OverlayView with the same layout after it. It then requests the camera provider and registers
 * CameraBindTask as the completion listener on the main executor. The views are stored on Barcode
 * so releaseCamera can remove them.
 */
package jp.co.gallarix.hybridapp.appbase.api.barcode;

import androidx.camera.lifecycle.ProcessCameraProvider;

import androidx.camera.view.PreviewView;

import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import android.content.Context;
import android.widget.RelativeLayout;

import java.util.concurrent.Executor;

public final class CameraSetupTask implements Runnable {
	public final RelativeLayout layout;

	public final String colorString;
	public final int colorValue;
	public final double cornerRadius;
	public final double scaleFactor;
	public final boolean tapToFocus;
	public final boolean pinchToZoom;

	// view-position (レイアウト内のマージン)
	public final int previewLeft;
	public final int previewTop;
	public final int rightMargin;
	public final int bottomMargin;

	public final String callbackId;

	public final Barcode barcode;

	public CameraSetupTask(final Barcode barcode
		, final int absoluteX, final int absoluteY
		, final int webViewWidth, final int previewWidth
		, final int webViewHeight, final int previewHeight
		, final RelativeLayout layout
		, String color, int colorNum, double cornerRadius, double scale
		, boolean cameraPinchToZoom, boolean cameraTapToFocus
		, String callbackId) {
		this.barcode = barcode;

		// view-position
		this.previewLeft = absoluteX;
		this.previewTop = absoluteY;
		// Right and bottom margins are what remains of the WebView after the preview; e.g. width
		// 1080, x 60 and preview width 600 give 420.
		this.rightMargin = webViewWidth - (absoluteX + previewWidth);
		this.bottomMargin = webViewHeight - (absoluteY + previewHeight);

		// properties
		this.layout = layout;
		this.colorString = color;
		this.colorValue = colorNum;
		this.cornerRadius = cornerRadius;
		this.scaleFactor = scale;
		this.pinchToZoom = cameraPinchToZoom;
		this.tapToFocus = cameraTapToFocus;
		this.callbackId = callbackId;
	}

	@Override
	public void run() {
		// prepare for scan
		final Context context = this.barcode.context;
		final Executor executor = ContextCompat.getMainExecutor(context);
		// カメラのプレビュー用描画領域を設定
		final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.leftMargin = previewLeft;
		layoutParams.topMargin = previewTop;
		layoutParams.rightMargin = rightMargin;
		layoutParams.bottomMargin = bottomMargin;
		// カメラのプレビュー用View(Surface)を生成
		final PreviewView previewView
			= (this.barcode.previewView = new PreviewView(context));
		// FILL_CENTER crops the same way as OverlayView's centre-crop mapping, so rectangles line
		// up with the visible image.
		previewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);
		// Added before binding because CameraBindTask reads its display, surface provider and
		// viewport.
		layout.addView(previewView, layoutParams);

		// init overlay
		if (null != this.colorString) {
			// The radius is converted from CSS to view pixels: round 8 with scale 3 gives 24.
			final Barcode.OverlayView overlayView
				= (this.barcode.overlayView
				= new Barcode.OverlayView(context, this.colorValue, (float)(this.cornerRadius * this.scaleFactor)));
			// Added after the preview with the same layout params, so it covers the preview
			// exactly and draws on top.
			layout.addView(overlayView, layoutParams);
		} else {
			// A null overlay disables rectangle drawing in publishResults and FrameAnalyzer.
			this.barcode.overlayView = null;
		}

		// カメラプロバイダーの取得 (初回のみ初期化)
		final ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(context);
		// Binding waits on the provider future, so the callback is answered only when
		// CameraBindTask runs.
		cameraProviderFuture.addListener(new CameraBindTask(
			this.barcode, cameraProviderFuture, executor
			, context, this.pinchToZoom, this.tapToFocus, this.callbackId), executor);
	}
}
