/*
 * Declares a mapping from one place's id to another, resolved through a PlaceDatabase.
 */
package com.lge.ia.place.recognizer.db;

import com.lge.ia.place.type.Place;

public interface PlaceMapper {

    void setPlaceDatabase(PlaceDatabase db);
    boolean map(Place fromPlace, Place toPlace);
    boolean remove(Place place);
    Place get(String uniqueId);
    void close();

}
