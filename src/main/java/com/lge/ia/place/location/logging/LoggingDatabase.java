package com.lge.ia.place.location.logging;

import java.util.List;

/**
 * Holds the records collected between deliveries: put each one, read all of them, then clear.
 */
public interface LoggingDatabase {
	void put(LocationAndSensorLogger.LocationAndSensorInfo locationInfo);

	List<LocationAndSensorLogger.LocationAndSensorInfo> getAll();

	void clear();
}
