/*
 * Connects a place manager to its setup: it takes PlaceManagerFacilities and supplies the geofence
 * observer criteria and the location and sensor logging criteria.
 */
package com.lge.ia.place;

import com.lge.ia.place.location.logging.LocationAndSensorLogger;

public interface PlaceManagerAssociation {
	void setPlaceManagerFacilities(PlaceManagerFacilities facilities);
	GeoFenceObserver.Criteria getGeoFenceObserverCriteria();
	LocationAndSensorLogger.Criteria getLocationAndSensorLoggingCriteria();
}
