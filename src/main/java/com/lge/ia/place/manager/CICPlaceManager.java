/*
 * Runs place recognition on Android on behalf of a caller. The constructor builds location
 * services from the given factory, plus device sensors and a persisted entered-places record.
 * setDelegate attaches a PlaceRecognizer and its association and asks the factory to connect.
 * Recognition parts (logging manager, geofence manager, settings detector, reminders) are built
 * once both start() has run and onAvailable has arrived, in either order. Recognizer events pass
 * through an inner relay listener, which keeps the entered record, blacklist, geofences and
 * reminders in step before telling the caller's PlaceEventListener, and a twice-daily alarm
 * re-checks roles and may raise a morning commute event.
 */
package com.lge.ia.place.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lge.ia.place.ActivitySensor;
import com.lge.ia.place.BatterySensor;
import com.lge.ia.place.BlackListFilter;
import com.lge.ia.place.GenericSensor;
import com.lge.ia.place.GeoFencer;
import com.lge.ia.place.LocationProvider;
import com.lge.ia.place.LocationTracker;
import com.lge.ia.place.MicSensor;
import com.lge.ia.place.MovementSensor;
import com.lge.ia.place.PlaceManager;
import com.lge.ia.place.PlaceManagerAssociation;
import com.lge.ia.place.PlaceManagerFacilities;
import com.lge.ia.place.PlaceRecognizer;
import com.lge.ia.place.PlaceSearcher;
import com.lge.ia.place.RESTTransactor;
import com.lge.ia.place.StepSensor;
import com.lge.ia.place.UserPlaceInformant;
import com.lge.ia.place.WIFISensor;
import com.lge.ia.place.factory.LocationAbstractFactory;
import com.lge.ia.place.factory.ScheduledExecutorFactory;
import com.lge.ia.place.geofence.GeoFenceManager;
import com.lge.ia.place.listener.PlaceEventListener;
import com.lge.ia.place.listener.PlaceResultListener;
import com.lge.ia.place.location.logging.LocationAndSensorLogger;
import com.lge.ia.place.location.logging.LocationAndSensorLoggerImpl;
import com.lge.ia.place.location.logging.LocationAndSensorLoggingManager;
import com.lge.ia.place.location.logging.database.LoggingSQLiteDatabase;
import com.lge.ia.place.location.logging.sensor.AndroidSensorLogger;
import com.lge.ia.place.log.Logger;
import com.lge.ia.place.manager.relay.AndroidJustBootedChecker;
import com.lge.ia.place.manager.relay.DeclarePlaceEventListener;
import com.lge.ia.place.manager.relay.EnteredPlaces;
import com.lge.ia.place.manager.relay.RelayEnteredPlaces;
import com.lge.ia.place.manager.relay.SharedPreferenceEnteredPlaces;
import com.lge.ia.place.network.HttpConnector;
import com.lge.ia.place.network.RESTTransactorImpl;
import com.lge.ia.place.reminder.PlaceReminder;
import com.lge.ia.place.reminder.ReminderDatabase;
import com.lge.ia.place.sensor.AndroidBarometerSensor;
import com.lge.ia.place.sensor.AndroidBatterySensor;
import com.lge.ia.place.sensor.AndroidMicSensor;
import com.lge.ia.place.sensor.AndroidWIFISensor;
import com.lge.ia.place.sensor.MCMovementSensor;
import com.lge.ia.place.sensor.MCStepSensor;
import com.lge.ia.place.timer.ScheduledThreadTimer;
import com.lge.ia.place.timer.SingleAlarmTimer;
import com.lge.ia.place.trigger.AndroidActivitySensor;
import com.lge.ia.place.type.Place;
import com.lge.ia.place.type.ResultStatus;
import com.lge.ia.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Serves as the PlaceManager for callers, as the facilities object handed to the association, as
 * the Logger installed on the recognizer and as the connection listener passed to the location
 * factory's connect.
 */
public class CICPlaceManager implements PlaceManager, PlaceManagerFacilities, Logger, PlaceManager.ConnectionListener {

    private static final String TAG = CICPlaceManager.class.getSimpleName();
    private Context context;

    /**
     * Set only by setDelegate and nulled by close; the UNINITIALIZED checks in the forwarding
     * methods test this field.
     */
    private PlaceRecognizer placeRecognizer;
    private PlaceManagerAssociation placeManagerAssociation;
    /**
     * The caller's listener, replaceable through setEventListener; every relay callback checks it
     * for null before calling it.
     */
    private PlaceEventListener eventListener;
    /**
     * Always this manager; setDelegate hands it to the association.
     */
    private PlaceManagerFacilities facilities = this;

    private RESTTransactor restTransactor;
    private GeoFencer geofencer;
    private LocationProvider locationProvider;
    private LocationTracker locationTracker;
    private ActivitySensor activitySensor;
    private WIFISensor wifiSensor;
    private BatterySensor batterySensor;
    private MovementSensor movementSensor;
    private StepSensor stepSensor;
    private MicSensor micSensor;
    private GenericSensor barometerSensor;

    /**
     * Persisted record of the places currently entered. The relay listener adds and removes
     * entries, and the commute check, addReminder, isStayingPlace and getEnteredPlaceList read it.
     */
    private EnteredPlaces enteredPlaces;
    /**
     * Holds ids that must not get geofences; unregisterFavoritePlace and addBlackList add to it, a
     * successful favorite registration removes from it.
     */
    private BlackListFilter blackListFilter;
    /**
     * Created in startRecognition, so it is null before recognition starts and after close; the
     * reminder methods then fail or return empty results.
     */
    private PlaceReminder reminder;
    private SettingsDetector settingsDetector;

    /**
     * Created only when the association supplies logging criteria, so it can stay null even after
     * recognition has started.
     */
    private LocationAndSensorLoggingManager locationTrackingManager;
    private LocationAndSensorLogger locationAndSensorLogger;
    private GeoFenceManager geoFenceManager;

    /**
     * Single-thread scheduler shared by the location tracker, the sensor logger's alarm timer and
     * the logging manager, so their work runs one task at a time. Field initializers run before
     * the constructor body, so it already exists when the constructor uses it.
     */
    private ScheduledExecutorService executorServiceForLogging = Executors.newSingleThreadScheduledExecutor();

    private LocationAbstractFactory locationAbstractFactory;
    /**
     * Runs start's recognition task, the factory connect and entered-place declarations off the
     * caller's thread; assigned at the end of the constructor.
     */
    private ScheduledExecutorService executor;
    private RelayEnteredPlaces relayEnteredPlaces;

    /**
     * Builds every part that does not depend on the recognizer; the recognition parts wait for
     * startRecognition because they need the delegate. The listener may be null here and set
     * later.
     */
    public CICPlaceManager(Context context, LocationAbstractFactory locationFactory, PlaceEventListener listener, HttpConnector connector) {

        Log.d(TAG, "CICPlaceManager Initiated!");

        this.context = context;
        eventListener = listener;
        locationAbstractFactory = locationFactory;
        // On reconnection of the location service, the logging and geofence managers are restarted
        // if they exist; before startRecognition or after close both are null and the callback
        // only logs.
        locationAbstractFactory.setOnReconnectedLocationServiceListener(new LocationAbstractFactory.OnReconnectedLocationServiceListener() {
            @Override
            public void onReconnectedLocationService() {

                Log.d(TAG, "reconnected LocationService so that GeofenceManager is about to be initialized");
                if (locationTrackingManager != null)
                { locationTrackingManager.restart(); }
                if (geoFenceManager != null)
                { geoFenceManager.restart(); }
            } });
        geofencer = locationFactory.createGeoFencer();
        locationProvider = locationFactory.createLocationProvider();
        locationTracker= locationFactory.createLocationTracker();
        // Puts the tracker on the same single logging thread used below by the timer and later by
        // the logging manager.
        locationTracker.setThread(executorServiceForLogging);
        locationAndSensorLogger = new LocationAndSensorLoggerImpl(
                locationTracker, new AndroidSensorLogger(context)
                , new LoggingSQLiteDatabase(context), new SingleAlarmTimer(context, executorServiceForLogging)
        );
        activitySensor = new AndroidActivitySensor(context);
        wifiSensor = new AndroidWIFISensor(context);
        batterySensor = new AndroidBatterySensor(context);
        movementSensor = new MCMovementSensor(context);
        stepSensor = new MCStepSensor(context);
        micSensor = new AndroidMicSensor();
        blackListFilter = new SharedPreferencesBlackListFilter(context);
        enteredPlaces = new SharedPreferenceEnteredPlaces(context);
        
        // The relay receives the entered record, the declare callbacks below and a boot checker
        // built with 60000 ms.
        relayEnteredPlaces = new RelayEnteredPlaces(enteredPlaces, new DeclarePlaceEventListener() {

            @Override
            public void onTime2DeclareEnteredPlace(final Place p) {
                log("DECLARE_ENTERED", p.toString());
                // Without a delegate there is no recognizer to declare to, so the request is
                // dropped with a warning.
                if (placeRecognizer == null) {
                    Log.w(TAG, "Not Initialized...");
                    return;
                }
                // The declaration runs on the shared executor rather than the relay's calling
                // thread; any exception is caught and logged so it does not escape the task.
                executor.execute(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Log.d(TAG, "about to declareEnteredPlace()");
                            placeRecognizer.declareEnteredPlace(p);
                            Log.d(TAG, "declareEnteredPlace() END");
                        }
                        catch (Exception e) {
                            Log.d(TAG, "exception - " + e);
                            e.printStackTrace();
                        }
                    }});
            }

            @Override
            public void onTime2DeclareLeavedPlace(final Place p) {
                log("DECLARE_LEAVED", p.toString());
                // Leaving bypasses the recognizer and goes straight to the relay listener with an
                // empty next-place list, which clears the entered record, sends exit reminders and
                // notifies the caller. The field is already set here because instance initializers
                // run before the constructor body.
                bypassPlaceEventListener.onLeaved(p, new ArrayList<Place>());
            }
        }, new AndroidJustBootedChecker(1000 * 60)); // 1min
        
        // The transactor is built with the given connector, its own timer and this manager.
        restTransactor= new RESTTransactorImpl(connector, new ScheduledThreadTimer(), this);
        barometerSensor = new AndroidBarometerSensor(context);
        // The declare callback above uses this executor, so it must be assigned before any
        // declaration arrives.
        executor = ScheduledExecutorFactory.get();
    }

    /**
     * Installed on the recognizer by setDelegate. Every recognizer event passes through here so
     * the entered record, blacklist, geofences and reminders are updated before the caller's
     * listener hears of it.
     */
    private PlaceEventListener bypassPlaceEventListener = new PlaceEventListener() {

        @Override
        public Place onEntered(List<Place> placeList, float probability) {

            // Each frequently visited place that is not yet a favorite is reported on its own as a
            // one-element list, before the entry itself is handled.
            for (Place p : placeList) {
                if (p.isFrequentlyVisited() && !p.isFavorite()) {
                    Log.d(TAG, "New FrequentlyVisitedPlace Entered - " + p + " - accuracy:" + probability);
                    if (eventListener != null)
                    { eventListener.onNewFrequentlyVisitedPlace(Arrays.asList(p)); }
                }
            }

            // The first candidate is the default result, so the list must not be empty; get(0)
            // throws on an empty list.
            Place place = placeList.get(0);

            if (eventListener != null) {
                // Duplicate entries are suppressed: if the first candidate's id is already
                // recorded the caller is not told again and that candidate is returned. With no
                // caller listener nothing is recorded at all.
                if (enteredPlaces.isEntered(place.getUniqueId())) {
                    Log.d(TAG, "Already entered : " + place.getName());
                }
                else {
                    // The caller chooses from the candidates; its choice, not necessarily the
                    // first element, is what gets recorded, sent to entry reminders and returned
                    // to the recognizer.
                    place = eventListener.onEntered(placeList, probability);
                    enteredPlaces.addPlace(place);
                    Log.d(TAG, "OnEntered - " + place.toString());
                    if (reminder != null) {
                        reminder.checkAndSendIntent(place, true);
                    }
                }
            }
            log("ON_ENTERED", String.format("%s - %f,%f", place.getName(),place.getLatitude(),place.getLongitude()));
            return place;
        }

        @Override
        public void onLeaved(Place place, List<Place> nextPlaceList) {
            // The record is cleared first, so it happens even with no caller listener, and the
            // exit reminder runs before the listener check.
            enteredPlaces.removePlace(place.getUniqueId());
            log("ON_LEAVED", String.format("%s - %f,%f", place.getName(), place.getLatitude(), place.getLongitude()));
            if (reminder != null) { reminder.checkAndSendIntent(place, false); }
            if (eventListener == null) {Log.w(TAG, "no PlaceEventListener!"); return;}
            eventListener.onLeaved(place, nextPlaceList);
        }

        // Commute events from the recognizer are only logged, never forwarded; the caller's
        // onCommute comes from the periodic check in checkRoleAndFVP instead.
        @Override
        public void onCommute(Place from, Place to) { log("ON_COMMUTE_FROM_ARO", String.format("Ignored - %s - %s", from.getName(), to.getName()) ); }

        @Override
        public void onGoingTo(Place place) {
            // A null place is logged as such and still forwarded as null.
            log("ON_GOINGTO", place == null ? "none place" :
                String.format("%s - %f,%f", place.getName(), place.getLatitude(),place.getLongitude()));
            if (eventListener == null) {Log.w(TAG, "no PlaceEventListener!"); return;}
            eventListener.onGoingTo(place);
        }

        @Override
        public void onTransit() {
            if (eventListener == null) {Log.w(TAG, "no PlaceEventListener!"); return;}
            eventListener.onTransit();
            // Unlike the other callbacks, the log entry here is written only after a listener has
            // been notified.
            log("ON_TRANSIT", "");
        }

        @Override
        public void onNewFrequentlyVisitedPlace(List<Place> placeList) { log("NEW_FREQUENTLYVISITED", placeList.toString());
            // Before recognition starts and after close there is no geofence manager, and new
            // frequently visited places get no geofence. Blacklisted ones get none either.
            if (geoFenceManager == null || placeList == null) {return;}
            // Only geofences are added here; the caller is not told from this method, because
            // onEntered already reports new frequently visited places to it.
            for (Place place : placeList) {
                if (!blackListFilter.isBlackList(place.getUniqueId())) { geoFenceManager.addGeofencePlace(place); }
            }
        }
        
        @Override
        public void onRegisteredFavoritePlace(Place place, ResultStatus result) {
            Log.d(TAG, "onRegisteredFavoritePlace : " + result.causeString());
            log("NEW_FAVORITE", String.format("%s : %s - %f,%f", result.causeString(), place.getName(), place.getLatitude(), place.getLongitude()) );
            // A successful registration undoes any blacklisting from an earlier
            // unregisterFavoritePlace, and adds a geofence now if recognition has started. Failed
            // registrations change neither, but are still forwarded.
            if (result.isSuccess()) {
                blackListFilter.removeBlackList(place.getUniqueId());
                if (geoFenceManager != null) { geoFenceManager.addGeofencePlace(place); }
            }
            if (eventListener == null) {Log.w(TAG, "no PlaceEventListener!"); return;}
            eventListener.onRegisteredFavoritePlace(place, result);
        }
        
        @Override
        public void onDetectRoleChanged(List<Place> placeList) {
            // A null list is logged as "empty list" and forwarded to the caller as null.
            if (placeList != null)
            { log("ON_ROLECHANGED", placeList.toString()); }
            else
            { log("ON_ROLECHANGED", "empty list"); }
            if (eventListener == null) {Log.w(TAG, "no PlaceEventListener!"); return;}
            eventListener.onDetectRoleChanged(placeList);
        }

        @Override
        public void onAboutToLeave(Place place) {
            // A null place is logged as such and forwarded unchanged.
            log("ON_ABOUTTOLEAVE", place == null ? "none place" : place.toString() );
            if (eventListener == null) {Log.w(TAG, "no PlaceEventListener!"); return;}
            eventListener.onAboutToLeave(place);
        }
    };

    /**
     * Broadcast action shared by the polling alarm's intent and the receiver's filter.
     */
    private static final String POLLING_ACTION = "com.lge.ia.place.manager.ACTION.POLLING";

    /**
     * Registered by start() and unregistered by close(). Registered without a handler, so
     * onReceive runs on the app's main thread.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive - " + intent.getAction());
            if (intent.getAction().equals(POLLING_ACTION)) {
                checkRoleAndFVP();
            }
        }
    };

    /**
     * Set by start() and cancelled and cleared by close().
     */
    private PendingIntent pendingIntent;
    /**
     * Guards against a second start(); volatile so onAvailable on another thread sees it. close()
     * clears it at the end.
     */
    private volatile boolean started = false;
    @Override
    public void start() {
        if (started) { return; } else { started = true; }
        executor.execute(new Runnable() {

            @Override
            public void run() {
                // If the client is not connected yet nothing happens here; onAvailable starts
                // recognition later because started is already true by then.
                if (connectedLocationClient) {
                    Log.d(TAG, "about to start recognition");
                    startRecognition();
                }
            }});
        // The receiver is registered before the alarm is armed, so the first broadcast has a
        // target.
        context.registerReceiver(receiver, new IntentFilter(POLLING_ACTION));
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(POLLING_ACTION);
        // Request code 0 and no flags; close() cancels the alarm through this same PendingIntent.
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        // next check at 5:00 or 17:00, then every 12 hours
        Calendar c = Calendar.getInstance();
        // Examples: at 03:20 the first poll is 05:00 today, at 10:00 it is 17:00 today, at 17:00
        // or 22:45 it is 05:00 tomorrow.
        int currentHour = c.get(Calendar.HOUR_OF_DAY);
        if (currentHour >= 5 && currentHour < 17) {
            c.set(Calendar.HOUR_OF_DAY, 17);
        } else {
            c.set(Calendar.HOUR_OF_DAY, 5);
            if (currentHour >= 17) c.add(Calendar.DATE, 1);
        }
        // Only the minute is zeroed; seconds and milliseconds keep their current values, so the
        // first trigger falls within the first minute of the chosen hour.
        c.set(Calendar.MINUTE, 0);
        Log.d(TAG, "start periodically check : " + c.toString());
        // RTC_WAKEUP wakes the device for each poll.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), AlarmManager.INTERVAL_HALF_DAY, pendingIntent);
    }

    /**
     * Runs on each polling broadcast. It asks the recognizer for all role places and may raise a
     * commute event, then fetches all frequently visited places only to log them. Both results
     * arrive through listeners.
     */
    private void checkRoleAndFVP() {

        Log.d(TAG, "Periodically check RoleChanged and NewFVP");
        log("CHECK_ROLEANDFVP", "Periodically check RoleChanged and NewFVP");

        // A null role asks for role places without naming one. The boolean result is ignored, so
        // with no recognizer the listener is never called and the commute part is skipped.
        getRoleInfo(null, new PlaceResultListener() {
            @Override
            public void onResultPlaces(ArrayList<Place> placeList, ResultStatus resultStatus) {
                if (!resultStatus.isSuccess()) {
                    Log.d(TAG, "fail to getRoleInfo...");
                    return;
                }
                Place home = null;
                Place work = null;
                // If several places carry a role, the last one in the list wins; one place can be
                // both home and work.
                for (Place p : placeList) {
                    Log.d(TAG, "Role - " + p.toString());
                    if (p.isHome()) { home = p; }
                    if (p.isWork()) { work = p; }
                }

                if (home != null && work != null) {
                    Log.d(TAG, "Recognized home : " + home.toString());
                    Log.d(TAG, "Recognized work : " + work.toString());
                    
                    Calendar c = Calendar.getInstance();
                    final int currentHour = c.get(Calendar.HOUR_OF_DAY);
                    final int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
                    // Window is hours 5 through 8 inclusive, Monday to Friday, so the 05:00 poll
                    // falls in it and the 17:00 poll does not. Example: a Tuesday 05:00 poll with
                    // home and work known and a home place in the entered record calls
                    // onCommute(home, work).
                    if (currentHour >= 5 && currentHour < 9 && dayOfWeek != Calendar.SATURDAY && dayOfWeek != Calendar.SUNDAY) {
                        Log.d(TAG, "About to make OnCommute Event between 6am ~ 8am");
                        boolean atHome = false;
                        // Being at home is judged from the entered record, not the recognizer; any
                        // entered place with the home role counts, even one other than the home
                        // found above.
                        for (Place p : enteredPlaces.getEnteredPlaces()) {
                            if (p.isHome()) {
                                atHome = true;
                                break;
                            }
                        }
                        if (atHome) {
                            log("MANUAL_COMMUTE", String.format("At Home - %s - %s", home.simpleString(), work.simpleString()));
                            if (eventListener == null) {Log.w(TAG, "no PlaceEventListener!"); return;}
                            eventListener.onCommute(home, work);
                        }
                    }
                }
            }
        });

        // The frequently visited places are only written to the Android log; nothing is forwarded.
        getUserPlaceInformant().getAllFrequentlyVisitedPlace(new PlaceResultListener() {
            @Override
            public void onResultPlaces(ArrayList<Place> placeList, ResultStatus resultStatus) {
                if (!resultStatus.isSuccess()) {
                    Log.d(TAG, "fail to getAllFrequentlyVisitedPlace...");
                    return;
                }
                for (Place p : placeList) {
                    Log.d(TAG, "FVP - " + p.toString());
                }
            }
        });
    }

    /**
     * The caller's listener; onAvailable and onUnavailable are passed on to it.
     */
    private ConnectionListener connectionListener;

    @Override
    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }
    @Override
    public boolean isAvailable() { return locationAbstractFactory.isAvailable(); }
    /**
     * Cancels the alarm, unregisters the receiver, then closes or drops the recognizer,
     * recognition parts, location services and sensors. Each part is nulled once handled, so a
     * repeated close skips it.
     */
    @Override
    public void close() {

        Log.d(TAG, "PlaceManager Clear!");

        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            pendingIntent = null;
        }
        // The receiver is registered only by start().
        if (receiver != null && started) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        // The recognizer is closed before the geofence and logging parts that were built from it.
        if (placeRecognizer != null) {
            placeRecognizer.close();
            placeRecognizer = null;
        }
        if (locationTrackingManager != null) {
            locationTrackingManager.close();
            locationTrackingManager = null;
        }
        if (geoFenceManager != null) {
            geoFenceManager.clear();
            geoFenceManager = null;
        }
        if (geofencer != null) {
            geofencer.clear();
            geofencer = null;
        }
        if (locationProvider != null) {
            locationProvider = null;
        }
        if (locationAndSensorLogger != null) {
            locationAndSensorLogger.clear();
            locationAndSensorLogger = null;
        }
        if (locationTracker != null) {
            locationTracker.clear();
            locationTracker = null;
        }
        if (activitySensor != null) {
            activitySensor.clear();
            activitySensor = null;
        }
        if (wifiSensor != null) {
            wifiSensor = null;
        }
        if (batterySensor != null) {
            batterySensor.unregister();
            batterySensor = null;
        }
        if (movementSensor != null) {
            movementSensor.clear();
            movementSensor = null;
        }
        if (micSensor != null) {
            micSensor = null;
        }
        if (restTransactor != null) {
            restTransactor = null;
        }
        if (barometerSensor != null) {
            barometerSensor.unregister();
            barometerSensor = null;
        }
        if (locationAbstractFactory != null) {
            locationAbstractFactory.close();
            locationAbstractFactory = null;
        }
        if (reminder != null) {
            reminder.close();
            reminder = null;
        }
        started = false;
    }

    /**
     * Set by the first startRecognition call; close leaves it as it is.
     */
    private boolean startedRecognition = false;
    /**
     * Synchronized and guarded so the two callers, start()'s executor task and onAvailable, build
     * the recognition parts at most once. setDelegate must have run first, because the association
     * and the recognizer are read here.
     */
    private synchronized void startRecognition() {
        
        if (startedRecognition) { return; }
        
        Log.d(TAG, "Start Place Recognition! (enable GeoFence and Location(Sensor) Logger");

        startedRecognition = true;

        // Logging is optional: without criteria the manager stays null, and that null is what
        // GeoFenceManager and SettingsDetector receive.
        if (placeManagerAssociation.getLocationAndSensorLoggingCriteria()!= null) {
            locationTrackingManager = new LocationAndSensorLoggingManager(
                    locationAndSensorLogger, placeManagerAssociation.getLocationAndSensorLoggingCriteria()
                    , executorServiceForLogging);
            // Hands over the logger stored by setLogger, which could not reach this manager before
            // it existed.
            locationTrackingManager.setLogger(logger);
            Log.d(TAG, "LocationAndSensorLoggingManager created!");
        }
        // relayEnteredPlaces fills two parameters, and this manager is passed last.
        geoFenceManager = new GeoFenceManager(geofencer, placeManagerAssociation.getGeoFenceObserverCriteria()
                , placeRecognizer.getUserPlaceInformant(), locationProvider, locationTrackingManager, relayEnteredPlaces, relayEnteredPlaces, blackListFilter, this);
        settingsDetector = new SettingsDetector(context, geoFenceManager, locationTrackingManager);
        // The reminder needs the geofence manager, and the geofence manager is given the reminder
        // right after, so this order is required.
        reminder = new PlaceReminder(context, new ReminderDatabase(context), placeRecognizer.getUserPlaceInformant(), geoFenceManager);
        geoFenceManager.setReminder(reminder);
        Log.d(TAG, "GeoFenceManager created!");
    }

    /**
     * Volatile because onAvailable writes it and start()'s task reads it on the executor thread.
     */
    private volatile boolean connectedLocationClient = false;
    @Override
    public void onAvailable() {
        Log.d(TAG, "LocationFactory Available!");
        // Recognition begins here only if start() already ran. Otherwise start()'s task starts it
        // after seeing connectedLocationClient, which is set first so that a start() before or
        // from the listener's onAvailable sees it.
        connectedLocationClient = true;
        if (started) { startRecognition(); }
        // The caller hears of availability only after recognition has been started, when started
        // is set.
        if (connectionListener != null) { connectionListener.onAvailable(); }
    }

    @Override
    public void onUnavailable() {
        // Only forwarded; recognition parts already built are kept.
        Log.d(TAG, "LocationFactory Unavailable!");
        if (connectionListener != null) { connectionListener.onUnavailable(); }
    }

    /**
     * Stores the recognizer and association, installs the relay listener and this logger on the
     * recognizer, and gives the association this facilities object. It then asks the factory, on
     * the executor, to connect with this manager as its connection listener, whose onAvailable
     * drives startRecognition.
     */
    @Override
    public void setDelegate(final PlaceRecognizer placeRecognizer, final PlaceManagerAssociation placeManagerAssociation) {
        this.placeRecognizer = placeRecognizer;
        this.placeManagerAssociation = placeManagerAssociation;
        placeRecognizer.setEventListener(bypassPlaceEventListener);
        placeRecognizer.setLogger(this);
        placeManagerAssociation.setPlaceManagerFacilities(facilities);
        executor.execute(new Runnable() {

            @Override
            public void run() {
                locationAbstractFactory.connect(CICPlaceManager.this);
            }});
    }

    /**
     * Place registration method for Favorite Places
     * @param place : the information that will be registered
     * @return ResultStatus
     */
    @Override
    public ResultStatus registerFavoritePlace(Place place) {
        // The favorite flag is set on the caller's object before delegating. The status returned
        // is the recognizer's; blacklist and geofence updates follow in onRegisteredFavoritePlace.
        if (placeRecognizer == null) { Log.e(TAG, "placeRecognizer is not delegated"); return ResultStatus.ofFail(ResultStatus.Cause.UNINITIALIZED);}
        Log.d(TAG, "registerFavoritePlace : " + place.toString());
        place.setFavorite(true);
        return placeRecognizer.registerFavoritePlace(place);
    }

    /**
     * To unregister Favorite Place
     * @param uniqueId : the unique identifer for the place
     * @return ResultStatus
     */
    @Override
    public ResultStatus unregisterFavoritePlace(String uniqueId) {
        if (placeRecognizer == null) { Log.e(TAG, "placeRecognizer is not delegated"); return ResultStatus.ofFail(ResultStatus.Cause.UNINITIALIZED);}
        Log.d(TAG, "unregisterFavoritePlace : " + uniqueId);
        ResultStatus result = placeRecognizer.unregisterFavoritePlace(uniqueId);
        // On success the geofence is removed if recognition runs, and the id is blacklisted so
        // later frequently-visited notifications do not re-add it; only a successful
        // re-registration clears that.
        if (result.isSuccess()) {
            if (geoFenceManager != null) { geoFenceManager.removeGeofencePlace(uniqueId); }
            blackListFilter.addBlackList(uniqueId);
        }
        return result;
    }

    @Override
    public void setEventListener(final PlaceEventListener listener) {
        // Takes effect for the next relayed event; a null listener makes the relay callbacks log a
        // warning and stop.
        eventListener = listener;
    }
    @Override
    public PlaceManagerFacilities getFacilities() {
        return this;
    }
    @Override
    public PlaceSearcher getPlaceSearcher() {
        // Returns null until setDelegate has run.
        if (placeRecognizer == null) { return null; }
        return placeRecognizer.getPlaceSearcher();
    }
    @Override
    public GeoFencer getGeofencer() {
        // These getters only log and return parts built in the constructor; after close they
        // return null.
        Log.d(TAG, "getGeofencer");
        return geofencer;
    }
    @Override
    public LocationProvider getLocationProvider() {
        Log.d(TAG, "getLocationProvider");
        return locationProvider;
    }
    @Override
    public ActivitySensor getActivitySensor() {
        Log.d(TAG, "getActivitySensor");
        return activitySensor;
    }
    @Override
    public MovementSensor getMovementSensor() {
        Log.d(TAG, "getMovementSensor");
        return movementSensor;
    }
    @Override
    public StepSensor getStepSensor() {
        Log.d(TAG, "getStepSensor");
        return stepSensor;
    }
    @Override
    public RESTTransactor getServerHttpTransactor() {
        Log.d(TAG, "getServerHttpTransactor");
        return restTransactor;
    }
    @Override
    public WIFISensor getWIFISensor() {
        Log.d(TAG, "getWIFISensor");
        return wifiSensor;
    }
    @Override
    public BatterySensor getBatterySensor() {
        Log.d(TAG, "getBatterySensor");
        return batterySensor;
    }
    @Override
    public GenericSensor getBarometerSensor() {
        Log.d(TAG, "getBarometerSensor");
        return barometerSensor;
    }
    @Override
    public MicSensor getMicSensor() {
        Log.d(TAG, "getMicSensor");
        return micSensor;
    }
    @Override
    public LocationTracker getLocationTracker() {
        Log.d(TAG, "getLocationPopupTracker");
        return locationTracker;
    }


    /**
     * Place creation method
     * @param place : the information that will be created
     * @return ResultStatus
     */
    @Override
    public ResultStatus createPlace(Place place, PlaceResultListener listener) {
        if (placeRecognizer == null) { Log.e(TAG, "placeRecognizer is not delegated"); return ResultStatus.ofFail(ResultStatus.Cause.UNINITIALIZED);}
        Log.d(TAG, "createPlace - " + place);
        // Forwards unchanged; the listener receives the recognizer's asynchronous result.
        return placeRecognizer.createPlace(place, listener);
    }

    /**
     * Place modify method
     * @param place : the info that will be modified
     * @return ResultStatus
     */
    @Override
    public ResultStatus modifyPlace(Place place) {
        if (placeRecognizer == null) { Log.e(TAG, "placeRecognizer is not delegated"); return ResultStatus.ofFail(ResultStatus.Cause.UNINITIALIZED);}
        Log.d(TAG, "modifyPlace - " + place);
        return placeRecognizer.modifyPlace(place);
    }
    

    /**
     * Confirm a current place as currentPlace <br/>
     * @param currentPlace : the confirmed Place
     * @param isConfirm : True means 'currentPlace' right, False means 'currentPlace' wrong
     * @return ResultStatus
     */
    @Override
    public ResultStatus confirmCurrentPlace(Place currentPlace, boolean isConfirm) {
        if (placeRecognizer == null) { Log.e(TAG, "placeRecognizer is not delegated"); return ResultStatus.ofFail(ResultStatus.Cause.UNINITIALIZED);}
        // Forwards unchanged; only the recognizer's status is returned, and the entered record is
        // not touched here.
        return placeRecognizer.confirmCurrentPlace(currentPlace, isConfirm);
    }

    /**
     * Confirm a place log as currentPlace <br/>
     * @param sliceID : placelog's sliceID
     * @param isConfirm : True means right, False means wrong
     * @return ResultStatus
     */
    @Override
    public ResultStatus confirmPlaceLog (String sliceID, boolean isConfirm) {
        if (placeRecognizer == null) { Log.e(TAG, "placeRecognizer is not delegated"); return ResultStatus.ofFail(ResultStatus.Cause.UNINITIALIZED);}
        return placeRecognizer.confirmPlaceLog(sliceID, isConfirm);
    }
    /**
     * Set a place as currentPlace <br/>
     * @param currentPlace : the Place that is currently being considered as a current place.
     * @param place : the place will be set as current place
     * @return ResultStatus
     */
    @Override
    public ResultStatus changeCurrentPlace(Place currentPlace, Place place) {
        if (placeRecognizer == null) { Log.e(TAG, "placeRecognizer is not delegated"); return ResultStatus.ofFail(ResultStatus.Cause.UNINITIALIZED);}
        return placeRecognizer.changeCurrentPlace(currentPlace, place);
    }
    
    /**
     * Set a place as a currentPlace (in past place <br/>
     * @param sliceID : placelog's sliceID
     * @param place : the place will be set as current place
     * @return ResultStatus
     */
    @Override
    public ResultStatus changePlaceLog(String sliceID, Place place) {
        if (placeRecognizer == null) { Log.e(TAG, "placeRecognizer is not delegated"); return ResultStatus.ofFail(ResultStatus.Cause.UNINITIALIZED);}
        return placeRecognizer.changePlaceLog(sliceID, place);
    }
    /**
     * Get a place information for role home or work 
     * @param role(Nullable) is "home" or "work"
     * @return false if the request could not be made
     */
    @Override
    public boolean getRoleInfo(String role, PlaceResultListener listener) {
        // Returns false without calling the listener when no recognizer is set.
        if (placeRecognizer == null) { Log.e(TAG, "placeRecognizer is not delegated"); return false;}
        return placeRecognizer.getRoleInfo(role, listener);
    }

    /**
     * Modify Role {Home, Work} of the place
     * @param place : the place that will be with role
     * @param role {Home, Work}
     * @return ResultStatus
     */
    @Override
    public ResultStatus modifyRoleInfo(Place place, String role) {
        if (placeRecognizer == null) { Log.e(TAG, "placeRecognizer is not delegated"); return ResultStatus.ofFail(ResultStatus.Cause.UNINITIALIZED);}
        Log.d(TAG, "modifyRoleInfo - " + place.toString() + " ==> " + role);
        return placeRecognizer.modifyRoleInfo(place, role);
    }
    
    /**
     * add Role {Home, Work} to the place 
     * @param place : the place that will be with role
     * @param role {Home, Work}
     * @return ResultStatus
     */
    @Override
    public ResultStatus addRole(Place place, String role) {
        if (placeRecognizer == null) { Log.e(TAG, "placeRecognizer is not delegated"); return ResultStatus.ofFail(ResultStatus.Cause.UNINITIALIZED);}
        Log.d(TAG, "addRole - " + place.toString() + " ==> " + role);
        return placeRecognizer.addRole(place, role);
    }

    /**
     * remove Role {Home, Work} from the place 
     * @param place : the place that will be with role
     * @param role {Home, Work}
     * @return ResultStatus
     */
    @Override
    public ResultStatus removeRole(Place place, String role) {
        if (placeRecognizer == null) { Log.e(TAG, "placeRecognizer is not delegated"); return ResultStatus.ofFail(ResultStatus.Cause.UNINITIALIZED);}
        Log.d(TAG, "removeRole - " + place.toString() + " ==> " + role);
        return placeRecognizer.removeRole(place, role);
    }


    @Override
    public boolean getCurrentPlace(PlaceResultListener listener) {
        // Returns false without calling the listener when no recognizer is set.
        if (placeRecognizer == null) { Log.e(TAG, "placeRecognizer is not delegated"); return false;}
        return placeRecognizer.getCurrentPlace(listener);
    }

    @Override
    public ResultStatus addReminder(ReminderDatabase.ReminderInfo ri) {
        // Reminders exist only once recognition has started.
        if (reminder == null) {
            Log.w(TAG, "Reminder object is null");
            return ResultStatus.ofFail(ResultStatus.Cause.UNINITIALIZED);
        }
        ResultStatus returnStatus = reminder.addReminder(ri);
        if (returnStatus.isSuccess()) {
            Log.d(TAG, "Add Reminder ResultStatus successed");
            //place check if already entered
            if (enteredPlaces.isEntered(ri.place.getUniqueId())) {
                Log.d(TAG, "Place is entered... sending Intent");
                // An already-entered place gets no new entry event, so its entry reminder is sent
                // right after adding.
                reminder.checkAndSendIntent(ri.place, true);
            }
        }
        return returnStatus;
    }

    @Override
    public ResultStatus removeReminder(String placeUniqueId) {
        if (reminder == null) {
            Log.w(TAG, "Reminder object is null");
            return ResultStatus.ofFail(ResultStatus.Cause.UNINITIALIZED);
        }
        // Fails with UNINITIALIZED before recognition starts and after close.
        return reminder.removeReminder(placeUniqueId);
    }

    @Override
    public PlaceManagerAssociation getPlaceManagerAssociation() {
        return placeManagerAssociation;
    }
    @Override
    public UserPlaceInformant getUserPlaceInformant() {
        // Reads the recognizer directly, so setDelegate must have run before this is called.
        return placeRecognizer.getUserPlaceInformant();
    }

    @Override
    public List<String> getAllPlaceCategories() { return null; }
    
    @Override
    public boolean isStayingPlace(String uniquePlaceID) {
        // Answers from the persisted entered record, not from the recognizer or the geofences.
        return enteredPlaces.isEntered(uniquePlaceID);
    }

    private Logger logger = null;
    @Override
    public synchronized void setLogger(Logger logger) {
        this.logger = logger;
        if (locationTrackingManager != null) {locationTrackingManager.setLogger(logger);}
        if (locationAndSensorLogger != null) {locationAndSensorLogger.setLogger(logger);}
        if (locationProvider != null) { locationProvider.setLogger(logger);}
    }
    @Override
    public synchronized void log(String tag, String m) { if (logger != null) {Log.d(tag, m); logger.log(tag, m);} }

    @Override
    public void setConfigPreNotifyMinuteOnCommute(int minute) {
        if (placeRecognizer == null) { Log.e(TAG, "placeRecognizer is not delegated"); return;}
        // Dropped with an error log when no recognizer is set.
        placeRecognizer.setConfigPreNotifyMinuteOnCommute(minute);
    }

    
    @Override
    public void addBlackList(String placeId) {
        // Only marks the id; geofences that already exist are left in place.
        blackListFilter.addBlackList(placeId);
    }

    @Override
    public ArrayList<Place> getGeofenceEnteredPlaceList() {
        // An empty new list before recognition starts and after close.
        if (geoFenceManager == null) {
            return new ArrayList<Place>();
        } else {
            return geoFenceManager.getEnteredList();
        }
    }

    @Override
    public ArrayList<Place> getEnteredPlaceList() {
        // Returns a new list, so changes by the caller do not reach the record.
        return new ArrayList<Place>(enteredPlaces.getEnteredPlaces());
    }
    
    @Override
    public ArrayList<ReminderDatabase.ReminderInfo> getAddedReminders() {
        // An empty list when no reminder exists yet or after close.
        if (reminder == null) {
            Log.w(TAG, "Reminder object is null");
            return new ArrayList<ReminderDatabase.ReminderInfo>();
        }
        return reminder.getAddedReminders();
    }

    @Override
    public PlaceRecognizer getPlaceRecognizer() {
        Log.d(TAG, "getPlaceRecognizer()");
        return placeRecognizer;
    }

    @Override
    public boolean isBlackList(String placeId) {
        return blackListFilter.isBlackList(placeId);
    }

    @Override
    public ResultStatus declareEnteredPlace(Place place) {
        if (placeRecognizer == null) { Log.e(TAG, "placeRecognizer is not delegated"); return ResultStatus.ofFail(ResultStatus.Cause.UNINITIALIZED);}
        // Runs synchronously on the caller's thread, unlike the relay's declarations, which go
        // through the executor.
        return placeRecognizer.declareEnteredPlace(place);
    }
}
