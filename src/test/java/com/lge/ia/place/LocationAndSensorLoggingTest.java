/*
 * Exercises the logging path from a location fix to a stored row to a delivered batch under
 * Robolectric. setUp gives the shadow sensor manager one sensor of each of five types and sends a
 * sticky battery broadcast at level 80 of 100. It also gives the Wi-Fi shadow two scan results and
 * points the venue property at a temporary file holding one café at 37.5, 127.0. A fix becomes a
 * stored row only once answerSensors has fed the sensors, and assertSnapshot then checks each
 * section against the values sent here. Tests watch rows through LoggingSQLiteDatabase, and watch
 * progress through the manager's log lines and place events.
 */
package com.lge.ia.place;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;

import com.lge.ia.place.db.PlaceManagerCICLoggingDBHelper;
import com.lge.ia.place.factory.PlaceManagerFactory;
import com.lge.ia.place.factory.PlaceManagerType;
import com.lge.ia.place.factory.PlaceRecognizerType;
import com.lge.ia.place.location.logging.AndroidFusedLocationAndSensorLogger;
import com.lge.ia.place.location.logging.LocationAndSensorLogger.LocationAndSensorInfo;
import com.lge.ia.place.location.logging.database.LoggingSQLiteDatabase;
import com.lge.ia.place.location.logging.sensor.AndroidSensorLogger;
import com.lge.ia.place.type.AcousticInfo;
import com.lge.ia.place.type.BatteryInfo;
import com.lge.ia.place.type.Location;
import com.lge.ia.place.type.LocationAccuracy;
import com.lge.ia.place.type.Place;
import com.lge.ia.place.type.ScanResult;
import com.lge.ia.place.type.SensorArrayInfo;
import com.lge.ia.place.type.SensorInfo;
import com.lge.ia.place.type.WifiInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Location and sensor logging, with real fixes, sensor events, a Wi-Fi scan and the battery broadcast. */
@RunWith(RobolectricTestRunner.class)
public class LocationAndSensorLoggingTest {
	/**
	 * Five types, matching the five listeners answerSensors waits for; adding a type here means
	 * changing that count too.
	 */
	static final int[] TYPES = { Sensor.TYPE_PRESSURE, Sensor.TYPE_LIGHT, Sensor.TYPE_PROXIMITY, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE };
	final Context ctx = TestDevice.context();
	final SensorManager sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
	/**
	 * Filled by setUp in the order of TYPES, and walked by answerSensors to address each event to
	 * its sensor.
	 */
	final List<Sensor> sensors = new ArrayList<Sensor>();
	final TestDevice.Lines logs = new TestDevice.Lines();

	@Before
	public void setUp() throws Exception {
		for (int type : TYPES) {
			Sensor sensor = ShadowSensor.newInstance(type);
			shadowOf(sensorManager).addSensor(sensor);
			sensors.add(sensor);
		}
		// Sticky, so a receiver the logger registers later still gets it at once; assertSnapshot
		// expects the level 80 back as currentLevel.
		ctx.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, 2)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
		// The second result is the café network, which assertSnapshot looks for at index 1 of the
		// stored scan list.
		shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("home", "00:00:00:00:00:01", "", -50, 2412),
				ShadowScanResult.newInstance("cafe", "00:00:00:00:00:02", "", -70, 2437)));
		File venues = File.createTempFile("venues", ".json");
		// One venue, named Cafe, at the device's starting position, so a batch logged there is
		// labelled as a visit to Cafe.
		Files.write(venues.toPath(), ("[{\"id\":\"cafe\",\"name\":\"Cafe\",\"location\":{\"lat\":37.5,\"lng\":127.0},"
				+ "\"categories\":[{\"name\":\"Coffee\"}]}]").getBytes());
		System.setProperty("foursquare.venues", venues.getPath());
	}

	/** Answers the snapshot a sensor logger is waiting for: five sensors (64-sample batches for motion); the scan result and the sticky battery broadcast come by themselves. */
	void answerSensors() {
		// Events sent before every listener is registered would reach no one, and the snapshot
		// would keep waiting for a missing reading.
		TestDevice.await("sensors registered", () -> shadowOf(sensorManager).getListeners().size() == 5);
		for (Sensor sensor : sensors) {
			int type = sensor.getType();
			// The accelerometer and gyroscope get 64 events each and the others get one. Values
			// are {type, index, 0} and timestamps are (i+1) ms in nanoseconds, so the 64th
			// accelerometer event has i = 63, values {TYPE_ACCELEROMETER, 63, 0} and a timestamp
			// of 64,000,000.
			for (int i = 0; i < (type == Sensor.TYPE_ACCELEROMETER || type == Sensor.TYPE_GYROSCOPE ? 64 : 1); i++) {
				shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
						.setValues(new float[] { type, i, 0 }).setTimestamp(1000000L * (i + 1)).build(), sensor);
			}
		}
	}

	/**
	 * Each event's first value is its sensor type, so every single-value sensor must read back its
	 * own type constant; a section filled from the wrong sensor fails here.
	 */
	static void assertSnapshot(LocationAndSensorInfo info) {
		assertEquals(2, info.getWifiInfo().scanResultList.size());
		assertEquals("cafe", info.getWifiInfo().scanResultList.get(1).SSID);
		assertEquals(Sensor.TYPE_PRESSURE, info.getBarometerInfo().value, 0);
		assertEquals(Sensor.TYPE_LIGHT, info.getLightInfo().value, 0);
		assertEquals(Sensor.TYPE_PROXIMITY, info.getProximityInfo().value, 0);
		// The last of the 64 accelerometer samples carries index 63 in its second value, which
		// also shows that all 64 were kept in order.
		assertEquals(63, info.getAcceleroInfo().samples[63][1], 0);
		assertEquals(Sensor.TYPE_GYROSCOPE, info.getGyroscopeInfo().samples[0][0], 0);
		assertEquals(80, info.getBatteryInfo().currentLevel);
	}

	/**
	 * Drives one manager through three sessions: one ended by the three-hour timer, one ended by
	 * entering the Home fence, and one restarted by leaving it. Each session must store exactly
	 * one row before the test moves on, which is why answerSensors follows each start or move.
	 */
	@Test
	public void fixesAreLoggedWithSensorsDeliveredAndLabelledIntoVisits() {
		TestDevice.Events events = new TestDevice.Events();
		PlaceManager manager = PlaceManagerFactory.create(ctx, PlaceManagerType.ANDROID_ORIENTED,
				PlaceRecognizerType.MADEBY_CIC, events, "http://127.0.0.1:1", "logtest");
		manager.setLogger(logs);
		TestDevice.await("available", manager::isAvailable);
		// Home lies at 37.51, away from the starting fix at 37.5, so the first sessions are not
		// inside any fence until the later move.
		manager.registerFavoritePlace(new Place("home", "Home", 37.51, 127.0));
		TestDevice.moveTo(37.5, 127.0);
		manager.start();

		// the fix is stored with its sensor snapshot
		LoggingSQLiteDatabase stored = new LoggingSQLiteDatabase(ctx);
		answerSensors();
		// The row appears only after the sensor events, because a logged fix waits for its
		// snapshot.
		TestDevice.await("row stored", () -> stored.getAll().size() == 1);
		assertSnapshot(stored.getAll().get(0));
		assertEquals(1, logs.count("START_LOCATIONTRACKING"));

		// the session timer, capped at three hours, delivers the batch; the recognizer labels it; the rows are deleted
		ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
		// The last scheduled alarm whose intent action ends in ACTION_ALARM is taken as the
		// session timer; if none matches, timer stays null and the next line throws.
		ShadowAlarmManager.ScheduledAlarm timer = null;
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			if (shadowOf(a.operation).getSavedIntent().getAction().endsWith("ACTION_ALARM")) timer = a;
		}
		long left = timer.triggerAtTime - System.currentTimeMillis();
		// The trigger must fall within the last minute before three hours, that is between
		// 10,740,000 and 10,800,000 ms from now.
		assertTrue(left > 3 * 3600000L - 60000 && left <= 3 * 3600000L);
		alarms.fireAlarm(timer);
		TestDevice.await("visit", () -> events.has("entered:Cafe"));
		TestDevice.await("delivered", () -> logs.log.contains("DAILY_LOG 1 By Normal-Expired"));
		// Rows are deleted only after delivery, so the visit event and the DAILY_LOG line come
		// before the table is empty.
		TestDevice.await("rows deleted", () -> stored.getAll().isEmpty());

		// the next session starts at once; entering a fence stops it and delivers its batch
		TestDevice.await("restarted", () -> logs.count("START_LOCATIONTRACKING") == 2);
		answerSensors();
		TestDevice.await("row stored", () -> stored.getAll().size() == 1);
		TestDevice.moveTo(37.51, 127.0);
		answerSensors(); // the fix that enters is logged too
		// The entering fix is stored and then delivered as the second batch, with the reason
		// GeoFence-Broken instead of Normal-Expired.
		TestDevice.await("broken", () -> logs.log.contains("DAILY_LOG 2 By GeoFence-Broken"));
		int updates = logs.count("TRACKER_UPDATE");
		// A move that stays inside the fence must add no TRACKER_UPDATE line, which shows that
		// logging is paused there.
		TestDevice.moveTo(37.5101, 127.0);
		assertEquals(updates, logs.count("TRACKER_UPDATE"));
		// leaving the fence starts logging again
		TestDevice.moveTo(37.5, 127.0);
		TestDevice.await("restarted", () -> logs.count("START_LOCATIONTRACKING") == 3);
		answerSensors();
		// Exactly one row means the second session's rows did not remain after that session was
		// delivered.
		TestDevice.await("row stored", () -> stored.getAll().size() == 1);
		manager.close();
	}

	/**
	 * A row already in the table when the manager starts is delivered in its first batch. It sits
	 * at the venue's position, so it yields a Cafe visit, and it is deleted afterwards.
	 */
	@Test
	public void rowsStoredBeforeStartAreDeliveredThenDeleted() {
		LoggingSQLiteDatabase stored = new LoggingSQLiteDatabase(ctx);
		stored.put(LocationAndSensorInfo.newOnlyLocation(Location.newSimpleLocation(1000, 37.5, 127.0, 10)));
		TestDevice.Events events = new TestDevice.Events();
		PlaceManager manager = PlaceManagerFactory.create(ctx, PlaceManagerType.ANDROID_ORIENTED,
				PlaceRecognizerType.MADEBY_CIC, events, "http://127.0.0.1:1", "logtest");
		TestDevice.await("available", manager::isAvailable);
		manager.start();
		TestDevice.await("visit", () -> events.has("entered:Cafe"));
		TestDevice.await("rows deleted", () -> stored.getAll().isEmpty());
		manager.close();
	}

	/** A fused logger on the tracker of a manager that is available but not started, with a fix at 37.5. */
	private AndroidFusedLocationAndSensorLogger fusedLogger() {
		// The event listener is null, so only the logger's own callbacks are observed.
		PlaceManager manager = PlaceManagerFactory.create(ctx, PlaceManagerType.ANDROID_ORIENTED,
				PlaceRecognizerType.MADEBY_CIC, null, "http://127.0.0.1:1", "logtest");
		TestDevice.await("available", manager::isAvailable);
		TestDevice.moveTo(37.5, 127.0);
		return new AndroidFusedLocationAndSensorLogger(manager.getFacilities().getLocationTracker(), ctx);
	}

	@Test
	public void fusedLoggerStoresEachFixWithItsSnapshotAndDeliversWhenTheSessionEnds() {
		AndroidFusedLocationAndSensorLogger logger = fusedLogger();
		List<Double> batch = new CopyOnWriteArrayList<Double>();
		// a session of no length ends after its first fix is stored; the records are cleared once the listener returns
		assertTrue(logger.register(LocationAccuracy.HIGH, list -> {
			assertSnapshot(list.get(0));
			batch.add(list.size() + list.get(0).getLocation().latitude);
		}, 0, 1000));
		answerSensors();
		TestDevice.await("batch", () -> batch.contains(38.5));
		List<Integer> left = new CopyOnWriteArrayList<Integer>();
		// Asking for the collected records after delivery must give an empty list, which adds 0.
		logger.requestLocationCollection(list -> left.add(list.size()));
		TestDevice.await("rows deleted", () -> left.contains(0));
		logger.clear(); // the manager was not started, so it is not closed
	}

	@Test
	public void aWifiScanAnsweringAfterTheTenSecondWaitIsDroppedWithoutHarm() {
		shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<android.net.wifi.ScanResult>());
		AndroidFusedLocationAndSensorLogger logger = fusedLogger();
		List<Integer> batch = new CopyOnWriteArrayList<Integer>();
		logger.register(LocationAccuracy.HIGH, list -> batch.add(list.size()), 0, 1000);
		answerSensors(); // the scan gives nothing, so the fix is stored after the 10 s wait
		// A batch of size 1 shows that the fix was delivered even without scan results.
		TestDevice.await("batch", () -> batch.contains(1));
		// The test passes only if handling this broadcast, after the logger has stopped waiting
		// for it, throws nothing; idle lets it be handled before the logger is cleared.
		ctx.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)); // the late scan result
		TestDevice.idle();
		logger.clear();
	}

	@Test
	public void cicLoggingDatabaseIsKeptInTheAppsPrivateStorage() {
		// The CIC logging database must live under the app's data directory; the path is passed as
		// the assertion message so that a failure shows where it went.
		String path = new PlaceManagerCICLoggingDBHelper(ctx, Location.columns()).getWritableDatabase().getPath();
		assertTrue(path, path.startsWith(ctx.getApplicationInfo().dataDir));
	}

	@Test
	public void aSensorThatCannotRegisterDoesNotHoldTheSnapshot() {
		// Every listener registration fails, so collect must give up on the sensors at once
		// instead of waiting.
		shadowOf(sensorManager).setForceListenersToFail(true);
		LocationAndSensorInfo info = LocationAndSensorInfo.newOnlyLocation(Location.newSimpleLocation(1000, 37.5, 127.0, 10));
		long start = System.currentTimeMillis();
		// collect runs on its own thread so that the test can time it and poll for completion.
		Future<?> collected = Executors.newSingleThreadExecutor().submit(() -> new AndroidSensorLogger(ctx).collect(info));
		TestDevice.await("collected", collected::isDone);
		assertTrue(System.currentTimeMillis() - start < 5000); // well before the 10 s wait
		// The sensor sections stay null, while the Wi-Fi and battery sections, which come from the
		// Wi-Fi manager and the battery broadcast, are still filled from setUp's values.
		assertNull(info.getBarometerInfo());
		assertNull(info.getGyroscopeInfo());
		assertEquals(2, info.getWifiInfo().scanResultList.size());
		assertEquals(80, info.getBatteryInfo().currentLevel);
	}

	@Test
	public void eachInfoTypeSurvivesJsonAndRowRoundTrips() {
		// The first array section gets two three-value samples and the second gets one, so the row
		// must keep both samples of the first, in order.
		float[][] samples = { { 1, 2, 3 }, { 4, 5, 6 } };
		LocationAndSensorInfo full = new LocationAndSensorInfo(Location.newSimpleLocation(1000, 37.5, 127.0, 10),
				WifiInfo.newWifiInfo(1000, Arrays.asList(new ScanResult("00:01", "", 2412, -50, "home"), new ScanResult("00:02", "", 5180, -70, "cafe"))),
				SensorArrayInfo.newSensorArrayInfo(1000, samples, 3, 2), SensorArrayInfo.newSensorArrayInfo(1000, new float[][] { { 7, 8, 9 } }, 3, 1),
				SensorInfo.newSensorInfo(SensorInfo.SensorType.BAROMETER, 1000, 1013.25f, "v", 1),
				SensorInfo.newSensorInfo(SensorInfo.SensorType.LIGHT, 1000, 300, "v", 2),
				SensorInfo.newSensorInfo(SensorInfo.SensorType.PROXIMITY, 1000, 5, "v", 3),
				AcousticInfo.newAcousticSensorInfo(1000, new byte[] { 1, 2, 3 }), BatteryInfo.newBatteryInfo(1000, 2, 80, 100));
		LoggingSQLiteDatabase db = new LoggingSQLiteDatabase(ctx);
		db.put(full);
		LocationAndSensorInfo row = db.getAll().get(0);
		// Comparing JSON covers every section that has a JSON form; the acoustic bytes are checked
		// separately on the next line.
		assertEquals(full.toJson(), row.toJson());
		assertArrayEquals(new byte[] { 1, 2, 3 }, row.getAcousticInfo().values);

		full.setAcousticInfo(null); // it has no JSON form
		// fromJson is called on an instance, but only its result is compared, so the round trip
		// alone must reproduce the same JSON.
		assertEquals(full.toJson(), full.fromJson(full.toJson()).toJson());
		// a record with some sections only (toJson leaves the others out)
		LocationAndSensorInfo some = LocationAndSensorInfo.newOnlyLocation(Location.newSimpleLocation(1000, 37.5, 127.0, 10));
		some.setBatteryInfo(BatteryInfo.newBatteryInfo(1000, 2, 80, 100));
		LocationAndSensorInfo back = some.fromJson(some.toJson());
		assertEquals(some.toJson(), back.toJson());
		// A section absent from the JSON must come back as null.
		assertNull(back.getWifiInfo());
	}
}
