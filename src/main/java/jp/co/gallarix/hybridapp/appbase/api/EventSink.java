/*
 * Contract for passing one camera image frame to barcode handling.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import androidx.camera.core.ImageProxy;

public interface EventSink
{
	void handleBarcode(ImageProxy image);
}
