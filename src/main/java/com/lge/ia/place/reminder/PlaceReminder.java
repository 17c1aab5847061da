/*
 * Keeps place reminders. addReminder stores a ReminderInfo in ReminderDatabase and then registers
 * its place with GeoFenceManager. removeReminder deletes the row and drops the geofence only when
 * neither the frequently visited list nor the favorite list from UserPlaceInformant holds the same
 * unique id. checkAndSendIntent turns a geofence entry event into a broadcast built from the
 * stored row. The add, remove and event methods are synchronized on the instance, so they do not
 * interleave, while the read methods and close are not.
 */
package com.lge.ia.place.reminder;

import android.content.Context;
import android.content.Intent;

import com.lge.ia.place.UserPlaceInformant;
import com.lge.ia.place.geofence.GeoFenceManager;
import com.lge.ia.place.listener.PlaceResultListener;
import com.lge.ia.place.type.Place;
import com.lge.ia.place.type.ResultStatus;
import com.lge.ia.util.Log;

import java.util.ArrayList;

public class PlaceReminder {
    private static final String TAG = PlaceReminder.class.getSimpleName();

    private static final int SEND_INTENT_LIMIT_TIME = 7 * 60 * 1000; // 7min

    private Context context;
    private ReminderDatabase database;

    private UserPlaceInformant informant; // for getting places
    private GeoFenceManager geoFenceManager;

    public PlaceReminder(Context context, ReminderDatabase db, UserPlaceInformant informant,
            GeoFenceManager geoFenceManager) {
        this.context = context;
        this.database = db;

        this.informant = informant;
        this.geoFenceManager = geoFenceManager;
    }

    /**
     * Fails with UNINITIALIZED before touching the database when no GeoFenceManager was given. The
     * row is written first, so a database failure returns DATABASE_FAIL without registering a
     * geofence. A place whose id is already stored counts as success in insert, so
     * addGeofencePlace is still called for it.
     */
    public synchronized ResultStatus addReminder(ReminderDatabase.ReminderInfo info) {

        if (geoFenceManager == null) {
            Log.e(TAG, "GeoFenceManager is not created");
            return ResultStatus.ofFail(ResultStatus.Cause.UNINITIALIZED);
        }

        // add to database
        if (database.insert(info)) {
            // add done
        } else {
            Log.d(TAG, "Add Reminder Failed");
            return ResultStatus.ofFail(ResultStatus.Cause.DATABASE_FAIL);
        }

        // add the place to the geofence
        geoFenceManager.addGeofencePlace(info.place);

        return ResultStatus.ofSuccess();
    }

    /**
     * A missing row yields UNEXPECTED_ARGUMENT and leaves the geofence alone. Otherwise success is
     * returned once the row is deleted; whether the geofence is removed is decided in the
     * listeners and is not reflected in the result.
     */
    public synchronized ResultStatus removeReminder(final String uniqueId) {
        // remove from database
        if (database.remove(uniqueId)) {
            // removed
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
     * Looks the reminder up by the place's unique id; places without a row, and exit events, send
     * nothing. For an entry event the broadcast uses the stored action and carries the given place
     * and the stored userData as extras.
     */
    public synchronized void checkAndSendIntent(Place place, boolean isEntered) {
        ReminderDatabase.ReminderInfo info = database.getReminder(place.getUniqueId());

        // check reminder
        if (info != null) {
            // check entered or exited
            if (isEntered) {
                Log.d(TAG, "send Intent! entered event!");

                Intent intent = new Intent(info.action);
                intent.putExtra("place", place);
                intent.putExtra("userData", info.userData);
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Places are rebuilt from the JSON kept in each stored row, one per reminder.
     */
    public ArrayList<Place> getPlaces() {
        Log.d(TAG, "getPlaces");
        return database.getAllPlace();
    }

    public ArrayList<ReminderDatabase.ReminderInfo> getAddedReminders() {
        Log.d(TAG, "getReminders");
        return database.getAddedReminders();
    }

    public void close() {
        database.close();
    }
}
