/*
 * Keeps geofences registered around the user's nearest saved places and reports entering and
 * leaving them. Initialization asks the location provider for one fix. That fix starts two
 * asynchronous place queries, favorites and frequently visited, whose results join any reminder
 * places in a candidate list. When both queries are done, the list is sorted by distance from the
 * fix and the nearest candidates are registered with the GeoFencer, together with a wide boundary
 * fence centered on the fix; leaving that fence rebuilds everything. Fence events are mapped back
 * to Places through placeMap, tracked in enteredPlaceSet, and passed to the observer and
 * listeners.
 */
package com.lge.ia.place.geofence;

import android.location.Location;

import com.lge.ia.place.BlackListFilter;
import com.lge.ia.place.GeoFenceObserver;
import com.lge.ia.place.GeoFencer;
import com.lge.ia.place.LocationProvider;
import com.lge.ia.place.UserPlaceInformant;
import com.lge.ia.place.factory.ScheduledExecutorFactory;
import com.lge.ia.place.listener.PlaceResultListener;
import com.lge.ia.place.log.Logger;
import com.lge.ia.place.manager.relay.DeclarePlaceEventListener;
import com.lge.ia.place.manager.relay.GeofenceRegistrationListener;
import com.lge.ia.place.reminder.PlaceReminder;
import com.lge.ia.place.type.LocationAccuracy;
import com.lge.ia.place.type.Place;
import com.lge.ia.place.type.ResultStatus;
import com.lge.ia.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Receives enter and leave events for the place fences itself, and relays GeoFenceBrokenEvent
 * calls to the injected geoFenceBrokenEvent.
 */
public class GeoFenceManager implements GeoFencer.GeoFencerEventListener, GeoFenceBrokenEvent {
    private static final String TAG = GeoFenceManager.class.getSimpleName();

    /**
     * Used as furthermostDistance when there are fewer candidates than the GeoFencer can hold,
     * giving a boundary fence of 900,000 m after the 0.9 factor.
     */
    private static final float GEOFENCE_BOUNDARY_DISTANCE = 1000000; // meters

    private ScheduledExecutorService ses;
    private GeoFenceObserver observer;
    private float radiusMeter;
    private UserPlaceInformant userPlaceInformant;
    private GeoFencer geoFencer;
    private LocationProvider locationProvider;
    private ConcurrentMap<String, Place> placeMap; // key : uniqueId, value : Place
    /**
     * Also holds the "GeoFenceBoundary" entry for the boundary fence, so a non-empty map is what
     * isStarted treats as running, and the boundary counts toward the GeoFencer capacity check.
     */
    private Map<String, String> requestIdMap;      // key : uniqueId, value : requestId
    /**
     * The set going from empty to non-empty triggers notifyGeoFenceBroken, and going back to empty
     * triggers notifyGeoFenceOut.
     */
    private Set<String> enteredPlaceSet;             // key : uniqueId
    /**
     * Set to the same fix as center; the comparator and the boundary fence read it, while addPlace
     * reads center.
     */
    private Location currentLocation;
    private Location center;
    /**
     * Distance from the last fix to the farthest candidate that fits in the GeoFencer, or the
     * default; addPlace rejects places at or beyond it.
     */
    private float furthermostDistance;
    /**
     * Number of place queries still owed a result for the current fix; the call that brings it to
     * zero registers the fences.
     */
    private int placeListenerCount;
    private PlaceReminder reminder;
    /**
     * Rebuilt on each fix and set to null once its fences are registered.
     */
    private List<Place> geoFenceCandidateList;
    private GeoFenceBrokenEvent geoFenceBrokenEvent;
    private GeofenceRegistrationListener geofenceRegistrationListener;
    private DeclarePlaceEventListener declareEnteredPlaceListener;
    private BlackListFilter blackListFilter;
    private Logger logger;

    /**
     * Initialization starts inside the constructor, so the location request is already pending
     * when it returns; a reminder given later through setReminder is used only if set before that
     * fix arrives.
     */
    public GeoFenceManager(GeoFencer geoFencer, GeoFenceObserver.Criteria observerCriteria,
                           UserPlaceInformant userPlaceInformant, LocationProvider locationProvider,
                           GeoFenceBrokenEvent geoFenceBrokenEvent, GeofenceRegistrationListener geofenceRegistrationListener,
                           DeclarePlaceEventListener declareEnteredPlaceListener, BlackListFilter blackListFilter, Logger logger) {
        Log.d(TAG, "constructor");

        // Runs the delayed retries and the post-registration collection request.
        ses = ScheduledExecutorFactory.get();

        this.geoFencer = geoFencer;
        this.observer = observerCriteria.getGeoFenceObserver();
        this.radiusMeter = observerCriteria.getRadiusMeter();
        this.userPlaceInformant = userPlaceInformant;

        this.locationProvider = locationProvider;
        this.placeMap = new ConcurrentHashMap<String, Place>();
        this.requestIdMap = new HashMap<String, String>();
        this.geoFenceBrokenEvent = geoFenceBrokenEvent;
        this.enteredPlaceSet = new HashSet<String>();

        this.blackListFilter = blackListFilter;

        this.geofenceRegistrationListener = geofenceRegistrationListener;
        this.declareEnteredPlaceListener = declareEnteredPlaceListener;

        this.logger = logger;
        Log.d(TAG, observerCriteria.toString());

        initilizeGeoFence();
    }

    /**
     * The reminder's places become the first candidates the next time a fix arrives.
     */
    public void setReminder(PlaceReminder reminder) {
        this.reminder = reminder;
    }

    /**
     * Clearing first empties requestIdMap, otherwise initilizeGeoFence would see a started state
     * and return without requesting a new fix.
     */
    public synchronized void restart() {
        Log.d(TAG, "Restart GeoFence Manager!~");
        clear();
        initilizeGeoFence();
    }

    /**
     * Also true when only the boundary entry exists, since it is stored even when register
     * returned null and a HashMap keeps null values.
     */
    public boolean isStarted() {
        if (!requestIdMap.isEmpty()) {
            return true;
        }

        return false;
    }

    /**
     * Returns early while fences are recorded, so a scheduled retry does nothing if a later cycle
     * already succeeded; otherwise the result arrives in locationEventListener.onLocation.
     */
    public synchronized void initilizeGeoFence() {
        if(isStarted()){
            return;
        }

        Log.d(TAG, "Initialize GeoFence Manager~!");
        logger.log("INIT_GEOFENCE", "");

        locationProvider.requestLocation(
                LocationAccuracy.HIGH, 500, locationEventListener);
    }

    /**
     * Returns the GeoFencer request id, or null when there is no fix yet, the place is too far, or
     * addGeoFence declines it; with furthermostDistance 2000, a place 2500 m from center is
     * rejected.
     */
    private synchronized String addPlace(Place place) {
        Log.d(TAG, "addNewPlace : " + place.toString());

        if (center == null) {
            Log.w(TAG, "unknow current location, addNewPlace fail");
            return null;
        }

        // distanceBetween writes the distance in meters to results[0] and the initial bearing to
        // results[1]; only the distance is used.
        float results[] = new float[2];
        Location.distanceBetween(place.getLatitude(), place.getLongitude()
                , center.getLatitude(), center.getLongitude(), results);
        if (results[0] < furthermostDistance) {
            return addGeoFence(place);
        } else {
            Log.d(TAG, "far from here so that not added");
            return null;
        }
    }

    /**
     * Not synchronized itself; it relies on its callers, addPlace and addPlaceList, holding the
     * instance lock.
     */
    private String addGeoFence(Place place) {
        String requestId = null;

        // The size includes the boundary entry, so one slot of getMaxGeofences is always taken by
        // it once registration has run.
        if (requestIdMap.size() >= geoFencer.getMaxGeofences()) {
            Log.d(TAG, "Full Geofence, need to be initialized!");

            // if need to retry due to full geofence
            initilizeGeoFence();
            return null;
        }

        // Keyed on uniqueId, so a place arriving from both the reminder and a query is registered
        // once.
        if (placeMap.containsKey(place.getUniqueId())) {
            Log.d(TAG, "already added geofence for " + place.toString());
            return null;
        }

        Location location = new Location("geofence");
        location.setLatitude(place.getLatitude());
        location.setLongitude(place.getLongitude());

        // The place is stored before registering and removed again if register returns null, so a
        // later call for the same id can register it.
        placeMap.put(place.getUniqueId(), place);

        logger.log("ADD_GEOFENCE", String.format("%s - %f/%f [%fmeter]",
                place.getName(), place.getLatitude(), place.getLongitude(), radiusMeter));
        // Passing this routes the fence's events to onEntered and onLeaved with the same uniqueId
        // used as the map key.
        requestId = geoFencer.register(this, place.getUniqueId(), location, radiusMeter);
        if (requestId != null) {
            requestIdMap.put(place.getUniqueId(), requestId);
            Log.d(TAG, "Add GeoFence : " + place.getName() + " / requestId :" + requestId);
        } else {
            placeMap.remove(place.getUniqueId());
        }

        return requestId;
    }

    /**
     * The request id is only used for logging; a rejected place leaves no trace.
     */
    public synchronized void addGeofencePlace(Place place) {
        String result = addPlace(place);
        if (result != null) {
            Log.d(TAG, "add geofence for place : " + place.toString());
        }
    }

    /**
     * Does nothing for ids without a request id, including places whose registration failed.
     */
    public synchronized void removeGeofencePlace(String uniqueId) {
        String requestId;

        if (requestIdMap.containsKey(uniqueId)) {
            Place place = placeMap.get(uniqueId);
            requestId = requestIdMap.get(uniqueId);

            // A place still entered gets a synthetic leave, so the observer and the out
            // notification see it; this must run before placeMap.remove because onLeaved looks the
            // place up there.
            if (enteredPlaceSet.contains(uniqueId)) {
                onLeaved(requestId, uniqueId, null);
            }

            geoFencer.unregister(requestId);

            requestIdMap.remove(uniqueId);
            placeMap.remove(uniqueId);
            enteredPlaceSet.remove(uniqueId);
            Log.d(TAG, "remove geofence for place : " + (place != null ? place.toString() : "unknown"));
        }
    }

    public synchronized void clear() {
        // The concurrent map's iterator tolerates removeGeofencePlace removing entries during this
        // loop. The boundary fence is not in placeMap, so it is unregistered on its own. The clears
        // below drop whatever was skipped, such as places with no request id.
        for (String uniqueId : placeMap.keySet()) {
            Log.d(TAG, "About to call geoFencer.unregister - " + uniqueId);
            removeGeofencePlace(uniqueId);
        }
        // The boundary entry survives the loop because removeGeofencePlace is only called for
        // placeMap keys; it is null if the boundary was never registered or register returned
        // null.
        String boundaryRequestId = requestIdMap.get("GeoFenceBoundary");
        if (boundaryRequestId != null) {
            geoFencer.unregister(boundaryRequestId);
        }
        placeMap.clear();
        requestIdMap.clear();

        // Normally already empty, since the loop sends a leave for each entered place.
        enteredPlaceSet.clear();
    }

    /**
     * One-shot delay; callers pass ten minutes.
     */
    private void retry(long delay){
        Log.d(TAG, "retry initilizeGeoFence after " + delay + " msec");
        ses.schedule(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "retry initilizeGeoFence!");
                initilizeGeoFence();
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    ///////////////////////////////////////////////////////
    // Implementation of LocationEventListener
    ///////////////////////////////////////////////////////
    LocationProvider.LocationEventListener locationEventListener = new LocationProvider.LocationEventListener() {
        // A null fix or one whose provider is "unknown" counts as no location and schedules a
        // retry.
        @Override
        public void onLocation(Location loc) {
            if (loc != null && !loc.getProvider().equals("unknown")) {
                center = loc;
                Log.d(TAG, "locationEventListener: onLocation - " + loc.toString());

                currentLocation = loc;
                // Two asynchronous place queries follow. Each one that reports it cannot run is
                // counted down at once as an empty result, because its callback will not arrive.
                placeListenerCount = 2;

                // The list returned by getPlaces is used as the candidate list itself, so the adds
                // below and the later clear act on that returned object.
                if(reminder == null){
                    geoFenceCandidateList = new ArrayList<Place>();
                }else{
                    geoFenceCandidateList = reminder.getPlaces();
                }

                // Favorites are added without the blacklist or favorite filter.
                boolean isAvaliable = userPlaceInformant.getAllFavoritePlace(new PlaceResultListener() {
                    @Override
                    public void onResultPlaces(ArrayList<Place> places, ResultStatus result) {
                        if (result.isSuccess()) {
                            Log.d(TAG, "Initialize GeoFence(Favorite) : " + places.toString());
                            addPlaceList(places, false);
                        } else {
                            Log.w(TAG, "Error get Places : " + result.toString());
                            logger.log("ERROR_GET_ALLFP", "Error get Places : " + result.toString());
                            // The count is not decremented on failure, so this fix registers no
                            // fences; the retry starts over with a new fix, and the count is reset
                            // to 2.
                            retry(1000 * 60 * 10); // 10 minute
                        }
                    }
                });

                if (!isAvaliable) {
                    addPlaceList(null, false);
                }

                // These results go through the filter, which drops blacklisted places and
                // favorites already covered by the first query.
                isAvaliable = userPlaceInformant.getAllFrequentlyVisitedPlace(new PlaceResultListener() {
                    @Override
                    public void onResultPlaces(ArrayList<Place> places, ResultStatus result) {
                        if (result.isSuccess()) {
                            Log.d(TAG, "Initialize GeoFence(FVP) : " + places.toString());
                            addPlaceList(places, true);
                        } else {
                            Log.w(TAG, "Error get Places : " + result.toString());
                            logger.log("ERROR_GET_ALLFVP", "Error get Places : " + result.toString());
                            retry(1000 * 60 * 10); // 10 minute
                        }
                    }
                });

                if (!isAvaliable) {
                    // With a null list the filter flag has no effect; only the countdown runs.
                    addPlaceList(null, false);
                }
            } else {
                Log.w(TAG, "Can't get current location, it will re-try after 10 minutes");
                logger.log("ERROR_GET_LOCATION", "Can't get current location, it will re-try after 10 minutes");
                retry(1000 * 60 * 10); // 10 minute
            }
        }
    };

    ///////////////////////////////////////////////////////
    // private function
    ///////////////////////////////////////////////////////
    private synchronized void addPlaceList(ArrayList<Place> places, boolean useFvpFilter) {
        // Called once per query; a null or empty result skips to the countdown, so an empty query
        // still lets registration finish.
        if (places == null || places.isEmpty()) {

        } else {
            for (Place place : places) {
                if (place != null) {
                    // Only frequently visited places are filtered.
                    if (useFvpFilter) {
                        if(blackListFilter.isBlackList(place.getUniqueId())){
                            Log.d(TAG, "Can't be GeoFenceCandidate = " + place.toString() +
                                    " becuase this is black-list");
                            continue;
                        }
                        else if(place.isFavorite()){
                            continue;
                        }
                    }
                    Log.d(TAG, "GeoFenceCandidate = " + place.toString());
                    geoFenceCandidateList.add(place);
                }
            }
        }

        // When both queries answer, the first call drops the count to 1 and the second to 0, which
        // runs the registration below.
        if (--placeListenerCount <= 0) {
            // Fired before any fence of this cycle is registered.
            geofenceRegistrationListener.onGeofenceRegistration();

            // Sorted nearest first, measured from currentLocation by the comparator.
            Collections.sort(geoFenceCandidateList, comparator);

            float result[] = new float[2];
            furthermostDistance = GEOFENCE_BOUNDARY_DISTANCE;
            // With a maximum of 100 and 150 candidates, index 99 is the 100th nearest; if it is
            // 3000 m away, furthermostDistance becomes 3000 and the boundary 2700 m.
            if (geoFenceCandidateList.size() >= geoFencer.getMaxGeofences()) {
                int index = geoFencer.getMaxGeofences() - 1;
                double longitude = geoFenceCandidateList.get(index).getLongitude();
                double latitude = geoFenceCandidateList.get(index).getLatitude();

                Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude()
                        , latitude, longitude, result);
                furthermostDistance = result[0];
            }

            // The boundary sits at 90% of that distance, so leaving it restarts with a new fix
            // before the device reaches the farthest candidate counted.
            float geofenceBoundary = furthermostDistance * 0.9f;
            String log = String.format("GeoFenceBoundary - %f,%f [%fmeter]",
                    currentLocation.getLatitude(), currentLocation.getLongitude(), geofenceBoundary);
            Log.d(TAG, log);
            logger.log("ADD_GEOFENCE", log);

            // Registered with geoFenceBoundaryListener instead of this, so its events never reach
            // placeMap or enteredPlaceSet.
            String requestId = geoFencer.register(geoFenceBoundaryListener, "GeoFenceBoundary",
                    currentLocation, geofenceBoundary);
            requestIdMap.put("GeoFenceBoundary", requestId);

            // Registers up to 70% of the maximum, truncated: 100 gives 70 and 5 gives 3. The slots
            // left, minus the boundary, remain for addGeofencePlace.
            int loopCount = (int) (geoFencer.getMaxGeofences() * 0.7); // 70%
            if(loopCount > geoFenceCandidateList.size()){
                loopCount = geoFenceCandidateList.size();
            }

            // A duplicate skipped by addGeoFence still uses up an iteration, so fewer than
            // loopCount fences may be added.
            for (int i = 0; i < loopCount; i++) {
                addGeoFence(geoFenceCandidateList.get(i));
            }
            // The next fix builds a new list.
            geoFenceCandidateList.clear();
            geoFenceCandidateList = null;

            // Asks for a collection on the executor thread instead of the calling thread.
            ses.execute(new Runnable() {
                @Override
                public void run() {
                    System.gc();
                }
            });
        }
    }

    ///////////////////////////////////////////////////////
    // Comparator<Place>
    ///////////////////////////////////////////////////////
    Comparator<Place> comparator = new Comparator<Place>() {
        // Orders by ascending distance from currentLocation, computing both distances on each
        // comparison; ties return 0.
        @Override
        public int compare(Place p1, Place p2) {
            // One array serves both calls, since each distance is read out before the next call.
            float result[] = new float[2];
            Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude()
                    , p1.getLatitude(), p1.getLongitude(), result);
            float distance1 = result[0];

            Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude()
                    , p2.getLatitude(), p2.getLongitude(), result);
            float distance2 = result[0];

            if (distance1 > distance2)
                return 1;
            else if (distance1 < distance2)
                return -1;

            return 0;
        }
    };

    ///////////////////////////////////////////////////////
    // GeofenceListener for GeoFenceBoundary
    ///////////////////////////////////////////////////////
    GeoFencer.GeoFencerEventListener geoFenceBoundaryListener = new GeoFencer.GeoFencerEventListener() {
        // Only leaving the boundary has an effect; register and enter results are ignored.
        @Override
        public void onRegistered(String requestId, String uniqueId, Location registeredLocation, boolean success) {
        }

        @Override
        public void onEntered(String requestId, String uniqueId, Location currentLocation) {

        }

        // Leaving drops every fence and requests a new fix, so fences are rebuilt around the new
        // position.
        @Override
        public void onLeaved(String requestId, String uniqueId, Location currentLocation) {
            Log.d(TAG, "GeoFence Boundary OUT - Initialize Geo-Fence");
            restart();
        }
    };


    ///////////////////////////////////////////////////////
    // Implementation of GeoFencerEventListener
    ///////////////////////////////////////////////////////
    @Override
    public void onRegistered(String requestId, String uniqueId, Location registeredLocation, boolean success) {
    }

    /**
     * Events for ids no longer in placeMap, such as one arriving after removal, are ignored.
     */
    @Override
    public synchronized void onEntered(String requestId, String uniqueId, Location currentLocation) {
        Place place = placeMap.get(uniqueId);
        if (place == null) {
            Log.w(TAG, "PlaceMap is missing for " + uniqueId);
            return;
        }
        Log.d(TAG, "GeoFence onEntered : " + place.toString());
        logger.log("ENTERED_GEOFENCE", String.format("%s - %f,%f",
                place.getName(), place.getLatitude(), place.getLongitude()));

        // Checked before the add, so the broken notification fires only when the set goes from
        // empty to non-empty; a repeated enter for the same place still reaches the observer.
        if(enteredPlaceSet.isEmpty() && geoFenceBrokenEvent != null){
            notifyGeoFenceBroken();
        }

        Log.d(TAG, "About to add geofence-entered-place-set : " + place.simpleString());
        enteredPlaceSet.add(uniqueId);

        Log.d(TAG, "About to onEntered : " + place.simpleString());
        // The observer gets the provider's last location, not the location passed with the event.
        observer.onEntered(place, locationProvider.getLastLocation());

        Log.d(TAG, "onEntered OKAY : " + place.simpleString());

        // Called after the observer has been told.
        declareEnteredPlaceListener.onTime2DeclareEnteredPlace(place);
    }

    @Override
    public synchronized void onLeaved(String requestId, String uniqueId, Location currentLocation) {
        // A leave for an id that is in placeMap but not in the set still notifies when the set is
        // empty.
        Place place = placeMap.get(uniqueId);
        if (place == null) {
            Log.w(TAG, "PlaceMap is missing for " + uniqueId);
            return;
        }
        Log.d(TAG, "GeoFence onLeaved : " + place.toString());
        logger.log("LEAVED_GEOFENCE", String.format("%s - %f,%f",
                place.getName(), place.getLatitude(), place.getLongitude()));

        // Removed before the check, so leaving the last entered place fires notifyGeoFenceOut.
        enteredPlaceSet.remove(uniqueId);

        if(enteredPlaceSet.isEmpty() && geoFenceBrokenEvent != null){
            notifyGeoFenceOut();
        }

        // Called after the out notification, with the provider's last location.
        observer.onLeaved(place, locationProvider.getLastLocation());
    }

    /**
     * Returns a new list on each call; entered ids with no Place in placeMap are skipped.
     */
    public synchronized ArrayList<Place> getEnteredList(){
        ArrayList<Place> enteredList = new ArrayList<Place>();
        Place place;
        for(String uniqueId : enteredPlaceSet){
            place = placeMap.get(uniqueId);
            if(place == null) continue;

            enteredList.add(place);
        }
        return enteredList;
    }

    public synchronized boolean isEntered(String uniqueId) {
        // Holds the instance lock, so the log and the check see the same set.
        Log.d(TAG, "isEntered - "+enteredPlaceSet.toString());
        return enteredPlaceSet.contains(uniqueId);
    }

    ////////////////////////////////////////////////////////////
    // Implementation of GeoFenceBrokenEvent
    ////////////////////////////////////////////////////////////
    @Override
    public void notifyGeoFenceBroken() {
        // Its callers in this class first check that geoFenceBrokenEvent is not null.
        geoFenceBrokenEvent.notifyGeoFenceBroken();
    }

    @Override
    public void notifyGeoFenceOut() {
        // Called when the last entered place is left.
        Log.d(TAG, "notifyGeoFenceOut!");
        geoFenceBrokenEvent.notifyGeoFenceOut();
    }
}
