/*
 * Place recognition contract covering creating and looking up places, confirming or changing the
 * current place and place logs, editing roles, and access to PlaceSearcher and UserPlaceInformant.
 */
package com.lge.ia.place;

import com.lge.ia.place.listener.PlaceEventListener;
import com.lge.ia.place.listener.PlaceResultListener;
import com.lge.ia.place.log.Logger;
import com.lge.ia.place.type.Place;
import com.lge.ia.place.type.ResultStatus;

public interface PlaceRecognizer {
	void setEventListener(PlaceEventListener evtLstnr);
	ResultStatus registerFavoritePlace(Place favPlace);
	ResultStatus unregisterFavoritePlace(String placeId);
	/**
	 * createPlace also takes a PlaceResultListener, while modifyPlace returns only a ResultStatus.
	 */
	ResultStatus createPlace(Place plac, PlaceResultListener resultListener);
	ResultStatus modifyPlace(Place plac);
	/**
	 * Like getRoleInfo, this returns a boolean and takes a listener, whereas most methods here
	 * return ResultStatus.
	 */
	boolean getCurrentPlace(PlaceResultListener resultListener);
	ResultStatus confirmCurrentPlace(Place newPlace, boolean accept);
	ResultStatus changeCurrentPlace(Place curPlac, Place newPlac);
	ResultStatus confirmPlaceLog(String placeLogId, boolean confirm);
	ResultStatus changePlaceLog(String placeLogId, Place newPlac);
	boolean getRoleInfo(String placeLogId, PlaceResultListener resultListener);
	ResultStatus modifyRoleInfo(Place place, String role);
	ResultStatus addRole(Place place, String role);
	ResultStatus removeRole(Place place, String role);
	ResultStatus declareEnteredPlace(Place place);
	PlaceSearcher getPlaceSearcher();
	UserPlaceInformant getUserPlaceInformant();
	void close();
	void setConfigPreNotifyMinuteOnCommute(int minuteOn);
	void setLogger(Logger logger);
}
