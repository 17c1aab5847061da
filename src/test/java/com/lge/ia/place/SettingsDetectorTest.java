package com.lge.ia.place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;

import com.lge.ia.place.factory.PlaceManagerFactory;
import com.lge.ia.place.factory.PlaceManagerType;
import com.lge.ia.place.factory.PlaceRecognizerType;
import com.lge.ia.place.type.Place;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** The settings detector stops fences and logging when location cannot be had, and starts them again. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDetectorTest {
	final Context ctx = TestDevice.context();
	final TestDevice.Lines logs = new TestDevice.Lines();

	/** The detector first looks 30 s after start, and pauses 30 s before starting again. */
	static void awaitDetector(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 45000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			TestDevice.idle();
			LockSupport.parkNanos(50000000);
		}
	}

	@Test
	public void locationOffOrAirplaneWithoutWifiStopsFencesAndLoggingUntilBackOn() {
		// each logging snapshot completes at once: a scan result, the battery, sensors that cannot register
		shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setScanResults(
				Arrays.asList(ShadowScanResult.newInstance("home", "00:01", "", -50, 2412)));
		ctx.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
		shadowOf((SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE)).setForceListenersToFail(true);
		// location on (high accuracy), airplane mode on, and Robolectric's Wi-Fi network is not connected
		Settings.Secure.putInt(ctx.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
		Settings.Global.putInt(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);

		TestDevice.Events events = new TestDevice.Events();
		PlaceManager manager = PlaceManagerFactory.create(ctx, PlaceManagerType.ANDROID_ORIENTED,
				PlaceRecognizerType.MADEBY_CIC, events, "http://127.0.0.1:1", "settingstest");
		manager.setLogger(logs);
		TestDevice.await("available", manager::isAvailable);
		manager.registerFavoritePlace(new Place("home", "Home", 37.51, 127.0));
		TestDevice.moveTo(37.5, 127.0);
		manager.start();
		TestDevice.await("fenced and logging", () -> logs.count("ADD_GEOFENCE Home") == 1 && logs.count("START_LOCATIONTRACKING") == 1);

		// the detector's first look: logging closed, fences cleared
		awaitDetector("logging closed", () -> logs.count("By GeoFence-Broken") == 1);
		TestDevice.moveTo(37.51, 127.0);
		TestDevice.moveTo(37.5, 127.0);
		assertFalse(events.has("entered:Home"));
		assertEquals(1, logs.count("START_LOCATIONTRACKING"));

		// airplane mode off: both start again
		Settings.Global.putInt(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
		ctx.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
		awaitDetector("started again", () -> logs.count("ADD_GEOFENCE Home") == 2 && logs.count("START_LOCATIONTRACKING") == 2);
		TestDevice.moveTo(37.51, 127.0);
		assertTrue(events.has("entered:Home"));
		TestDevice.moveTo(37.5, 127.0);
		TestDevice.await("left", () -> events.has("leaved:Home") && logs.count("START_LOCATIONTRACKING") == 3);

		// location mode off: logging closed at once, and the fence is gone
		Settings.Secure.putInt(ctx.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
		ctx.sendBroadcast(new Intent("android.location.MODE_CHANGED"));
		TestDevice.await("logging closed", () -> logs.count("By GeoFence-Broken") == 3);
		assertEquals(3, logs.count("START_LOCATIONTRACKING"));
		TestDevice.moveTo(37.51, 127.0);
		assertEquals(1, events.count("entered:Home"));
		manager.close();
	}
}
