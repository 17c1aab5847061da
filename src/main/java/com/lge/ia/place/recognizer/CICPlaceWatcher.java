/*
 * Tracks which place the device is at and turns each change of place into leave and enter events.
 * detectLocation compares the incoming place with lastVisitedPlace. On a change it adds the
 * minutes spent to the previous place, saves it and reports onLeaved. It then adds or updates the
 * new place, reports onEntered and remembers it. A place past both frequency thresholds is also
 * stored in the in-memory database and announced.
 */
package com.lge.ia.place.recognizer;

import android.location.Location;

import com.lge.ia.place.listener.PlaceEventListener;
import com.lge.ia.place.recognizer.db.PlaceDatabase;
import com.lge.ia.place.type.Place;
import com.lge.ia.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CICPlaceWatcher {
	private static final String TAG = CICPlaceWatcher.class.getSimpleName();

	/**
	 * Null before the first detection and after close(), which makes the next detectLocation count
	 * as an entry.
	 */
	private Place lastVisitedPlace = null;
	private List<Place> nextPlaceList = new ArrayList<Place>();
	
	private PlaceDatabase placeDB;
	private PlaceAnalyzer placeAnalyzer;
	private PlaceEventListener placeEventListener;
	private PlaceDatabase frequentlyVisitedPlaceMemDatabase;

	public CICPlaceWatcher(PlaceDatabase placeDB, PlaceAnalyzer placeAnalyzer,
			PlaceEventListener placeEventListener, PlaceDatabase frequentlyVisitedPlaceMemDatabase) {
		this.placeDB = placeDB;
		this.placeAnalyzer = placeAnalyzer;
		this.placeEventListener = placeEventListener;
		this.frequentlyVisitedPlaceMemDatabase = frequentlyVisitedPlaceMemDatabase;
	}
	
	public void close() {
		if (lastVisitedPlace != null) {
			// Reports the leave without adding the stay minutes that detectLocation records on a
			// change of place.
			placeEventListener.onLeaved(lastVisitedPlace, nextPlaceList);
			lastVisitedPlace = null;
		}
	}
	
	public void detectLocation(Place place, Location location) {

		// Looked up before anything changes, so it tells whether the incoming place was already
		// stored.
		Place placeOnDB = placeDB.getPlace(place.getUniqueId());
		
		Log.d(TAG, "DetectLocation: " + place.getName());
		
		if (detectLeave(place) == true) {
			long lastVisited = System.currentTimeMillis();
			
			//Leave Event Process
			if (lastVisitedPlace != null) {
				//Stay Minutes Update
				long t = System.currentTimeMillis();
				// Whole minutes since the entry time set on this same object at entry; integer
				// division drops the rest, e.g. 150000 ms gives 2.
				int stayMinutes= (int)((t - lastVisitedPlace.getLastVisited())/(1000*60));
				int totalStayMinutes = lastVisitedPlace.getTotalStayMinutes();
				lastVisitedPlace.setTotalStayMinutes(totalStayMinutes + stayMinutes);
				placeDB.updatePlace(lastVisitedPlace);

				placeEventListener.onLeaved(lastVisitedPlace, nextPlaceList);
				Log.d(TAG, "Leave Place: " + lastVisitedPlace.getName());
			}

			//Enter Event Process
			if (placeOnDB == null) {
				place.setLastVisited(lastVisited);
				place.setCreatedDate(lastVisited);
				placeDB.addPlace(place);
				Log.d(TAG, "Newly Added Place: " + place.getName());
			} else {
				// The count is read from the passed-in place, not from placeOnDB.
				int visitCount = place.getTotalVisitCount();
				place.setTotalVisitCount(visitCount + 1);
				place.setLastVisited(lastVisited);
				placeDB.updatePlace(place);
				Log.d(TAG, "Update Already Added Place: " + place.getName());
			}
			
			List<Place> placeList = new ArrayList<Place>();
			placeList.add(place);
			Log.d(TAG, "Enter Place: " + place.getName());
			placeEventListener.onEntered(placeList, location.getAccuracy());
			lastVisitedPlace = place;
			
			//FrequentlyVisitedPlace Process
			if(checkFrequentlyVisitedPlace(place) == true) {
				place.setFrequentlyVisited(true);
				frequentlyVisitedPlaceMemDatabase.addPlace(place);
				placeEventListener.onNewFrequentlyVisitedPlace(Arrays.asList(place));
				Log.d(TAG, "Add Place to Frequently Visited Place " + place.getName());
			}
			
			if(placeAnalyzer == null) {
				Log.d(TAG, "PlazceAnalyzer is null");
			}
		}
		
		Log.d(TAG, "END DetectLocation: " + place.getName());
	}

	/**
	 * True when nothing is tracked yet or the unique id differs; repeated reports of the same
	 * place trigger no events.
	 */
	private boolean detectLeave(Place place) {
		if (lastVisitedPlace == null) {
			return true;
		}
		
		Log.d(TAG, "DetectLeave => LastVisitedPlace = " + lastVisitedPlace.getUniqueId() + ", CurrentPlace = " + place.getUniqueId());

		if (!lastVisitedPlace.getUniqueId().equals(place.getUniqueId())) {
			return true;
		}
		return false;
	}
	
	//FrequentlyVisitedPlace Check
	private boolean checkFrequentlyVisitedPlace(Place place) {
		int totalVisitCount = place.getTotalVisitCount();
		int totalStayMinutes = place.getTotalStayMinutes();
		
		// Needs both at least 3 visits and at least 600 stay minutes, i.e. 10 hours.
		if(totalVisitCount >= 3 && totalStayMinutes >= 600) {
			return true;
		}

		return false;
	}
}
