/*
 * Location contract: requestLocation takes an accuracy, a maximum age in milliseconds and a
 * listener for the Location, and getLastLocation returns a Location directly.
 */
package com.lge.ia.place;

import android.location.Location;

import com.lge.ia.place.log.Logger;
import com.lge.ia.place.type.LocationAccuracy;

public interface LocationProvider {
	public interface LocationEventListener {
		public void onLocation(Location loc);
	}

	boolean requestLocation(LocationAccuracy accuracy, int maxAgeMs, LocationEventListener lstner);
	Location getLastLocation();
	void setLogger(Logger logger);
}
