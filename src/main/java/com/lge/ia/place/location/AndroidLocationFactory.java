/*
 * Builds the Android location components around one shared fused LocationClient and reports that
 * client's connection state to a PlaceManager.ConnectionListener. The factory is its own
 * connection and failure callback: connect stores the listener and starts connecting, after which
 * onConnected, onDisconnected and onConnectionFailed become onAvailable or onUnavailable. The
 * geofencer, provider and tracker it creates all use the same client, so they work only while it
 * is connected, and close disconnects it for all of them.
 */
package com.lge.ia.place.location;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.lge.ia.place.GeoFencer;
import com.lge.ia.place.LocationProvider;
import com.lge.ia.place.LocationTracker;
import com.lge.ia.place.PlaceManager;
import com.lge.ia.place.factory.LocationAbstractFactory;
import com.lge.ia.place.geofence.AndroidGeoFencer;
import com.lge.ia.util.Log;

public class AndroidLocationFactory implements LocationAbstractFactory,
                                            GooglePlayServicesClient.ConnectionCallbacks,
                                            GooglePlayServicesClient.OnConnectionFailedListener {

    private static final String TAG = AndroidLocationFactory.class.getSimpleName();

    private PlaceManager.ConnectionListener connectionListener;
    private LocationClient locationClient;
    private Context context;

    public AndroidLocationFactory(Context context){
        this.locationClient = new LocationClient(context, this, this);
        this.context = context;
    }

    /**
     * The listener is stored before connecting because every connection callback below calls it.
     */
    @Override
    public void connect(PlaceManager.ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;

        locationClient.connect();
    }

    @Override
    public GeoFencer createGeoFencer() {
        return new AndroidGeoFencer(context, locationClient);
    }

    /**
     * Each call creates a new provider with its own looper thread.
     */
    @Override
    public LocationProvider createLocationProvider() {
        return new AndroidFusedLocationProvider(locationClient);
    }

    /**
     * Each call registers another broadcast receiver, which the tracker's clear unregisters.
     */
    @Override
    public LocationTracker createLocationTracker() {
        return new AndroidFusedLocationTracker(locationClient, context);
    }

    /**
     * The result is checked anyway: a successful result reports onAvailable, any other
     * onUnavailable.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.d(TAG, "onConnectionFailed - " +  result.toString());
        if(!result.isSuccess()){
            Log.d(TAG, "LocationClient connection failed! - " +  result.getErrorCode());
            connectionListener.onUnavailable();
        }else{
            Log.d(TAG, "LocationClient connection successed!");
            connectionListener.onAvailable();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected");
        connectionListener.onAvailable();
    }

    @Override
    public void onDisconnected() {
        Log.d(TAG, "onDisconnected");
        connectionListener.onUnavailable();
    }

    @Override
    public void setOnReconnectedLocationServiceListener(
            LocationAbstractFactory.OnReconnectedLocationServiceListener listener) {
        // do nothing!
    }

    @Override
    public boolean isAvailable() {
        if(locationClient != null && locationClient.isConnected()){
            return true;
        }else {
            return false;
        }
    }

    /**
     * Disconnects only a client that is connected or connecting, then drops it, so isAvailable is
     * false afterwards. Providers and trackers made earlier keep the disconnected client and
     * refuse requests as not connected; ones made later get a null client and refuse them too.
     */
    @Override
    public void close() {

        if (locationClient != null && (locationClient.isConnected() || locationClient.isConnecting())) {
            locationClient.disconnect();
        }
        locationClient = null;
    }

}
