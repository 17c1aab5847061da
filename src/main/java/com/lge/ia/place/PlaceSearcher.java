/*
 * Place search contract: each method takes its criteria plus a listener and returns a boolean.
 * Location searches pair a latitude and longitude with a radius or a count.
 */
package com.lge.ia.place;

import com.lge.ia.place.listener.CategoryResultListener;
import com.lge.ia.place.listener.PlaceResultListener;

import java.util.List;

/**
 * Interface to search place infomation 
 * <ul>
 * <li>getPlaces, getAllCategories, searchPlaceByLocation, searchPlaceByLocationAndName , searchPlaceByLocationAndCategory</li> 
 * <li>searchPlaceByNameAndCount ,searchPlaceByNameAndCategory ,searchPlaceByCategoryAndLocationAndCount</li>
 * </ul>
 */
public interface PlaceSearcher {

	/**
	 * Looks up places by a list of ids.
	 */
	public boolean getPlaces(List<String> placeIds, PlaceResultListener resultListener);
	public boolean getAllCategories(CategoryResultListener categoryListener);
	/**
	 * The radius is a double here, while searchPlaceByCategoryAndLocationAndCount takes an int
	 * count instead.
	 */
	public boolean searchPlaceByLocation(double latitude, double longitude, double radius, PlaceResultListener resultListener);
	public boolean searchPlaceByLocationAndName(double latitude, double longitude, String placeName, double radius, PlaceResultListener resultListener);
	public boolean searchPlaceByLocationAndCategory(double latitude, double longitude, String category, double radius, PlaceResultListener resultListener);
	/**
	 * Takes a name and an int start, with no location.
	 */
	public boolean searchPlaceByNameAndCount(String placeName, int start, PlaceResultListener resultListener);
	/**
	 * Takes a name and a category only, with no location or radius.
	 */
	public boolean searchPlaceByNameAndCategory(String placeName, String category, PlaceResultListener resultListener);
	public boolean searchPlaceByCategoryAndLocationAndCount(double latitude, double longitude, String category, int count, PlaceResultListener resultListener);
}
