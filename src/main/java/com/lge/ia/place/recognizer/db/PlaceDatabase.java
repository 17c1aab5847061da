/*
 * Declares a store of Place objects keyed by a unique id. It supports add, remove, update and
 * lookup, listing everything, searches by name, category and distance from a point, and a close
 * step. An implementation can call a registered listener when its contents change.
 */
package com.lge.ia.place.recognizer.db;

import com.lge.ia.place.type.Place;

import java.util.ArrayList;

public interface PlaceDatabase {

    interface OnDirtyListener {
        void onDirty();
    }

    void setOnDirtyListener(OnDirtyListener listener);

    boolean addPlace(Place place);

    boolean removePlace(String uniqueId);

    boolean updatePlace(Place place);

    Place getPlace(String uniqueId);

    ArrayList<Place> getAll();

    ArrayList<Place> searchByName(final String name,final int maxCount);

    ArrayList<Place> searchByNameAndCategory(final String name,final String category,final int maxCount);

    ArrayList<Place> searchByNameAndLocation(final String name,final double latitude, final double longitude,final int maxCount);

    ArrayList<Place> searchByLocation(final double latitude, final double longitude);

    ArrayList<Place> searchByLocation(final double latitude, final double longitude, final int maxCount);

    void close();

}
