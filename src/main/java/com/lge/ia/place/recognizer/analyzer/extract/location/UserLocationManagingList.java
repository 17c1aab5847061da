/*
 * Keeps an in-memory list of weekday location points built from places. The other manager calls
 * store nothing: address saving, the no-argument load and location lookups return null, and the
 * completion check returns false.
 */
package com.lge.ia.place.recognizer.analyzer.extract.location;

import android.content.Context;

import com.lge.ia.place.recognizer.PlaceAnalyzer;
import com.lge.ia.place.recognizer.analyzer.cluster.algorithm.Cluster;
import com.lge.ia.place.recognizer.analyzer.cluster.algorithm.Clusterable;
import com.lge.ia.place.recognizer.analyzer.cluster.algorithm.Point;
import com.lge.ia.place.type.Place;
import com.lge.ia.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class UserLocationManagingList implements UserLocationManaging {

	private String TAG = UserLocationManagingList.class.getSimpleName(); 
	private int CANDIDATE_LOCATION_DISTANCE_THRESHOLD = 100;
	private int CANDIDATE_LOCATION_VISIT_COUNT_THRESHOLD = 3;
	private long ONE_HOUR_IN_MILLIS = 3600000;
	private long TWO_HOURS_IN_MILLIS = ONE_HOUR_IN_MILLIS * 2;
	private List<Clusterable> locationList = null;
	private GregorianCalendar mCalendar = null;
	private int userAddressSaveMode = -1;

	public UserLocationManagingList(Context androidContext)
	{
		locationList = new ArrayList<Clusterable>();
		mCalendar = new GregorianCalendar();
		userAddressSaveMode = -1;
	}

	@Override
	public List<Clusterable> loadUserLocation(List<PlaceWithAccuracy> placeList)
	{
		// One list is reused across calls, so a list returned earlier is cleared and refilled by
		// the next load.
		if (locationList == null) {
			locationList = new ArrayList<Clusterable>();
		}
		locationList.clear();
		
		for (PlaceWithAccuracy item : placeList) {
			// The weekday comes from each place's last visit time, read in the calendar's default
			// time zone.
			mCalendar.setTimeInMillis(item.getPlace().getLastVisited());
			
			/* weekend visits are skipped */
			int dayOfWeek = mCalendar.get(Calendar.DAY_OF_WEEK);
			if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
				continue;
			}
			
			// Latitude becomes x and longitude y, the time is the Place's own last visit rather
			// than the wrapper's lastVisited, accuracy comes from the wrapper, and activity stays
			// 0.
			Point newLocation = new Point(item.getPlace().getLatitude(), item.getPlace().getLongitude(), 
					item.getPlace().getLastVisited(), item.getLocationAccuracy());
			locationList.add(newLocation);
			Log.d(TAG, new StringBuilder("loadUserPosition: ").append(newLocation.toString()).toString());
		}
		return locationList;
	}

	/**
	 * Counts only the weekday points kept by the last load.
	 */
	@Override
	public int countUserLocation() {
		if (locationList == null)
			return 0;
		return locationList.size();
	}

	/**
	 * Returns null whatever the input, storing nothing.
	 */
	@Override
	public PlaceAnalyzer.Role saveUserAddress(HashMap<String, ArrayList<AddressInformation>> addressList, ArrayList<Cluster> clusterInfo) {
		return null;
	}

	@Override
	public void setUserAddressMode(int mode) {
		userAddressSaveMode = mode;
	}

	/**
	 * The no-argument load returns null rather than the kept list.
	 */
	@Override
	public List<Clusterable> loadUserLocation() {
		return null;
	}

	@Override
	public boolean completeAnalysisUserLocation() {
		return false;
	}

	@Override
	public void saveLocation(PlaceAnalyzer.Role conditionValue, String location) {

	}

	/**
	 * Returns null for every role.
	 */
	@Override
	public Place getLocation(PlaceAnalyzer.Role contextValue){
		return null;
	}
}
