/*
 * Runs once the camera provider future completes, on the main executor passed from
 * CameraSetupTask. It builds a preview on the preview view and an ML Kit scanner. It adds an image
 * analysis use case that keeps only the latest frame near 1920x1920 with a 4:3 preference and
 * feeds FrameAnalyzer. Both use cases are bound as one group to the back camera, with the context
 * as lifecycle owner. Storing the bound camera marks the scan as running, and the task then
 * focuses on the centre. It installs optional pinch-zoom and tap-to-focus detectors on the preview
 * and answers the callback with success. If the future fails, it releases everything and reports
 * an error.
 */
package jp.co.gallarix.hybridapp.appbase.api.barcode;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceOrientedMeteringPointFactory;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.ZoomState;

import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;

import com.google.mlkit.vision.barcode.BarcodeScannerOptions;

import com.google.mlkit.vision.barcode.BarcodeScanning;

import android.content.Context;
import android.graphics.PointF;
import android.util.Size;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.lifecycle.LifecycleOwner;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

public final class CameraBindTask implements Runnable {
	/**
	 * Untyped; run casts its result to ProcessCameraProvider.
	 */
	public final ListenableFuture cameraProviderFuture;

	public final boolean tapToFocus;
	public final boolean pinchToZoom;

	public final String callbackId;

	/**
	 * Used for the analyzer and for the focus and zoom future listeners.
	 */
	public final Executor executor;

	/**
	 * Must also be a LifecycleOwner, because bindToLifecycle casts it.
	 */
	public final Context context;
	public final Barcode barcode;

	public CameraBindTask(final Barcode barcode
		, final ListenableFuture cameraProviderFuture
		, final Executor executor
		, final Context context
		, boolean cameraPinchToZoom, boolean cameraTapToFocus
		, String callbackId) {
		this.barcode = barcode;
		this.cameraProviderFuture = cameraProviderFuture;
		this.executor = executor;
		this.context = context;

		this.pinchToZoom = cameraPinchToZoom;
		this.tapToFocus = cameraTapToFocus;
		this.callbackId = callbackId;
	}

	@Override
	public void run() {
		final Barcode barcode = this.barcode;
		final ListenableFuture cameraProviderFuture = this.cameraProviderFuture;
		final Executor executor = this.executor;
		final Context context = this.context;
		final String callbackId = this.callbackId;

		// カメラプロバイダー
		try {
			// get() returns without waiting, since run is this future's completion listener. The
			// provider is stored so releaseCamera can unbindAll.
			barcode.cameraProvider = (ProcessCameraProvider)cameraProviderFuture.get();

			// プレビューの UseCase を生成
			final Preview preview = new Preview.Builder().build();

			// 使用するカメラの選択
			final CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;

			// Needs previewView already attached to a window: CameraSetupTask adds it before
			// registering this task, and getDisplay returns null for a detached view.
			preview.setSurfaceProvider(barcode.previewView.getSurfaceProvider());
			preview.setTargetRotation(barcode.previewView.getDisplay().getRotation());

			// バーコードスキャナを生成
			final BarcodeScanner scanner = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder().build());

			// 解析する画像の解像度の指定
			final AspectRatioStrategy ratioStrategy = AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY;
			// Requests about 1920x1920, falling back to the closest higher then lower size,
			// combined with the 4:3 ratio preference.
			final Size size = new Size(1920, 1920);
			final ResolutionStrategy sizeStrategy
				= new ResolutionStrategy(size, ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER);
			final ResolutionSelector resolutionSelector = new ResolutionSelector.Builder()
				.setAspectRatioStrategy(ratioStrategy).setResolutionStrategy(sizeStrategy).build();

			// カメラからの生画像の解析をラッピングする UseCase
			final ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
				.setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
				.setResolutionSelector(resolutionSelector).build();
			// FrameAnalyzerをセットする
			imageAnalysis.setAnalyzer(executor, new FrameAnalyzer(barcode, scanner));

			// グループUseCaseを定義する
			final UseCaseGroup.Builder groupBuilder = new UseCaseGroup.Builder();
			// UseCaseをUseCase Groupに追加
			groupBuilder.addUseCase(preview);
			groupBuilder.addUseCase(imageAnalysis);
			// PreviewView の ViewPort があれば設定する
			if (barcode.previewView.getViewPort() != null) {
				groupBuilder.setViewPort(barcode.previewView.getViewPort());
			}

			// Setting camera is what makes later startScan calls answer code 3 and stopScan
			// proceed.
			barcode.camera
				= barcode.cameraProvider.bindToLifecycle((LifecycleOwner)context, cameraSelector, groupBuilder.build());

			// 画面中央にフォーカス
			final PointF autoFocusPoint = new PointF(0.5f, 0.5f);
			final MeteringPoint centerPoint
				= new SurfaceOrientedMeteringPointFactory(1f, 1f).createPoint(autoFocusPoint.x, autoFocusPoint.y);
			final FocusMeteringAction autoFocusAction = new FocusMeteringAction.Builder(centerPoint).build();

			barcode.camera.getCameraControl().startFocusAndMetering(autoFocusAction)
				.addListener(() -> { }, executor);
		} catch (ExecutionException | InterruptedException e) {
			barcode.releaseCamera();
			barcode.reportError(callbackId, null);
			return;
		}

		// pinch to zoom の設定
		final ScaleGestureDetector pinchToZoomDetector;
		if (this.pinchToZoom) {
			pinchToZoomDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public final boolean onScale(ScaleGestureDetector detector) {
					if (null != barcode.camera) {
						final ZoomState currentZoomState = barcode.camera.getCameraInfo().getZoomState().getValue();
						if (null != currentZoomState) {
							// pinch 状態の変化を取り出す
							final float currentZoomRatio = currentZoomState.getZoomRatio();
							final float pinchRatio = detector.getScaleFactor();

							// 現在の倍率に乗じた値が新しい倍率
							final float nextZoomRatio = pinchRatio * currentZoomRatio;

							// 新しい倍率を設定する
							barcode.camera.getCameraControl().setZoomRatio(nextZoomRatio)
								.addListener(new BarcodeTaskRunnable(0), executor);
						}
					}
					// Do not change default behavior (return true)
					return true;
				}
			});
		} else {
			pinchToZoomDetector = null;
		}

		// tap to focus の設定
		final GestureDetector tapToFocusDetector;
		if (this.tapToFocus) {
			tapToFocusDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public final boolean onSingleTapUp(MotionEvent e) {
					if (null != barcode.camera) {
						final MeteringPointFactory factory = barcode.previewView.getMeteringPointFactory();
						final float x = e.getX();
						final float y = e.getY();
						// タップ位置をプレビューの座標に変換
						final MeteringPoint meteringPoint = factory.createPoint(x, y);
						final FocusMeteringAction tapFocusAction = new FocusMeteringAction.Builder(meteringPoint).build();

						barcode.camera.getCameraControl().startFocusAndMetering(tapFocusAction)
							.addListener(new BarcodeTaskRunnable(1), executor);
					}
					// do not change default behavior
					return true;
				}
			});
		} else {
			tapToFocusDetector = null;
		}

		// カメラのプレビュー用View(Surface)へtouchリスナーをセット
		barcode.previewView.setOnTouchListener(new GestureTouchListener(pinchToZoomDetector, tapToFocusDetector));

		// 開始完了を通知
		barcode.dispatchEvent(callbackId);
	}
}
