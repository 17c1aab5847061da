/*
 * Defines the storage side used by the analysis: it loads points, saves chosen addresses and
 * roles, and switches between condition and candidate address-saving modes.
 */
package com.lge.ia.place.recognizer.analyzer.extract.location;

import com.lge.ia.place.recognizer.PlaceAnalyzer;
import com.lge.ia.place.recognizer.analyzer.cluster.algorithm.Cluster;
import com.lge.ia.place.recognizer.analyzer.cluster.algorithm.Clusterable;
import com.lge.ia.place.type.Place;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public interface UserLocationManaging {
	/**
	 * Values for setUserAddressMode; the candidate analysis selects
	 * USER_SAVE_ADDRESS_MODE_CANDIDATE.
	 */
	public static final int USER_SAVE_ADDRESS_MODE_CONDITION = 0;
	public static final int USER_SAVE_ADDRESS_MODE_CANDIDATE = 1;
	List<Clusterable> loadUserLocation();
    /**
     * Turns stored places into clusterable points for analysis.
     */
    List<Clusterable> loadUserLocation(List<PlaceWithAccuracy> placeList);
	int countUserLocation();
	PlaceAnalyzer.Role saveUserAddress(HashMap<String, ArrayList<AddressInformation>> addressList, ArrayList<Cluster> clusterInfo);
	void setUserAddressMode(int mode);

    boolean completeAnalysisUserLocation();

	void saveLocation(PlaceAnalyzer.Role conditionValue, String location);

	Place getLocation(PlaceAnalyzer.Role contextValue);

}
