/*
 * Drives the firebasemessaging bridge executor inside a Robolectric application and checks tokens,
 * settings, topic subscription and received messages as the page sees them. Each test first resets
 * the default FirebaseApp, then launches the harness with an event executor and the executor f1.
 * Calls go through app.answer with a method name and JSON arguments, and each returns the string
 * the page would be given. Pushes are delivered by starting MessagingService with an Intent, the
 * path FCM takes, so the service's forwarding to the page is what gets exercised.
 */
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
		// The token answers as a quoted JSON string of 36 hex digits and dashes, and asking twice
		// must give the same value.
		final String token = app.answer("f1", "getFcmToken", "null");
		assertTrue(token, token.matches("\"[0-9a-f-]{36}\""));
		assertEquals(token, app.answer("f1", "getFcmToken", "null"));

		// FCM hands the new token to the app's messaging service (the manifest's), which tells the page.
		final Intent newToken = shadowOf(app.activity.getApplication()).getNextStartedService();
		assertEquals(MessagingService.class.getName(), newToken.getComponent().getClassName());
		deliver(newToken);
		// The event payload wraps the very token the page already got, so the two strings must
		// match exactly.
		assertEquals("{\"token\":" + token + "}", app.answer("firebase_messaging_new_token"));

		// An empty answer means success with no value; after it, the next getFcmToken must give a
		// different token.
		assertEquals("", app.answer("f1", "deleteToken", "null"));
		assertNotEquals(token, app.answer("f1", "getFcmToken", "null"));
	}

	@Test
	public void settingsAreKeptTopicsAreSubscribedAndAnInvalidTopicAnswers1001() {
		final AppHarness app = launch();
		// Auto init starts enabled; the setters' own answers are ignored and only the getters are
		// checked after them.
		assertEquals("true", app.answer("f1", "isAutoInitEnabled", "null"));
		app.answer("f1", "setAutoInitEnabled", "{\"enabled\":false}");
		assertEquals("false", app.answer("f1", "isAutoInitEnabled", "null"));
		app.answer("f1", "setDeliveryMetricsExportToBigQuery", "{\"enabled\":true}");
		assertEquals("true", app.answer("f1", "deliveryMetricsExportToBigQueryEnabled", "null"));

		assertEquals("", app.answer("f1", "subscribeToTopic", "{\"topic\":\"ramen-news\"}"));
		assertEquals("", app.answer("f1", "unsubscribeFromTopic", "{\"topic\":\"ramen-news\"}"));
		// A space and an exclamation mark make the topic invalid, and the answer must carry code
		// 1001 and the message with the name.
		final String invalid = app.answer("f1", "subscribeToTopic", "{\"topic\":\"ramen news!\"}");
		assertTrue(invalid, invalid.contains("\"code\":1001") && invalid.contains("Invalid topic name: ramen news!"));
		// An argument object with no topic key still answers, with an error whose text holds
		// "code":1.
		final String noTopic = app.answer("f1", "subscribeToTopic", "{}");
		assertTrue(noTopic, noTopic.contains("\"code\":1"));
	}

	@Test
	public void aReceivedMessageReachesThePageIsListedByGetMessagesAndRemovedByDeleteMessage() {
		final AppHarness app = launch();
		// The notification title extra and the custom coupon extra must both show up in the page
		// event.
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE")
			.putExtra("google.message_id", "0:1700000000000000%abc")
			.putExtra("from", "000000000000")
			.putExtra("gcm.notification.title", "Today")
			.putExtra("coupon", "RAMEN10"));

		// The message event is read with awaitScript rather than answer, and its payload carries
		// the uuid under which the message is stored.
		final String event = app.awaitScript("firebase_messaging_message_received");
		assertTrue(event, event.contains("\"coupon\":\"RAMEN10\"") && event.contains("\"title\":\"Today\""));
		final Matcher uuid = Pattern.compile("\"uuid\":\"([0-9a-f-]{36})\"").matcher(event);
		assertTrue(event, uuid.find());

		// getMessages lists stored messages as a JSON array; the uuid from the event is what
		// deleteMessage takes, after which the list is empty.
		final String listed = app.answer("f1", "getMessages", "null");
		assertTrue(listed, listed.startsWith("[{") && listed.contains(uuid.group(1)) && listed.contains("RAMEN10"));
		app.answer("f1", "deleteMessage", "{\"uuid\":\"" + uuid.group(1) + "\"}");
		assertEquals("[]", app.answer("f1", "getMessages", "null"));
	}

	/**
	 * Every test starts with an event executor e1 and the firebasemessaging executor f1, and all
	 * calls go to f1.
	 */
	private static AppHarness launch() {
		final AppHarness app = AppHarness.launch();
		app.create("event", "e1");
		app.create("firebasemessaging", "f1");
		return app;
	}

	/** FCM starts the app's messaging service with what it delivers. */
	private static void deliver(final Intent intent) {
		// Builds the service with the intent, then runs create and onStartCommand with flags 0 and
		// start id 1, as the system would on a delivery.
		Robolectric.buildService(MessagingService.class, intent).create().startCommand(0, 1);
	}
}
