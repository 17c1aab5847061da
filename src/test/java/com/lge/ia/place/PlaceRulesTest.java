/*
 * Tests GeoFenceManager's choice of fences and SimpleReminder's fencing against small in-memory
 * collaborators. The anonymous GeoFencer records every registered name and keeps the live fences
 * by request id. The LocationProvider always reports the mutable field here. A proxy
 * UserPlaceInformant hands back the favourites or frequent list. Each test fills those lists
 * before calling fenceManager, because the manager already registers fences while it is being
 * built. The tests then check registered and fences, and the captured boundary listener lets a
 * test make the device leave the boundary.
 */
package com.lge.ia.place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import com.lge.ia.place.geofence.GeoFenceManager;
import com.lge.ia.place.listener.PlaceResultListener;
import com.lge.ia.place.log.Logger;
import com.lge.ia.place.manager.SharedPreferencesBlackListFilter;
import com.lge.ia.place.manager.relay.DeclarePlaceEventListener;
import com.lge.ia.place.recognizer.db.mem.PlaceMemDatabase;
import com.lge.ia.place.reminder.SimpleReminder;
import com.lge.ia.place.type.LocationAccuracy;
import com.lge.ia.place.type.Place;
import com.lge.ia.place.type.ResultStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The rules under fencing and reminders, on GeoFenceManager with a small fence service and informant. */
@RunWith(RobolectricTestRunner.class)
public class PlaceRulesTest {
	private final Context context = TestDevice.context();
	private final ArrayList<Place> favourites = new ArrayList<Place>(), frequent = new ArrayList<Place>();
	/**
	 * Keeps every name ever registered, including fences later unregistered; fences holds only the
	 * live ones.
	 */
	private final List<String> registered = new ArrayList<String>(); // names, in registration order
	/**
	 * Insertion order is kept, so fences.values() can be compared with an ordered list after
	 * fences are removed and added.
	 */
	private final Map<String, String> fences = new LinkedHashMap<String, String>(); // request id -> name
	/**
	 * Captured when the fence named GeoFenceBoundary is registered, so a test can call onLeaved on
	 * it directly.
	 */
	private GeoFencer.GeoFencerEventListener boundary;
	private float boundaryRadius;
	/**
	 * Mutable so a test can move the device; both provider methods read it at call time.
	 */
	private Location here = at(37.5);
	private boolean answering = true; // false: the informant cannot run the place queries

	/** A fence service with room for four fences. */
	private final GeoFencer fencer = new GeoFencer() {
		// Ids are successive counters as strings, so the first registration, the boundary, gets
		// "0".
		private int next;

		public String register(GeoFencerEventListener listener, String name, Location loc, float radius) {
			if (name.equals("GeoFenceBoundary")) {
				boundary = listener;
				boundaryRadius = radius;
			}
			registered.add(name);
			fences.put(String.valueOf(next), name);
			return String.valueOf(next++);
		}

		// Returns true only while the id is live, so removing the same id twice gives false the
		// second time.
		public boolean unregister(String requestId) { return fences.remove(requestId) != null; }
		public void clear() { fences.clear(); }
		public List<Place> getGeoFenceList() { return null; }
		// With four slots, the manager fences (int) (4 * 0.7) = 2 places at start.
		public int getMaxGeofences() { return 4; }
	};

	private final LocationProvider provider = new LocationProvider() {
		public boolean requestLocation(LocationAccuracy accuracy, int maxAgeMs, LocationEventListener listener) {
			// Calls back inside requestLocation, so the fix arrives without any looper step.
			listener.onLocation(here);
			return true;
		}

		public Location getLastLocation() { return here; }
		public void setLogger(Logger logger) { }
	};

	/** Answers the favourite and the frequently visited queries at once. */
	private final UserPlaceInformant informant = (UserPlaceInformant) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { UserPlaceInformant.class }, (proxy, method, args) -> {
				// Returning false means the query did not run, and the listener is never called.
				// Otherwise a method whose name contains Favorite gets favourites, and every other
				// method gets frequent.
				if (!answering) return false;
				((PlaceResultListener) args[0]).onResultPlaces(method.getName().contains("Favorite") ? favourites : frequent,
						ResultStatus.ofSuccess());
				return true;
			});

	private static Location at(double latitude) {
		Location l = new Location("test");
		l.setLatitude(latitude);
		l.setLongitude(127.0);
		return l;
	}

	private static Place place(String name, double latitude) {
		return new Place(name, name, latitude, 127.0);
	}

	@SuppressWarnings("unchecked")
	private static <T> T nothing(Class<T> type) {
		// Every method of the proxy returns null, so it fits only interfaces whose called methods
		// return void or objects; a primitive return would fail on unboxing.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> null);
	}

	private GeoFenceManager fenceManager(String... blacklisted) {
		SharedPreferencesBlackListFilter blacklist = new SharedPreferencesBlackListFilter(context);
		// Ids are added before the manager is built, so the very first fencing already filters
		// them.
		for (String id : blacklisted) blacklist.addBlackList(id);
		return new GeoFenceManager(fencer, new GeoFenceObserver.Criteria(100, nothing(GeoFenceObserver.class)), informant,
				provider, null, () -> { }, nothing(DeclarePlaceEventListener.class), blacklist, (tag, text) -> { });
	}

	@Test
	public void nearestPlacesFillSeventyPercentOfTheFencesInsideABoundaryThatRestartsWhenLeft() {
		favourites.addAll(Arrays.asList(place("p3", 37.53), place("p1", 37.51), place("p4", 37.54)));
		frequent.add(place("p2", 37.52));
		GeoFenceManager manager = fenceManager();
		// By distance from 37.5, the merged lists order as p1 (0.01°), p2, p3, p4, so the two
		// slots take p1 and p2 after the boundary.
		assertEquals(Arrays.asList("GeoFenceBoundary", "p1", "p2"), registered); // (int) (4 * 0.7) = 2
		float[] toFourth = new float[1];
		Location.distanceBetween(37.5, 127.0, 37.54, 127.0, toFourth);
		// The latitude gap of 0.04° is about 4.4 km, so the radius should come to about 4 km,
		// within 1 m.
		assertEquals(0.9f * toFourth[0], boundaryRadius, 1); // short of the fourth nearest place
		manager.addGeofencePlace(place("p3", 37.53)); // inside the boundary: fenced
		// 37.6 is about 11 km away, well outside the roughly 4 km boundary.
		manager.addGeofencePlace(place("far", 37.6)); // beyond it: waits for a restart
		assertEquals(Arrays.asList("GeoFenceBoundary", "p1", "p2", "p3"), registered);

		// Cleared so that only the registrations made by the restart are checked.
		registered.clear();
		here = at(37.54);
		// "0" is the request id the boundary got at construction.
		boundary.onLeaved("0", "GeoFenceBoundary", here);
		// From 37.54, p4 (0°) and p3 (0.01°) are the two nearest places.
		assertEquals(Arrays.asList("GeoFenceBoundary", "p4", "p3"), registered); // around the new fix
		assertFalse(fences.containsValue("p1") || fences.containsValue("p2"));
		// The old ids are gone and the three new fences hold fresh ids in registration order.
		assertEquals(Arrays.asList("GeoFenceBoundary", "p4", "p3"), new ArrayList<String>(fences.values())); // old boundary gone
	}

	@Test
	public void boundaryIsFencedWhenNeitherPlaceQueryCanRun() {
		// The informant now returns false and never answers, yet the boundary must still be
		// fenced.
		answering = false;
		fenceManager();
		assertEquals(Arrays.asList("GeoFenceBoundary"), registered);
	}

	@Test
	public void frequentPlacesThatAreFavouritesOrBlacklistedAreNotFencedAsFrequent() {
		Place favourite = place("fav", 37.51);
		favourite.setFavorite(true);
		// fav is flagged as a favourite and black is blacklisted below, so only plain is left to
		// fence as frequent.
		frequent.addAll(Arrays.asList(favourite, place("black", 37.52), place("plain", 37.53)));
		fenceManager("black");
		assertEquals(Arrays.asList("GeoFenceBoundary", "plain"), registered);
	}

	@Test
	public void simpleReminderSendsOnlyOnEntryAndKeepsTheFenceWhileAFrequentPlaceHoldsIt() {
		Place held = place("held", 37.51), shop = place("shop", 37.52);
		frequent.add(held);
		// The reminder shares the in-memory fencer through the manager, so its fences show up in
		// fences.
		SimpleReminder reminder = new SimpleReminder(context, new PlaceMemDatabase(context, "reminders", true), informant, fenceManager());
		List<String> sent = new ArrayList<String>();
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) { sent.add(intent.getAction()); }
		}, new IntentFilter("com.example.REMIND"));
		PendingIntent remind = PendingIntent.getBroadcast(context, 0, new Intent("com.example.REMIND"), 0);
		// shop gets its own fence, while held is already fenced as a frequent place.
		assertTrue(reminder.addReminder(shop, remind).isSuccess() && reminder.addReminder(held, remind).isSuccess());
		assertTrue(fences.containsValue("shop"));
		// With false nothing may be sent; idle delivers any pending broadcast, so the empty check
		// below means something.
		reminder.checkAndSendIntent(shop, false);
		TestDevice.idle();
		assertTrue(sent.isEmpty());
		reminder.checkAndSendIntent(shop, true);
		TestDevice.idle();
		assertEquals(1, sent.size());
		// Removing shop drops its fence, but held's fence stays because the frequent fencing still
		// holds it.
		assertTrue(reminder.removeReminder("shop").isSuccess() && reminder.removeReminder("held").isSuccess());
		assertFalse(fences.containsValue("shop"));
		assertTrue(fences.containsValue("held"));
		// Once the reminder is removed, even an entry sends nothing.
		reminder.checkAndSendIntent(shop, true);
		TestDevice.idle();
		assertEquals(1, sent.size());
	}
}
