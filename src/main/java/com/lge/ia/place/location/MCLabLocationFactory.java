/*
 * Creates and owns the connection to a LocationAgent and hands it to the geofencer, location
 * provider and tracker it builds. The agent sits in a static volatile field shared by all
 * instances and by the static callMethod and callLocationMethod helpers. Components such as
 * MCLocationProvider use those helpers to retry an agent call once after reconnecting. connect
 * starts the agent and reports availability 3000 ms later. When the binding drops, a new agent is
 * created and connected after 500 ms, then pushed to the components after a further 3000 ms. close
 * disconnects, clears the agent and reports unavailability from the executor.
 */
package com.lge.ia.place.location;

import android.content.Context;
import android.location.Location;

import com.lge.alto.agent.LocationAgent;
import com.lge.alto.agent.LocationAgentBindListener;
import com.lge.ia.place.GeoFencer;
import com.lge.ia.place.LocationProvider;
import com.lge.ia.place.LocationTracker;
import com.lge.ia.place.PlaceManager;
import com.lge.ia.place.factory.LocationAbstractFactory;
import com.lge.ia.place.factory.ScheduledExecutorFactory;
import com.lge.ia.place.geofence.MCGeoFencer;
import com.lge.ia.util.Log;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MCLabLocationFactory implements LocationAbstractFactory {
    /**
     * An agent call whose int result of 0 callMethod treats as a lost connection.
     */
    public interface Method {
        public int call();
    }

    /**
     * An agent call whose null result callLocationMethod treats as a lost connection.
     */
    public interface LocationMethod {
        public Location call();
    }

    private final static String TAG = MCLabLocationFactory.class.getSimpleName();
    /**
     * Built lazily, once each, by the create methods. notifyReconnected updates only those already
     * created.
     */
    private MCGeoFencer geofencer;
    private MCLocationProvider locationProvider;
    private MCLocationTracker locationTracker;
    private ScheduledExecutorService executorService;
    private Context context;

    private static volatile LocationAgent locationAgent;
    private PlaceManager.ConnectionListener connectionListener;

    // ALTO reCreate를 위한 listener
    private OnReconnectedLocationServiceListener listener;

    public MCLabLocationFactory(Context c) {
        Log.d(TAG, "MCLabLocationFactory is used");

        context = c;
        executorService = ScheduledExecutorFactory.get();

        // Create locationAgent
        createLocationAgent();
    }

    /**
     * Each call replaces the shared agent, so components created earlier keep the old agent until
     * notifyReconnected hands them the new one.
     */
    private void createLocationAgent() {
        // Create locationAgent
        locationAgent = new LocationAgent(context,
                new LocationAgentBindListener() {
                    @Override
                    public void onBindDisconnected() {
                        Log.d(TAG, "onBindDisconnected");
                        // The reconnect runs 500 ms later on the executor. Recreating the agent
                        // also registers a fresh bind listener, so a later disconnect is handled
                        // again.
                        executorService.schedule(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "Reconnect LocationAgent");
                                createLocationAgent();
                                locationAgent.connectToAgent();
                                notifyReconnected();
                            }
                        }, 500, TimeUnit.MILLISECONDS);
                    }
                });
    }

    private void notifyReconnected() {

        // Waits 3000 ms, the same delay used in connect, before using the new agent. The reconnect
        // listener, when set, is told afterwards.
        executorService.schedule( new Runnable() {

            @Override
            public void run() {
                // Hand the new agent to the components created so far
                if (geofencer != null) geofencer.setLocationAgent(locationAgent);
                if (locationProvider != null) locationProvider.setLocationAgent(locationAgent);
                if (locationTracker != null) locationTracker.setLocationAgent(locationAgent);
                locationAgent.setPowerRequirement(3);

                if (listener != null) {
                    listener.onReconnectedLocationService();
                }
            }
        }, 3000, TimeUnit.MILLISECONDS);
    }

    /**
     * Blocks the calling thread. On a 0 result it reconnects, sleeps 5000 ms and calls once more,
     * returning false only if that second call also returns 0. Any nonzero first result returns
     * true at once with no retry.
     */
    public static boolean callMethod(Method method) {
        if (method.call() == 0) {
            Log.d(TAG, "ALTO Disconnected");

            locationAgent.connectToAgent();

            // An interrupt only cuts the wait short; the retry still happens and the interrupt
            // status is kept for the caller.
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            if (method.call() == 0) {
                Log.d(TAG, "ALTO Disconnected at all");
                return false;

            } else {
                return true;

            }
        } else {
            return true;
        }
    }

    /**
     * Same single retry for location calls: a null result triggers a reconnect and a 5 second
     * sleep. The second result is returned even if it is null.
     */
    public static Location callLocationMethod(LocationMethod method) {
        Location result;

        result = method.call();
        if (result == null) {
            Log.d(TAG, "getCurrentLocation returns null.... retry ALTO connection");

            locationAgent.connectToAgent();

            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            result = method.call();

        }

        return result;
    }

    @Override
    public void connect(final PlaceManager.ConnectionListener connectionListener) {
        // Kept so close can report onUnavailable to the same listener.
        this.connectionListener = connectionListener;

        locationAgent.connectToAgent();

        // onAvailable is not tied to a bind confirmation; it fires 3000 ms after connectToAgent is
        // called.
        executorService.schedule(new Runnable() {
            @Override
            public void run() {
                locationAgent.setPowerRequirement(3);

                connectionListener.onAvailable();
            }
        }, 3000, TimeUnit.MILLISECONDS);
    }

    @Override
    synchronized public GeoFencer createGeoFencer() {
        if(geofencer == null) {
            geofencer = new MCGeoFencer(context, locationAgent);
        }
        return geofencer;
    }

    @Override
    synchronized public LocationProvider createLocationProvider() {
        if(locationProvider == null) {
            locationProvider = new MCLocationProvider(context, locationAgent);
        }
        return locationProvider;
    }

    @Override
    synchronized public LocationTracker createLocationTracker() {
        if(locationTracker == null) {
            locationTracker = new MCLocationTracker(context, locationAgent);
        }
        return locationTracker;
    }

    @Override
    public boolean isAvailable() {
        // Available means only that an agent object exists; close clears it.
        if(locationAgent != null) {
            return true;
        }

        return false;
    }

    @Override
    public void close() {
        if(locationAgent != null) {
            locationAgent.disconnectToAgent();
        }
        locationAgent = null;

        // Notify onUnavailable on another thread
        ScheduledExecutorFactory.get().execute(new Runnable() {
            @Override
            public void run() {
                connectionListener.onUnavailable();
            }
        });
    }

    @Override
    public void setOnReconnectedLocationServiceListener(OnReconnectedLocationServiceListener listener) {
        this.listener = listener;
    }
}
