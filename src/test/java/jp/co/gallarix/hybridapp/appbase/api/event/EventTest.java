package jp.co.gallarix.hybridapp.appbase.api.event;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import jp.co.gallarix.hybridapp.appbase.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventTest {
	@Test
	public void anEventExecutorReceivesPageEventsUnderTheEventName() {
		final AppHarness app = AppHarness.launch();
		app.bridge.createExecutor(AppHarness.GROUP, "event", "e1");

		app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertEquals("window['dispatch'] && window['dispatch']('bridge', 'e1', 'menubutton', null);",
			app.awaitScript("menubutton"));
	}
}
