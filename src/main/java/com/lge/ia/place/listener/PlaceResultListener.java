/*
 * Callback receiving an ArrayList of Place results with the ResultStatus of the request.
 */
package com.lge.ia.place.listener;

import com.lge.ia.place.type.Place;
import com.lge.ia.place.type.ResultStatus;

import java.util.ArrayList;

public interface PlaceResultListener {
    void onResultPlaces(ArrayList<Place> places, ResultStatus resultStatus);
}
