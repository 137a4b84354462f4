package datatransport.cct;

/**
 * MultiTaskHandler implements this by forwarding each event to its FrameAnalyzer target.
 */
public interface EventSink
{
	void handleBarcode(p0_2 event);
}
