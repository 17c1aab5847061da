/*
 * Contract for a location backend: callers connect with a listener, check availability, obtain
 * tracker, provider and geofencer objects, and close it. A separate listener hears when the
 * location service reconnects.
 */
package com.lge.ia.place.factory;

import com.lge.ia.place.GeoFencer;
import com.lge.ia.place.LocationProvider;
import com.lge.ia.place.LocationTracker;
import com.lge.ia.place.PlaceManager;

public interface LocationAbstractFactory {
	public interface OnReconnectedLocationServiceListener {
		public void onReconnectedLocationService();
	}
	
	public void setOnReconnectedLocationServiceListener(OnReconnectedLocationServiceListener listener);
	public void connect(PlaceManager.ConnectionListener listener);
	public boolean isAvailable();
	public void close();
	public LocationTracker createLocationTracker();
	public LocationProvider createLocationProvider();
	public GeoFencer createGeoFencer();
}
