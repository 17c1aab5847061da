/*
 * Tests the PlaceSearcher and UserPlaceInformant of a manager built by PlaceManagerFactory. Venues
 * come from a JSON file whose path is given in the system property foursquare.venues. Before each
 * test, setUp writes four venues around latitude 37.5. Stored places are created through the
 * manager and merged into the search results. Each answer arrives through an Answer listener, and
 * the test blocks on it with TestDevice.await.
 */
package com.lge.ia.place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lge.ia.place.factory.PlaceManagerFactory;
import com.lge.ia.place.factory.PlaceManagerType;
import com.lge.ia.place.factory.PlaceRecognizerType;
import com.lge.ia.place.listener.PlaceResultListener;
import com.lge.ia.place.type.Place;
import com.lge.ia.place.type.ResultStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Place search against the Foursquare stand-in, and the user's places. */
@RunWith(RobolectricTestRunner.class)
public class PlaceSearchTest {

	/**
	 * The first test expects venues with this icon prefix to get the parent category food, and
	 * venues without an icon to get unknown.
	 */
	private static final String ICON = "https://ss3.4sqi.net/img/categories_v2/food/coffeeshop_";
	private PlaceManager manager;

	/** Collects one answer of a search. */
	static class Answer implements PlaceResultListener {
		/**
		 * These fields are volatile because the callback may run on another thread than the test.
		 * names is written last, so once await sees it, places and status are visible too.
		 */
		volatile List<String> names;
		volatile List<Place> places;
		volatile ResultStatus status;

		@Override
		public void onResultPlaces(ArrayList<Place> result, ResultStatus status) {
			places = result;
			this.status = status;
			List<String> n = new ArrayList<String>();
			for (Place p : result) n.add(p.getName());
			names = n;
		}

		List<String> await() {
			// names is never reset, so each Answer serves exactly one search.
			TestDevice.await("search result", () -> names != null);
			return names;
		}
	}

	private static String venue(String id, String name, double lat, String category, String icon) {
		// Builds one venue object with longitude 127.0, the address "<id> Main St" and createdAt
		// 1400000000; the icon field is left out when icon is null.
		return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"createdAt\":1400000000,\"location\":{\"lat\":" + lat
				+ ",\"lng\":127.0,\"address\":\"" + id + " Main St\"},\"categories\":[{\"name\":\"" + category + "\""
				+ (icon == null ? "" : ",\"icon\":{\"prefix\":\"" + icon + "\"}") + "}]}";
	}

	@Before
	public void setUp() throws Exception {
		File venues = File.createTempFile("venues", ".json");
		venues.deleteOnExit();
		Files.write(venues.toPath(), ("[" + venue("v1", "Blue Cafe", 37.501, "Coffee Shop", ICON) + ","
				+ venue("v2", "Red Cafe", 37.503, "Coffee Shop", ICON) + "," + venue("v3", "Park", 37.502, "Park", null) + ","
				+ venue("v4", "Far Cafe", 37.6, "Coffee Shop", ICON) + "]").getBytes("UTF-8"));
		// Set before the manager is built; missingVenueFileAnswersAnEmptyFailure changes it
		// afterwards, so the path is read again at search time.
		System.setProperty("foursquare.venues", venues.getPath());
		manager = PlaceManagerFactory.create(TestDevice.context(), PlaceManagerType.ANDROID_ORIENTED,
				PlaceRecognizerType.MADEBY_CIC, new TestDevice.Events(), "http://127.0.0.1:1", "searchtest");
	}

	@After
	public void tearDown() {
		// Cleared so that the path does not carry over into other tests in the same JVM.
		System.clearProperty("foursquare.venues");
	}

	private void store(Place place) {
		assertTrue(manager.createPlace(place, new Answer()).isSuccess());
	}

	@Test
	public void searchMergesVenuesWithStoredPlacesNearestFirst() {
		// Home lies about 55 m away. The next place reuses venue id v2, so it replaces Red Cafe in
		// the results.
		store(new Place("s1", "Home", 37.5005, 127.0));
		store(new Place("v2", "My Office", 37.503, 127.0));
		Answer around = new Answer();
		// The distances come to Home 55 m, Blue Cafe 111 m, Park 222 m and My Office 333 m, all
		// within 500. Far Cafe is about 11 km away.
		manager.getPlaceSearcher().searchPlaceByLocation(37.5, 127.0, 500, around);

		// Far Cafe lies beyond the radius; the stored v2 stands in for the venue Red Cafe.
		assertEquals(Arrays.asList("Home", "Blue Cafe", "Park", "My Office"), around.await());
		Place cafe = around.places.get(1);
		assertEquals(Arrays.asList("food", "Coffee Shop"), cafe.getCategories());
		assertEquals("v1 Main St", cafe.getAddress().toString());
		assertEquals(1400000000L, cafe.getCreatedDate());
		assertEquals(Arrays.asList("unknown", "Park"), around.places.get(2).getCategories());

		Answer byId = new Answer();
		// v1 is only a venue and was never stored, so it is missing from the result; the stored
		// places keep the requested order.
		manager.getPlaceSearcher().getPlaces(Arrays.asList("v2", "v1", "s1"), byId);
		assertEquals(Arrays.asList("My Office", "Home"), byId.await());
	}

	@Test
	public void countTrimsTheVenuesAndZeroStillGivesOne() {
		Answer two = new Answer();
		// The coffee shops order as Blue (37.501), Red (37.503) and Far (37.6), and the count of 2
		// keeps the first two.
		manager.getPlaceSearcher().searchPlaceByCategoryAndLocationAndCount(37.5, 127.0, "Coffee Shop", 2, two);
		assertEquals(Arrays.asList("Blue Cafe", "Red Cafe"), two.await());

		Answer zero = new Answer();
		// A count of 0 is treated as one result.
		manager.getPlaceSearcher().searchPlaceByCategoryAndLocationAndCount(37.5, 127.0, "Coffee Shop", 0, zero);
		assertEquals(Arrays.asList("Blue Cafe"), zero.await());
	}

	@Test
	public void nameSearchSortsByTheDevicePosition() {
		TestDevice.await("connected", manager::isAvailable);
		TestDevice.moveTo(37.6, 127.0);
		store(new Place("mine", "Cafe Mine", 37.55, 127.0));
		Answer answer = new Answer();
		manager.getPlaceSearcher().searchPlaceByNameAndCount("Cafe", 10, answer);
		// From 37.6 the gaps are Far 0°, Mine 0.05°, Red 0.097° and Blue 0.099°; Park is left out
		// because its name lacks Cafe.
		assertEquals(Arrays.asList("Far Cafe", "Cafe Mine", "Red Cafe", "Blue Cafe"), answer.await());
		Answer two = new Answer(); // the first two venues, merged and sorted, then trimmed to two
		manager.getPlaceSearcher().searchPlaceByNameAndCount("Cafe", 2, two);
		// Mine (0.05°) sorts ahead of Red (0.097°) and Blue (0.099°), and the trim keeps the first
		// two.
		assertEquals(Arrays.asList("Cafe Mine", "Red Cafe"), two.await());
	}

	@Test
	public void missingVenueFileAnswersAnEmptyFailure() {
		// The path is changed after the manager was built, and both kinds of search must answer
		// empty with NETWORK_DISCONNECTED.
		System.setProperty("foursquare.venues", "/nonexistent/venues.json");
		PlaceSearcher searcher = manager.getPlaceSearcher();
		Answer search = new Answer(), byName = new Answer();
		searcher.searchPlaceByLocation(37.5, 127.0, 500, search);
		searcher.searchPlaceByNameAndCount("Cafe", 2, byName);
		assertTrue(search.await().isEmpty() && byName.await().isEmpty());
		assertEquals(ResultStatus.Cause.NETWORK_DISCONNECTED, search.status.getCause());
		assertEquals(ResultStatus.Cause.NETWORK_DISCONNECTED, byName.status.getCause());
	}

	@Test
	public void informantListsFavouritesAndFrequentlyVisitedPlaces() {
		manager.registerFavoritePlace(new Place("near", "Near", 37.5, 127.0));
		manager.registerFavoritePlace(new Place("far", "Far", 37.6, 127.0));
		Place gym = new Place("gym", "Gym", 37.55, 127.0);
		gym.setTotalVisitCount(2);
		gym.setTotalStayMinutes(600);
		store(gym);
		// The third visit with ten hours' stay makes it frequently visited.
		assertTrue(manager.declareEnteredPlace(gym).isSuccess());

		UserPlaceInformant informant = manager.getUserPlaceInformant();
		Answer favourites = new Answer(), nearest = new Answer(), fvps = new Answer(), nearFvps = new Answer();
		informant.getAllFavoritePlace(favourites);
		// Of the two favourites, Far at 37.6 is nearest to 37.59, and the count of 1 keeps only
		// it.
		informant.searchFavoritePlaceByLocationAndCount(37.59, 127.0, 1, nearest);
		informant.getAllFrequentlyVisitedPlace(fvps);
		// The count of 5 is larger than the single frequently visited place.
		informant.searchFrequentlyVisitedPlaceByLocationAndCount(37.5, 127.0, 5, nearFvps);
		assertEquals(Arrays.asList("Near", "Far"), favourites.await());
		assertEquals(Arrays.asList("Far"), nearest.await());
		assertEquals(Arrays.asList("Gym"), fvps.await());
		assertEquals(Arrays.asList("Gym"), nearFvps.await());
	}
}
