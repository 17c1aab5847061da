/*
 * Answers queries about a user's saved places by reading two place databases: the one passed first
 * holds favourites and the one passed second holds frequently visited places. Each supported query
 * is queued on the executor from ScheduledExecutorFactory and returns true at once. The listener
 * is called later from that executor with the database result and a success status. Unsupported
 * queries return false and never touch the listener. No state changes after construction, so calls
 * may come in any order.
 */
package com.lge.ia.place.location;

import com.lge.ia.place.UserPlaceInformant;
import com.lge.ia.place.factory.ScheduledExecutorFactory;
import com.lge.ia.place.listener.ActivityResultListener;
import com.lge.ia.place.listener.PlaceResultListener;
import com.lge.ia.place.listener.TraitResultListener;
import com.lge.ia.place.recognizer.db.PlaceDatabase;
import com.lge.ia.place.type.ResultStatus;

import java.util.concurrent.ExecutorService;

/**
 * This class is to search user's places.
 */
public class CICUserPlaceInformant implements UserPlaceInformant {
    private final static String TAG = CICUserPlaceInformant.class.getSimpleName();

    private PlaceDatabase favoritePlaceDB;
    private PlaceDatabase frequentlyVisitedPlaceDB;

    private ExecutorService executors = null;

    public CICUserPlaceInformant(PlaceDatabase favoritePlaceDB, PlaceDatabase frequentlyVisitedPlaceDB) {
        this.favoritePlaceDB = favoritePlaceDB;
        this.frequentlyVisitedPlaceDB = frequentlyVisitedPlaceDB;

        // Shared executor that runs every supported search below, so results come through the
        // listener rather than the return value.
        executors = ScheduledExecutorFactory.get();
    }

    @Override
    public boolean searchFavoritePlaceByAliasAndCount(String alias, int count, final PlaceResultListener listener) {
        // Unsupported query: the false return tells the caller no result will be delivered, and
        // the listener is never called.
        return false;
    }

    @Override
    public boolean searchFavoritePlaceByLocation(final double lat, final double lng, double radius, final PlaceResultListener listener) {
        return false;
    }

    @Override
    public boolean searchFavoritePlaceByLocationAndCount(final double latitude, final double longitude, final int count, final PlaceResultListener listener) {
        // Only the database read is deferred; latitude, longitude and count are captured as final
        // values, so the task uses the arguments exactly as given.
        executors.execute(new Runnable() {
            @Override
            public void run() {
                // Success is reported whatever the database returns, including an empty result. An
                // exception from the database ends the task without calling the listener.
                listener.onResultPlaces(favoritePlaceDB.searchByLocation(latitude, longitude, count), ResultStatus.ofSuccess());
            }
        });
        return true;
    }

    @Override
    public boolean searchFavoritePlaceByAlias(String alias, double radius, PlaceResultListener listener) {
        return false;
    }

    @Override
    public boolean searchFrequentlyVisitedPlaceByLocation(double lat, double lng, double radius, PlaceResultListener listener) {
        return false;
    }

    @Override
    public boolean searchFrequentlyVisitedPlaceByLocationAndCount(final double latitude, final double longitude, final int count, final PlaceResultListener listener) {
        executors.execute(new Runnable() {
            @Override
            public void run() {
                // Same pattern as the favourite search above, but it reads the frequently visited
                // database.
                listener.onResultPlaces(frequentlyVisitedPlaceDB.searchByLocation(latitude, longitude, count), ResultStatus.ofSuccess());
            }
        });
        return true;
    }

    @Override
    public boolean getAllFavoritePlace(final PlaceResultListener listener) {
        executors.execute(new Runnable() {
            @Override
            public void run() {
                // Returns the whole favourite database with no limit on count.
                listener.onResultPlaces(favoritePlaceDB.getAll(), ResultStatus.ofSuccess());
            }
        });
        return true;
    }

    @Override
    public boolean getAllFrequentlyVisitedPlace(final PlaceResultListener listener) {
        executors.execute(new Runnable() {
            @Override
            public void run() {
                listener.onResultPlaces(frequentlyVisitedPlaceDB.getAll(), ResultStatus.ofSuccess());
            }
        });
        return true;
    }

    @Override
    public boolean getAllVisitedPlace(int daysFromNow, PlaceResultListener listener) {
        return false;
    }

    @Override
    public boolean getAllActivities(int daysFromNow, ActivityResultListener listener) {
        return false;
    }

    @Override
    public boolean getAllTraits(TraitResultListener listener) {
        return false;
    }
}
