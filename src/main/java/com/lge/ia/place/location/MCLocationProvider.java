/*
 * Supplies the device location to callers through a listener and remembers the latest fix.
 * requestLocation queues a task on the shared executor that reads the agent through
 * MCLabLocationFactory.callLocationMethod, so a failed read is retried once after reconnecting.
 * setLocationAgent lets the factory swap in a new agent after a reconnect. When location mode is
 * off or the read returns null, the last known location is returned instead.
 */
package com.lge.ia.place.location;

import android.content.Context;
import android.location.Location;
import android.provider.Settings;

import com.lge.alto.agent.LocationAgent;
import com.lge.ia.place.LocationProvider;
import com.lge.ia.place.factory.ScheduledExecutorFactory;
import com.lge.ia.place.log.Logger;
import com.lge.ia.place.manager.SettingsDetector;
import com.lge.ia.place.type.LocationAccuracy;
import com.lge.ia.util.Log;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MCLocationProvider implements LocationProvider {
    protected static final String TAG = MCLocationProvider.class.getSimpleName();
    private LocationAgent locationAgent = null;
    private Logger logger;
    private ScheduledExecutorService es;
    private volatile Location lastLocation;
    private Context context;

    public MCLocationProvider(Context context, LocationAgent locationAgent) {
        es = ScheduledExecutorFactory.get();
        // Starts as a Location with no fix and is replaced only by non-null reads, so listeners
        // always receive a Location object.
        lastLocation = new Location("unknown");

        this.context = context;
        this.locationAgent = locationAgent;
    }

    public void setLocationAgent(LocationAgent locationAgent) {
        this.locationAgent = locationAgent;
    }

    @Override
    synchronized public boolean requestLocation(LocationAccuracy accuracy, int deadlineMsec, final LocationEventListener listener) {
        Log.d(TAG, "requestLocation - " + accuracy.name() + " : " + deadlineMsec);

        if(locationAgent == null) {
            Log.w(TAG,"locationAgent is null");
            return false;
        }

        es.schedule(new Runnable() {
            @Override
            public void run() {
                listener.onLocation(getCurrentLocation());
            }
        }, deadlineMsec, TimeUnit.MILLISECONDS);

        return true;
    }

    private Location getCurrentLocation() {
        Location location = null;
        // With location mode off, the agent is not queried at all and the cached location is used.
        if (SettingsDetector.getCurrentLocationMode(context) != Settings.Secure.LOCATION_MODE_OFF) {
            location = MCLabLocationFactory.callLocationMethod(new MCLabLocationFactory.LocationMethod() {
                @Override
                public Location call() {
                    return locationAgent.getCurrentLocation();
                }
            });
        }

        if (location != null) {
            Log.d(TAG, "getCurrentLocation - " + location.getLatitude() + " : " + location.getLongitude());
            if (logger != null) {
                logger.log("PROVIDER_UPDATE", location.toString());
            }
            // Only successful reads update the cached location.
            lastLocation = location;
        } else {

            Log.w(TAG, "getCurrentLocation is null");
            if (lastLocation != null) {
                Log.d(TAG, "getCurrentLocation(LAST) - " + lastLocation.getLatitude() + " : " + lastLocation.getLongitude());
            } else {
                Log.d(TAG, "getCurrentLocation(FAIL)");
            }

            location = lastLocation;
        }

        return location;
    }

    @Override
    public void setLogger(Logger logger) {
        // Optional; location updates are logged only after a logger is set.
        this.logger = logger;
    }

    @Override
    public Location getLastLocation() {
        return lastLocation;
    }
}
