// Stand-in for the ARO recognition SDK and its server: the places live in an in-memory map, the
// current place is the one last entered, and a place log id is the unique id of the visited place.
package com.aro.android.sdk;

import android.content.Context;
import android.location.Location;

import com.lge.ia.place.GeoFenceObserver;
import com.lge.ia.place.PlaceManagerAssociation;
import com.lge.ia.place.PlaceManagerFacilities;
import com.lge.ia.place.PlaceRecognizer;
import com.lge.ia.place.PlaceSearcher;
import com.lge.ia.place.UserPlaceInformant;
import com.lge.ia.place.factory.ScheduledExecutorFactory;
import com.lge.ia.place.listener.ActivityResultListener;
import com.lge.ia.place.listener.PlaceEventListener;
import com.lge.ia.place.listener.PlaceResultListener;
import com.lge.ia.place.listener.TraitResultListener;
import com.lge.ia.place.location.logging.LocationAndSensorLogger;
import com.lge.ia.place.log.Logger;
import com.lge.ia.place.type.Place;
import com.lge.ia.place.type.ResultStatus;
import com.lge.ia.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

public class AROPlaceRecognizer implements PlaceRecognizer, PlaceManagerAssociation, GeoFenceObserver {
	private static final String TAG = AROPlaceRecognizer.class.getSimpleName();

	private final Map<String, Place> places = new ConcurrentHashMap<String, Place>();
	private final ExecutorService executor = ScheduledExecutorFactory.get();
	private CategoryConverter categoryConverter;
	private PlaceEventListener eventListener;
	private Place currentPlace;

	/** The stand-in talks to no server. */
	public AROPlaceRecognizer(Context context, String serverURL) {
		Log.d(TAG, "in-memory ARO recognizer for " + serverURL);
	}

	public void setCategoryConverter(CategoryConverter converter) {
		categoryConverter = converter;
	}

	@Override
	public void setEventListener(PlaceEventListener listener) {
		eventListener = listener;
	}

	@Override
	public ResultStatus registerFavoritePlace(Place favPlace) {
		favPlace.setFavorite(true);
		add(favPlace);
		ResultStatus status = ResultStatus.ofSuccess();
		if (eventListener != null) { eventListener.onRegisteredFavoritePlace(favPlace, status); }
		return status;
	}

	@Override
	public ResultStatus unregisterFavoritePlace(String placeId) {
		Place place = find(placeId);
		if (place == null) { return unknown(placeId); }
		place.setFavorite(false);
		return ResultStatus.ofSuccess();
	}

	@Override
	public ResultStatus createPlace(Place place, PlaceResultListener resultListener) {
		add(place);
		if (resultListener != null) { answer(resultListener, new ArrayList<Place>(Arrays.asList(place))); }
		return ResultStatus.ofSuccess();
	}

	@Override
	public ResultStatus modifyPlace(Place place) {
		if (find(place.getUniqueId()) == null) { return unknown(place.getUniqueId()); }
		places.put(place.getUniqueId(), place);
		return ResultStatus.ofSuccess();
	}

	@Override
	public boolean getCurrentPlace(PlaceResultListener resultListener) {
		Place place = currentPlace;
		return answer(resultListener, place == null ? new ArrayList<Place>() : new ArrayList<Place>(Arrays.asList(place)));
	}

	@Override
	public ResultStatus confirmCurrentPlace(Place newPlace, boolean accept) {
		Place place = find(newPlace.getUniqueId());
		if (place == null) { return unknown(newPlace.getUniqueId()); }
		currentPlace = accept ? place : null;
		return ResultStatus.ofSuccess();
	}

	@Override
	public ResultStatus changeCurrentPlace(Place curPlace, Place newPlace) {
		if (find(curPlace.getUniqueId()) == null) { return unknown(curPlace.getUniqueId()); }
		currentPlace = findOrAdd(newPlace);
		return ResultStatus.ofSuccess();
	}

	@Override
	public ResultStatus confirmPlaceLog(String placeLogId, boolean confirm) {
		if (find(placeLogId) == null) { return unknown(placeLogId); }
		return ResultStatus.ofSuccess();
	}

	@Override
	public ResultStatus changePlaceLog(String placeLogId, Place newPlace) {
		if (find(placeLogId) == null) { return unknown(placeLogId); }
		findOrAdd(newPlace);
		return ResultStatus.ofSuccess();
	}

	/** A null role asks for every place holding Home or Work. */
	@Override
	public boolean getRoleInfo(String role, PlaceResultListener resultListener) {
		return answer(resultListener, select(p -> role == null ? p.isHomeOrWork() : p.isRole(role)));
	}

	@Override
	public ResultStatus modifyRoleInfo(Place place, String role) {
		Place stored = find(place.getUniqueId());
		if (stored == null) { return unknown(place.getUniqueId()); }
		stored.setRoles(new ArrayList<String>(Arrays.asList(role)));
		return ResultStatus.ofSuccess();
	}

	@Override
	public ResultStatus addRole(Place place, String role) {
		Place stored = find(place.getUniqueId());
		if (stored == null) { return unknown(place.getUniqueId()); }
		if (!stored.isRole(role)) { stored.addRole(role); }
		return ResultStatus.ofSuccess();
	}

	@Override
	public ResultStatus removeRole(Place place, String role) {
		Place stored = find(place.getUniqueId());
		if (stored == null) { return unknown(place.getUniqueId()); }
		stored.getRoles().remove(role);
		return ResultStatus.ofSuccess();
	}

	@Override
	public ResultStatus declareEnteredPlace(Place place) {
		Place stored = find(place.getUniqueId());
		if (stored == null) { return unknown(place.getUniqueId()); }
		enter(stored);
		return ResultStatus.ofSuccess();
	}

	@Override
	public void onEntered(Place place, Location curLoc) {
		Place stored = find(place.getUniqueId());
		if (stored == null) { Log.w(TAG, "fence of an unknown place : " + place.getUniqueId()); return; }
		enter(stored);
	}

	@Override
	public void onLeaved(Place place, Location curLoc) {
		Place current = currentPlace;
		if (current != null && current.getUniqueId().equals(place.getUniqueId())) { currentPlace = null; }
		if (eventListener != null) { eventListener.onLeaved(place, new ArrayList<Place>()); }
	}

	@Override
	public PlaceSearcher getPlaceSearcher() {
		// The stand-in offers no place search.
		return null;
	}

	@Override
	public UserPlaceInformant getUserPlaceInformant() {
		return userPlaceInformant;
	}

	@Override
	public void close() {
		eventListener = null;
	}

	@Override
	public void setConfigPreNotifyMinuteOnCommute(int minuteOn) {
		Log.d(TAG, "no commute notice in the stand-in; pre-notify minutes " + minuteOn + " ignored");
	}

	@Override
	public void setLogger(Logger logger) {
		// The stand-in writes no log lines of its own.
	}

	@Override
	public void setPlaceManagerFacilities(PlaceManagerFacilities facilities) {
		// The stand-in uses none of the manager's facilities.
	}

	@Override
	public GeoFenceObserver.Criteria getGeoFenceObserverCriteria() {
		return new GeoFenceObserver.Criteria.Builder().build(this);
	}

	@Override
	public LocationAndSensorLogger.Criteria getLocationAndSensorLoggingCriteria() {
		return null;
	}

	private final UserPlaceInformant userPlaceInformant = new UserPlaceInformant() {
		@Override
		public boolean getAllFavoritePlace(PlaceResultListener resultListener) {
			return answer(resultListener, select(Place::isFavorite));
		}

		@Override
		public boolean getAllFrequentlyVisitedPlace(PlaceResultListener resultListener) {
			return answer(resultListener, select(Place::isFrequentlyVisited));
		}

		// The rest is not served, as in CICUserPlaceInformant: false, and the listener is never called.
		@Override
		public boolean searchFavoritePlaceByLocationAndCount(double latitude, double longitude, int startIndex, PlaceResultListener resultListener) { return false; }
		@Override
		public boolean searchFavoritePlaceByLocation(double latitude, double longitude, double radius, PlaceResultListener resultListener) { return false; }
		@Override
		public boolean searchFavoritePlaceByAliasAndCount(String alias, int startIndex, PlaceResultListener resultListener) { return false; }
		@Override
		public boolean searchFavoritePlaceByAlias(String alias, double radius, PlaceResultListener resultListener) { return false; }
		@Override
		public boolean searchFrequentlyVisitedPlaceByLocationAndCount(double latitude, double longitude, int startIndex, PlaceResultListener resultListener) { return false; }
		@Override
		public boolean searchFrequentlyVisitedPlaceByLocation(double latitude, double longitude, double radius, PlaceResultListener resultListener) { return false; }
		@Override
		public boolean getAllVisitedPlace(int max, PlaceResultListener resultListener) { return false; }
		@Override
		public boolean getAllActivities(int max, ActivityResultListener activityResultListener) { return false; }
		@Override
		public boolean getAllTraits(TraitResultListener traitResultListener) { return false; }
	};

	private Place find(String uniqueId) {
		return uniqueId == null ? null : places.get(uniqueId);
	}

	/** Stores the place under its id (a new one when it has none), its categories converted. */
	private void add(Place place) {
		if (place.getUniqueId() == null || place.getUniqueId().isEmpty()) {
			place.setUniqueId(UUID.randomUUID().toString());
		}
		if (categoryConverter != null) {
			List<String> names = new ArrayList<String>();
			for (String id : place.getCategories()) {
				names.add(categoryConverter.convert(id));
			}
			place.setCategories(names);
		}
		places.put(place.getUniqueId(), place);
	}

	private Place findOrAdd(Place place) {
		Place stored = find(place.getUniqueId());
		if (stored != null) { return stored; }
		add(place);
		return place;
	}

	private ResultStatus unknown(String uniqueId) {
		Log.w(TAG, "unknown place : " + uniqueId);
		return ResultStatus.ofFail(ResultStatus.Cause.UNEXPECTED_ARGUMENT);
	}

	private void enter(Place place) {
		currentPlace = place;
		if (eventListener != null) { eventListener.onEntered(new ArrayList<Place>(Arrays.asList(place)), 1.0f); }
	}

	private ArrayList<Place> select(Predicate<Place> filter) {
		ArrayList<Place> result = new ArrayList<Place>();
		for (Place place : places.values()) {
			if (filter.test(place)) { result.add(place); }
		}
		return result;
	}

	/** Answers the listener on the shared executor, with a success status. */
	private boolean answer(final PlaceResultListener listener, final ArrayList<Place> result) {
		executor.execute(() -> listener.onResultPlaces(result, ResultStatus.ofSuccess()));
		return true;
	}
}
