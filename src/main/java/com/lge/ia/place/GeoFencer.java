/*
 * Geofence contract: register returns a String, while unregister and every listener callback
 * identify a fence by a requestId string. The callbacks also carry the place id and a Location.
 */
package com.lge.ia.place;

import android.location.Location;

import com.lge.ia.place.type.Place;

import java.util.List;

public interface GeoFencer {
	public interface GeoFencerEventListener {
		public void onRegistered(String requestId, String placeId, Location loc, boolean result);
		public void onEntered(String requestId, String placeId, Location loc);
		public void onLeaved(String requestId, String placeId, Location loc);
	}

	String register(GeoFencerEventListener listener, String placeId, Location loc, float radiusMeter);
	boolean unregister(String requestId);
	void clear();
	List<Place> getGeoFenceList();
	int getMaxGeofences();
}
