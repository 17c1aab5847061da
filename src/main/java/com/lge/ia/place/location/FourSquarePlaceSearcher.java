/*
 * Finds places by location, name or category by querying Foursquare venues and combining the
 * answers with a local place database. Each public search builds a VenuesCriteria and hands it to
 * one of two private pipelines, search or searchForAlias. Both run on a shared executor, wait for
 * the Foursquare request with a deadline and convert venues to Place objects through
 * makePlaceList. They then merge the result with local matches and sort it before calling the
 * listener. getPlaces reads only the local database. Public methods return true once work is
 * queued, or false when nothing is done. Results reach the listener later, as an empty list with a
 * failure status when the remote request fails.
 */
package com.lge.ia.place.location;

import android.location.Location;

import br.com.condesales.criterias.VenuesCriteria;
import br.com.condesales.models.Category;
import br.com.condesales.models.Venue;
import br.com.condesales.tasks.venues.FoursquareVenuesNearbyRequest;

import com.lge.ia.place.LocationProvider;
import com.lge.ia.place.PlaceSearcher;
import com.lge.ia.place.factory.ScheduledExecutorFactory;
import com.lge.ia.place.listener.CategoryResultListener;
import com.lge.ia.place.listener.PlaceResultListener;
import com.lge.ia.place.recognizer.db.PlaceDatabase;
import com.lge.ia.place.type.Address;
import com.lge.ia.place.type.LocationAccuracy;
import com.lge.ia.place.type.Place;
import com.lge.ia.place.type.ResultStatus;
import com.lge.ia.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class FourSquarePlaceSearcher implements PlaceSearcher {
    private static final String TAG = FourSquarePlaceSearcher.class.getSimpleName();
    /**
     * Passed as the argument to execute on every Foursquare request this class starts.
     */
    private static String foursquareKey = "YOUR_FOURSQUARE_KEY";
    /**
     * Upper bound, in seconds, for waiting on a Foursquare response. On timeout the listener gets
     * an empty list and a failure.
     */
    private static final int deadlineSec = 10;

    /**
     * Optional. searchForAlias asks it for the current location only when the criteria carry none,
     * and skips that step when the provider is null.
     */
    private LocationProvider locationProvider;
    /**
     * Local store read in three ways: to reuse stored places for known venue ids, to add local
     * matches to remote results, and to answer getPlaces by id.
     */
    private PlaceDatabase placeDB;

    private ExecutorService executors = null;

    public FourSquarePlaceSearcher(LocationProvider locationProvider, PlaceDatabase placeDB) {
        this.locationProvider = locationProvider;
        this.placeDB = placeDB;
        executors = ScheduledExecutorFactory.get();
    }

    // Location

    @Override
    public boolean searchPlaceByLocation(double latitude, double longitude, double radiusMeter, PlaceResultListener listener) {
        VenuesCriteria venuesCriteria = new VenuesCriteria();
        venuesCriteria.setLocation(newLocation(latitude, longitude));
        venuesCriteria.setIntent(VenuesCriteria.VenuesCriteriaIntent.CHECKIN);
        // The radius is truncated to whole meters; for example, 150.9 becomes 150.
        venuesCriteria.setRadius((int) radiusMeter);
        search(venuesCriteria, listener);

        return true;
    }

    @Override
    public boolean searchPlaceByCategoryAndLocationAndCount(double latitude, double longitude, String category, int count, PlaceResultListener listener) {
        VenuesCriteria venuesCriteria = new VenuesCriteria();
        venuesCriteria.setLocation(newLocation(latitude, longitude));
        venuesCriteria.setIntent(VenuesCriteria.VenuesCriteriaIntent.CHECKIN);
        venuesCriteria.setCategory(category);
        // The count limits both the Foursquare list and the local query in search.
        search(venuesCriteria, listener, count);

        return true;
    }

    // Name

    @Override
    public boolean searchPlaceByNameAndCount(String name, int count, PlaceResultListener listener) {
        VenuesCriteria venuesCriteria = new VenuesCriteria();
        venuesCriteria.setQuery(name);
        venuesCriteria.setIntent(VenuesCriteria.VenuesCriteriaIntent.GLOBAL);
        // Name searches go through searchForAlias, which always adds local name matches and trims
        // the merged list to count.
        searchForAlias(venuesCriteria, listener, count);

        return true;
    }

    @Override
    public boolean searchPlaceByNameAndCategory(String name, String category, PlaceResultListener listener) {
        VenuesCriteria venuesCriteria = new VenuesCriteria();
        venuesCriteria.setQuery(name);
        venuesCriteria.setCategory(category);
        venuesCriteria.setIntent(VenuesCriteria.VenuesCriteriaIntent.GLOBAL);
        // No count is given, so the Integer.MAX_VALUE overload applies and the result is not
        // trimmed.
        searchForAlias(venuesCriteria, listener);

        return true;
    }

    @Override
    public boolean searchPlaceByLocationAndName(double latitude, double longitude, String name, double radiusMeter, PlaceResultListener listener) {
        VenuesCriteria venuesCriteria = new VenuesCriteria();
        venuesCriteria.setLocation(newLocation(latitude, longitude));
        venuesCriteria.setIntent(VenuesCriteria.VenuesCriteriaIntent.CHECKIN);
        venuesCriteria.setRadius((int) radiusMeter);
        venuesCriteria.setQuery(name);
        // Because a location is set here, searchForAlias queries the local database by name and
        // location and sorts by this point instead of asking the location provider.
        searchForAlias(venuesCriteria, listener);

        return true;
    }

    @Override
    public boolean searchPlaceByLocationAndCategory(double latitude, double longitude, String category, double radiusMeter, PlaceResultListener listener) {
        VenuesCriteria venuesCriteria = new VenuesCriteria();
        venuesCriteria.setLocation(newLocation(latitude, longitude));
        venuesCriteria.setIntent(VenuesCriteria.VenuesCriteriaIntent.CHECKIN);
        venuesCriteria.setCategory(category);
        venuesCriteria.setRadius((int) radiusMeter);
        search(venuesCriteria, listener);

        return true;
    }

    // ID

    @Override
    public boolean getPlaces(final List<String> uniqueIdList, final PlaceResultListener listener) {
        executors.execute(new Runnable() {
            @Override
            public void run() {
                // Ids with no stored place are skipped, so the result can be shorter than the
                // input list; found places keep the order of their ids.
                List<Place> result = new ArrayList<>();
                for (String uniqueId : uniqueIdList) {
                    Place place = placeDB.getPlace(uniqueId);
                    if (place != null) {
                        result.add(place);
                    }
                }
                // The cast holds because result was created as an ArrayList just above.
                listener.onResultPlaces((ArrayList<Place>) result, ResultStatus.ofSuccess());
            }
        });

        return true;
    }

    // Category

    @Override
    public boolean getAllCategories(CategoryResultListener listener) {
        // Unsupported: returns false and never calls the listener.
        return false;
    }

    /**
     * Converts up to count venues into places, keeping Foursquare's order. A venue already stored
     * under its id is taken from the local database as is. Otherwise a new Place is built from the
     * venue's id, name, coordinates, categories, address and creation date.
     */
    private List<Place> makePlaceList(List<Venue> resultList, int count) {
        List<Place> returnList = new ArrayList<>();
        for (Venue venue : resultList) {
            Place place = placeDB.getPlace(venue.getId());
            if (place == null) {
                place = new Place(venue.getId(), venue.getName(), venue.getLocation().getLat(), venue.getLocation().getLng());
                // Each category adds two entries: first a code cut from the icon prefix, or
                // "unknown" when there is no icon, then the category name. A category with an icon
                // but a null prefix adds only its name.
                for (Category category : venue.getCategories()) {
                    if (category.getIcon() != null) {
                        String prefix = category.getIcon().getPrefix();
                        if (prefix != null) {
                            // Keeps the prefix characters from index 39 up to, but not including,
                            // the first slash found at or after that index.
                            place.addCategory(prefix.substring(39,prefix.indexOf("/", 39)));
                        }
                    } else {
                        place.addCategory("unknown");
                    }
                    place.addCategory(category.getName());
                }

                Address address = new Address(venue.getLocation().getAddress());
                place.setAddress(address);
                place.setCreatedDate(venue.getCreatedAt());
            }

            returnList.add(place);

            // Stops after count places. With count 3, the third place drops count to 0 and ends
            // the loop. The Integer.MAX_VALUE default from the shorter overloads does not limit a
            // realistic list.
            if (--count <= 0) {
                break;
            }
        }

        return returnList;

    }

    /**
     * Overload with no limit on the number of places.
     */
    private void search(final VenuesCriteria venuesCriteria, final PlaceResultListener listener) {
        search(venuesCriteria, listener, Integer.MAX_VALUE);
    }

    private void search(final VenuesCriteria venuesCriteria, final PlaceResultListener listener, final int count) {
        executors.execute(new Runnable() {
            @Override
            public void run() {
                // A new request object is made for each search. execute starts it, and get below
                // waits on this executor thread for up to deadlineSec seconds.
                FoursquareVenuesNearbyRequest requester = new FoursquareVenuesNearbyRequest(venuesCriteria);
                requester.execute(foursquareKey);

                try {
                    List<Venue> requestList = requester.get(deadlineSec, TimeUnit.SECONDS);
                    List<Place> resultList;

                    // FourSquare data
                    List<Place> resultListFS = makePlaceList(requestList, count);
                    Log.d(TAG, "foursquare DB search result-");
                    for (Place p : resultListFS) {
                        Log.d(TAG, "--- " + p.toString());
                    }

                    // When the criteria carry a location, local places near it are merged in and
                    // the result is sorted by that location. Otherwise only the Foursquare places
                    // are reported.
                    if (venuesCriteria.getLocation() !=  null) {
                        // local data
                        Location location = venuesCriteria.getLocation();
                        // The local query is limited by the same count as the Foursquare list.
                        resultList = placeDB.searchByLocation(location.getLatitude(), location.getLongitude(), count);
                        Log.d(TAG, "local DB search result-");
                        for (Place p : resultList) {
                            Log.d(TAG, "--- " + p.toString());
                        }

                        // merge together
                        Place.merge(resultList, resultListFS);

                        // sort
                        Place.sort(resultList, location);
                        // Place.merge writes into the local list, so that list becomes the one
                        // reported.
                        resultListFS = resultList;
                    }

                    // Success is reported even when both lists are empty.
                    listener.onResultPlaces((ArrayList<Place>) resultListFS, ResultStatus.ofSuccess());

                } catch (InterruptedException e) {
                    // On interruption, failure or timeout the listener gets an empty list and a
                    // failure.
                    Log.e(TAG, "searchPlace : " + e);
                    listener.onResultPlaces(new ArrayList<Place>(), ResultStatus.ofFail(ResultStatus.Cause.NONE, e.toString()));

                } catch (ExecutionException e) {
                    Log.e(TAG, "searchPlace : " + e);
                    // Failures of the request itself and timeouts both carry the
                    // NETWORK_DISCONNECTED cause; interruption carries NONE.
                    listener.onResultPlaces(new ArrayList<Place>(), ResultStatus.ofFail(ResultStatus.Cause.NETWORK_DISCONNECTED, e.toString()));

                } catch (TimeoutException e) {
                    Log.e(TAG, "searchPlace : " + e);
                    listener.onResultPlaces(new ArrayList<Place>(), ResultStatus.ofFail(ResultStatus.Cause.NETWORK_DISCONNECTED, e.toString()));

                }
            }
        });
    }

    private void searchForAlias(final VenuesCriteria venuesCriteria, final PlaceResultListener listener) {
        searchForAlias(venuesCriteria, listener, Integer.MAX_VALUE);
    }

    /**
     * Unlike search, this always queries the local database by name and cuts the final merged,
     * sorted list to count.
     */
    private void searchForAlias(final VenuesCriteria venuesCriteria, final PlaceResultListener listener, final int count) {
        executors.execute(new Runnable() {
            @Override
            public void run() {
                FoursquareVenuesNearbyRequest requester = new FoursquareVenuesNearbyRequest(venuesCriteria);
                requester.execute(foursquareKey);

                try {
                    Location location = venuesCriteria.getLocation();
                    String name = venuesCriteria.getQuery();
                    String category = venuesCriteria.getCategory();

                    List<Venue> requestList = requester.get(deadlineSec, TimeUnit.SECONDS);
                    List<Place> resultListFS = makePlaceList(requestList, count);
                    List<Place> resultList;

                    // Local query choice. Without a location it searches by name, or by name and
                    // category when a category is set. With a location it searches by name and
                    // location, and any category is ignored.
                    if (location == null) {
                        if (category == null) {
                            resultList = placeDB.searchByName(name, count);
                        } else {
                            resultList = placeDB.searchByNameAndCategory(name, category, count);
                        }
                    } else {
                        resultList = placeDB.searchByNameAndLocation(name, location.getLatitude(), location.getLongitude(), count);
                    }

                    // print result
                    Log.d(TAG, "foursquare DB search result-");
                    for (Place p : resultListFS) {
                        Log.d(TAG, "--- " + p.toString());
                    }
                    Log.d(TAG, "local DB search result-");
                    for (Place p : resultList) {
                        Log.d(TAG, "--- " + p.toString());
                    }

                    // Without a location in the criteria, the current location is requested so
                    // results can still be sorted around it. The listener is then called from the
                    // provider's callback, not from this task. With no provider, merge and sort
                    // receive the null location from the criteria.
                    if (location == null && locationProvider != null) {
                        locationProvider.requestLocation(LocationAccuracy.MEDIUM, 0, new LocationProvider.LocationEventListener() {
                            @Override
                            public void onLocation(Location location) {
                                // merge and sort by the current location
                                Place.merge(resultList, resultListFS);
                                Place.sort(resultList, location);

                                // Copies the first count places into a new list. With 3 places,
                                // count 5 gives all 3 and count 2 gives the first 2.
                                listener.onResultPlaces(new ArrayList<>(resultList.subList(0, count < resultList.size() ? count : resultList.size())), ResultStatus.ofSuccess());
                            }
                        });

                    } else {
                        // merge together
                        Place.merge(resultList, resultListFS);

                        // sort
                        Place.sort(resultList, location);

                        // Same trimming as in the location callback above.
                        listener.onResultPlaces(new ArrayList<>(resultList.subList(0, count < resultList.size() ? count : resultList.size())), ResultStatus.ofSuccess());
                    }

                } catch (InterruptedException e) {
                    Log.e(TAG, "searchPlace : " + e);
                    listener.onResultPlaces(new ArrayList<Place>(), ResultStatus.ofFail(ResultStatus.Cause.NONE, e.toString()));

                } catch (ExecutionException e) {
                    Log.e(TAG, "searchPlace : " + e);
                    listener.onResultPlaces(new ArrayList<Place>(), ResultStatus.ofFail(ResultStatus.Cause.NETWORK_DISCONNECTED, e.toString()));

                } catch (TimeoutException e) {
                    Log.e(TAG, "searchPlace : " + e);
                    listener.onResultPlaces(new ArrayList<Place>(), ResultStatus.ofFail(ResultStatus.Cause.NETWORK_DISCONNECTED, e.toString()));

                }
            }
        });
    }

    /**
     * Builds a bare Location with an empty provider name, used to carry the coordinates into the
     * criteria.
     */
    private Location newLocation(double latitude, double longitude) {
        Location loc = new Location("");
        loc.setLatitude(latitude);
        loc.setLongitude(longitude);
        return loc;
    }
}
