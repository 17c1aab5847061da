/*
 * Stores combined location and sensor snapshots as rows of one SQLite table in the database named
 * DailyRoutineLogDB, and reads them back. The constructor asks each data type for its column
 * fragment and passes the joined list to the helper, then keeps one writable handle that put,
 * getAll and clear all share. put flattens each present part of a snapshot into a single row
 * through that part's setContentValues method. getAll walks every row and rebuilds each part
 * through the matching cursor factory, so changing a type's columns means keeping its writer and
 * its reader in step.
 */
package com.lge.ia.place.location.logging.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lge.ia.place.db.PlaceManagerDBhelper;
import com.lge.ia.place.location.logging.LocationAndSensorLogger;
import com.lge.ia.place.location.logging.LocationAndSensorLogger.LocationAndSensorInfo;
import com.lge.ia.place.location.logging.LoggingDatabase;
import com.lge.ia.place.type.AcousticInfo;
import com.lge.ia.place.type.BatteryInfo;
import com.lge.ia.place.type.Location;
import com.lge.ia.place.type.SensorArrayInfo;
import com.lge.ia.place.type.SensorInfo;
import com.lge.ia.place.type.WifiInfo;
import com.lge.ia.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LoggingSQLiteDatabase implements LoggingDatabase {
    private static final String TAG = LoggingSQLiteDatabase.class.getSimpleName();
    
    private static final String DB_NAME = "DailyRoutineLogDB";
    private static final String LOCATIONLOG_TABLE = "LOCATIONLOG_TABLE";
    
    private PlaceManagerDBhelper helper;
    /**
     * Opened once in the constructor and reused by every insert, query and delete in this class.
     */
    private SQLiteDatabase database;
    
    public LoggingSQLiteDatabase(Context context) {
        Log.d(TAG, "AndroidFusedLocationAndSensorLogger : " + this);
        // Each type's columns() supplies its own fragment, and the two sensor families are asked
        // once per sensor kind, with the same kinds that put and getAll pass later.
        String columns = new StringBuilder()
            .append(Location.columns())
            .append(SensorArrayInfo.columns(SensorArrayInfo.SensorArrayType.ACCELEROMETER))
            .append(SensorArrayInfo.columns(SensorArrayInfo.SensorArrayType.GYROSCOPE))
            .append(SensorInfo.columns(SensorInfo.SensorType.BAROMETER))
            .append(SensorInfo.columns(SensorInfo.SensorType.LIGHT))
            .append(SensorInfo.columns(SensorInfo.SensorType.PROXIMITY))
            .append(AcousticInfo.columns())
            .append(BatteryInfo.columns())
            .append(WifiInfo.columns()).toString();
          
        helper = new PlaceManagerDBhelper(context, DB_NAME, columns);
        
        database = helper.getWritableDatabase();
    }
    
    @Override
    public void put(LocationAndSensorLogger.LocationAndSensorInfo info) {
        // A null part adds no keys, so the row holds only the columns of the parts that were
        // observed; a snapshot whose parts are all null leaves this map empty.
        ContentValues contentValues = new ContentValues();

        Location location = info.getLocation();
        if(location != null) {
            Log.d(TAG, "location observation okay");
            location.setContentValues(contentValues);
        }
        
        WifiInfo wifi = info.getWifiInfo();
        if (wifi != null) {
            Log.d(TAG, "wifi observation okay");
            wifi.setContentValues(contentValues);
        }
        SensorArrayInfo accelero = info.getAcceleroInfo();
        if(accelero != null) {
            Log.d(TAG, "accelerometer observation okay");
            accelero.setContentValues(contentValues, SensorArrayInfo.SensorArrayType.ACCELEROMETER);
        }
        SensorArrayInfo gyro = info.getGyroscopeInfo();
        if (gyro != null) {
            Log.d(TAG, "gyroscope observation okay");
            gyro.setContentValues(contentValues, SensorArrayInfo.SensorArrayType.GYROSCOPE);
        }
        SensorInfo barometer = info.getBarometerInfo();
        if(barometer != null) {
            Log.d(TAG, "barometer observation okay");
            barometer.setContentValues(contentValues, SensorInfo.SensorType.BAROMETER);
        }
        SensorInfo light = info.getLightInfo();
        if(light != null) {
            Log.d(TAG, "light observation okay");
            light.setContentValues(contentValues, SensorInfo.SensorType.LIGHT);
        }
        SensorInfo proximity = info.getProximityInfo();
        if(proximity != null) {
            Log.d(TAG, "proximity observation okay");
            proximity.setContentValues(contentValues, SensorInfo.SensorType.PROXIMITY);
        }
        AcousticInfo acoustic = info.getAcousticInfo();
        if(acoustic != null) {
            Log.d(TAG, "acoustic observation okay");
            acoustic.setContentValues(contentValues);
        }
        BatteryInfo battery = info.getBatteryInfo();
        if(battery != null) {
            Log.d(TAG, "battery observation okay");
            battery.setContentValues(contentValues);
        }
        // insert returns the new row id, or -1 on failure, for example when the map is empty and
        // no null-column hack is given; the result is only logged and never reaches the caller.
        long rowId = database.insert(LOCATIONLOG_TABLE, null, contentValues);
        Log.d(TAG, "Put Database result : " + rowId);
        
        contentValues.clear();
        contentValues = null;
    }
    
    @Override
    public List<LocationAndSensorInfo> getAll() {
        List<LocationAndSensorInfo> logCollection = new ArrayList<LocationAndSensorInfo>();
        
        // No ORDER BY is given, so the list follows whatever row order SQLite returns.
        Cursor cs = database.rawQuery("SELECT * FROM " + LOCATIONLOG_TABLE,null);
        
        // Placing the cursor before the first row lets the moveToNext loop start at row 0 and stop
        // after the last one, which yields an empty list for an empty table.
        cs.moveToPosition(-1);
        while(cs.moveToNext()) {
            Location location = Location.newLocationFromCursor(cs);
            WifiInfo wifi = WifiInfo.newWifiInfoFromCursor(cs);
            SensorArrayInfo accelero = SensorArrayInfo.newSensorArrayInfoFromCursor(cs, SensorArrayInfo.SensorArrayType.ACCELEROMETER);
            SensorArrayInfo gyro = SensorArrayInfo.newSensorArrayInfoFromCursor(cs, SensorArrayInfo.SensorArrayType.GYROSCOPE);
            SensorInfo barometer = SensorInfo.newSensorFromCursor(cs, SensorInfo.SensorType.BAROMETER);
            SensorInfo light = SensorInfo.newSensorFromCursor(cs, SensorInfo.SensorType.LIGHT);
            SensorInfo proximity = SensorInfo.newSensorFromCursor(cs, SensorInfo.SensorType.PROXIMITY);
            AcousticInfo acoustic = AcousticInfo.newAcousticSensorFromCursor(cs);
            BatteryInfo battery = BatteryInfo.newBaterryInfoFromCursor(cs);
            
            // The location-only factory seeds the snapshot and the setters attach every other part
            // read from the same row.
            LocationAndSensorInfo info = LocationAndSensorInfo.newOnlyLocation(location);
            info.setWifiInfo(wifi);
            info.setAcceleroInfo(accelero);
            info.setGyroscopeInfo(gyro);
            info.setBarometerInfo(barometer);
            info.setLightInfo(light);
            info.setProximityInfo(proximity);
            info.setAcousticInfo(acoustic);
            info.setBatteryInfo(battery);
            
            logCollection.add(info);
        }
        Log.d(TAG, "logCollection size : "+ logCollection.size());
        
        // Closed once every row has been copied into objects, so the returned list no longer
        // depends on the cursor.
        cs.close();
        
        return logCollection;
    }
    
    @Override
    public void clear() {
    	// A null where-clause removes every row but keeps the table, so later put calls still
    	// work.
    	database.delete(LOCATIONLOG_TABLE, null, null);
    	// Only a request to the garbage collector; the delete has already finished.
    	System.gc();
    }
}
