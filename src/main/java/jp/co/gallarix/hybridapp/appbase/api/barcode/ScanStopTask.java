/*
 * Runs on the UI thread for stopScan: it releases the camera, provider and views, then answers the
 * callback with success.
 */
package jp.co.gallarix.hybridapp.appbase.api.barcode;

/**
 * カメラ停止のタスクを定義するクラス
 */
public final class ScanStopTask implements Runnable {

	public final String callbackId;

	public final Barcode barcode;

	public ScanStopTask(final Barcode barcode, final String callbackId) {
		this.barcode = barcode;
		this.callbackId = callbackId;
	}

	@Override
	public void run() {
		this.barcode.releaseCamera();
		this.barcode.dispatchEvent(this.callbackId);
	}
}
