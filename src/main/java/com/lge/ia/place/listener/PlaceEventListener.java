/*
 * Callbacks a place listener receives for entering, leaving, commuting, heading somewhere, transit
 * and changes to place lists; onEntered alone returns a value, a Place, given the registered
 * places and a float accuracy.
 */
package com.lge.ia.place.listener;

import com.lge.ia.place.type.Place;
import com.lge.ia.place.type.ResultStatus;

import java.util.List;

public interface PlaceEventListener {
    Place onEntered(List<Place> registeredPlaceList, float accuracy);
    void onLeaved(Place leavePlace, List<Place> fences);
    void onCommute(Place from, Place to);
    void onGoingTo(Place nextPlace);
    void onTransit();
    void onNewFrequentlyVisitedPlace(List<Place> places);
    void onAboutToLeave(Place aboutToLeavePlace);
    void onRegisteredFavoritePlace(Place place, ResultStatus resultStatus);
    void onDetectRoleChanged(List<Place> places);
}
