/*
 * Offers a second kind of reminder that stores its places in PlaceDatabase and fires a
 * caller-supplied PendingIntent when the geofence reports entry to one of them. Adding puts the
 * intent in an in-memory map, writes the place and then adds its geofence. Removal deletes the row
 * and drops the geofence only when neither the frequently visited list nor the favorite list still
 * holds the id. The map lives only in this instance, so places read back from the database by a
 * new instance have no intent until addReminder is called for them again.
 */
package com.lge.ia.place.reminder;

import android.app.PendingIntent;
import android.content.Context;

import com.lge.ia.place.UserPlaceInformant;
import com.lge.ia.place.geofence.GeoFenceManager;
import com.lge.ia.place.listener.PlaceResultListener;
import com.lge.ia.place.recognizer.db.PlaceDatabase;
import com.lge.ia.place.type.Place;
import com.lge.ia.place.type.ResultStatus;
import com.lge.ia.util.Log;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class SimpleReminder {
    private static final String TAG = SimpleReminder.class.getSimpleName();

    private PlaceDatabase reminderDB;

    private UserPlaceInformant informant; // for getting places
    private GeoFenceManager geoFenceManager;

    private Context context;

    public SimpleReminder(Context context, PlaceDatabase db, UserPlaceInformant informant,
            GeoFenceManager geoFenceManager) {

        this.reminderDB = db;
        this.geoFenceManager = geoFenceManager;

        this.context = context;
        this.informant = informant;
    }

    /**
     * Shared core of the public add: fails with UNINITIALIZED without a GeoFenceManager and with
     * DATABASE_FAIL when addPlace fails. In both cases no geofence is added.
     */
    private ResultStatus addReminder(Place place) {

        if (geoFenceManager == null) {
            Log.e(TAG, "GeoFenceManager is not created");
            return ResultStatus.ofFail(ResultStatus.Cause.UNINITIALIZED);
        }

        // add to database
        if (reminderDB.addPlace(place)) {
            // add done
        } else {
            return ResultStatus.ofFail(ResultStatus.Cause.DATABASE_FAIL);
        }

        // add the place to the geofence
        geoFenceManager.addGeofencePlace(place);

        return ResultStatus.ofSuccess();
    }

    // pending intents are kept in memory, keyed by place unique id
    private ConcurrentMap<String, PendingIntent> pendingIntentMap = new ConcurrentHashMap<String, PendingIntent>();

    /**
     * The intent is stored before the database write, so an entry event arriving right after the
     * geofence is registered already finds it. On failure the map entry for this id is removed
     * again, including one left by an earlier call. With a null intent the place is still added,
     * but entry events for it send nothing.
     */
    public ResultStatus addReminder(Place place, PendingIntent intent) {
        if (intent != null) {
            pendingIntentMap.put(place.getUniqueId(), intent);
        }

        ResultStatus result = addReminder(place);
        if (!result.isSuccess()) {
            pendingIntentMap.remove(place.getUniqueId());
            Log.w(TAG,
                    "Can't add reminder(" + result.causeString() + ") - " + place.toString());
        }
        return result;
    }

    /**
     * The map entry is dropped only after the row is deleted; an unknown id returns
     * UNEXPECTED_ARGUMENT and leaves both the map and the geofence unchanged. Success is returned
     * without waiting for the geofence decision made in the listeners.
     */
    public ResultStatus removeReminder(final String uniqueId) {

        // remove from database
        if (reminderDB.removePlace(uniqueId)) {
            pendingIntentMap.remove(uniqueId);
        } else {
            return ResultStatus.ofFail(ResultStatus.Cause.UNEXPECTED_ARGUMENT);
        }

        // The favorite or frequently visited place lists may still hold this place.
        // If one of them does, don't remove it from the geofence.
        informant.getAllFrequentlyVisitedPlace(new PlaceResultListener() {

            @Override
            public void onResultPlaces(ArrayList<Place> placeList, ResultStatus resultStatus) {
                // A failed frequent-place lookup ends here, so the geofence stays registered.
                if (resultStatus.isSuccess()) {

                    boolean needRemove = true;
                    for (Place p : placeList) {
                        if (p.getUniqueId().equals(uniqueId)) {
                            needRemove = false;
                            break;
                        }
                    }

                    if (needRemove) {
                        // Reached only when no frequent place matched; the geofence is removed
                        // only if both lists lack the id.
                        informant.getAllFavoritePlace(new PlaceResultListener() {
                            @Override
                            public void onResultPlaces(ArrayList<Place> placeList,
                                    ResultStatus resultStatus) {
                                // If the favorite lookup fails, the geofence is kept too.
                                if (!resultStatus.isSuccess()) { return; }
                                boolean needRemove = true;
                                for (Place p : placeList) {
                                    if (p.getUniqueId().equals(uniqueId)) {
                                        needRemove = false;
                                        break;
                                    }
                                }

                                if (needRemove) {
                                    // remove the place from the geofence
                                    geoFenceManager.removeGeofencePlace(uniqueId);
                                }
                            }
                        });
                    }
                }
            }
        });

        return ResultStatus.ofSuccess();
    }

    /**
     * Builds a new list from the database contents; after close it returns an empty list.
     */
    public ArrayList<Place> getAddedReminders() {
        ArrayList<Place> result = new ArrayList<Place>();
        if (reminderDB != null) {
            result.addAll(reminderDB.getAll());
        }
        return result;
    }

    /**
     * Returns the same database instance this class writes to, or null after close.
     */
    public PlaceDatabase getReminderDatabase() {
        return reminderDB;
    }

    /**
     * Setting the field to null makes repeated calls do nothing.
     */
    public void close() {
        if (reminderDB != null) {
            reminderDB.close();
            reminderDB = null;
        }
    }

    /**
     * Not synchronized; the concurrent map allows lookups while other threads add or remove. Only
     * entry events fire the intent, and exit events are ignored.
     */
    public void checkAndSendIntent(Place place, boolean isEntered) {
        PendingIntent intent = pendingIntentMap.get(place.getUniqueId());
        Log.d(TAG, "check place - " + place.toString());
        if (intent != null) {
            // check entered or exited
            if (isEntered) {
                Log.d(TAG, "send Intent! entered event!");
                try {
                    intent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
