package com.lge.ia.place.location.logging;

/**
 * Receives each new location record before it is stored, to collect sensor data for it.
 */
public interface SensorLogger {
    void collect(LocationAndSensorLogger.LocationAndSensorInfo locationAndSensorInfo);
}
