package jp.co.gallarix.hybridapp.appbase.api.firebase_messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.firebase.FirebaseApp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.gallarix.hybridapp.appbase.AppHarness;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.MessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingTest {
	@Before
	public void newProcess() {
		// Robolectric makes a new application for each test, but FirebaseApp's default app outlives
		// it: make it again for this test's application, as the firebase plugin did at start.
		FirebaseApp.clearInstancesForTest();
		FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
	}

	@Test
	public void getFcmTokenKeepsTheInstallsTokenAndTellsThePageAfterDeleteTokenANewOneIsMade() {
		final AppHarness app = launch();
		final String token = answer(app, app.call("f1", "getFcmToken", "null"));
		assertTrue(token, token.matches("\"[0-9a-f-]{36}\""));
		assertEquals(token, answer(app, app.call("f1", "getFcmToken", "null")));

		// FCM hands the new token to the app's messaging service, which tells the page.
		deliver(shadowOf(app.activity.getApplication()).getNextStartedService());
		assertEquals("window['dispatch'] && window['dispatch']('bridge', 'e1', 'firebase_messaging_new_token', "
			+ "{\"token\":" + token + "});", app.awaitScript("firebase_messaging_new_token"));

		final String delete = app.call("f1", "deleteToken", "null");
		assertEquals("window['dispatch'] && window['dispatch']('bridge', 'f1', '" + delete + "');", app.awaitScript(delete));
		assertNotEquals(token, answer(app, app.call("f1", "getFcmToken", "null")));
	}

	@Test
	public void settingsAreKeptTopicsAreSubscribedAndAnInvalidTopicAnswers1001() {
		final AppHarness app = launch();
		assertEquals("true", answer(app, app.call("f1", "isAutoInitEnabled", "null")));
		app.awaitScript(app.call("f1", "setAutoInitEnabled", "{\"enabled\":false}"));
		assertEquals("false", answer(app, app.call("f1", "isAutoInitEnabled", "null")));
		app.awaitScript(app.call("f1", "setDeliveryMetricsExportToBigQuery", "{\"enabled\":true}"));
		assertEquals("true", answer(app, app.call("f1", "deliveryMetricsExportToBigQueryEnabled", "null")));

		final String subscribe = app.call("f1", "subscribeToTopic", "{\"topic\":\"ramen-news\"}");
		assertEquals("window['dispatch'] && window['dispatch']('bridge', 'f1', '" + subscribe + "');",
			app.awaitScript(subscribe));
		final String unsubscribe = app.call("f1", "unsubscribeFromTopic", "{\"topic\":\"ramen-news\"}");
		assertEquals("window['dispatch'] && window['dispatch']('bridge', 'f1', '" + unsubscribe + "');",
			app.awaitScript(unsubscribe));
		final String invalid = app.awaitScript(app.call("f1", "subscribeToTopic", "{\"topic\":\"ramen news!\"}"));
		assertTrue(invalid, invalid.contains("\"code\":1001") && invalid.contains("Invalid topic name: ramen news!"));
		final String noTopic = app.awaitScript(app.call("f1", "subscribeToTopic", "{}"));
		assertTrue(noTopic, noTopic.contains("\"code\":1"));
	}

	@Test
	public void aReceivedMessageReachesThePageIsListedByGetMessagesAndRemovedByDeleteMessage() {
		final AppHarness app = launch();
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE")
			.putExtra("google.message_id", "0:1700000000000000%abc")
			.putExtra("from", "000000000000")
			.putExtra("gcm.notification.title", "Today")
			.putExtra("coupon", "RAMEN10"));

		final String event = app.awaitScript("firebase_messaging_message_received");
		assertTrue(event, event.contains("\"coupon\":\"RAMEN10\"") && event.contains("\"title\":\"Today\""));
		final Matcher uuid = Pattern.compile("\"uuid\":\"([0-9a-f-]{36})\"").matcher(event);
		assertTrue(event, uuid.find());

		final String listed = answer(app, app.call("f1", "getMessages", "null"));
		assertTrue(listed, listed.startsWith("[{") && listed.contains(uuid.group(1)) && listed.contains("RAMEN10"));
		app.awaitScript(app.call("f1", "deleteMessage", "{\"uuid\":\"" + uuid.group(1) + "\"}"));
		assertEquals("[]", answer(app, app.call("f1", "getMessages", "null")));
	}

	private static AppHarness launch() {
		final AppHarness app = AppHarness.launch();
		app.create("event", "e1");
		app.create("firebasemessaging", "f1");
		return app;
	}

	/** FCM starts the app's messaging service with what it delivers. */
	private static void deliver(final Intent intent) {
		Robolectric.buildService(MessagingService.class, intent).create().startCommand(0, 1);
	}

	/** The value the page got for the call. */
	private static String answer(final AppHarness app, final String callId) {
		final String prefix = "window['dispatch'] && window['dispatch']('bridge', 'f1', '" + callId + "', ";
		final String script = app.awaitScript(callId);
		assertTrue(script, script.startsWith(prefix) && script.endsWith(");"));
		return script.substring(prefix.length(), script.length() - 2);
	}
}
