/*
 * Callbacks that tell a listener when a place should be declared entered or left.
 */
package com.lge.ia.place.manager.relay;

import com.lge.ia.place.type.Place;

public interface DeclarePlaceEventListener {
	void onTime2DeclareEnteredPlace(Place place);
	void onTime2DeclareLeavedPlace(Place place);
}
