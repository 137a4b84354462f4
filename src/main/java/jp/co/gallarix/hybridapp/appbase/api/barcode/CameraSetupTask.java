package jp.co.gallarix.hybridapp.appbase.api.barcode;

import B.E_2;
import B.x_2;

import F1.Z4;
import F1.s0_2;

import G.b_2;

import U.k_2;

import a0.l_2;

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
		, final int image0Width, final int srcRectClientWidth
		, final int image0Height, final int srcRectClientHeight
		, final RelativeLayout layout
		, String color, int colorNum, double cornerRadius, double scale
		, boolean cameraPinchToZoom, boolean cameraTapToFocus
		, String callbackId) {
		this.barcode = barcode;

		// view-position
		this.previewLeft = absoluteX;
		this.previewTop = absoluteY;
		this.rightMargin = image0Width - (absoluteX + srcRectClientWidth);
		this.bottomMargin = image0Height - (absoluteY + srcRectClientHeight);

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
		final Executor executor = h0.e_2.c(context);
		// カメラのプレビュー用描画領域を設定
		final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.leftMargin = previewLeft;
		layoutParams.topMargin = previewTop;
		layoutParams.rightMargin = rightMargin;
		layoutParams.bottomMargin = bottomMargin;
		// カメラのプレビュー用View(Surface)を生成
		final k_2 previewView
			= (this.barcode.previewView = new k_2(context));
		previewView.setScaleType(U.i.FILL_CENTER);
		// The overlay uses the same layoutParams and is added after the preview. It therefore
		// covers the same area and is drawn on top of it.
		layout.addView(previewView, layoutParams);

		// init overlay
		if (null != this.colorString) {
			final Barcode.OverlayView overlayView
				= (this.barcode.overlayView
				= new Barcode.OverlayView(context, this.colorValue, (float)(this.cornerRadius * this.scaleFactor)));
			layout.addView(overlayView, layoutParams);
		} else {
			// An overlay is created only when a colour string was given. The colorValue default is
			// otherwise unused.
			this.barcode.overlayView = null;
		}

		// カメラプロバイダーの取得 (初回のみ初期化)
		final T.d_2 provider = T.d_2.g;
		l_2 cameraProviderFuture;
		// The provider future is built once, under provider.a, and cached in provider.b. Later
		// scans reuse it.
		synchronized (provider.a) {
			cameraProviderFuture = provider.b;
			if (cameraProviderFuture == null) {
				final x_2 instance = new x_2(context);
				cameraProviderFuture = Z4.a(new A.f_2(8, provider, instance));
				provider.b = cameraProviderFuture;
			}
		}

		final N2.a_2 contextSupplier = new N2.a_2(1, context);
		final E_2 providerSetup = new E_2(11, contextSupplier);
		final b_2 mainTask
			= G.i.f(cameraProviderFuture, new s2.c_2(8, providerSetup), s0_2.a());
		// Binding runs when the future completes, on the executor taken from the context.
		mainTask.a(new CameraBindTask(
			this.barcode, mainTask, executor
			, context, this.pinchToZoom, this.tapToFocus, this.callbackId), executor);
	}
}
