/*
 * Labels a device location with a nearby Foursquare venue. get builds a check-in search with
 * radius 500 around the coordinates. search runs the request, waits at most deadlineSec seconds
 * and takes the first venue returned. If placeDB already holds that venue id, the stored place is
 * returned; otherwise a new Place is filled from the venue. An empty result, interruption, failure
 * or timeout yields null.
 */
package com.lge.ia.place.recognizer;

import android.location.Location;

import br.com.condesales.criterias.VenuesCriteria;
import br.com.condesales.models.Category;
import br.com.condesales.models.Venue;
import br.com.condesales.tasks.venues.FoursquareVenuesNearbyRequest;

import com.lge.ia.place.recognizer.db.PlaceDatabase;
import com.lge.ia.place.type.Address;
import com.lge.ia.place.type.Place;
import com.lge.ia.util.Log;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class FourSquareLabelPlace implements LabelPlace {
	
	private static final String TAG = FourSquareLabelPlace.class.getSimpleName();
	private static String foursquareKey = "YOUR_FOURSQUARE_KEY";
	private static final int deadlineSec = 10;
	private PlaceDatabase placeDB;

	public FourSquareLabelPlace(PlaceDatabase placeDB) {
		this.placeDB = placeDB;
	}

	@Override
	public Place get(Location location) {
		VenuesCriteria venuesCriteria = new VenuesCriteria();
		// Passes a fresh Location holding only latitude and longitude, not the caller's object.
		venuesCriteria.setLocation(newLocation(location.getLatitude(), location.getLongitude()));
		venuesCriteria.setIntent(VenuesCriteria.VenuesCriteriaIntent.CHECKIN);
		venuesCriteria.setRadius(500);
		return search(venuesCriteria);
	}

	private Location newLocation(double latitude, double longitude) {
		Location loc = new Location("");
		loc.setLatitude(latitude);
		loc.setLongitude(longitude);
		return loc;
	}

	private Place search(VenuesCriteria venuesCriteria) {
		FoursquareVenuesNearbyRequest requester = new FoursquareVenuesNearbyRequest(venuesCriteria);
		requester.execute(foursquareKey);
		try {
			// Blocks the calling thread until results arrive or 10 seconds pass; a timeout is
			// caught below and gives null.
			List<Venue> requestList = requester.get(deadlineSec, TimeUnit.SECONDS);
			if (requestList.isEmpty()) {
				return null;
			}

			Venue venue = requestList.get(0);
			// Reusing the stored place keeps its accumulated totals instead of starting from a
			// blank Place.
			Place place = placeDB.getPlace(venue.getId());
			if (place == null) {
				place = new Place(venue.getId(), venue.getName(),
						venue.getLocation().getLat(),
						venue.getLocation().getLng());
				for(Category category : venue.getCategories()) {
					place.addCategory(category.getName());
				}
				Address address = new Address(venue.getLocation().getAddress());
				place.setAddress(address);		
				place.setCreatedDate(venue.getCreatedAt());
			}

			return place;
		} catch (InterruptedException e) {
			Log.e(TAG, "searchPlace : " + e);
		} catch (ExecutionException e) {
			Log.e(TAG, "searchPlace : " + e);
		} catch (TimeoutException e) {
			Log.e(TAG, "searchPlace : " + e);
		}
		return null;
	}
}
