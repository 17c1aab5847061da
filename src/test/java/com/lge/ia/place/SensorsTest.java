/*
 * Drives the manager's sensors and the standalone sensor classes through Robolectric shadows. The
 * inputs are simulated location fixes for activity, movement and steps, shadow Wi-Fi scan results,
 * a sticky battery broadcast, and events injected into shadow SensorManager sensors. The first
 * test checks every kind of reading. The second checks that step and movement sensors count time
 * on foot separately for each instance and each registration, and that clearing them removes their
 * passive-provider location listeners.
 */
package com.lge.ia.place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;

import com.lge.ia.place.factory.PlaceManagerFactory;
import com.lge.ia.place.factory.PlaceManagerType;
import com.lge.ia.place.factory.PlaceRecognizerType;
import com.lge.ia.place.sensor.AndroidAccelerometerSensor;
import com.lge.ia.place.sensor.AndroidAcousticSensor;
import com.lge.ia.place.sensor.AndroidGyroscopeSensor;
import com.lge.ia.place.sensor.AndroidLightSensor;
import com.lge.ia.place.sensor.AndroidProximitySensor;
import com.lge.ia.place.sensor.AndroidStepSensor;
import com.lge.ia.place.sensor.AndroidWIFISensor;
import com.lge.ia.place.trigger.AndroidMovementSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The manager's sensors and the sensor classes, each on its real input. */
@RunWith(RobolectricTestRunner.class)
public class SensorsTest {
	final Context ctx = TestDevice.context();
	/**
	 * Callbacks may add to this list from other threads while asserts read it, hence a
	 * copy-on-write list.
	 */
	final List<String> got = new CopyOnWriteArrayList<String>();

	/** A fix at the given speed (m/s); the Play-services stand-in judges the activity from it. */
	void moveAt(double latitude, float speed) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(127.0);
		fix.setAccuracy(10);
		fix.setSpeed(speed);
		// Fixes carry wall-clock time, so the sleeps between fixes set how long the device stayed
		// in one state.
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		TestDevice.idle();
	}

	@Test
	public void facilitiesAndSensorClassesDeliverTheirReadings() throws Exception {
		SensorManager sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		// These sensors are added before the manager is created, so later lookups find them.
		int[] types = { Sensor.TYPE_PRESSURE, Sensor.TYPE_LIGHT, Sensor.TYPE_PROXIMITY, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE };
		for (int type : types) {
			shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
		}
		PlaceManager manager = PlaceManagerFactory.create(ctx, PlaceManagerType.ANDROID_ORIENTED,
				PlaceRecognizerType.MADEBY_CIC, null, "http://127.0.0.1:1", "sensortest");
		TestDevice.await("available", manager::isAvailable);
		PlaceManagerFacilities facilities = manager.getFacilities();

		// activity from the fixes' speed; movement and steps count the seconds spent on foot
		facilities.getActivitySensor().register(activity -> got.add("activity:" + activity));
		new AndroidMovementSensor(ctx).register(metres -> got.add("moved"), 0);
		AndroidStepSensor steps = new AndroidStepSensor(ctx);
		steps.register(n -> got.add("steps"), 0);
		moveAt(37.5, 1.4f);
		assertTrue(got.contains("activity:ON_FOOT"));
		// Sleeping past one second makes the gap between the two fixes a whole second on foot.
		Thread.sleep(1100); // a whole second on foot
		moveAt(37.5001, 20f);
		assertTrue(got.contains("activity:IN_VEHICLE") && got.contains("moved") && got.contains("steps"));
		moveAt(37.5002, 0f);
		assertTrue(got.contains("activity:STILL"));
		steps.clear();

		// Wi-Fi scan: all results, and with a cap of one
		shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("home", "00:01", "", -50, 2412), ShadowScanResult.newInstance("cafe", "00:02", "", -70, 2437)));
		facilities.getWIFISensor().request(wifi -> got.add("wifi:" + wifi.scanResultList.size()));
		// A cap of one keeps only the first scan result, which gives "capped:home1".
		new AndroidWIFISensor(ctx, 1).request(wifi -> got.add("capped:" + wifi.scanResultList.get(0).SSID + wifi.scanResultList.size()));
		TestDevice.idle();
		assertTrue(got.contains("wifi:2") && got.contains("capped:home1"));

		// battery from the sticky broadcast
		ctx.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, 2)
				.putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100));
		facilities.getBatterySensor().register(battery -> got.add("battery:" + battery.status + battery.currentLevel + "/" + battery.maxLevel));
		assertTrue(got.contains("battery:240/100"));

		// one reading from each one-shot sensor, one two-sample batch from each motion sensor
		List<String> readings = new CopyOnWriteArrayList<String>();
		facilities.getBarometerSensor().register(info -> readings.add("barometer:" + info.value));
		new AndroidLightSensor(ctx).register(info -> readings.add("light:" + info.value));
		new AndroidProximitySensor(ctx).register(info -> readings.add("proximity:" + info.value));
		new AndroidAccelerometerSensor(ctx).register(2, info -> readings.add("accelerometer:" + info.samples[0][0] + "," + info.samples[1][2]));
		new AndroidGyroscopeSensor(ctx).register(2, info -> readings.add("gyroscope:" + info.samples[0][0] + "," + info.samples[1][2]));
		AndroidAccelerometerSensor cancelled = new AndroidAccelerometerSensor(ctx);
		cancelled.register(2, info -> readings.add("cancelled"));
		// Unregistered before any event, so "cancelled" must never appear.
		assertTrue(cancelled.unregister()); // before its first sample
		// Each sensor gets three events with values {type * 10 + i, 0, i}. With the platform's
		// type constants, pressure 6, light 5, proximity 8, accelerometer 1 and gyroscope 4, the
		// first values are 60, 50, 80, 10 and 40.
		for (int type : types) {
			Sensor sensor = sensorManager.getDefaultSensor(type);
			for (int i = 0; i < 3; i++) {
				shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
						.setValues(new float[] { type * 10 + i, 0, i }).setTimestamp(i + 1).build(), sensor);
			}
		}
		// One-shot sensors keep only the first event (i = 0), and the motion sensors batch the
		// first two, so samples[1][2] is 1; the third event adds nothing.
		assertEquals(Arrays.asList("barometer:60.0", "light:50.0", "proximity:80.0", "accelerometer:10.0,1.0", "gyroscope:40.0,1.0"), readings);

		// mic and acoustic deliver null
		facilities.getMicSensor().startRecord(16000, 0, 0, 1000, data -> got.add("mic:" + data));
		new AndroidAcousticSensor(ctx).register(16000, 1, info -> got.add("acoustic:" + info));
		// Awaited because these results arrive asynchronously.
		TestDevice.await("mic and acoustic", () -> got.contains("mic:null") && got.contains("acoustic:null"));
	}

	@Test
	public void stepsAndMovementCountTimeOnFootForEachInstanceAndRegistration() throws Exception {
		LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		// Baseline count of passive listeners, compared at the end to show that clearing removes
		// everything added here.
		int connections = shadowOf(locationManager).getLocationUpdateListeners(LocationManager.PASSIVE_PROVIDER).size();
		AndroidStepSensor steps = new AndroidStepSensor(ctx);
		AndroidStepSensor other = new AndroidStepSensor(ctx); // leaves the first one's listener in place
		steps.register(n -> got.add("steps"), 0);
		AndroidMovementSensor first = new AndroidMovementSensor(ctx);
		first.register(metres -> got.add("first"), 0);
		new AndroidMovementSensor(ctx).register(metres -> got.add("second"), 0);

		moveAt(37.5, 0f);
		Thread.sleep(1100); // a whole second still
		moveAt(37.5, 1.4f);
		// The first second was spent still and no time on foot has passed yet, so nothing has
		// fired.
		assertEquals(Arrays.asList(), got);
		Thread.sleep(1100); // a whole second on foot
		moveAt(37.5001, 0f);
		// After more than a second on foot, each registration fires once; steps comes first
		// because it registered first.
		assertEquals(Arrays.asList("steps", "first", "second"), got);

		// registered again after firing: the count starts from zero
		steps.register(n -> got.add("steps again"), 0);
		first.register(metres -> got.add("first again"), 0);
		// The fix at speed 0 adds no time on foot to the fresh counts, so nothing new fires.
		moveAt(37.5001, 0f);
		assertEquals(3, got.size());

		// clearing releases every client's connection
		steps.clear();
		other.clear();
		first.clear();
		assertEquals(connections, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.PASSIVE_PROVIDER).size());
	}
}
