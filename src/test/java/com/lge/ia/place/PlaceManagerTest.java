/*
 * Drives a PlaceManager through its public calls under Robolectric and checks the events, log
 * lines, fences and alarms that result. setUp makes sensor registration fail so that each logged
 * fix skips the sensor wait, switches Wi-Fi off, sends an empty battery broadcast and puts the
 * device at 37.5, 127.0. create and start build the manager and wait until it is available; start
 * also waits until the boundary fence is logged. answer turns a callback into a return value by
 * waiting for it. tearDown closes any manager that is left, so tests that close it themselves set
 * the field to null.
 */
package com.lge.ia.place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.lge.ia.place.factory.PlaceManagerFactory;
import com.lge.ia.place.factory.PlaceManagerType;
import com.lge.ia.place.factory.PlaceRecognizerType;
import com.lge.ia.place.listener.PlaceResultListener;
import com.lge.ia.place.manager.CICPlaceManager;
import com.lge.ia.place.manager.relay.DeclarePlaceEventListener;
import com.lge.ia.place.manager.relay.EnteredPlaces;
import com.lge.ia.place.manager.relay.RelayEnteredPlaces;
import com.lge.ia.place.manager.relay.SharedPreferenceEnteredPlaces;
import com.lge.ia.place.reminder.ReminderDatabase.ReminderInfo;
import com.lge.ia.place.type.Place;
import com.lge.ia.place.type.ResultStatus;
import com.lge.ia.place.type.ResultStatus.Cause;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/** The place manager driven as an app drives it, on the Play-services stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlaceManagerTest {
	/**
	 * Used where a call needs a listener but its answer is not checked.
	 */
	private static final PlaceResultListener IGNORE = (places, status) -> { };
	private final Context context = TestDevice.context();
	private final TestDevice.Events events = new TestDevice.Events();
	private final TestDevice.Lines log = new TestDevice.Lines(); // the manager's log lines
	/**
	 * Set by create or start; tearDown closes it when it is not null.
	 */
	private PlaceManager manager;

	@Before
	public void setUp() {
		// Each logged fix waits for one reading of every sensor (up to 10 s); let them answer at once.
		shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).setForceListenersToFail(true);
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		shadowOf(wifi).setIsScanAlwaysAvailable(false);
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		// Every test starts from this fix, and the boundary fence is placed around it.
		TestDevice.moveTo(37.5, 127.0);
	}

	@After
	public void tearDown() {
		if (manager != null) manager.close();
		System.clearProperty("foursquare.venues");
	}

	private PlaceManager create(TestDevice.Events listener) {
		PlaceManager m = PlaceManagerFactory.create(context, PlaceManagerType.ANDROID_ORIENTED,
				PlaceRecognizerType.MADEBY_CIC, listener, "http://127.0.0.1:1", "managertest");
		// The logger is set before the wait, so lines written while the manager comes up are
		// captured.
		m.setLogger(log);
		TestDevice.await("available", m::isAvailable);
		return m;
	}

	/** Starts the manager (created when there is none); returns once the favourites are fenced. */
	private void start(Place... favourites) {
		// A manager the test created earlier is reused, keeping what was registered on it before
		// start.
		if (manager == null) manager = create(events);
		for (Place p : favourites) manager.registerFavoritePlace(p);
		manager.start();
		// Waits for the first boundary fence line; the favourites' fences may still be queued,
		// hence the informantDone call after it.
		TestDevice.await("boundary fence", () -> log.count("ADD_GEOFENCE GeoFenceBoundary") == 1);
		informantDone();
	}

	/** Answered once the informant's thread has run what was queued before (fencing, reminder removal). */
	private void informantDone() {
		answer(manager.getUserPlaceInformant()::getAllFavoritePlace);
	}

	private boolean fenced(double latitude) {
		// Fences are matched by exact latitude, so each place in a test is given its own latitude.
		return manager.getFacilities().getGeofencer().getGeoFenceList().stream().anyMatch(p -> p.getLatitude() == latitude);
	}

	private static List<Place> answer(Consumer<PlaceResultListener> call) {
		// If the listener is called with a null list, the reference stays null and the wait ends
		// in an assertion error, just as when no answer comes.
		AtomicReference<List<Place>> answer = new AtomicReference<List<Place>>();
		call.accept((places, status) -> answer.set(places));
		TestDevice.await("answer", () -> answer.get() != null);
		return answer.get();
	}

	private static String names(List<Place> places) {
		// Names in the order answered, joined by commas, for example "Desk,Hall,Cafe".
		return places.stream().map(Place::getName).collect(Collectors.joining(","));
	}

	/** A stored place with two visits and 600 minutes behind it: one more visit makes it frequently visited. */
	private Place visitedTwice(String id, String name, double latitude) {
		Place p = new Place(id, name, latitude, 127.0);
		// Two visits and 600 minutes; the third declared entry then carries the place past the
		// frequent-visit threshold, which the frequent-place tests rely on.
		p.setTotalVisitCount(2);
		p.setTotalStayMinutes(600);
		manager.createPlace(p, IGNORE);
		return p;
	}

	/** TestDevice.await with room for work queued behind logged fixes, or the relay's 40 s window. */
	private static void awaitLong(String what, BooleanSupplier condition) {
		// Up to three awaits: the first two time-outs are swallowed and the third is rethrown, so
		// the total wait is up to three times TestDevice.await's limit. The loop stops as soon as
		// the condition holds.
		for (int i = 0; i < 3 && !condition.getAsBoolean(); i++) {
			try {
				TestDevice.await(what, condition);
			} catch (AssertionError timedOut) {
				if (i == 2) throw timedOut;
			}
		}
	}

	private ScheduledAlarm pollingAlarm() {
		for (ScheduledAlarm a : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// The polling alarm is the one that repeats every half day; null means none is
			// scheduled, as after close.
			if (a.getIntervalMs() == AlarmManager.INTERVAL_HALF_DAY) return a;
		}
		return null;
	}

	/** The venue service's answer: a café 44 m north of the device. */
	private static void venues() throws Exception {
		File file = File.createTempFile("venues", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), ("[{\"id\":\"v1\",\"name\":\"Cafe\",\"location\":{\"lat\":37.5004,\"lng\":127.0,"
				+ "\"address\":\"1 Main St\"},\"categories\":[{\"name\":\"Coffee\"}],\"createdAt\":1}]").getBytes());
		// tearDown clears the property, so only tests that call venues see the café.
		System.setProperty("foursquare.venues", file.getPath());
	}

	/**
	 * Fence order follows distance from the fix. Gym at 37.51 comes before Far at 37.6 even though
	 * Far was registered first, and the boundary fence comes before both.
	 */
	@Test
	public void startFencesFavouritesAndFrequentPlacesNearestFirstStartsLoggingAndSetsTheAlarm() {
		manager = create(events);
		manager.registerFavoritePlace(new Place("far", "Far", 37.6, 127.0));
		manager.declareEnteredPlace(visitedTwice("gym", "Gym", 37.51)); // now frequently visited
		start();
		TestDevice.await("fences", () -> log.count("ADD_GEOFENCE Far") == 1);
		List<String> fences = log.log.stream().filter(l -> l.startsWith("ADD_GEOFENCE")).map(l -> l.split(" ")[1]).collect(Collectors.toList());
		assertEquals(Arrays.asList("GeoFenceBoundary", "Gym", "Far"), fences);
		// The boundary line carries the fix to six decimals, so the boundary is centred on 37.5,
		// 127.0.
		assertEquals(1, log.count("GeoFenceBoundary - 37.500000,127.000000")); // around the fix
		TestDevice.moveTo(37.5005, 127.0);
		// A move of 0.0005°, about 55 m, lies inside no fence, so it is logged as a fix once
		// queued work has finished.
		awaitLong("logging", () -> log.count("TRACKER_UPDATE Location[gps 37.500500,") == 1); // the fix is logged
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(pollingAlarm().getTriggerAtMs());
		// The polling alarm must fall on the hour at 05 or 17 local time and lie in the future.
		assertTrue(at.get(Calendar.HOUR_OF_DAY) == 5 || at.get(Calendar.HOUR_OF_DAY) == 17);
		assertEquals(0, at.get(Calendar.MINUTE));
		assertTrue(at.getTimeInMillis() > System.currentTimeMillis());
	}

	/**
	 * Calling start from inside onAvailable must still start recognition, which the boundary fence
	 * line shows.
	 */
	@Test
	public void startCalledFromTheAppsOnAvailableStartsRecognition() {
		manager = PlaceManagerFactory.create(context, PlaceManagerType.ANDROID_ORIENTED, PlaceRecognizerType.MADEBY_CIC, events, "http://127.0.0.1:1", "managertest");
		manager.setLogger(log);
		manager.setConnectionListener(new PlaceManager.ConnectionListener() {
			@Override
			public void onAvailable() {
				manager.start();
				try { // let start()'s own task run before this callback returns
					// Reads the manager's private executor and blocks on an empty task submitted
					// to it, so the callback returns only after that task has run.
					Field executor = CICPlaceManager.class.getDeclaredField("executor");
					executor.setAccessible(true);
					((ExecutorService) executor.get(manager)).submit(() -> { }).get();
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}

			@Override
			public void onUnavailable() { }
		});
		TestDevice.await("boundary fence", () -> log.count("ADD_GEOFENCE GeoFenceBoundary") == 1);
	}

	/**
	 * Unregistering a favourite blacklists its id, drops its fence and silences entry there.
	 * Registering it again clears the blacklist and, since the device is already inside, reports
	 * the entry.
	 */
	@Test
	public void favouriteIsFencedAndUnregisteringDropsTheFenceUntilRegisteredAgain() {
		start();
		Place fav = new Place("fav", "Fav", 37.51, 127.0);
		assertTrue(manager.registerFavoritePlace(fav).isSuccess());
		assertTrue(events.has("favorite:Fav:true") && fenced(37.51));
		assertTrue(answer(manager.getUserPlaceInformant()::getAllFavoritePlace).get(0).isFavorite());
		assertTrue(manager.unregisterFavoritePlace("fav").isSuccess());
		// A second unregister of the same id is rejected, because the id is no longer a favourite.
		assertEquals(Cause.UNEXPECTED_ARGUMENT, manager.unregisterFavoritePlace("fav").getCause());
		assertTrue(manager.isBlackList("fav"));
		assertFalse(fenced(37.51));
		TestDevice.moveTo(37.51, 127.0);
		assertFalse(events.has("entered:Fav"));
		manager.registerFavoritePlace(fav);
		// idle lets the fence registered again report the entry of a device already at 37.51.
		TestDevice.idle();
		assertFalse(manager.isBlackList("fav"));
		assertTrue(events.has("entered:Fav"));
	}

	@Test
	public void createdPlaceGetsAnIdAndIsStoredAndOnlyKnownPlacesAreModified() {
		manager = create(events);
		Place home = new Place("", "Home", 37.5, 127.0);
		// createPlace answers with the same object, now holding a non-empty id and a creation
		// date.
		assertSame(home, answer(l -> assertTrue(manager.createPlace(home, l).isSuccess())).get(0));
		assertFalse(home.getUniqueId().isEmpty());
		assertTrue(home.getCreatedDate() > 0);
		assertTrue(manager.modifyPlace(new Place(home.getUniqueId(), "House", 37.5, 127.0)).isSuccess());
		// The current place at 37.5 carries the new name, so modifyPlace changed the stored place
		// rather than adding a second one.
		assertEquals("House", names(answer(manager::getCurrentPlace)));
		// Creating a place under a known id replaces the stored one.
		manager.createPlace(new Place(home.getUniqueId(), "Flat", 37.5, 127.0), IGNORE);
		assertEquals("Flat", names(answer(manager::getCurrentPlace)));
		// modifyPlace rejects an id that was never created.
		assertEquals(Cause.UNEXPECTED_ARGUMENT, manager.modifyPlace(new Place("nowhere", "X", 0, 0)).getCause());
	}

	/**
	 * Two fixes inside A give one entry event, and by then logging has paused and its batch has
	 * been delivered. The fix at 37.5102 while inside must not be logged, while the first fix
	 * after leaving, at 37.4995, is.
	 */
	@Test
	public void enteringAndLeavingAFencedPlace() {
		start(new Place("a", "A", 37.51, 127.0));
		TestDevice.moveTo(37.51, 127.0);
		TestDevice.moveTo(37.5101, 127.0);
		assertEquals(1, events.count("entered:A"));
		assertEquals("A", names(manager.getEnteredPlaceList()));
		assertEquals("A", names(manager.getGeofenceEnteredPlaceList()));
		assertTrue(manager.isStayingPlace("a"));
		awaitLong("logging paused", () -> log.count("By GeoFence-Broken") == 1); // the logged fixes are delivered
		TestDevice.moveTo(37.5102, 127.0);
		TestDevice.moveTo(37.5, 127.0);
		assertTrue(events.has("leaved:A"));
		assertTrue(manager.getEnteredPlaceList().isEmpty() && manager.getGeofenceEnteredPlaceList().isEmpty());
		assertFalse(manager.isStayingPlace("a"));
		TestDevice.moveTo(37.4995, 127.0);
		awaitLong("logging resumed", () -> log.count("TRACKER_UPDATE Location[gps 37.499500,") == 1);
		assertEquals(0, log.count("TRACKER_UPDATE Location[gps 37.510200,")); // not logged while inside
	}

	/** Also the relay's own window rules, so the 40 s window is waited for once. */
	@Test
	public void declaredPlaceIsEnteredAndAfterARestartUnreportedPlacesAreLeftWhenTheWindowEnds() {
		// The restarted manager reads the stored entered places, so it remembers B while the
		// device is at A. It reports A as entered and, once the relay window ends, B as left.
		start(new Place("a", "A", 37.5, 127.0)); // the device is inside A
		assertTrue(manager.declareEnteredPlace(new Place("b", "B", 37.6, 127.0)).isSuccess());
		assertTrue(events.has("entered:B") && manager.isStayingPlace("b"));
		// The app's process ends: the next manager remembers B as entered, while the device is at A.
		TestDevice.Events restarted = new TestDevice.Events();
		PlaceManager next = create(restarted);
		manager.close();
		manager = next;
		manager.start();

		Remembered remembered = new Remembered();
		Place x = new Place("x", "X", 1, 1), y = new Place("y", "Y", 2, 2);
		remembered.addPlace(x);
		remembered.addPlace(y);
		List<String> relayed = new CopyOnWriteArrayList<String>();
		// The relay over a memory store follows the same rules. Entries before the first fence
		// registration are ignored, a place is relayed at most once, and places never remembered
		// are ignored. Remembered places not reported by the end of the window are relayed as
		// left.
		RelayEnteredPlaces relay = new RelayEnteredPlaces(remembered, new DeclarePlaceEventListener() {
			@Override
			public void onTime2DeclareEnteredPlace(Place p) { relayed.add("entered:" + p.getName()); }

			@Override
			public void onTime2DeclareLeavedPlace(Place p) { relayed.add("leaved:" + p.getName()); }
		}, () -> false);
		relay.onTime2DeclareEnteredPlace(x); // before the first fence registration: not relayed
		relay.onGeofenceRegistration();
		relay.onTime2DeclareEnteredPlace(x);
		relay.onTime2DeclareEnteredPlace(x); // once only
		relay.onTime2DeclareEnteredPlace(new Place("z", "Z", 3, 3)); // never remembered
		assertEquals(Arrays.asList("entered:X"), relayed);
		assertTrue(remembered.isEntered("x") && !remembered.isEntered("y"));

		TestDevice.await("A reported", () -> restarted.has("entered:A"));
		awaitLong("window end", () -> restarted.has("leaved:B") && relayed.size() == 2);
		assertEquals(Arrays.asList("entered:X", "leaved:Y"), relayed);
		assertEquals(Arrays.asList("entered:A", "leaved:B"), restarted.log);
		assertEquals("A", names(manager.getEnteredPlaceList()));
	}

	/**
	 * Each instance adds without losing what another instance stored, so a fresh instance sees
	 * both entries.
	 */
	@Test
	public void storedEnteredPlacesAreKeptWhenAPlaceIsAddedAfterARestart() {
		new SharedPreferenceEnteredPlaces(context).addPlace(new Place("x", "X", 1, 1));
		new SharedPreferenceEnteredPlaces(context).addPlace(new Place("y", "Y", 2, 2)); // the next process adds first
		SharedPreferenceEnteredPlaces stored = new SharedPreferenceEnteredPlaces(context);
		assertTrue(stored.isEntered("x") && stored.isEntered("y"));
	}

	/** Entered places kept in memory, as the relay reads and writes them. */
	private static class Remembered implements EnteredPlaces {
		/**
		 * Keyed by unique id, so adding the same id twice keeps one entry; getEnteredPlaces
		 * returns a new list, so callers can change it without touching the map.
		 */
		private final Map<String, Place> places = new ConcurrentHashMap<String, Place>();
		private boolean booted;

		public void addPlace(Place p) { places.put(p.getUniqueId(), p); }
		public Place removePlace(String id) { return places.remove(id); }
		public boolean isEntered(String id) { return places.containsKey(id); }
		public Collection<Place> getEnteredPlaces() { return new ArrayList<Place>(places.values()); }
		public void clear() { places.clear(); }
		public Boolean isBooted() { return booted; }
		public void setBooted(boolean booted) { this.booted = booted; }
	}

	/**
	 * Desk is 0 m away and Hall 0.0002° away, about 22 m. Park, 0.01° or about 1.1 km away, is
	 * left out, and the venue comes after the stored places.
	 */
	@Test
	public void currentPlaceListsStoredPlacesAroundTheFixNearestFirstThenTheVenue() throws Exception {
		venues();
		manager = create(events);
		manager.createPlace(new Place("hall", "Hall", 37.5002, 127.0), IGNORE);
		manager.createPlace(new Place("desk", "Desk", 37.5, 127.0), IGNORE);
		manager.createPlace(new Place("park", "Park", 37.51, 127.0), IGNORE);
		assertEquals("Desk,Hall,Cafe", names(answer(manager::getCurrentPlace)));
	}

	@Test
	public void currentPlaceWithoutAnyFixIsAnsweredWithAFailureWhenTheRequestExpires() {
		// With no last known passive fix, getCurrentPlace still accepts the request by returning
		// true, but answers with a failure once the request expires.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, null);
		manager = create(events);
		AtomicReference<ResultStatus> answered = new AtomicReference<ResultStatus>();
		assertTrue(manager.getCurrentPlace((places, status) -> answered.set(status)));
		TestDevice.await("answer", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // the 60 s expiration passes
			return answered.get() != null;
		});
		assertFalse(answered.get().isSuccess());
	}

	/**
	 * Confirming the venue as current enters it and denying it leaves it. changePlaceLog relabels
	 * visit v1 as Office, so the current place becomes Office; confirming keeps that, while
	 * denying drops the correction and Cafe returns. changeCurrentPlace then enters Office
	 * directly.
	 */
	@Test
	public void correctingTheCurrentPlaceAndAPlaceLogChangesLaterLabels() throws Exception {
		venues();
		manager = create(events);
		Place cafe = answer(manager::getCurrentPlace).get(0);
		assertTrue(manager.confirmCurrentPlace(cafe, true).isSuccess());
		assertTrue(manager.confirmCurrentPlace(cafe, false).isSuccess());
		assertEquals(Arrays.asList("entered:Cafe", "leaved:Cafe"), events.log);
		Place office = new Place("office", "Office", 37.52, 127.0);
		assertTrue(manager.changePlaceLog("v1", office).isSuccess()); // that visit was at the office
		assertEquals("Office", names(answer(manager::getCurrentPlace)));
		assertTrue(manager.confirmPlaceLog("v1", true).isSuccess());
		assertTrue(manager.confirmPlaceLog("v1", false).isSuccess()); // the correction is dropped
		assertEquals("Cafe", names(answer(manager::getCurrentPlace)));
		// Only a visited id can be confirmed.
		assertEquals(Cause.UNEXPECTED_ARGUMENT, manager.confirmPlaceLog("unvisited", true).getCause());
		assertTrue(manager.changeCurrentPlace(cafe, office).isSuccess());
		assertTrue(events.has("entered:Office"));
		assertEquals("Office", names(answer(manager::getCurrentPlace)));
	}

	/**
	 * modifyRoleInfo replaces Work's roles, so HOME lists only Home while null lists every place
	 * that has a role. Once Work has WORK again and Home is entered, a poll at 12 local time
	 * raises nothing and a poll at 6 raises exactly one commute from Home to Work.
	 */
	@Test
	public void rolesAreStoredAndListedAndTheMorningPollFromHomeRaisesCommute() {
		start();
		Place home = new Place("home", "Home", 37.5, 127.0), work = new Place("work", "Work", 37.52, 127.0);
		manager.createPlace(home, IGNORE);
		manager.createPlace(work, IGNORE);
		assertTrue(manager.addRole(home, Place.HOME).isSuccess());
		assertTrue(manager.addRole(work, Place.HOME).isSuccess());
		assertTrue(manager.modifyRoleInfo(work, Place.WORK).isSuccess()); // roles become [Work]
		assertEquals("Home", names(answer(l -> manager.getRoleInfo(Place.HOME, l))));
		assertEquals("Home,Work", names(answer(l -> manager.getRoleInfo(null, l))));
		assertTrue(manager.removeRole(work, Place.WORK).isSuccess());
		assertEquals("Home", names(answer(l -> manager.getRoleInfo(null, l))));
		// A place that was never created cannot take a role.
		assertEquals(Cause.UNEXPECTED_ARGUMENT, manager.addRole(new Place("x", "X", 0, 0), Place.WORK).getCause());
		manager.addRole(work, Place.WORK);
		manager.declareEnteredPlace(home);
		TimeZone zone = TimeZone.getDefault();
		try {
			pollAtWeekday(12);
			assertFalse(events.has("commute:Home>Work"));
			pollAtWeekday(6);
			assertEquals(1, events.count("commute:Home>Work"));
		} finally {
			// pollAtWeekday changes the default time zone for the whole JVM, so it is restored
			// even when an assertion fails.
			TimeZone.setDefault(zone);
		}
	}

	/** Fires the polling alarm with the local clock at hour:xx of a weekday, and waits for the check. */
	private void pollAtWeekday(int hour) {
		// Sets a GMT calendar to the requested hour today, keeping the minutes, moves it past any
		// weekend, and makes a default zone whose offset is the gap to now, so that the local
		// clock reads that time. For example, on Saturday at 10:30 GMT with hour 6, the target
		// becomes Monday 06:30 and the offset +44 h; on Wednesday at 10:30 the target is Wednesday
		// 06:30 and the offset −4 h.
		long now = System.currentTimeMillis();
		Calendar local = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		local.setTimeInMillis(now);
		local.set(Calendar.HOUR_OF_DAY, hour);
		while (local.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || local.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			local.add(Calendar.DATE, 1);
		}
		TimeZone.setDefault(new SimpleTimeZone((int) (local.getTimeInMillis() - now), "weekday"));
		shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).fireAlarm(pollingAlarm());
		TestDevice.idle();
		answer(l -> manager.getRoleInfo(null, l)); // answered after the check's own role query
	}

	/**
	 * The third declared visit makes Gym frequently visited, which fences it and reports fvp:Gym
	 * after the leave; after the visit is denied, the next entry comes through that fence.
	 */
	@Test
	public void placeVisitedOftenBecomesFrequentlyVisitedFencedListedAndReported() {
		start();
		Place gym = visitedTwice("gym", "Gym", 37.53);
		manager.declareEnteredPlace(gym); // third visit, 600 minutes in all
		assertEquals("Gym", names(answer(manager.getUserPlaceInformant()::getAllFrequentlyVisitedPlace)));
		assertTrue(fenced(37.53));
		manager.confirmCurrentPlace(gym, false);
		TestDevice.moveTo(37.53, 127.0); // the next visit comes through its fence
		assertEquals(Arrays.asList("entered:Gym", "leaved:Gym", "fvp:Gym", "entered:Gym"), events.log);
	}

	/**
	 * A reminder fences its place and broadcasts its action, with the place and user data, on
	 * entry but not on leaving. Added for a place the device is already in, it broadcasts at once.
	 * Removing it drops its fence unless the place is still a favourite, and entering A again
	 * afterwards gives an entry event but no broadcast.
	 */
	@Test
	public void reminderBroadcastsOnEntryOrAtOnceWhenInsideAndItsFenceGoesWithIt() {
		start(new Place("a", "A", 37.51, 127.0));
		List<String> reminded = new CopyOnWriteArrayList<String>();
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				reminded.add(((Place) i.getParcelableExtra("place")).getName() + ":" + i.getStringExtra("userData"));
			}
		}, new IntentFilter("com.example.REMIND"));
		Place shop = new Place("shop", "Shop", 37.52, 127.0), a = new Place("a", "A", 37.51, 127.0);
		assertTrue(manager.addReminder(new ReminderInfo(shop, "com.example.REMIND", "milk")).isSuccess());
		assertTrue(fenced(37.52) && reminded.isEmpty());
		TestDevice.moveTo(37.52, 127.0);
		TestDevice.moveTo(37.5, 127.0);
		assertEquals(Arrays.asList("Shop:milk"), reminded); // on entry, not on leaving
		TestDevice.moveTo(37.51, 127.0);
		manager.addReminder(new ReminderInfo(a, "com.example.REMIND", "call"));
		TestDevice.idle();
		assertEquals(Arrays.asList("Shop:milk", "A:call"), reminded); // at once, already inside
		assertEquals(2, manager.getAddedReminders().size());
		assertTrue(manager.removeReminder("a").isSuccess());
		assertTrue(manager.removeReminder("shop").isSuccess());
		// A second removal of the same id is rejected.
		assertEquals(Cause.UNEXPECTED_ARGUMENT, manager.removeReminder("shop").getCause());
		informantDone();
		informantDone(); // the removal asks for the frequent places, then for the favourites
		assertFalse(fenced(37.52));
		assertTrue(fenced(37.51)); // A is a favourite
		TestDevice.moveTo(37.5, 127.0);
		TestDevice.moveTo(37.51, 127.0);
		assertEquals(2, events.count("entered:A"));
		assertEquals(2, reminded.size());
		assertTrue(shadowOf((Application) context).getBroadcastIntents().stream().allMatch(i -> i.getAction() != null)); // none without a reminder
	}

	/**
	 * A blacklisted id still becomes frequently visited and is listed, but it gets no fence; the
	 * blacklist entry is added before the place exists.
	 */
	@Test
	public void blacklistedFrequentlyVisitedPlaceGetsNoFence() {
		start();
		manager.addBlackList("park");
		assertTrue(manager.isBlackList("park") && !manager.isBlackList("gym"));
		manager.declareEnteredPlace(visitedTwice("park", "Park", 37.54));
		manager.declareEnteredPlace(visitedTwice("gym", "Gym", 37.53));
		assertEquals("Park,Gym", names(answer(manager.getUserPlaceInformant()::getAllFrequentlyVisitedPlace)));
		assertTrue(fenced(37.53));
		assertFalse(fenced(37.54));
	}

	/**
	 * Closing the manager from a receiver that runs after the fencer's must keep the fence event
	 * already received from reaching the listener. manager is then nulled so that tearDown does
	 * not close it again.
	 */
	@Test
	public void fenceEventAlreadyReceivedWhenTheManagerClosesIsDropped() {
		start(new Place("a", "A", 37.51, 127.0));
		// Registered after the fencer's receiver: the fencer has queued its work when this one closes.
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) { manager.close(); }
		}, new IntentFilter("com.lge.ia.place.AndroidGeoFencer.ACTION_EVENT"));
		TestDevice.moveTo(37.51, 127.0);
		assertFalse(events.has("entered:A"));
		manager = null;
	}

	/**
	 * After close, every guarded call answers UNINITIALIZED, both callback queries return false,
	 * the polling alarm is gone and fence events no longer reach the listener.
	 */
	@Test
	public void closeReleasesEverythingAndGuardedCallsAnswerUninitialized() {
		start(new Place("a", "A", 37.51, 127.0));
		manager.close();
		Place p = new Place("b", "B", 37.5, 127.0);
		for (ResultStatus status : Arrays.asList(manager.registerFavoritePlace(p), manager.unregisterFavoritePlace("a"),
				manager.createPlace(p, IGNORE), manager.modifyPlace(p), manager.declareEnteredPlace(p),
				manager.confirmCurrentPlace(p, true), manager.changePlaceLog("a", p), manager.addRole(p, Place.HOME),
				manager.addReminder(new ReminderInfo(p, "x", "y")), manager.removeReminder("b"))) {
			assertEquals(Cause.UNINITIALIZED, status.getCause());
		}
		assertFalse(manager.getCurrentPlace(IGNORE) || manager.getRoleInfo(null, IGNORE));
		assertNull(pollingAlarm());
		TestDevice.moveTo(37.51, 127.0);
		assertFalse(events.has("entered:A"));
		manager = null;
	}
}
