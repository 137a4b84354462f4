/*
 * Handles the startScan and stopScan commands. startScan requires the camera permission and no
 * running scan, then reads the preview rectangle, optional highlight style, gesture flags and page
 * client size. It converts the CSS rectangle to WebView pixels and posts CameraSetupTask to the UI
 * thread. The callback is answered later, by CameraBindTask or on failure. stopScan needs a
 * running camera and posts ScanStopTask. Error codes used here: 1 for bad options or missing
 * views, 2 for missing permission, 3 for wrong scan state.
 */
package jp.co.gallarix.hybridapp.appbase.api.barcode;

import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public final class BarcodeCommandHandler implements ApiExecutor.ObjectArgsMethod, ApiExecutor.NoArgMethod {
	public final Barcode barcode;

	public BarcodeCommandHandler(final Barcode barcode) {
		this.barcode = barcode;
	}

	@Override
	public void invoke(final String callbackId, final JSONObject options) {
		final Barcode barcode = this.barcode;
		if (!barcode.checkPermissions(Barcode.CAMERA_PERMISSIONS)) {
			barcode.sendErrorCode(callbackId, 2);
			return;
		} else if (null != barcode.camera) {
			barcode.sendErrorCode(callbackId, 3);
			return;
		}

		final int cssX;
		final int cssY;
		final int cssWidth;
		final int cssHeight;
		boolean cameraTapToFocus;
		boolean cameraPinchToZoom;
		final int clientWidth;
		final int clientHeight;
		final double scale;
		final String color;
		final int colorNum;
		final double cornerRadius;

		try {
			// プレビュー範囲の設定を取り出す
			final JSONObject previewRect = JSONUtilities.readJsonObjectOption("previewRect", options).get();
			cssX = JSONUtilities.readOptionalInt("x", previewRect).get();
			cssY = JSONUtilities.readOptionalInt("y", previewRect).get();
			cssWidth = JSONUtilities.readOptionalInt("width", previewRect).get();
			cssHeight = JSONUtilities.readOptionalInt("height", previewRect).get();

			// バーコード枠の設定を取り出す
			final JSONObject barcodeRect = JSONUtilities.readJsonObjectOption("barcodeRect", options).orNull();
			// Without barcodeRect the colour stays null, so no overlay is created later and the
			// radius is 0.
			if (null != barcodeRect) {
				color = JSONUtilities.readOptionalString("color", barcodeRect).orNull();
				cornerRadius = JSONUtilities.readDoubleOrDefault(barcodeRect, "round", 0.0).get();
			} else {
				color = null;
				cornerRadius = 0.0;
			}

			// その他の設定を取り出す
			cameraTapToFocus = JSONUtilities.readBooleanOrDefault(options, "tapToFocus", false).get();
			cameraPinchToZoom = JSONUtilities.readBooleanOrDefault(options, "pinchToZoom", false).get();
			clientWidth = JSONUtilities.readOptionalInt("clientWidth", options).get();
			clientHeight = JSONUtilities.readOptionalInt("clientHeight", options).get();
		} catch (JSONException | NoSuchElementException e) {
			barcode.sendErrorCode(callbackId, 1);
			return;
		}

		// 色データを変換
		if (null != color) {
			try {
				colorNum = Color.parseColor(color);
			} catch (IllegalArgumentException e) {
				barcode.sendErrorCode(callbackId, 1);
				return;
			}
		} else {
			colorNum = Color.WHITE;
		}

		// get WebView layout
		final View webView = barcode.getWebView();
		if (null == webView) {
			barcode.sendErrorCode(callbackId, 1);
			return;
		}

		// WebView 内の JavaScript の座標から、レイアウト内の Android の座標を計算する
		// セットされている座標は画面解像度ではなく、 CSS ピクセルで指定されている
		final int actualWidth = webView.getWidth();
		final int actualHeight = webView.getHeight();
		// Uses the larger of the width and height ratios. Example: WebView 1080x1920 with client
		// 360x640 gives scale 3, so CSS x = 20 becomes 60.
		scale = Math.max(actualWidth / (double)clientWidth, actualHeight / (double)clientHeight);
		final int absoluteX = (int)Math.floor(cssX * scale);
		final int absoluteY = (int)Math.floor(cssY * scale);
		// Flooring rounds every converted value down to whole pixels.
		final int width = (int)Math.floor(cssWidth * scale);
		final int height = (int)Math.floor(cssHeight * scale);

		// プレビューを配置するレイアウトを取得
		final ApiBridge bridge = barcode.bridgeRef.get();
		final RelativeLayout layout = (null != bridge) ? bridge.host.webViewContainer : null;
		if (null == layout) {
			barcode.sendErrorCode(callbackId, 1);
			return;
		}

		// start camera
		barcode.runOnUiThread(new CameraSetupTask(barcode
			, absoluteX, absoluteY, actualWidth, width, actualHeight, height
			, layout
			, color, colorNum, cornerRadius, scale
			, cameraPinchToZoom, cameraTapToFocus
			, callbackId));
	}

	@Override
	public void invoke(final String callbackId) {
		final Barcode barcode = this.barcode;
		// Stopping when no camera is bound answers code 3.
		if (null == barcode.camera) {
			barcode.sendErrorCode(callbackId, 3);
			return;
		}
		barcode.runOnUiThread(new ScanStopTask(barcode, callbackId));
	}
}
