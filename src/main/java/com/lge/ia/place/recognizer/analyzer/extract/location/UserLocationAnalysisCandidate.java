/*
 * Runs the analysis in candidate mode. It clusters the given points with k-means, takes the
 * candidate locations for each named group, and geocodes them until one address resolves for that
 * group. The resolved address and its coordinates become the group's home or work result, and the
 * clusters are copied into clusterInfoList for decideLocation. The run fails as soon as a group
 * yields no resolvable candidate.
 */
package com.lge.ia.place.recognizer.analyzer.extract.location;

import android.content.Context;

import com.lge.ia.place.recognizer.PlaceAnalyzer;
import com.lge.ia.place.recognizer.analyzer.cluster.KMeansClusterProcessor;
import com.lge.ia.place.recognizer.analyzer.cluster.algorithm.Cluster;
import com.lge.ia.place.recognizer.analyzer.cluster.algorithm.Clusterable;
import com.lge.ia.place.recognizer.analyzer.cluster.algorithm.KClusterer;
import com.lge.ia.place.recognizer.analyzer.cluster.algorithm.KMeansClusterer;
import com.lge.ia.place.type.Address;
import com.lge.ia.place.type.Place;
import com.lge.ia.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UserLocationAnalysisCandidate extends UserLocationAnalysis {

	public static String TAG = UserLocationAnalysisCandidate.class.getSimpleName();
		
	public UserLocationAnalysisCandidate(Context aContext, UserLocationManaging userLocationManaging) {
		super(aContext, userLocationManaging);
		// Tells the manager to work in candidate mode before any analysis runs.
		userLocationManaging.setUserAddressMode(UserLocationManaging.USER_SAVE_ADDRESS_MODE_CANDIDATE);
	}

	@Override
	public boolean analysisUserLocation(List<Clusterable> locationList) {
		/* keep the given locations */
		this.locationList = locationList;

		/* cluster analysis of locations using kmeans clustering algorithm */
		KClusterer clusterer = new KMeansClusterer();
		Cluster[] clusters = clusterer.cluster(this.locationList, NUM_OF_CLUSTER);
		/* analysis location of cluster */
		KMeansClusterProcessor processor = new KMeansClusterProcessor();
		int candidateSize = processor.analysisClusters(clusters, MAX_CLUSTER_GROUP_COUNT, NUM_OF_CANDIDATE_LOCATION);
		// Clears the address lists left from the previous run; because addressList exists, the
		// newly stored point list is not cleared.
		this.freeResources();
		
		Log.d(TAG, "Analysis location(GetAddressList) E");
		ArrayList<AddressInformation> addressValueList = null;
		String groupName = null;
		/* get cluster analysis from kmeanscluster and get address from cluster location */
		homeLatitude = -1;
		homeLongitude = -1;
		workLatitude = -1;
		workLongitude = -1;
		for (int idx = 0; idx < candidateSize; idx++) {
			ArrayList<PlaceWithAccuracy> candidateLocationList = processor.getCandidateLocationList(idx);
			groupName = processor.getLocationName(idx);
			if (groupName == null) {
				continue;
			} 
			addressValueList = addressList.get(groupName);
			if (addressList.get(groupName) == null)
			{
				addressValueList = new ArrayList<AddressInformation>();
				Log.d(TAG, new StringBuilder("analysisUserLocation addressList  is  null ").append(groupName).toString());
			} else {
				addressList.get(groupName).clear();
				Log.d(TAG, new StringBuilder("analysisUserLocation addressList  is not null ").append(groupName).toString());
			}
			
			// Candidates are tried in order and only the first that resolves is kept, so each
			// group ends with zero or one address.
			for (int addressIdx = 0; addressIdx < candidateLocationList.size(); addressIdx++) {
				AddressInformation address = convertLocationToAddress(candidateLocationList.get(addressIdx));
				// The shared flag marks this conversion as failed; resetting it stops one failure
				// from spilling onto the next candidate.
				if (convertToAddressError) {
					address.setAddress("Unknown");
					convertToAddressError = false;
				}
				if (address == null) {
					continue;
				}
				if (!address.getAddress().equals("Unknown")) {
					addressValueList.add(address);
					Log.d(TAG, new StringBuilder("index = ").append(addressIdx).append(" address = ").append(address.getAddress()).toString());
					break;
				}
			}
			/* set address information to addressList */
			addressList.put(groupName, addressValueList);
			int inx = 0;
			
			// The list holds at most one resolved entry, so this loop copies its coordinates into
			// the home or work fields and stops.
			for (inx = 0; inx < addressValueList.size(); inx++) {
				
				if(groupName.equalsIgnoreCase("home"))
				{
					// Coordinates come from the kept address, that is from the candidate it was resolved for.
					homeLatitude = addressValueList.get(inx).getLatitude();
					homeLongitude= addressValueList.get(inx).getLongitude();
				}
				else if(groupName.equalsIgnoreCase("work"))
				{
					workLatitude = addressValueList.get(inx).getLatitude();
					workLongitude= addressValueList.get(inx).getLongitude();
				}
				if (!addressValueList.get(inx).getAddress().equals("Unknown"))
				{
					Log.d(TAG, new StringBuilder("GPS info : ").append(inx).append(" ").append(groupName).toString());
					break;
				}	
			}
			// Reached only when nothing resolved. For example, three home candidates that all fail
			// geocoding leave an empty list, inx 0 equals size 0, and the whole analysis returns
			// false with the address lists emptied.
			if (inx == addressValueList.size()) {
				this.freeResources();
				return false;
			}
		}		
		Log.d(TAG, new StringBuilder("ArrayList =").append(addressList.toString()).toString());
		previousAddressList = addressList;
		Log.d(TAG, "Analysis location(GetAddressList) X");
		
		/* collect cluster information into clusterInfoList */
		this.clusterInfoList.clear(); 
		processor.getClusterInfo(clusters, clusterInfoList);
		processor.freeResources();
		Log.d(TAG, "Analysis location X");
		return true;
	}

	/**
	 * Builds a Place from the stored coordinates and the first address of the role's group; roles
	 * other than HOME and WORK get an empty Place.
	 */
	@Override
	public Place getLocation(PlaceAnalyzer.Role contextValue) {
		Place place = new Place();		
		
		if(contextValue == PlaceAnalyzer.Role.HOME)
		{
			place.setLatitude(homeLatitude);
			place.setLongitude(homeLongitude);
			Address address;
			if(addressList.get("home") != null && addressList.get("home").size() != 0)
				address = new Address(addressList.get("home").get(0).getAddress());  // now 0 is only considered
			else
				address = new Address();
			place.setAddress(address);
		}
		else if (contextValue == PlaceAnalyzer.Role.WORK)
		{
			place.setLatitude(workLatitude);
			place.setLongitude(workLongitude);
			Address address;
			if(addressList.get("work") != null && addressList.get("work").size() != 0)
				address = new Address(addressList.get("work").get(0).getAddress()); // now 0 is only considered
			else
				address = new Address();
			place.setAddress(address);
		}
		return place;
	}

	
	
}
