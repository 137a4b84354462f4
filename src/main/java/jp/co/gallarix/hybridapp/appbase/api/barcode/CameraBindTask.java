package jp.co.gallarix.hybridapp.appbase.api.barcode;

import B.B_2;
import B.C0_2;
import B.E0_2;
import B.I_2;
import B.L_2;
import B.g0_2;
import B.h0_2;
import B.k0_2;
import B.t_2;

import D.U_2;
import D.X_2;
import D.Y_2;
import D.b0_2;
import D.f0_2;
import D.l0_2;
import D.o0_2;

import F1.r6;

import G.b_2;

import U.m_2;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.Rational;
import android.util.Size;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.lifecycle.u_2;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

public final class CameraBindTask implements Runnable {
	public final b_2 cameraProviderFuture;

	public final boolean tapToFocus;
	public final boolean pinchToZoom;

	public final String callbackId;

	public final Executor executor;

	public final Context context;
	public final Barcode barcode;

	public CameraBindTask(final Barcode barcode
		, final b_2 cameraProviderFuture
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
		final b_2 cameraProviderFuture = this.cameraProviderFuture;
		final Executor executor = this.executor;
		final Context context = this.context;
		final String callbackId = this.callbackId;

		// カメラプロバイダー
		try {
			// This get() can throw ExecutionException or InterruptedException. Either one is
			// caught below, which releases the camera and reports an error.
			barcode.cameraProvider = (T.d_2)cameraProviderFuture.get();

			// プレビューの UseCase を生成
			final I_2 previewOptions = new I_2(2);
			final o0_2 previewConfig = new o0_2(l0_2.a(previewOptions.K));
			X_2.e(previewConfig);
			final k0_2 preview = new k0_2(previewConfig);
			preview.p = k0_2.w;

			// 使用するカメラの選択
			final LinkedHashSet filters = new LinkedHashSet<>();
			filters.add(new b0_2(1));
			final t_2 cameraSelector = new t_2(filters);

			// previewView must still be set and attached here. Its surface provider and display
			// rotation are read without a null check.
			preview.D(barcode.previewView.getSurfaceProvider());
			preview.E(barcode.previewView.getDisplay().getRotation());

			// バーコードスキャナを生成
			final z2.c_2 scanner = r6.a(new v2.b_2());

			// 解析する画像の解像度の指定
			final O.a_2 ratioStrategy = O.a_2.a;
			// Requested analysis size is 1920x1920.
			final Size size = new Size(1920, 1920);
			final O.c_2 sizeStrategy = new O.c_2(size);
			final O.b_2 resolutionSelector = new O.b_2(ratioStrategy, sizeStrategy, null);

			// カメラからの生画像の解析をラッピングする UseCase
			final f0_2 analysisOptions = new I_2(0).K;
			analysisOptions.j(U_2.K, 0);
			analysisOptions.j(Y_2.q, resolutionSelector);
			final l0_2 analysisBundle = l0_2.a(analysisOptions);
			final U_2 analysisConfig = new U_2(analysisBundle);
			X_2.e(analysisConfig);
			final L_2 analyzer = new L_2(analysisConfig);
			// FrameAnalyzerをセットする
			analyzer.D(executor, new FrameAnalyzer(barcode, scanner));

			// グループUseCaseを定義する
			final C0_2 groupBuilder = new C0_2();
			// UseCaseをUseCase Groupに追加
			final ArrayList useCases = groupBuilder.b;
			useCases.add(preview);
			useCases.add(analyzer);
			// PreviewView の ViewPort があれば設定する
			if (barcode.previewView.getViewPort() != null) {
				groupBuilder.a = barcode.previewView.getViewPort();
			}

			barcode.previewUseCase
				= barcode.cameraProvider.c((u_2)context, cameraSelector, groupBuilder.a());

			// 画面中央にフォーカス
			final PointF autoFocusPoint = new PointF(0.5f, 0.5f);
			final g0_2 centerPoint = new g0_2();
			centerPoint.a = autoFocusPoint.x;
			centerPoint.b = autoFocusPoint.y;
			centerPoint.c = 0.15F;
			centerPoint.d = null;
			final B_2 focusBuilder = new B_2(centerPoint);
			final B_2 autoFocusAction = new B_2(focusBuilder);

			barcode.previewUseCase.L.Z.K.f(autoFocusAction)
				.a(new f1.a_2(1), executor);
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
					if (null != barcode.previewUseCase) {
						// Without a zoom state yet, the gesture is ignored.
						final E0_2 currentZoomState = (E0_2)barcode.previewUseCase.L.a0.b.k().d();
						if (null != currentZoomState) {
							// pinch 状態の変化を取り出す
							final float currentZoomRatio = currentZoomState.b();
							final float pinchRatio = detector.getScaleFactor();

							// 現在の倍率に乗じた値が新しい倍率
							final float nextZoomRatio = pinchRatio * currentZoomRatio;

							// 新しい倍率を設定する
							barcode.previewUseCase.L.Z.K.g(nextZoomRatio)
								.a(new BarcodeTaskRunnable(0), executor);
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
					if (null != barcode.previewUseCase) {
						final h0_2 factory = barcode.previewView.getMeteringPointFactory();
						final float x = e.getX();
						final float y = e.getY();
						// タップ位置をプレビューの座標に変換
						final m_2 surfaceFactory = (m_2)factory;
						final float[] coordinates = {x, y};
						final PointF point;
						// d is read under the factory's monitor. When it is null, the fixed point
						// m_2.e is used instead of the tap position.
						synchronized (surfaceFactory) {
							final Matrix matrix = surfaceFactory.d;
							if (null == matrix) {
								point = m_2.e;
							} else {
								matrix.mapPoints(coordinates);
								point = new PointF(coordinates[0], coordinates[1]);
							}
						}
						final Rational aspectRatio = factory.a;
						final g0_2 meteringPoint = new g0_2();
						meteringPoint.a = point.x;
						meteringPoint.b = point.y;
						meteringPoint.c = 0.15F;
						meteringPoint.d = aspectRatio;
						final B_2 meteringAction = new B_2(meteringPoint);
						final B_2 amendAction = new B_2(meteringAction);

						barcode.previewUseCase.L.Z.K.f(amendAction)
							.a(new BarcodeTaskRunnable(1), executor);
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
