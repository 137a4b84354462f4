package datatransport.cct;

import androidx.camera.core.ImageProxy;

/**
 * MultiTaskHandler implements this by forwarding each event to its FrameAnalyzer target.
 */
public interface EventSink
{
	void handleBarcode(ImageProxy event);
}
