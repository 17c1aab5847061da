/*
 * Records one row of location plus sensor readings into a local SQLite table each time the
 * location tracker reports a fix, and hands the stored rows to a listener when logging stops or on
 * request. register() subscribes a listener to the tracker and sets a stop time. Each fix is
 * queued on the executor, where observation() polls seven sensors, waits up to 10 seconds for them
 * and inserts one row through writeDatabase(). Once a processed fix falls past the stop time,
 * unregister() runs and notifyLocationInfo() reads every row through getLogCollection(), passes
 * the rows to the listener and empties the table. The database is opened in the constructor and
 * closed by clear(), after which queued work skips its database steps.
 */
package com.lge.ia.place.location.logging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.lge.ia.place.BatterySensor;
import com.lge.ia.place.GenericPeriodicSensor;
import com.lge.ia.place.GenericSensor;
import com.lge.ia.place.LocationTracker;
import com.lge.ia.place.WIFISensor;
import com.lge.ia.place.db.PlaceManagerDBhelper;
import com.lge.ia.place.factory.ScheduledExecutorFactory;
import com.lge.ia.place.log.Logger;
import com.lge.ia.place.sensor.AndroidAccelerometerSensor;
import com.lge.ia.place.sensor.AndroidBarometerSensor;
import com.lge.ia.place.sensor.AndroidBatterySensor;
import com.lge.ia.place.sensor.AndroidGyroscopeSensor;
import com.lge.ia.place.sensor.AndroidLightSensor;
import com.lge.ia.place.sensor.AndroidProximitySensor;
import com.lge.ia.place.sensor.AndroidWIFISensor;
import com.lge.ia.place.type.AcousticInfo;
import com.lge.ia.place.type.BatteryInfo;
import com.lge.ia.place.type.LocationAccuracy;
import com.lge.ia.place.type.SensorArrayInfo;
import com.lge.ia.place.type.SensorInfo;
import com.lge.ia.place.type.WifiInfo;
import com.lge.ia.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * LocationAndSensorLogger based on android fused location provider.
 *
 */
public class AndroidFusedLocationAndSensorLogger implements LocationAndSensorLogger {

    private final static String TAG = AndroidFusedLocationAndSensorLogger.class.getSimpleName();

    private final static String DB_NAME = "DailyRoutineLogDB";
    /**
     * The SELECT in getLogCollection spells this table name out in its own string, so renaming the
     * table means changing both places.
     */
    private final static String LOCATIONLOG_TABLE = "LOCATIONLOG_TABLE";
    /**
     * Three days in milliseconds: 1000 * 60 * 60 * 24 * 3 = 259,200,000, which still fits in an
     * int.
     */
    private static final int CIC_LOG_DELETE_TIME = 1000 * 60 * 60 * 24 * 3;

    /**
     * Built with the full column list of the log table; clear() closes it after closing the
     * database it handed out.
     */
    private final PlaceManagerDBhelper helper;
    private Context context = null;
    /**
     * Runs observations and flushes off the caller's thread, so a tracker callback or
     * requestLocationCollection returns without waiting for sensors or SQL.
     */
    private ScheduledExecutorService executor = ScheduledExecutorFactory.get();
    /**
     * Written only inside synchronized methods, so register, unregister and clear see a consistent
     * value; isRegistered reads it without the lock.
     */
    private boolean registered = false;
    private LocationTracker locationTracker = null;
    private LocationAndSensorLoggingListener listener = null;
    /**
     * Must equal the number of sensors in observation that each count the latch down once, either
     * from their callback or at once when registration fails; adding a sensor means raising this.
     */
    private final int NUMBER_OF_SENSORS = 7;
    /**
     * Absolute wall-clock stop time, e.g. registering at 1,000,000 ms with durationMsec 60,000
     * gives 1,060,000.
     */
    private long targetTimestamp = 0;
    /**
     * Opened once in the constructor and shared by observation, notifyLocationInfo and
     * getLogCollection until clear() closes it.
     */
    private SQLiteDatabase database;

    public AndroidFusedLocationAndSensorLogger(final LocationTracker tracker, Context context) {
        Log.d(TAG, "AndroidFusedLocationAndSensorLogger : " + this);
        this.locationTracker = tracker;
        this.context = context;

        // The schema is the concatenation of each type's columns; writeDatabase fills and
        // getLogCollection reads back the same set, so a new sensor type must be added in all
        // three places.
        helper = new PlaceManagerDBhelper(context, DB_NAME,
                com.lge.ia.place.type.Location.columns()
                        + SensorArrayInfo.columns(SensorArrayInfo.SensorArrayType.ACCELEROMETER)
                        + SensorArrayInfo.columns(SensorArrayInfo.SensorArrayType.GYROSCOPE)
                        + SensorInfo.columns(SensorInfo.SensorType.BAROMETER)
                        + SensorInfo.columns(SensorInfo.SensorType.LIGHT)
                        + SensorInfo.columns(SensorInfo.SensorType.PROXIMITY)
                        + AcousticInfo.columns()
                        + BatteryInfo.columns()
                        + WifiInfo.columns()
        );

        // Opened eagerly so every observation can insert without opening the file on the executor
        // thread.
        database = helper.getWritableDatabase();
    }

    /**
     * A single instance, because the same object must be passed to the tracker's register and
     * unregister for the subscription to be removed.
     */
    private LocationTracker.OnUpdatedLocationListener onUpdatedLocationListener = new LocationTracker.OnUpdatedLocationListener() {
        @Override
        public void onUpdatedLocation(final Location loc) {
            // Set only through setLogger; a null logger just skips this trace line.
            if (logger != null) {
                logger.log("TRACKER_UPDATE", loc.toString());
            }
            // The observation can block for up to 10 seconds, so it runs on the executor instead
            // of the tracker's callback thread.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    observation(loc);

                    // Checked only after an observation finishes, so logging stops at the first
                    // fix processed past the target: with a target of 1,060,000, a fix finishing
                    // at 1,060,500 triggers unregister.
                    if (System.currentTimeMillis() > targetTimestamp) {
                        Log.d(TAG, "Time To Unregister!");
                        // Runs after the row is inserted, so the flush queued by unregister
                        // includes this last observation.
                        unregister();
                    }
                }
            });
        }
    };


    /**
     * Observe location and sensor value.
     * Observed information update to the local record 'locationInfo'.
     * After observation completed, background thread write to sql lite. (Connected SQLiteDatabase : database)
     * Timeout is 10 seconds. (if over than 10 seconds, sensors is unregistered)
     *
     * @param loc
     */
    private synchronized void observation(Location loc) {
        // Synchronized, so one observation runs at a time and blocks register, unregister and
        // clear for up to about 10 seconds. Each location update before clear() produces exactly
        // one row, even when the wait is interrupted or times out.
        // After clear() the database is closed, so an observation still queued logs nothing.
        if (!database.isOpen()) return;

        Log.d(TAG, "About to Observation!");
        // The record and the latch belong to this observation alone: a sensor answering after the
        // wait has ended reaches these, never the next observation's.
        final LocationAndSensorInfo locationInfo = LocationAndSensorInfo.newOnlyLocation(com.lge.ia.place.type.Location.newLocation(loc));

        // Seven counts, one for each of Wi-Fi, barometer, light, proximity, accelerometer,
        // gyroscope and battery.
        final CountDownLatch latch = new CountDownLatch(NUMBER_OF_SENSORS);

        AndroidWIFISensor wifiSensor = new AndroidWIFISensor(context, 20);
        AndroidBarometerSensor barometerSensor = new AndroidBarometerSensor(context);
        AndroidLightSensor lightSensor = new AndroidLightSensor(context);
        AndroidProximitySensor proximitySensor = new AndroidProximitySensor(context);
        AndroidAccelerometerSensor acceleroSensor = new AndroidAccelerometerSensor(context);
        AndroidGyroscopeSensor gyroSensor = new AndroidGyroscopeSensor(context);
        AndroidBatterySensor batterySensor = new AndroidBatterySensor(context);

        // The Wi-Fi request returns no success flag, so its count can come only from onScan.
        wifiSensor.request(new WIFISensor.ScanResultListener() {
            @Override
            public void onScan(WifiInfo wifiInfo) {
                // Callbacks can arrive on sensor threads, the Wi-Fi scan even after a timeout.
                if (locationInfo == null)
                    return;

                Log.d(TAG, "WifiInfo: " + (wifiInfo == null ? "empty" : wifiInfo.toString()));
                locationInfo.setWifiInfo(wifiInfo);
                latch.countDown();
            }
        });

        // A sensor that cannot register will never call back, so its count is dropped here; e.g.
        // with barometer and proximity unavailable the latch falls from 7 to 5 before the wait.
        if (!barometerSensor.register(new GenericSensor.GenericSensorListener() {
            @Override
            public void onResultSensingEvent(SensorInfo barometerInfo) {
                if (locationInfo == null)
                    return;

                Log.d(TAG, "BarometerInfo: " + (barometerInfo == null ? "empty" : barometerInfo.toString()));
                locationInfo.setBarometerInfo(barometerInfo);
                latch.countDown();
            }
        })) {
            latch.countDown();
        }

        if (!lightSensor.register(new GenericSensor.GenericSensorListener() {
            @Override
            public void onResultSensingEvent(SensorInfo lightInfo) {
                if (locationInfo == null)
                    return;

                Log.d(TAG, "LightSensorInfo: " + (lightInfo == null ? "empty" : lightInfo.toString()));
                locationInfo.setLightInfo(lightInfo);
                latch.countDown();
            }
        })) {
            latch.countDown();
        }

        if (!proximitySensor.register(new GenericSensor.GenericSensorListener() {
            @Override
            public void onResultSensingEvent(SensorInfo proximityInfo) {
                if (locationInfo == null)
                    return;

                Log.d(TAG, "Proximity Info: " + (proximityInfo == null ? "empty" : proximityInfo.toString()));
                locationInfo.setProximityInfo(proximityInfo);
                latch.countDown();
            }
        })) {
            latch.countDown();
        }

        if (!acceleroSensor.register(64, new GenericPeriodicSensor.GenericPeriodicSensorListener() {
            @Override
            public void onResultSensingEvent(SensorArrayInfo acceleroInfo) {
                if (locationInfo == null)
                    return;

                Log.d(TAG, "Accelerometer: " + (acceleroInfo == null ? "empty" : acceleroInfo.toString()));
                locationInfo.setAcceleroInfo(acceleroInfo);
                latch.countDown();
            }
        })) {
            latch.countDown();
        }

        if (!gyroSensor.register(64, new GenericPeriodicSensor.GenericPeriodicSensorListener() {
            @Override
            public void onResultSensingEvent(SensorArrayInfo gyroscopeInfo) {
                if (locationInfo == null)
                    return;

                Log.d(TAG, "GyroscopeInfo: " + (gyroscopeInfo == null ? "empty" : gyroscopeInfo.toString()));
                locationInfo.setGyroscopeInfo(gyroscopeInfo);
                latch.countDown();
            }
        })) {
            latch.countDown();
        }

        if (!batterySensor.register(new BatterySensor.BatterySensorListener() {
            @Override
            public void onResultSensingEvent(BatteryInfo batteryInfo) {
                if (locationInfo == null)
                    return;

                Log.d(TAG, "Battery Info: " + (batteryInfo == null ? "empty" : batteryInfo.toString()));
                locationInfo.setBatteryInfo(batteryInfo);
                latch.countDown();
            }
        })) {
            latch.countDown();
        }

        Log.d(TAG, "Wait Observation!");

        try {
            // Waits 1000 * 10 = 10,000 ms. On timeout the six registered sensors are stopped and
            // the row is still written with whatever readings arrived.
            if (!latch.await(1000 * 10, TimeUnit.MILLISECONDS)) {
                Log.d(TAG, "Over than 10 seconds");
                barometerSensor.unregister();
                lightSensor.unregister();
                proximitySensor.unregister();
                acceleroSensor.unregister();
                gyroSensor.unregister();
                batterySensor.unregister();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (debugMode) {
            writeDatabase(locationInfo, database);
        } else {
            writeDatabase(locationInfo, database);
        }

        // Cleared once the row is stored; a late callback that writes into this record afterwards
        // never reaches the database.
        locationInfo.clear();

        Log.d(TAG, "Observation has completed!");
    }

    /**
     * Write observed information to sql lite database.
     *
     * @param info
     * @param databases
     */
    private void writeDatabase(LocationAndSensorInfo info, SQLiteDatabase... databases) {
        Log.d(TAG, "Write Database! : " + databases.length);

        // Collects columns only from parts that are non-null, so a reading that never arrived adds
        // no columns and the insert leaves them unset.
        ContentValues contentValues = new ContentValues();
        com.lge.ia.place.type.Location location = info.getLocation();

        if (location != null) {
            Log.d(TAG, "location observation okay");
            location.setContentValues(contentValues);
        }

        WifiInfo wifiInfo = info.getWifiInfo();
        if (wifiInfo != null) {
            Log.d(TAG, "wifi observation okay");
            wifiInfo.setContentValues(contentValues);
        }

        SensorArrayInfo acceleroInfo = info.getAcceleroInfo();
        if (acceleroInfo != null) {
            Log.d(TAG, "accelerometer observation okay");
            acceleroInfo.setContentValues(contentValues, SensorArrayInfo.SensorArrayType.ACCELEROMETER);
        }

        SensorArrayInfo gyroInfo = info.getGyroscopeInfo();
        if (gyroInfo != null) {
            Log.d(TAG, "gyroscope observation okay");
            gyroInfo.setContentValues(contentValues, SensorArrayInfo.SensorArrayType.GYROSCOPE);
        }

        SensorInfo barometerInfo = info.getBarometerInfo();
        if (barometerInfo != null) {
            Log.d(TAG, "barometer observation okay");
            barometerInfo.setContentValues(contentValues, SensorInfo.SensorType.BAROMETER);
        }

        SensorInfo lightInfo = info.getLightInfo();
        if (lightInfo != null) {
            Log.d(TAG, "light observation okay");
            lightInfo.setContentValues(contentValues, SensorInfo.SensorType.LIGHT);
        }

        SensorInfo proximityInfo = info.getProximityInfo();
        if (proximityInfo != null) {
            Log.d(TAG, "proximity observation okay");
            proximityInfo.setContentValues(contentValues, SensorInfo.SensorType.PROXIMITY);
        }

        AcousticInfo acousticInfo = info.getAcousticInfo();
        if (acousticInfo != null) {
            Log.d(TAG, "acoustic observation okay");
            acousticInfo.setContentValues(contentValues);
        }

        BatteryInfo batteryInfo = info.getBatteryInfo();
        if (batteryInfo != null) {
            Log.d(TAG, "battery observation okay");
            batteryInfo.setContentValues(contentValues);
        }

        // The same values go into every database passed in; SQLiteDatabase.insert signals an error
        // by returning -1 instead of throwing, so one failed insert does not stop the loop.
        for (int i = 0; i < databases.length; i++) {
            Log.d(TAG, "writeDatabase(" + databases[i].getPath() + ")");
            databases[i].insert(LOCATIONLOG_TABLE, null, contentValues);
        }
        Log.d(TAG, "database write has completed : " + databases.length);
        contentValues.clear();
        contentValues = null;
    }

    private void notifyLocationInfo(final LocationAndSensorLoggingListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // After clear() the database is closed, so a flush still queued does nothing and
                // the listener is not called.
                if (database.isOpen()) {
                    List<LocationAndSensorInfo> locationCollection = getLogCollection(database);

                    Log.d(TAG, "notifyLocationEvent - " + locationCollection.size());
                    // Called on the executor thread, not the thread that requested the collection.
                    listener.notifyLocationEvent(locationCollection);
                    // Emptying the table after delivery keeps a row from being handed to a
                    // listener twice.
                    database.delete(LOCATIONLOG_TABLE, null, null);
                    // Records are cleared after the call returns, so a listener must copy anything
                    // it needs before notifyLocationEvent returns.
                    for (LocationAndSensorInfo info : locationCollection) {
                        info.clear();
                    }
                    locationCollection.clear();
                    System.gc();
                }
            }
        });
    }

    protected void deleteRowsBefore() {
    }

    @Override
    public void requestLocationCollection(LocationAndSensorLoggingListener listener) {
        // Works whether or not logging is registered and returns at once; the rows reach the
        // listener later from the executor.
        notifyLocationInfo(listener);
    }


    /**
     * Query at Database to get LocationAndSensorInfo collection.
     *
     * @param database
     * @return
     */
    private List<LocationAndSensorInfo> getLogCollection(final SQLiteDatabase database) {
        List<LocationAndSensorInfo> logCollection = new ArrayList<LocationAndSensorInfo>();

        // No ORDER BY, so row order is whatever SQLite returns.
        Cursor cursor = database.rawQuery("SELECT * FROM LOCATIONLOG_TABLE", null);
        // Places the cursor before the first row so the loop's first moveToNext lands on row 0.
        cursor.moveToPosition(-1);

        while (cursor.moveToNext()) {
            // Each factory reads its own columns from the current row, matching the columns
            // written by writeDatabase.
            com.lge.ia.place.type.Location location = com.lge.ia.place.type.Location.newLocationFromCursor(cursor);
            WifiInfo wifiInfo = WifiInfo.newWifiInfoFromCursor(cursor);
            SensorArrayInfo acceleroInfo = SensorArrayInfo.newSensorArrayInfoFromCursor(cursor, SensorArrayInfo.SensorArrayType.ACCELEROMETER);
            SensorArrayInfo gyroInfo = SensorArrayInfo.newSensorArrayInfoFromCursor(cursor, SensorArrayInfo.SensorArrayType.GYROSCOPE);
            SensorInfo barometerInfo = SensorInfo.newSensorFromCursor(cursor, SensorInfo.SensorType.BAROMETER);
            SensorInfo lightInfo = SensorInfo.newSensorFromCursor(cursor, SensorInfo.SensorType.LIGHT);
            SensorInfo proximityInfo = SensorInfo.newSensorFromCursor(cursor, SensorInfo.SensorType.PROXIMITY);
            AcousticInfo acousticInfo = AcousticInfo.newAcousticSensorFromCursor(cursor);
            BatteryInfo batteryInfo = BatteryInfo.newBaterryInfoFromCursor(cursor);

            // Every column group is set, even when a reading was missing when the row was written.
            final LocationAndSensorLogger.LocationAndSensorInfo locationInfo = LocationAndSensorLogger.LocationAndSensorInfo.newOnlyLocation(location);
            locationInfo.setWifiInfo(wifiInfo);
            locationInfo.setAcceleroInfo(acceleroInfo);
            locationInfo.setGyroscopeInfo(gyroInfo);
            locationInfo.setBarometerInfo(barometerInfo);
            locationInfo.setLightInfo(lightInfo);
            locationInfo.setProximityInfo(proximityInfo);
            locationInfo.setAcousticInfo(acousticInfo);
            locationInfo.setBatteryInfo(batteryInfo);

            logCollection.add(locationInfo);
        }
        Log.d(TAG, "logCollection size : " + logCollection.size());
        cursor.close();

        return logCollection;
    }


    @Override
    public synchronized Boolean register(final LocationAccuracy accuracy, final LocationAndSensorLoggingListener listener, final int durationMsec, final int periodMsec) {
        // clear() nulls the tracker, so registration always fails once the logger has been
        // cleared.
        if (locationTracker == null) {
            return false;
        } else {//if we can observe location from location tracker.

            Log.d(TAG, "register");
            if (registered) {
                // Re-registering stops the old subscription without a flush, so rows from the
                // earlier run stay in the table and go out with the next flush.
                unregisterInternal();
            }

            this.listener = listener;
            // Set before the tracker call, so a failed registration still replaces the listener
            // and stop time.
            targetTimestamp = System.currentTimeMillis() + durationMsec;

            // registered becomes true only when the tracker accepts the subscription; on failure
            // it stays false.
            if (locationTracker.register(accuracy, onUpdatedLocationListener, periodMsec)) {
                registered = true;
            } else {
                return false;
            }
            return true;
        }
    }

    @Override
    public synchronized void unregister() {
        Log.d(TAG, "unregister");
        // Flushes only when a subscription was actually stopped, so a second unregister call
        // queues no extra flush.
        if (unregisterInternal()) {
            Log.d(TAG, "notifyLocationInfo");
            notifyLocationInfo(listener);
        }
    }

    private boolean unregisterInternal() {
        Log.d(TAG, String.format("unregisterInternal isRegister = %s", registered));

        // Returns true only on the call that stops an active subscription; register and clear use
        // it without triggering a flush.
        if (registered) {
            if (locationTracker != null) {
                locationTracker.unregister(onUpdatedLocationListener);
            }
            registered = false;
            return true;
        }
        return false;
    }

    @Override
    public synchronized void clear() {
        // Stops tracking without a flush, so rows not yet delivered remain in the database file.
        unregisterInternal();
        locationTracker = null;
        // The database is closed before the helper that opened it; pending observations and
        // flushes then see it closed and skip their work.
        database.close();

        helper.close();
    }

    @Override
    public Boolean isRegistered() {
        return registered;
    }

    private boolean debugMode = false;
    private Logger logger = null;

    @Override
    public void setLogger(Logger logger) {
        this.logger = logger;

        if (logger != null) {
            debugMode = true;
            makeCICPlaceManagerLoggingDB();
        } else {
            debugMode = false;
        }
    }

    private void makeCICPlaceManagerLoggingDB() {

    }
}
