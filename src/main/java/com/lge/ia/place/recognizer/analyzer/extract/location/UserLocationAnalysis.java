/*
 * Base for turning a list of located points into named places such as home and work. A subclass's
 * analysisUserLocation fills addressList with geocoded addresses per group name and
 * clusterInfoList with clusters. decideLocation then matches a coordinate to the nearest named
 * cluster, while the getters and updateUserLocation read the chosen home or work address back.
 * Reverse geocoding uses the Android Geocoder and reports failure through the shared
 * convertToAddressError flag, which the caller must reset. Saving and role lookups go to the
 * UserLocationManaging given at construction.
 */
package com.lge.ia.place.recognizer.analyzer.extract.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.lge.ia.place.recognizer.PlaceAnalyzer;
import com.lge.ia.place.recognizer.analyzer.cluster.algorithm.Cluster;
import com.lge.ia.place.recognizer.analyzer.cluster.algorithm.ClusterUtils;
import com.lge.ia.place.recognizer.analyzer.cluster.algorithm.Clusterable;
import com.lge.ia.place.type.Place;
import com.lge.ia.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class UserLocationAnalysis {
    public static final String TAG = UserLocationAnalysis.class.getSimpleName();

    /**
     * Clustering parameters: clusters to build, named groups kept, and candidate entries examined
     * per group.
     */
    protected int NUM_OF_CLUSTER = 4;
    protected int MAX_CLUSTER_GROUP_COUNT = 2;
    protected int NUM_OF_CANDIDATE_LOCATION = 3;
    /**
     * Maps a group name such as "home" or "work" to its resolved addresses, in the order they were
     * added.
     */
    protected HashMap<String, ArrayList<AddressInformation>> addressList = null;
    protected HashMap<String, ArrayList<AddressInformation>> previousAddressList = null;
    protected Context androidContext = null;
    protected double workLatitude = 0, workLongitude = 0, homeLatitude = 0, homeLongitude = 0;
    protected ArrayList<Cluster> clusterInfoList = null;
    protected List<Clusterable> locationList = null;
    /**
     * Raised on any geocoding failure and never lowered here; the caller reads and resets it after
     * each conversion.
     */
    protected boolean convertToAddressError = false;

    public interface OnUserLocationAnalysisListener{
        void onSetUserLocation(PlaceAnalyzer.Role type, String location);
    }

    protected OnUserLocationAnalysisListener userLocationAnalysisListener;
    protected UserLocationManaging userLocationManaging;
    protected PlaceAnalyzer.Role saveRole;

    public UserLocationAnalysis( Context aContext, UserLocationManaging userLocationManaging)
    {
        androidContext = aContext;
        locationList = null;
        // The sizes are only initial-capacity hints; field initialisers have already run, so they
        // are 2 and 4 here.
        addressList = new HashMap<String, ArrayList<AddressInformation>>(MAX_CLUSTER_GROUP_COUNT);
        clusterInfoList = new ArrayList<Cluster>(NUM_OF_CLUSTER);
        this.userLocationManaging = userLocationManaging;
    }

    public abstract boolean analysisUserLocation(List<Clusterable> locationList);

    /**
     * Returns the name of the cluster nearest to the coordinate by plain Euclidean distance over
     * latitude and longitude. It returns null when there are no clusters, when the nearest is
     * named "other", or when it lies beyond that cluster's threshold. For example, with home at
     * distance 0.002 and threshold 0.001, and work at 0.005, home is nearest, but 0.002 exceeds
     * 0.001, so the result is null rather than work.
     */
    public String decideLocation(double aLatitude, double aLongitude)
    {
        /* get current position from out of function */
        double[] positon = new double[2];
        positon[0] = aLatitude;
        positon[1] = aLongitude;
        double minDistance = Double.MAX_VALUE;
        int nearestClusterIdx = -1;
        for(int idx = 0; idx < clusterInfoList.size(); idx++)
        {
            double distance = ClusterUtils.getEuclideanDistance(positon, clusterInfoList.get(idx).getLocation());

            if (distance < minDistance) {
                nearestClusterIdx = idx;
                minDistance = distance;
            }
        }
        if (nearestClusterIdx == -1 || clusterInfoList.get(nearestClusterIdx).getName().equals("other"))
        {
            return null;
        }

        if (clusterInfoList.get(nearestClusterIdx).getThreshold() < minDistance)
        {
            return null;
        }
        return clusterInfoList.get(nearestClusterIdx).getName();
    }

    /**
     * Reverse-geocodes the place's coordinates and returns an AddressInformation that always
     * carries them. The address text is set only on success; on an empty result or an IOException
     * it is left unset and convertToAddressError is raised instead.
     */
    protected AddressInformation convertLocationToAddress(PlaceWithAccuracy placeInfo) {
        List<Address> localAddr = null;
        Geocoder mCoder = new Geocoder(androidContext);
        String address = null;
        AddressInformation addressInformation = new AddressInformation();

        addressInformation.setLatitude(placeInfo.getPlace().getLatitude());
        addressInformation.setLongitude(placeInfo.getPlace().getLongitude());

        /* convert location(latitude, lontitude) to address and save user address */
        try {
            // Asks for up to two matches, but only the first address line of the first match is
            // used.
            localAddr = mCoder.getFromLocation(placeInfo.getPlace().getLatitude(),
                    placeInfo.getPlace().getLongitude(), 2);
            if (localAddr != null && !localAddr.isEmpty()) {
                address = localAddr.get(0).getAddressLine(0);
                addressInformation.setAddress(address);
            } else {
                // No address known for this location counts as a failed conversion.
                convertToAddressError = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (!convertToAddressError)
                convertToAddressError = true;
        }
        return addressInformation;
    }

    protected PlaceAnalyzer.Role saveUserAddress()
    {
        Log.d(TAG, "saveUserAddress  ");
        return userLocationManaging.saveUserAddress(addressList, clusterInfoList);
    }

    /**
     * When an address map is present, only its lists and the map itself are emptied; the point and
     * cluster lists are cleared only when the map is null.
     */
    protected void freeResources()
    {
        if (addressList != null) {
            Set<String> keyValues = addressList.keySet();
            Iterator<String> it = keyValues.iterator();
            String key = "";
            while (it.hasNext()) {
                key = it.next();
                while(addressList.get(key).size() > 0) {
                    addressList.get(key).remove(addressList.get(key).size()-1);
                }
            }
            addressList.clear();
        } else {
            if (locationList != null)
                locationList.clear();
            if (clusterInfoList != null)
                clusterInfoList.clear();
        }
    }


    public void setStatusListener(OnUserLocationAnalysisListener listener) {
        this.userLocationAnalysisListener = listener;
    }

    /**
     * Does nothing without a listener. A place flagged as both home and work fires both callbacks,
     * each as "latitude,longitude,address", with %f giving six decimals in the default locale.
     */
    protected void updateUserLocation(Place contextValue) {
        if( userLocationAnalysisListener == null)
            return;

        if (contextValue.isHome()) {
            AddressInformation home = getHomeUserAddress();
            if(home != null) {
                userLocationAnalysisListener.onSetUserLocation(PlaceAnalyzer.Role.HOME,
                        String.format("%f,%f,%s", home.getLatitude(), home.getLongitude(), home.getAddress()));
            }
        }

        if (contextValue.isWork()) {
            AddressInformation work = getWorkUserAddress();
            if(work != null) {
                userLocationAnalysisListener.onSetUserLocation(PlaceAnalyzer.Role.WORK,
                        String.format("%f,%f,%s", work.getLatitude(), work.getLongitude(), work.getAddress()));
            }
        }
    }

    /**
     * Returns the first of up to NUM_OF_CANDIDATE_LOCATION home entries whose address is not
     * "Unknown", falls back to entry 0, and returns null when no home entries exist. For entries
     * "Unknown", "A", "B" it returns the "A" entry; for three "Unknown" entries it returns the
     * first. Every examined entry needs a non-null address, or equals throws.
     */
    public AddressInformation getHomeUserAddress() {

        if (addressList.isEmpty()) {
            return null;
        }

        if (addressList.get("home") == null) {
            return null;
        }

        if (addressList.get("home").size() == 0) {
            return null;
        }

        AddressInformation address = addressList.get("home").get(0);

        for (int i = 0; i < NUM_OF_CANDIDATE_LOCATION && i < addressList.get("home").size(); i++) {
            if (!addressList.get("home").get(i).getAddress().equals("Unknown")) {
                Log.d(TAG, new StringBuilder("getHomeUserAddress : ").append(i).toString());
                address = addressList.get("home").get(i);
                break;
            }
        }
        return address;
    }

    /**
     * Same selection as for home, applied to the "work" group.
     */
    public AddressInformation getWorkUserAddress() {

        if (addressList.isEmpty()) {
            return null;
        }

        if (addressList.get("work") == null) {
            return null;
        }

        if (addressList.get("work").size() == 0) {
            return null;
        }

        AddressInformation address = addressList.get("work").get(0);

        for (int i = 0; i < NUM_OF_CANDIDATE_LOCATION && i < addressList.get("work").size(); i++) {
            if (!addressList.get("work").get(i).getAddress().equals("Unknown")) {
                Log.d(TAG, new StringBuilder("getWorkUserAddress : ").append(i).toString());
                address = addressList.get("work").get(i);
                break;
            }
        }
        return address;
    }

    public void saveLocation(PlaceAnalyzer.Role conditionValue, String location) {
        userLocationManaging.saveLocation(conditionValue, location);
    }

    public Place getLocation(PlaceAnalyzer.Role contextValue) {
        return userLocationManaging.getLocation(contextValue);
    }

}
