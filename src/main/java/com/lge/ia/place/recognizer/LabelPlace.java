/*
 * Contract for resolving a device location to a labeled Place.
 */
package com.lge.ia.place.recognizer;

import android.location.Location;

import com.lge.ia.place.type.Place;

public interface LabelPlace {
	public Place get(Location location);
}
