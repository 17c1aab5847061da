/*
 * Callback contract with two no-argument notifications, one named for a geofence exit and one for
 * a broken geofence.
 */
package com.lge.ia.place.geofence;

public interface GeoFenceBrokenEvent {
	public void notifyGeoFenceOut();
	public void notifyGeoFenceBroken();
}
