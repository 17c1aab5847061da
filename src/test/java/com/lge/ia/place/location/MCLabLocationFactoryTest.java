/*
 * Tests the MCLAB_ORIENTED path, where locations and proximity alerts go through a LocationAgent.
 * A full manager is checked for connection timing, fence capacity, the alert broadcasts sent to
 * the agent, entering and leaving, unregistering, and the location listeners released on close.
 * Other tests wire a tracker straight into a logging manager to check batch delivery on the
 * session alarm. They also check the vendor movement and step sensors' thresholds, the factory's
 * retry of agent calls, and the provider's fallback to its last fix. The connection listener flags
 * are shared by all tests, and each test waits for onAvailable before closing.
 */
package com.lge.ia.place.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;

import com.lge.alto.agent.LocationAgent;
import com.lge.ia.place.GeoFencer;
import com.lge.ia.place.PlaceManager;
import com.lge.ia.place.PlaceManagerFacilities;
import com.lge.ia.place.TestDevice;
import com.lge.ia.place.factory.PlaceManagerFactory;
import com.lge.ia.place.factory.PlaceManagerType;
import com.lge.ia.place.factory.PlaceRecognizerType;
import com.lge.ia.place.location.logging.LocationAndSensorLogger;
import com.lge.ia.place.location.logging.LocationAndSensorLoggerImpl;
import com.lge.ia.place.location.logging.LocationAndSensorLoggingManager;
import com.lge.ia.place.location.logging.database.LoggingSQLiteDatabase;
import com.lge.ia.place.location.logging.sensor.AndroidSensorLogger;
import com.lge.ia.place.timer.SingleAlarmTimer;
import com.lge.ia.place.type.LocationAccuracy;
import com.lge.ia.place.type.Place;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The location-agent side (MCLAB_ORIENTED): MCLabLocationFactory's geofencer, provider and tracker. */
@RunWith(RobolectricTestRunner.class)
public class MCLabLocationFactoryTest {
	private final Context context = TestDevice.context();
	/**
	 * Index 0 is set by onAvailable and index 1 by onUnavailable; an array so the anonymous
	 * listener can write it.
	 */
	private final boolean[] connection = new boolean[2];
	private final PlaceManager.ConnectionListener connectionListener = new PlaceManager.ConnectionListener() {
		@Override
		public void onAvailable() { connection[0] = true; }

		@Override
		public void onUnavailable() { connection[1] = true; }
	};

	private PlaceManager createManager(TestDevice.Events events) {
		PlaceManager manager = PlaceManagerFactory.create(context, PlaceManagerType.MCLAB_ORIENTED,
				PlaceRecognizerType.MADEBY_CIC, events, "http://127.0.0.1:1", "mctest");
		manager.setConnectionListener(connectionListener);
		return manager;
	}

	/** The logger's Wi-Fi scan then answers at once (Robolectric sends no scan results). */
	private void switchWifiOff() {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(false);
		shadowOf(wifiManager).setIsScanAlwaysAvailable(false);
	}

	@Test
	public void managerFencesFavouritePlacesWithTheAgentAndReportsEnteringAndLeaving() {
		switchWifiOff();
		TestDevice.moveTo(37.0, 127.0);
		TestDevice.Events events = new TestDevice.Events();
		long created = System.currentTimeMillis();
		PlaceManager manager = createManager(events);
		TestDevice.await("onAvailable", () -> connection[0]);
		// onAvailable never arrives sooner than 3 s after creation.
		assertTrue(System.currentTimeMillis() - created >= 3000);
		GeoFencer fencer = manager.getFacilities().getGeofencer();
		assertEquals(49, fencer.getMaxGeofences()); // the agent holds 50 alerts

		manager.start();
		// After start one fence exists before any favourite is registered.
		TestDevice.await("boundary fence", () -> fencer.getGeoFenceList().size() == 1);
		assertTrue(manager.registerFavoritePlace(new Place("home", "Home", 37.01, 127.0)).isSuccess());
		// Registering the favourite adds its fence straight away.
		assertEquals(2, fencer.getGeoFenceList().size());
		List<String> added = new ArrayList<String>();
		// Each fence reaches the agent as a PROXIMITY_ADDED broadcast whose string id list is
		// collected here; the ids come in order 0 then 1.
		for (Intent intent : shadowOf((Application) context).getBroadcastIntents()) {
			if (intent.getAction().equals("com.lge.locationagent.PROXIMITY_ADDED")) {
				added.addAll(intent.getStringArrayListExtra("com.lge.locationagent.PROXIMITY_EXTRA_IDs"));
			}
		}
		assertEquals("[0, 1]", added.toString());

		TestDevice.moveTo(37.01, 127.0);
		TestDevice.await("entered", () -> events.has("entered:Home"));
		assertEquals("Home", manager.getEnteredPlaceList().get(0).getName());
		assertEquals("Home", manager.getGeofenceEnteredPlaceList().get(0).getName());
		// Staying at home is set by the enter event and cleared by the leave event below.
		assertTrue(manager.isStayingPlace("home"));
		TestDevice.moveTo(37.0, 127.0);
		TestDevice.await("leaved", () -> events.has("leaved:Home"));
		assertFalse(manager.isStayingPlace("home"));
		assertTrue(manager.getGeofenceEnteredPlaceList().isEmpty());
		// Moving out and back to the start point did not produce a second entry.
		assertEquals(1, events.count("entered:Home"));

		assertTrue(manager.unregisterFavoritePlace("home").isSuccess());
		// Unregistering removes home's fence and leaves the first one.
		assertEquals(1, fencer.getGeoFenceList().size());
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// The listener count is taken before close, so the drop caused by close can be measured.
		int listening = shadowOf(locationManager).getLocationUpdateListeners().size();
		manager.close();
		TestDevice.await("onUnavailable", () -> connection[1]);
		assertEquals(listening - 2, shadowOf(locationManager).getLocationUpdateListeners().size()); // the agent and the activity client
	}

	@Test
	public void trackerReadsOfTheAgentAreLoggedAndDeliveredAsOneBatchWhenTheSessionEnds() throws Exception {
		// No Wi-Fi and no other sensor answer, so each fix is stored at once.
		switchWifiOff();
		// Sensor listeners fail to register, so the logger waits for no sensor data.
		shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).setForceListenersToFail(true);
		// A sticky battery broadcast gives the logger a level of 50 out of 100.
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50).putExtra("scale", 100));
		TestDevice.moveTo(37.0, 127.0);
		LocationAgent agent = new LocationAgent(context, null);
		agent.connectToAgent();
		// One thread is shared by the tracker, the alarm timer and the logging manager, so their
		// work runs in order.
		ExecutorService thread = Executors.newSingleThreadScheduledExecutor();
		MCLocationTracker tracker = new MCLocationTracker(context, agent);
		tracker.setThread(thread);
		LoggingSQLiteDatabase database = new LoggingSQLiteDatabase(context);
		List<List<Double>> batches = new CopyOnWriteArrayList<List<Double>>();
		LocationAndSensorLoggingManager logging = new LocationAndSensorLoggingManager(
				new LocationAndSensorLoggerImpl(tracker, new AndroidSensorLogger(context), database,
						new SingleAlarmTimer(context, thread)),
				new LocationAndSensorLogger.Criteria.Builder().setMaxDuration(60000).setMinPeriod(100).build(list -> {
					List<Double> latitudes = new ArrayList<Double>();
					for (LocationAndSensorLogger.LocationAndSensorInfo info : list) {
						latitudes.add(info.getLocation().latitude);
					}
					batches.add(latitudes);
				}), thread);

		TestDevice.await("first fix stored", () -> !database.getAll().isEmpty());
		TestDevice.moveTo(37.001, 127.0);
		// The second fix is stored as soon as the device moves, and no batch has been delivered
		// yet.
		TestDevice.await("second fix stored", () -> database.getAll().stream().anyMatch(i -> i.getLocation().latitude == 37.001));
		assertEquals(1, batches.size()); // only the empty store delivered at start
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Firing the next scheduled alarm ends the session and delivers the stored fixes together.
		shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
		TestDevice.await("batch", () -> batches.size() == 2);
		List<Double> batch = batches.get(1);
		assertEquals(37.0, batch.get(0), 0);
		// The batch runs from the first fix to the latest.
		assertEquals(37.001, batch.get(batch.size() - 1), 0);

		logging.close();
		// The agent is disconnected on the logging thread, and get() waits for that before
		// shutdown.
		thread.submit(() -> agent.disconnectToAgent()).get();
		thread.shutdown();
	}

	@Test
	public void vendorMovementAndStepSensorsReportPastStrictThresholdsAndRestartFromZero() {
		ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
		Sensor pedometer = ShadowSensor.newInstance(33171009);
		Sensor stepCounter = ShadowSensor.newInstance(33171010);
		sensors.addSensor(pedometer);
		sensors.addSensor(stepCounter);
		PlaceManager manager = createManager(new TestDevice.Events());
		PlaceManagerFacilities facilities = manager.getFacilities();
		List<Double> movements = new ArrayList<Double>();
		List<Double> steps = new ArrayList<Double>();
		// Each register call gives its reporting threshold: 10 for movement, 20 for steps.
		assertTrue(facilities.getMovementSensor().register(movements::add, 10));
		assertTrue(facilities.getStepSensor().register(steps::add, 20));

		for (int i = 0; i < 6; i++) { // 5 m each: 10 m is not past 10, 15 m is; then from zero again
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(pedometer).setValues(new float[] {1, 10, 50}).build(), pedometer);
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(stepCounter).setValues(new float[] {i == 0 ? -1 : 10}).build(), stepCounter);
		}
		// Six 5 m events make two reports of 15: 15 m is the first total past 10, and the count
		// restarts from zero after each report.
		assertEquals("[15.0, 15.0]", movements.toString());
		// Steps report once, at 30, the first total past 20; the restarted count reaches only 20.
		assertEquals("[30.0]", steps.toString()); // -1, 10, 20, 30 | 10, 20
		TestDevice.await("onAvailable", () -> connection[0]); // nothing left pending; close() needs start()
	}

	@Test
	public void agentCallsRetryOnceAfterALostConnectionAndTheProviderFallsBackToItsLastFix() throws Exception {
		Location fix = TestDevice.moveTo(37.0, 127.0);
		MCLabLocationFactory factory = new MCLabLocationFactory(context); // its agent is not connected yet
		LocationAgent lost = new LocationAgent(context, null);
		lost.connectToAgent();
		// This provider uses an agent of its own, which is disconnected once it has given a fix.
		MCLocationProvider provider = new MCLocationProvider(context, lost);
		Location[] got = new Location[3];
		provider.requestLocation(LocationAccuracy.HIGH, 0, l -> got[0] = l);
		TestDevice.await("fix", () -> got[0] != null);
		lost.disconnectToAgent();

		// A request through the factory's provider makes its agent connect; the reconnect shows up
		// as new platform location listeners.
		factory.createLocationProvider().requestLocation(LocationAccuracy.HIGH, 0, l -> got[1] = l);
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		TestDevice.await("reconnected", () -> !shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
		factory.connect(connectionListener); // only for close(); onAvailable comes meanwhile
		// The rest wait their 5 s retry alongside.
		provider.requestLocation(LocationAccuracy.HIGH, 0, l -> got[2] = l);
		int[] calls = new int[2];
		// The first call returns 0 and triggers a single retry, which returns 1, so the result is
		// true after two calls.
		CompletableFuture<Boolean> second = CompletableFuture.supplyAsync(
				() -> MCLabLocationFactory.callMethod(() -> calls[0]++ == 0 ? 0 : 1));
		// Always 0: callMethod stops after one retry and answers false, so calls ends as [2, 2].
		CompletableFuture<Boolean> never = CompletableFuture.supplyAsync(
				() -> MCLabLocationFactory.callMethod(() -> { calls[1]++; return 0; }));
		assertTrue(second.get());
		assertFalse(never.get());
		assertEquals("[2, 2]", java.util.Arrays.toString(calls));
		TestDevice.await("retried reads", () -> got[1] != null && got[2] != null);
		assertEquals(fix.getTime(), got[1].getTime()); // the reconnected agent's fix
		assertSame(got[0], got[2]); // the lost agent gives nothing: the last fix again

		TestDevice.await("onAvailable", () -> connection[0]);
		factory.close();
		// Closing the factory ends with onUnavailable.
		TestDevice.await("onUnavailable", () -> connection[1]);
	}
}
