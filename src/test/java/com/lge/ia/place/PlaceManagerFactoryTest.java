/*
 * Checks the factory's manager for the Android-oriented, CIC-recognizer settings. It must be a
 * CICPlaceManager, report availability through its connection listener, and be the same object
 * getPlaceManager returns. It must also accept a favourite, which reaches the event listener as
 * "favorite:Home:true".
 */
package com.lge.ia.place;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lge.ia.place.factory.PlaceManagerFactory;
import com.lge.ia.place.factory.PlaceManagerType;
import com.lge.ia.place.factory.PlaceRecognizerType;
import com.lge.ia.place.manager.CICPlaceManager;
import com.lge.ia.place.type.Place;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaceManagerFactoryTest {

	@Test
	public void createdManagerBecomesAvailableAndRegistersFavoritePlace() {
		TestDevice.Events events = new TestDevice.Events();
		PlaceManager manager = PlaceManagerFactory.create(TestDevice.context(), PlaceManagerType.ANDROID_ORIENTED,
				PlaceRecognizerType.MADEBY_CIC, events, "http://127.0.0.1:1", "placetest");
		// A one-element array lets the anonymous listener set a flag that the await lambda reads.
		final boolean[] available = {false};
		manager.setConnectionListener(new PlaceManager.ConnectionListener() {
			@Override
			public void onAvailable() { available[0] = true; }

			@Override
			public void onUnavailable() { }
		});
		TestDevice.await("onAvailable", () -> available[0]);

		assertTrue(manager instanceof CICPlaceManager);
		assertTrue(manager.isAvailable());
		assertSame(manager, PlaceManagerFactory.getPlaceManager());
		assertTrue(manager.registerFavoritePlace(new Place("home", "Home", 37.5, 127.0)).isSuccess());
		assertTrue(events.has("favorite:Home:true"));
	}
}
