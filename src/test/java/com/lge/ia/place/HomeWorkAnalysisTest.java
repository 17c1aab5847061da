/*
 * Robolectric tests of home and work detection from visit logs, with the platform geocoder
 * replaced by a shadow. The analysis must pick home and work with their addresses and answer
 * decideLocation only inside a cluster's threshold. It must also name groups by the hours of their
 * visits and give a status listener each role's address. One test checks KMeansClusterer alone.
 * Each test fills the visits field through visit, and analyse then builds a fresh store and
 * analysis over it.
 */
package com.lge.ia.place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Address;
import android.location.Geocoder;

import com.lge.ia.place.recognizer.PlaceAnalyzer;
import com.lge.ia.place.recognizer.analyzer.cluster.algorithm.Cluster;
import com.lge.ia.place.recognizer.analyzer.cluster.algorithm.ClusterUtils;
import com.lge.ia.place.recognizer.analyzer.cluster.algorithm.Clusterable;
import com.lge.ia.place.recognizer.analyzer.cluster.algorithm.KMeansClusterer;
import com.lge.ia.place.recognizer.analyzer.cluster.algorithm.Point;
import com.lge.ia.place.recognizer.analyzer.extract.location.AddressInformation;
import com.lge.ia.place.recognizer.analyzer.extract.location.PlaceWithAccuracy;
import com.lge.ia.place.recognizer.analyzer.extract.location.UserLocationAnalysisCandidate;
import com.lge.ia.place.recognizer.analyzer.extract.location.UserLocationManagingList;
import com.lge.ia.place.type.LocationAccuracy;
import com.lge.ia.place.type.Place;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/** Home and work from weekday visits. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeWorkAnalysisTest.Geocoding.class)
public class HomeWorkAnalysisTest {

	/**
	 * The platform geocoder: the analysis builds its own Geocoder, so the answer is given per point
	 * ("lat,lng"); the service fails for latitude 37.5001 and knows no address at 37.5003.
	 */
	@Implements(Geocoder.class)
	public static class Geocoding {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) throws IOException {
			// These exact comparisons match only when the analysis passes a visit's latitude
			// unchanged.
			if (latitude == 37.5001) throw new IOException("service not available");
			if (latitude == 37.5003) return Collections.emptyList();
			Address address = new Address(Locale.US);
			// The point is formatted to four decimals, so for example 37.4, 127.1 gives
			// "37.4000,127.1000", the text the assertions compare.
			address.setAddressLine(0, String.format(Locale.US, "%.4f,%.4f", latitude, longitude));
			return Collections.singletonList(address);
		}
	}

	private final List<PlaceWithAccuracy> visits = new ArrayList<PlaceWithAccuracy>();

	/** One visit a day at each given hour, from Monday 4 March 2024 on. */
	private void visit(double latitude, double longitude, int... hours) {
		for (int hour : hours) {
			Place place = new Place("", "", latitude, longitude);
			// The day offset is the visit count modulo five, so the sixth visit falls on the first
			// day again.
			place.setLastVisited(new GregorianCalendar(2024, 2, 4 + visits.size() % 5, hour, 0).getTimeInMillis());
			visits.add(new PlaceWithAccuracy(place, LocationAccuracy.HIGH));
		}
	}

	private UserLocationAnalysisCandidate analyse(boolean expected) {
		UserLocationManagingList store = new UserLocationManagingList(TestDevice.context());
		UserLocationAnalysisCandidate analysis = new UserLocationAnalysisCandidate(TestDevice.context(), store);
		// The run's boolean result is asserted here, so a test expecting failure passes false.
		assertEquals(expected, analysis.analysisUserLocation(store.loadUserLocation(visits)));
		return analysis;
	}

	/**
	 * Night visits near 37.5 and daytime ones near 37.4 make home and work; the two single evening
	 * visits lie far from both.
	 */
	private void homeWorkAndTwoOthers() {
		visit(37.5002, 127.0, 4);
		visit(37.5001, 127.0, 3, 3, 3, 3);
		visit(37.4, 127.1, 14, 14, 11);
		visit(37.4002, 127.1, 16);
		visit(37.0, 126.5, 20);
		visit(38.2, 127.5, 20);
	}

	@Test
	public void weekdayVisitsGiveHomeAndWorkWithAddresses() {
		homeWorkAndTwoOthers();
		// A weekend visit is left out; counted, it would make a cluster of its own.
		Place saturday = new Place("", "", 36.0, 128.0);
		saturday.setLastVisited(new GregorianCalendar(2024, 2, 9, 3, 0).getTimeInMillis());
		visits.add(new PlaceWithAccuracy(saturday, LocationAccuracy.HIGH));
		UserLocationAnalysisCandidate analysis = analyse(true);

		Place home = analysis.getLocation(PlaceAnalyzer.Role.HOME);
		Place work = analysis.getLocation(PlaceAnalyzer.Role.WORK);
		// The most visited home point leads, but it could not be geocoded: the next one gives place and address.
		assertEquals(37.5002, home.getLatitude(), 0);
		assertEquals("37.5002,127.0000", home.getAddress().toString());
		assertEquals("37.5002,127.0000", analysis.getHomeUserAddress().getAddress());
		assertEquals(37.4, work.getLatitude(), 0);
		assertEquals("37.4000,127.1000", work.getAddress().toString());
		assertEquals("37.4000,127.1000", analysis.getWorkUserAddress().getAddress());
		// 37.5001 lies within the home threshold and 37.4001 within work's; 37.0 was visited but
		// is outside both.
		assertEquals("home", analysis.decideLocation(37.5001, 127.0));
		assertEquals("work", analysis.decideLocation(37.4001, 127.1));
		assertNull(analysis.decideLocation(37.0, 126.5));
	}

	@Test
	public void homeWithoutAnAddressFailsTheRunAndLeavesNoHome() {
		// The only night group sits where the shadow returns no address, so the run fails.
		visit(37.5003, 127.0, 3, 3, 3);
		visit(37.4, 127.1, 14, 14);
		UserLocationAnalysisCandidate analysis = analyse(false);
		assertEquals(-1, analysis.getLocation(PlaceAnalyzer.Role.HOME).getLatitude(), 0);
		assertNull(analysis.getHomeUserAddress());
	}

	@Test
	public void listenerIsToldTheFirstKnownAddressOfThePlacesRoles() {
		AddressInformation unknown = new AddressInformation(), known = new AddressInformation();
		unknown.setAddress("Unknown");
		known.setLatitude(37.5);
		known.setAddress("Main St");
		// The anonymous subclass seeds the protected addressList and exposes updateUserLocation.
		var analysis = new UserLocationAnalysisCandidate(TestDevice.context(), new UserLocationManagingList(TestDevice.context())) {
			{
				addressList.put("home", new ArrayList<AddressInformation>(Arrays.asList(unknown, known)));
				addressList.put("work", new ArrayList<AddressInformation>(Arrays.asList(unknown, known)));
			}
			void tell(Place place) { updateUserLocation(place); }
		};
		List<String> told = new ArrayList<String>();
		analysis.setStatusListener((role, location) -> told.add(role + " " + location));
		Place place = new Place("", "", 0, 0);
		place.setRoles(Arrays.asList(Place.HOME, Place.WORK));
		analysis.tell(place);
		// Roles are told in the place's order; the expected text shows the "Unknown" entry is
		// passed over for the next one.
		assertEquals(Arrays.asList("HOME 37.500000,0.000000,Main St", "WORK 37.500000,0.000000,Main St"), told);
	}

	@Test
	public void decideLocationAnswersOnlyWithinTheClusterThreshold() {
		homeWorkAndTwoOthers();
		UserLocationAnalysisCandidate analysis = analyse(true);
		// The home cluster's centre is 37.50012; its farthest visit lies 0.00008 degrees away.
		assertEquals("home", analysis.decideLocation(37.50012 - 0.00007, 127.0));
		assertNull(analysis.decideLocation(37.50012 - 0.0001, 127.0));
		assertNull(analysis.decideLocation(37.45, 127.05));
	}

	@Test
	public void groupsAreNamedByTheHoursOfTheirVisits() {
		// Hours 1 to 5 vote home, 10 to 17 work, others not at all; a tie goes to work.
		visit(37.3, 127.0, 1, 5, 10, 17, 20);
		visit(37.4, 127.0, 5, 18, 0);
		UserLocationAnalysisCandidate analysis = analyse(true);
		// 37.3 gets two home votes (1, 5) and two work votes (10, 17); the tie names it work,
		// leaving home to 37.4.
		assertEquals("work", analysis.decideLocation(37.3, 127.0));
		assertEquals("home", analysis.decideLocation(37.4, 127.0));

		// Both vote home: the smaller group takes the other name.
		visits.clear();
		visit(37.3, 127.0, 2, 2, 2);
		visit(37.4, 127.0, 3, 3);
		analysis = analyse(true);
		// With three visits against two, the larger group keeps home.
		assertEquals("home", analysis.decideLocation(37.3, 127.0));
		assertEquals("work", analysis.decideLocation(37.4, 127.0));
	}

	@Test
	public void kMeansSeparatesDistantGroups() {
		List<Clusterable> points = new ArrayList<Clusterable>();
		double[][] groups = {{37.0, 127.0}, {37.5, 127.5}, {38.0, 126.5}};
		// Nine points, three per group, step 0.001 in latitude. The groups' longitudes differ, so
		// each cluster can be checked by one longitude.
		for (int i = 0; i < 9; i++) {
			double[] g = groups[i % 3];
			points.add(new Point(g[0] + (i / 3) * 0.001, g[1], 0, LocationAccuracy.HIGH));
		}
		// Farthest-point seeding picks one start point in each group, so every group gets its own
		// centroid.
		Cluster[] clusters = new KMeansClusterer().cluster(points, 3);
		assertEquals(3, clusters.length);
		for (Cluster cluster : clusters) {
			assertEquals(3, cluster.getItems().size());
			double first = cluster.getItems().get(0).getLocation()[1];
			double farthest = 0;
			for (Clusterable item : cluster.getItems()) {
				assertEquals(first, item.getLocation()[1], 0);
				farthest = Math.max(farthest, ClusterUtils.getEuclideanDistance(cluster.getLocation(), item.getLocation()));
			}
			// Each group's centre is its middle point, so the farthest item is 0.001 away and the
			// threshold equals that distance.
			assertEquals(cluster.getClusterMean()[0], cluster.getLocation()[0], 1e-9);
			assertEquals(0.001, farthest, 1e-9);
			assertEquals(farthest, cluster.getThreshold(), 1e-12);
		}
	}
}
