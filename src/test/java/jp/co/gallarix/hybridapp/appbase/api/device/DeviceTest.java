package jp.co.gallarix.hybridapp.appbase.api.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.WindowManager;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.gallarix.hybridapp.appbase.AppHarness;
import jp.co.gallarix.hybridapp.appbase.api.ApiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	private static String answer(final String id, final String value) {
		return answer("d1", id, value);
	}

	private static String answer(final String executor, final String id, final String value) {
		return "window['dispatch'] && window['dispatch']('bridge', '" + executor + "', '" + id + "'" + value + ");";
	}

	@Test
	public void screenCallsChangeTheWindowAndTheActivity() {
		final AppHarness app = AppHarness.launch();
		app.bridge.createExecutor(AppHarness.GROUP, "device", "d1");

		final String keepOn = app.call("d1", "keepScreenOn", "{\"on\":true}");
		assertEquals(answer(keepOn, ""), app.awaitScript(keepOn));
		assertNotEquals(0, app.activity.getWindow().getAttributes().flags
			& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// 150 is clamped to 100, which is full brightness.
		final String set = app.call("d1", "setScreenBrightnessLevel", "{\"level\":150}");
		assertEquals(answer(set, ", 100"), app.awaitScript(set));
		assertEquals(1.0f, app.activity.getWindow().getAttributes().screenBrightness, 0f);
		final String get = app.call("d1", "getScreenBrightnessLevel", "null");
		assertEquals(answer(get, ", 100"), app.awaitScript(get));
		final String reset = app.call("d1", "resetScreenBrightnessLevel", "null");
		assertEquals(answer(reset, ""), app.awaitScript(reset));
		assertEquals(-1f, app.activity.getWindow().getAttributes().screenBrightness, 0f);

		final String orientation = app.call("d1", "setScreenOrientation", "{\"orientation\":\"landscape\"}");
		assertEquals(answer(orientation, ", \"landscape\""), app.awaitScript(orientation));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.activity.getRequestedOrientation());
	}

	@Test
	public void vibrateRunsThePatternAndBeepPlaysTheNotificationSoundTheGivenTimes() throws Exception {
		final AppHarness app = AppHarness.launch();
		app.bridge.createExecutor(AppHarness.GROUP, "device", "d2");
		final String vibrate = app.call("d2", "vibrate", "{\"milliseconds\":[200,100,300]}");

		assertEquals(answer("d2", vibrate, ""), app.awaitScript(vibrate));
		final Vibrator vibrator = (Vibrator) app.activity.getSystemService(Context.VIBRATOR_SERVICE);
		// A leading 0 ms pause comes before the durations, and the pattern plays once.
		assertArrayEquals(new long[] {0, 200, 100, 300}, shadowOf(vibrator).getPattern());
		assertEquals(-1, shadowOf(vibrator).getRepeat());

		// The host's part: an audible ring volume and a 100 ms default notification sound.
		((AudioManager) app.activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.activity,
			RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(100, 0));
		final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		final String beep = app.call("d2", "beep", "{\"times\":2}");
		assertEquals(answer("d2", beep, ""), app.awaitScript(beep));
		final var beeper = ((Device) ApiManager.getInstance().findExecutor(AppHarness.GROUP, "d2")).beeper.executor;
		int plays = 0;
		// Each play is seen while the sound is started; letting 100 ms pass on the clock ends it. The
		// beeper's thread ends after its last play.
		for (int i = 0; i < 500 && !beeper.isTerminated(); i++) {
			if (!players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED) {
				plays++;
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			Thread.sleep(20);
		}
		assertEquals(2, plays);
	}
}
