/*
 * Gathers the sensor, location, geofence, HTTP and recognizer components behind one object, each
 * exposed through its own getter.
 */
package com.lge.ia.place;

public interface PlaceManagerFacilities {
	LocationTracker getLocationTracker();
	PlaceRecognizer getPlaceRecognizer();
	ActivitySensor getActivitySensor();
	MovementSensor getMovementSensor();
	StepSensor getStepSensor();
	RESTTransactor getServerHttpTransactor();
	WIFISensor getWIFISensor();
	LocationProvider getLocationProvider();
	GeoFencer getGeofencer();
	GenericSensor getBarometerSensor();
	MicSensor getMicSensor();
	BatterySensor getBatterySensor();
}
