/*
 * Location tracking contract keyed by listener: register takes an accuracy, a listener and an
 * interval in milliseconds, and unregister takes that same listener.
 */
package com.lge.ia.place;

import android.location.Location;

import com.lge.ia.place.type.LocationAccuracy;

import java.util.concurrent.ExecutorService;

public interface LocationTracker {
	public interface OnUpdatedLocationListener {
		public void onUpdatedLocation(Location loc); 
	}

	/**
	 * Returns a boxed Boolean rather than a primitive boolean.
	 */
	Boolean register(LocationAccuracy accuracy, LocationTracker.OnUpdatedLocationListener listener, int intervalMs);
	void unregister(LocationTracker.OnUpdatedLocationListener listener);
	void setThread(ExecutorService threadExecutor);
	void clear();
}
