/*
 * Calls the device API for screen, vibration and sound. Screen calls change the activity's window
 * attributes or requested orientation and answer the resulting value as JSON text. vibrate hands a
 * pattern to the Vibrator. beep plays the default notification sound the given number of times on
 * the beeper's own executor, and each play lasts as long as the sound.
 */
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

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	@Test
	public void screenCallsChangeTheWindowAndTheActivity() throws Exception {
		final AppHarness app = AppHarness.launch();
		app.create("device", "d1");

		assertEquals("", app.answer("d1", "keepScreenOn", "{\"on\":true}"));
		assertNotEquals(0, app.activity.getWindow().getAttributes().flags
			& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// 150 is clamped to 100, which is full brightness.
		assertEquals("100", app.answer("d1", "setScreenBrightnessLevel", "{\"level\":150}"));
		// Level 100 maps to a window brightness of 1.0, and the answer is the level after
		// clamping.
		assertEquals(1.0f, app.activity.getWindow().getAttributes().screenBrightness, 0f);
		assertEquals("100", app.answer("d1", "getScreenBrightnessLevel", "null"));
		assertEquals("", app.answer("d1", "resetScreenBrightnessLevel", "null"));
		// Resetting sets screenBrightness to -1, which leaves brightness to the system setting.
		assertEquals(-1f, app.activity.getWindow().getAttributes().screenBrightness, 0f);

		// The test device is in portrait at launch.
		assertEquals("portrait", new JSONObject(app.answer("d1", "getDisplayInfo", "null")).getString("orientation"));
		// setScreenOrientation answers the orientation as a JSON string and requests sensor
		// landscape, so either landscape side is allowed.
		assertEquals("\"landscape\"", app.answer("d1", "setScreenOrientation", "{\"orientation\":\"landscape\"}"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.activity.getRequestedOrientation());
	}

	@Test
	public void vibrateRunsThePatternAndBeepPlaysTheNotificationSoundTheGivenTimes() throws Exception {
		final AppHarness app = AppHarness.launch();
		app.create("device", "d2");
		assertEquals("", app.answer("d2", "vibrate", "{\"milliseconds\":[200,100,300]}"));
		final Vibrator vibrator = (Vibrator) app.activity.getSystemService(Context.VIBRATOR_SERVICE);
		// A leading 0 ms pause comes before the durations, and the pattern plays once.
		assertArrayEquals(new long[] {0, 200, 100, 300}, shadowOf(vibrator).getPattern());
		assertEquals(-1, shadowOf(vibrator).getRepeat());

		// The host's part: an audible ring volume and a 100 ms default notification sound.
		((AudioManager) app.activity.getApplication().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// MediaInfo(100, 0) gives the sound a 100 ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.activity,
			RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(100, 0));
		final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
		// The list is copy-on-write because the beeper's thread adds players while the test thread
		// reads them.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		assertEquals("", app.answer("d2", "beep", "{\"times\":2}"));
		// beeper.executor runs the plays, and its termination marks the end of the beeping.
		final var beeper = ((Device) ApiManager.getInstance().findExecutor(AppHarness.GROUP, "d2")).beeper.executor;
		int plays = 0;
		// Each play is seen while the sound is started; letting 100 ms pass on the clock ends it. The
		// beeper's thread ends after its last play.
		for (int i = 0; i < 500 && !beeper.isTerminated(); i++) {
			// Only the first player created is checked, so both plays are counted on that one
			// player.
			if (!players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED) {
				plays++;
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			// 20 ms between checks gives the beeper time to start its next play, and 500 checks
			// cap the wait.
			Thread.sleep(20);
		}
		assertEquals(2, plays);
	}
}
