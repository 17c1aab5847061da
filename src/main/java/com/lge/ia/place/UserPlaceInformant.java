/*
 * Queries the user's own place data: favorites by location or alias, frequently visited places,
 * visited places, activities and traits. Each method takes a listener and returns a boolean.
 */
package com.lge.ia.place;

import com.lge.ia.place.listener.ActivityResultListener;
import com.lge.ia.place.listener.PlaceResultListener;
import com.lge.ia.place.listener.TraitResultListener;

public interface UserPlaceInformant {
	/**
	 * The AndCount variants take an int count where the others take a radius.
	 */
	boolean searchFavoritePlaceByLocationAndCount(double latitude, double longitude,int count, PlaceResultListener resultListener);
	boolean searchFavoritePlaceByLocation(double latitude, double longitude, double radius, PlaceResultListener resultListener);
	/**
	 * The alias searches mirror the location ones: one takes an int count and the other a double
	 * radius, alongside the alias.
	 */
	boolean searchFavoritePlaceByAliasAndCount(String alias,int count, PlaceResultListener resultListener);
	boolean searchFavoritePlaceByAlias(String alias,double radius, PlaceResultListener resultListener);
	boolean searchFrequentlyVisitedPlaceByLocationAndCount(double latitude, double longitude,int count, PlaceResultListener resultListener);
	boolean searchFrequentlyVisitedPlaceByLocation(double latitude, double longitude,double radius, PlaceResultListener resultListener);

	boolean getAllFavoritePlace(PlaceResultListener resultListener);
	boolean getAllFrequentlyVisitedPlace(PlaceResultListener resultListener);
	/**
	 * getAllVisitedPlace and getAllActivities take an int max, while the favorite and frequently
	 * visited variants take no limit.
	 */
	boolean getAllVisitedPlace(int max, PlaceResultListener resultListener);
	
	boolean getAllActivities(int max, ActivityResultListener activityResultListener);
	boolean getAllTraits(TraitResultListener traitResultListener);
}
