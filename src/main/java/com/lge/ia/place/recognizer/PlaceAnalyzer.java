/*
 * Contract for feeding places with their accuracy into an analysis and asking which place holds
 * the home or work role.
 */
package com.lge.ia.place.recognizer;

import com.lge.ia.place.type.LocationAccuracy;
import com.lge.ia.place.type.Place;

public interface PlaceAnalyzer {

	public interface AnalyzedEventListener {
		void onUpdated();
	}

	enum Role {
		HOME, WORK, 
	}
	
	public abstract void addPlace(Place place, LocationAccuracy accuracy);
	public abstract Place getRole(Role role);
}
