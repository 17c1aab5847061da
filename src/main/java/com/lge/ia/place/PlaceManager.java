/*
 * Place manager contract that extends PlaceRecognizer with start-up, delegation, reminders, a
 * blacklist and entered-place queries. ConnectionListener reports availability changes alongside
 * isAvailable.
 */
package com.lge.ia.place;

import com.lge.ia.place.reminder.ReminderDatabase;
import com.lge.ia.place.type.Place;
import com.lge.ia.place.type.ResultStatus;

import java.util.ArrayList;
import java.util.List;

public interface PlaceManager extends PlaceRecognizer {
	void start();
	/**
	 * Takes a PlaceRecognizer, which PlaceManager itself also extends, together with a
	 * PlaceManagerAssociation.
	 */
	void setDelegate(PlaceRecognizer recognizer, PlaceManagerAssociation association);
	void setConnectionListener(PlaceManager.ConnectionListener cnntLsnr);
	boolean isAvailable();
	ResultStatus addReminder(ReminderDatabase.ReminderInfo info);
	ResultStatus removeReminder(String memoId);
	ArrayList<ReminderDatabase.ReminderInfo> getAddedReminders();
	List<String> getAllPlaceCategories();
	void addBlackList(String wifiApBssid);
	boolean isBlackList(String wifiApBssid);
	boolean isStayingPlace(String placeLogId);
	PlaceManagerFacilities getFacilities();
	PlaceManagerAssociation getPlaceManagerAssociation();
	/**
	 * Returns the geofence-entered places, and getEnteredPlaceList below returns a separate list.
	 */
	ArrayList<Place> getGeofenceEnteredPlaceList();
	ArrayList<Place> getEnteredPlaceList();

	public interface ConnectionListener {
		public void onAvailable();
		public void onUnavailable();
	}
}
