/*
 * Tests the geolocation bridge executor against Robolectric's shadow LocationManager: the
 * permission status and request, a single position, and a watch that streams positions until it is
 * cleared. launchWithLocation optionally grants fine location before it creates the executor.
 * locations gives the shadow through which simulated fixes are fed, and at builds a GPS fix.
 * Answers come back as the JSON strings the page would receive, and watch events are read from the
 * scripts the app evaluated.
 */
package jp.co.gallarix.hybridapp.appbase.api.geolocation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;

import java.util.List;
import java.util.stream.Collectors;

import jp.co.gallarix.hybridapp.appbase.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

/** Positions come from the platform LocationManager, which Robolectric's shadow drives. */
@RunWith(RobolectricTestRunner.class)
public class GeolocationTest {
	private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

	/**
	 * Grants ACCESS_FINE_LOCATION on the shadow application only when granted is true, and does so
	 * before the executor is created under the given id.
	 */
	private static AppHarness launchWithLocation(final boolean granted, final String executorId) {
		final AppHarness app = AppHarness.launch();
		if (granted) {
			shadowOf(app.activity.getApplication()).grantPermissions(FINE);
		}
		app.create("geolocation", executorId);
		return app;
	}

	private static ShadowLocationManager locations(final AppHarness app) {
		return shadowOf(app.activity.getSystemService(LocationManager.class));
	}

	private static Location at(final double latitude, final double longitude) {
		final Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// Each fix is stamped with the current wall time; latitude and longitude are the only
		// other fields set.
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void requestAuthorizationRefusedOnceThenGrantedInSettings() {
		final AppHarness app = launchWithLocation(false, "g1");
		// Without the permission the status answers "4".
		assertEquals("4", app.answer("g1", "getAuthorizationStatus", "null"));

		// call returns the pending call's id at once; the answer arrives only after the permission
		// result reaches the activity.
		final String refused = app.call("g1", "requestAuthorization", "null");
		final ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
		assertArrayEquals(new String[] {FINE}, request.requestedPermissions);
		// The result is fed back through onRequestPermissionsResult with the request's own code,
		// as the system would do after the dialog.
		app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
			new int[] {PackageManager.PERMISSION_DENIED});
		// A refusal answers the pending call with an error carrying code 1000.
		assertTrue(app.awaitScript(refused).contains("\"code\":1000"));

		// The user then allows it in the settings: the page's next request succeeds without asking.
		shadowOf(app.activity.getApplication()).grantPermissions(FINE);
		assertEquals("", app.answer("g1", "requestAuthorization", "null"));
		// The last permission request is still the first one, which shows that no new dialog was
		// raised.
		assertEquals(request, shadowOf(app.activity).getLastRequestedPermission());
	}

	@Test
	public void getCurrentPositionAnswersTheNextLocation() {
		final AppHarness app = launchWithLocation(true, "g2");
		// The call stays pending until the next simulated location arrives, and answering it then
		// yields the position.
		final String id = app.call("g2", "getCurrentPosition", "{\"enableHighAccuracy\":true}");
		final Location location = at(35.6812, 139.7671);
		location.setAccuracy(12f);
		// A vertical accuracy of 3 must come back as altitudeAccuracy 3, next to the given
		// latitude and longitude.
		location.setVerticalAccuracyMeters(3f);
		locations(app).simulateLocation(location);
		final String position = app.answer(id);
		assertTrue(position, position.startsWith("{\"coords\":{") && position.contains("\"latitude\":35.6812")
			&& position.contains("\"longitude\":139.7671") && position.contains("\"altitudeAccuracy\":3"));
	}

	@Test
	public void watchPositionSendsEachLocationUntilClearWatch() {
		final AppHarness app = launchWithLocation(true, "g3");
		// watchPosition answers with the watchId the page chose, here 7.
		assertEquals("7", app.answer("g3", "watchPosition", "{\"watchId\":7,\"interval\":60000,\"distance\":10}"));
		// the page's interval and distance, and no high accuracy it did not ask for
		final LocationRequest request = locations(app).getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
		// The request on the GPS provider keeps the 60000 ms interval and the 10 m minimum
		// distance, and it gets balanced power quality because enableHighAccuracy was not set.
		assertEquals(60000L, request.getIntervalMillis());
		assertEquals(10f, request.getMinUpdateDistanceMeters(), 0f);
		assertEquals(LocationRequest.QUALITY_BALANCED_POWER_ACCURACY, request.getQuality());
		locations(app).simulateLocation(at(35.0, 135.0));
		final Location aMinuteLater = at(36.0, 136.0);
		// The first fix keeps the default elapsed realtime of 0, so 60 000 000 000 ns puts this
		// one a full 60 s interval later; idle then lets both reach the page before clearWatch.
		aMinuteLater.setElapsedRealtimeNanos(60_000_000_000L);
		locations(app).simulateLocation(aMinuteLater);
		app.idle();
		app.call("g3", "clearWatch", "{\"watchId\":7}");

		// Only scripts that call window['notify'] are watch events: two positions, then one
		// onWatchStop for watch 7, and clearWatch must also remove the location listener.
		final List<String> events = app.scripts().stream().filter(s -> s.contains("window['notify']"))
			.collect(Collectors.toList());
		assertEquals(events.toString(), 3, events.size());
		assertTrue(events.toString(), events.get(0).contains("'onWatchPosition', {") && events.get(0).contains("\"latitude\":35"));
		assertTrue(events.get(1), events.get(1).contains("\"latitude\":36") && events.get(1).contains("\"watchId\":7"));
		assertEquals("window['notify'] && window['notify']('bridge', 'g3', 'onWatchStop', {\"watchId\":7});", events.get(2));
		assertTrue(locations(app).getLocationUpdateListeners().isEmpty());
	}
}
