/*
 * Callback raised when geofences have been registered.
 */
package com.lge.ia.place.manager.relay;

public interface GeofenceRegistrationListener {
	void onGeofenceRegistration();
}
