/*
 * Geofence entries, declared places and labelled logged fixes all go through detect, which records
 * the place and forwards it to the watcher. Leaving that same place, or rejecting it, closes the
 * watcher. Place edits go to placeDB, favourites also to favoritePlaceDB, and user corrections to
 * the mapper that resolve reads. setEventListener has to be called before any detection or
 * favourite registration, because both use what it stores. getCurrentPlace and getRoleInfo answer
 * later through their listener, while the other calls answer by their return value.
 */
package com.lge.ia.place.recognizer;

import android.content.Context;
import android.location.Location;

import com.lge.ia.place.GeoFenceObserver;
import com.lge.ia.place.LocationProvider;
import com.lge.ia.place.PlaceManagerAssociation;
import com.lge.ia.place.PlaceManagerFacilities;
import com.lge.ia.place.PlaceRecognizer;
import com.lge.ia.place.PlaceSearcher;
import com.lge.ia.place.UserPlaceInformant;
import com.lge.ia.place.factory.ScheduledExecutorFactory;
import com.lge.ia.place.listener.PlaceEventListener;
import com.lge.ia.place.listener.PlaceResultListener;
import com.lge.ia.place.location.logging.LocationAndSensorLogger;
import com.lge.ia.place.log.Logger;
import com.lge.ia.place.recognizer.db.PlaceDatabase;
import com.lge.ia.place.recognizer.db.PlaceMapper;
import com.lge.ia.place.type.LocationAccuracy;
import com.lge.ia.place.type.Place;
import com.lge.ia.place.type.ResultStatus;
import com.lge.ia.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

/**
 * The on-device recognizer: geofence entries, declared places and labelled location logs go to
 * the CICPlaceWatcher, which raises the visit events. User corrections are kept by the PlaceMapper,
 * and a place is resolved to the user's place through it.
 */
public class CICPlaceRecognizer implements PlaceRecognizer, PlaceManagerAssociation, GeoFenceObserver,
		LocationAndSensorLogger.LocationAndSensorLoggingListener {
	private static final String TAG = CICPlaceRecognizer.class.getSimpleName();

	/**
	 * Gives the labelled place for a single fix, or null; it is used for logged samples and for
	 * the current-place query.
	 */
	private LabelPlace labelPlace;
	private PlaceSearcher placeSearcher;
	private UserPlaceInformant userPlaceInformant;
	/**
	 * Holds every created place, and all lookups by unique id go to it.
	 */
	private PlaceDatabase placeDB;
	private PlaceDatabase favoritePlaceDB;
	private PlaceDatabase frequentlyVisitedPlaceDB;
	/**
	 * Holds the user's corrections keyed by a place's unique id.
	 */
	private PlaceMapper placeMapper;

	private PlaceEventListener eventListener;
	private CICPlaceWatcher placeWatcher;
	/**
	 * The place the watcher was last told of; onLeaved closes the watcher only for this place.
	 */
	private Place lastDetectedPlace;
	private PlaceManagerFacilities facilities;
	private Logger logger;
	private int preNotifyMinuteOnCommute;
	/**
	 * Runs the scan in getRoleInfo off the caller's thread.
	 */
	private ExecutorService executor = ScheduledExecutorFactory.get();

	public CICPlaceRecognizer(Context context, LabelPlace labelPlace, PlaceSearcher placeSearcher,
			UserPlaceInformant userPlaceInformant, PlaceDatabase placeDB, PlaceDatabase favoritePlaceDB,
			PlaceDatabase frequentlyVisitedPlaceDB, PlaceMapper placeMapper) {
		this.labelPlace = labelPlace;
		this.placeSearcher = placeSearcher;
		this.userPlaceInformant = userPlaceInformant;
		this.placeDB = placeDB;
		this.favoritePlaceDB = favoritePlaceDB;
		this.frequentlyVisitedPlaceDB = frequentlyVisitedPlaceDB;
		this.placeMapper = placeMapper;
	}

	/**
	 * Each call replaces the watcher with a new one bound to the given listener.
	 */
	@Override
	public synchronized void setEventListener(PlaceEventListener listener) {
		eventListener = listener;
		// No PlaceAnalyzer implementation exists; the watcher accepts null.
		placeWatcher = new CICPlaceWatcher(placeDB, null, listener, frequentlyVisitedPlaceDB);
	}

	@Override
	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	@Override
	public void setPlaceManagerFacilities(PlaceManagerFacilities facilities) {
		this.facilities = facilities;
	}

	@Override
	public GeoFenceObserver.Criteria getGeoFenceObserverCriteria() {
		return new GeoFenceObserver.Criteria.Builder().build(this);
	}

	@Override
	public LocationAndSensorLogger.Criteria getLocationAndSensorLoggingCriteria() {
		return new LocationAndSensorLogger.Criteria.Builder().build(this);
	}

	/**
	 * The user's place that the mapper holds for this place, else the place itself.
	 */
	private Place resolve(Place place) {
		// For example, after changeCurrentPlace(A, B) a label A resolves to B.
		Place mapped = placeMapper.get(place.getUniqueId());
		return mapped != null ? mapped : place;
	}

	/**
	 * This is the shared failure for ids the stores do not hold.
	 */
	private ResultStatus unknown(String uniqueId) {
		Log.w(TAG, "unknown place : " + uniqueId);
		return ResultStatus.ofFail(ResultStatus.Cause.UNEXPECTED_ARGUMENT);
	}

	private Location getLastLocation() {
		// This is null when facilities were never set; declareEnteredPlace then fails as
		// UNINITIALIZED.
		return facilities == null ? null : facilities.getLocationProvider().getLastLocation();
	}

	private void detect(Place place, Location location) {
		// The place is recorded before the watcher is told, so a later onLeaved for it can close
		// the watcher.
		lastDetectedPlace = place;
		placeWatcher.detectLocation(place, location);
	}

	//
	// GeoFenceObserver
	//
	@Override
	public synchronized void onEntered(Place place, Location curLoc) {
		Log.d(TAG, "onEntered - " + place.getName());
		detect(place, curLoc);
	}

	@Override
	public synchronized void onLeaved(Place place, Location curLoc) {
		Log.d(TAG, "onLeaved - " + place.getName());
		// Leaving any other fence is ignored, so it does not end the visit being followed.
		if (place.equals(lastDetectedPlace)) {
			placeWatcher.close();
			lastDetectedPlace = null;
		}
	}

	@Override
	public synchronized ResultStatus declareEnteredPlace(Place place) {
		// This is also called from confirmCurrentPlace and changeCurrentPlace, which already hold
		// this monitor; Java monitors are reentrant.
		Location location = getLastLocation();
		if (location == null) {
			Log.w(TAG, "no location provider");
			return ResultStatus.ofFail(ResultStatus.Cause.UNINITIALIZED);
		}
		detect(place, location);
		return ResultStatus.ofSuccess();
	}

	//
	// LocationAndSensorLoggingListener
	//
	@Override
	public synchronized void notifyLocationEvent(List<LocationAndSensorLogger.LocationAndSensorInfo> locationInfoList) {
		Log.d(TAG, "notifyLocationEvent - " + locationInfoList.size());
		for (LocationAndSensorLogger.LocationAndSensorInfo info : locationInfoList) {
			com.lge.ia.place.type.Location logged = info.getLocation();
			// Each logged sample is rebuilt as a platform Location for labelPlace. An unlabelled
			// sample is skipped, and a labelled one is resolved before detection, so
			// lastDetectedPlace ends as the last labelled sample.
			Location fix = new Location(logged.provider);
			fix.setLatitude(logged.latitude);
			fix.setLongitude(logged.longitude);
			fix.setAccuracy(logged.accuracy);
			fix.setTime(logged.timeStamp);
			Place label = labelPlace.get(fix);
			if (label != null) {
				detect(resolve(label), fix);
			}
		}
	}

	//
	// PlaceRecognizer
	//
	@Override
	public ResultStatus registerFavoritePlace(Place place) {
		// The flag is set on the given object before both stores are written, so both get the
		// flagged place. This call also reports through eventListener.
		place.setFavorite(true);
		placeDB.updatePlace(place);
		favoritePlaceDB.addPlace(place);
		ResultStatus status = ResultStatus.ofSuccess();
		eventListener.onRegisteredFavoritePlace(place, status);
		return status;
	}

	@Override
	public ResultStatus unregisterFavoritePlace(String placeId) {
		// The lookup goes to the favourites store, so an id held only in placeDB counts as
		// unknown.
		Place place = favoritePlaceDB.getPlace(placeId);
		if (place == null) {
			return unknown(placeId);
		}
		favoritePlaceDB.removePlace(placeId);
		place.setFavorite(false);
		placeDB.updatePlace(place);
		return ResultStatus.ofSuccess();
	}

	@Override
	public ResultStatus createPlace(Place place, PlaceResultListener resultListener) {
		// A missing or empty id gets a random UUID, and a zero creation time gets the current
		// time.
		if (place.getUniqueId() == null || place.getUniqueId().isEmpty()) {
			place.setUniqueId(UUID.randomUUID().toString());
		}
		if (place.getCreatedDate() == 0) {
			place.setCreatedDate(System.currentTimeMillis());
		}
		placeDB.addPlace(place);
		// The listener is called on the caller's thread before this returns, with a one-element
		// list.
		resultListener.onResultPlaces(new ArrayList<Place>(Arrays.asList(place)), ResultStatus.ofSuccess());
		return ResultStatus.ofSuccess();
	}

	@Override
	public ResultStatus modifyPlace(Place place) {
		// This only updates a stored id and never adds one.
		if (placeDB.getPlace(place.getUniqueId()) == null) {
			return unknown(place.getUniqueId());
		}
		placeDB.updatePlace(place);
		return ResultStatus.ofSuccess();
	}

	@Override
	public boolean getCurrentPlace(final PlaceResultListener resultListener) {
		if (facilities == null) {
			Log.w(TAG, "no facilities");
			return false;
		}
		// The return value says whether the provider accepted the request; the places arrive in
		// the callback.
		return facilities.getLocationProvider().requestLocation(LocationAccuracy.MEDIUM, 500, new LocationProvider.LocationEventListener() {
			@Override
			public void onLocation(Location loc) {
				ArrayList<Place> places = new ArrayList<Place>();
				// A null fix, or one whose provider is "unknown", ends with an empty list and a
				// failed status.
				if (loc == null || loc.getProvider().equals("unknown")) {
					Log.w(TAG, "Can't get current location");
					resultListener.onResultPlaces(places, ResultStatus.ofFail(ResultStatus.Cause.NONE, "no location"));
					return;
				}
				float[] results = new float[2];
				// Candidates are kept only when the fix lies within their radius of their centre.
				// For example, a place of radius 100 whose centre is 120 m away is dropped.
				for (Place p : placeDB.searchByLocation(loc.getLatitude(), loc.getLongitude())) {
					Location.distanceBetween(p.getLatitude(), p.getLongitude(), loc.getLatitude(), loc.getLongitude(), results);
					if (results[0] <= p.getRadius()) {
						places.add(p);
					}
				}
				Place label = labelPlace.get(loc);
				// The resolved label is added after the fence matches, unless the list already
				// holds an equal place.
				if (label != null && !places.contains(resolve(label))) {
					places.add(resolve(label));
				}
				resultListener.onResultPlaces(places, ResultStatus.ofSuccess());
			}
		});
	}

	@Override
	public synchronized ResultStatus confirmCurrentPlace(Place place, boolean accept) {
		// Rejecting ends the visit in the watcher, while accepting re-declares the place with the
		// last known fix.
		if (!accept) {
			placeWatcher.close();
			lastDetectedPlace = null;
			return ResultStatus.ofSuccess();
		}
		return declareEnteredPlace(place);
	}

	/**
	 * Labels of fromPlace resolve to toPlace from now on; toPlace is stored when new.
	 */
	private void map(Place fromPlace, Place toPlace) {
		if (placeDB.getPlace(toPlace.getUniqueId()) == null) {
			placeDB.addPlace(toPlace);
		}
		placeMapper.map(fromPlace, toPlace);
	}

	@Override
	public synchronized ResultStatus changeCurrentPlace(Place curPlace, Place newPlace) {
		// The correction is stored first, so later labels of curPlace resolve to newPlace.
		map(curPlace, newPlace);
		return declareEnteredPlace(newPlace);
	}

	/**
	 * No visit log is kept here, so a place log id is the unique id of the visited place.
	 */
	@Override
	public ResultStatus confirmPlaceLog(String placeLogId, boolean confirm) {
		Place place = placeDB.getPlace(placeLogId);
		if (place == null) {
			return unknown(placeLogId);
		}
		// Confirming changes nothing; rejecting drops the mapper's entry for that place.
		if (!confirm) {
			placeMapper.remove(place);
		}
		return ResultStatus.ofSuccess();
	}

	@Override
	public ResultStatus changePlaceLog(String placeLogId, Place newPlace) {
		Place place = placeDB.getPlace(placeLogId);
		if (place == null) {
			return unknown(placeLogId);
		}
		map(place, newPlace);
		return ResultStatus.ofSuccess();
	}

	/**
	 * A null role asks for every place that is home or work.
	 */
	@Override
	public boolean getRoleInfo(final String role, final PlaceResultListener resultListener) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				ArrayList<Place> places = new ArrayList<Place>();
				// The scan runs over a copy on the executor, so true is returned before the
				// listener is called.
				for (Place p : new ArrayList<Place>(placeDB.getAll())) {
					if (role == null ? p.isHomeOrWork() : p.isRole(role)) {
						places.add(p);
					}
				}
				resultListener.onResultPlaces(places, ResultStatus.ofSuccess());
			}
		});
		return true;
	}

	/**
	 * Updates the stored place with the given one's roles changed by the call.
	 */
	private ResultStatus updateRoles(Place place, String role, boolean add, boolean only) {
		// Only the given place's id is read; the stored copy is the one changed.
		Place stored = placeDB.getPlace(place.getUniqueId());
		if (stored == null) {
			return unknown(place.getUniqueId());
		}
		// For example, with roles [home, gym], modifyRoleInfo(work) leaves only work, and
		// removeRole(gym) leaves home. Removing before adding keeps addRole from listing a role
		// twice.
		if (only) {
			stored.setRoles(new ArrayList<String>());
		}
		stored.getRoles().remove(role);
		if (add) {
			stored.addRole(role);
		}
		placeDB.updatePlace(stored);
		return ResultStatus.ofSuccess();
	}

	@Override
	public ResultStatus modifyRoleInfo(Place place, String role) {
		return updateRoles(place, role, true, true);
	}

	@Override
	public ResultStatus addRole(Place place, String role) {
		return updateRoles(place, role, true, false);
	}

	@Override
	public ResultStatus removeRole(Place place, String role) {
		return updateRoles(place, role, false, false);
	}

	@Override
	public PlaceSearcher getPlaceSearcher() {
		return placeSearcher;
	}

	@Override
	public UserPlaceInformant getUserPlaceInformant() {
		return userPlaceInformant;
	}

	@Override
	public void setConfigPreNotifyMinuteOnCommute(int minuteOn) {
		preNotifyMinuteOnCommute = minuteOn;
	}

	@Override
	public synchronized void close() {
		// The watcher exists only after setEventListener; the four stores are closed regardless.
		if (placeWatcher != null) {
			placeWatcher.close();
		}
		placeDB.close();
		favoritePlaceDB.close();
		frequentlyVisitedPlaceDB.close();
		placeMapper.close();
	}
}
