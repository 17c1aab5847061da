package com.lge.ia.place;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.lge.ia.place.listener.PlaceEventListener;
import com.lge.ia.place.log.Logger;
import com.lge.ia.place.type.Place;
import com.lge.ia.place.type.ResultStatus;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test support: the device's position, waiting for the library's threads, an app's event
 * listener that records what it receives, and a logger that records the library's log lines.
 */
public class TestDevice {

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** A platform fix at the given point, as the device's GPS would make it. */
	public static Location moveTo(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(System.nanoTime());
		shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
		return location;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; the library's own threads run meanwhile. */
	public static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		idle();
	}

	/** Records every event an app's listener receives, as "event:place name". */
	public static class Events implements PlaceEventListener {
		public final List<String> log = new CopyOnWriteArrayList<String>();

		public boolean has(String event) {
			return log.contains(event);
		}

		public int count(String event) {
			int n = 0;
			for (String e : log) {
				if (e.equals(event)) n++;
			}
			return n;
		}

		@Override
		public Place onEntered(List<Place> places, float accuracy) {
			log.add("entered:" + places.get(0).getName());
			return places.get(0);
		}

		@Override
		public void onLeaved(Place place, List<Place> fences) { log.add("leaved:" + place.getName()); }

		@Override
		public void onCommute(Place from, Place to) { log.add("commute:" + from.getName() + ">" + to.getName()); }

		@Override
		public void onGoingTo(Place place) { log.add("goingto:" + place.getName()); }

		@Override
		public void onTransit() { log.add("transit"); }

		@Override
		public void onNewFrequentlyVisitedPlace(List<Place> places) { log.add("fvp:" + places.get(0).getName()); }

		@Override
		public void onAboutToLeave(Place place) { log.add("abouttoleave:" + place.getName()); }

		@Override
		public void onRegisteredFavoritePlace(Place place, ResultStatus status) {
			log.add("favorite:" + place.getName() + ":" + status.isSuccess());
		}

		@Override
		public void onDetectRoleChanged(List<Place> places) { log.add("rolechanged"); }
	}

	/** Records the library's log lines, as "TAG message". */
	public static class Lines implements Logger {
		public final List<String> log = new CopyOnWriteArrayList<String>();

		@Override
		public void log(String tag, String message) {
			log.add(tag + " " + message);
		}

		/** How many lines contain the text. */
		public int count(String part) {
			int n = 0;
			for (String line : log) {
				if (line.contains(part)) n++;
			}
			return n;
		}
	}
}
