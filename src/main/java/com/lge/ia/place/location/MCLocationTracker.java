/*
 * Polls a LocationAgent on a shared scheduled executor and hands each non-null fix to every
 * registered listener. The first register starts a fixed-delay schedule that calls read.
 * Unregistering the last listener, or calling clear, cancels that schedule, so the next register
 * starts a new one. Listeners run on the executor given to setThread when one is set, and
 * otherwise on the thread that runs the scheduled read.
 */
package com.lge.ia.place.location;

import android.content.Context;
import android.location.Location;

import com.lge.alto.agent.LocationAgent;
import com.lge.ia.place.LocationTracker;
import com.lge.ia.place.factory.ScheduledExecutorFactory;
import com.lge.ia.place.type.LocationAccuracy;
import com.lge.ia.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Reads the agent's current location every intervalMs while at least one listener is registered.
 */
public class MCLocationTracker implements LocationTracker {

    private static final String TAG = MCLocationTracker.class.getSimpleName();

    /**
     * Replaced by setLocationAgent and set to null by clear; register refuses while it is null.
     */
    private LocationAgent locationAgent;
    private ExecutorService thread;
    private ScheduledExecutorService es = ScheduledExecutorFactory.get();
    /**
     * The running schedule, or null when none; register schedules only while this is null, and
     * stop resets it.
     */
    private ScheduledFuture<?> reading;

    private Set<OnUpdatedLocationListener> listenerSet = new HashSet<OnUpdatedLocationListener>();

    public MCLocationTracker(Context context, LocationAgent locationAgent) {
        this.locationAgent = locationAgent;
    }

    public void setLocationAgent(LocationAgent locationAgent) {
        this.locationAgent = locationAgent;
    }

    private void read() {
        // Read into a local once, so the check and the call below see the same agent even if clear
        // nulls the field meanwhile.
        final LocationAgent agent = locationAgent;
        if (agent == null) {
            Log.w(TAG, "locationAgent is null");
            return;
        }

        final Location loc = MCLabLocationFactory.callLocationMethod(new MCLabLocationFactory.LocationMethod() {
            @Override
            public Location call() {
                return agent.getCurrentLocation();
            }
        });

        // A missing fix skips only this round; the schedule keeps running.
        if (loc == null) {
            Log.w(TAG, "getCurrentLocation is null");
            return;
        }

        // With an executor set, each fix becomes its own task, so read returns without waiting for
        // the listeners.
        if (thread == null) {
            notifyListeners(loc);
        } else {
            thread.execute(new Runnable() {
                @Override
                public void run() {
                    notifyListeners(loc);
                }
            });
        }
    }

    private void notifyListeners(Location loc) {
        // A copy, so a listener may unregister while being called
        List<OnUpdatedLocationListener> listeners;
        synchronized (listenerSet) {
            listeners = new ArrayList<OnUpdatedLocationListener>(listenerSet);
        }
        // No lock is held while listeners run, so a callback may also call register or unregister
        // on this tracker.
        for (OnUpdatedLocationListener listener : listeners) {
            listener.onUpdatedLocation(loc);
        }
    }

    /**
     * Adds the listener and starts polling if nothing polls yet: the first read runs at once, and
     * each later one runs intervalMs after the previous read ends. While a schedule runs, the
     * intervalMs of later calls has no effect. Adding a listener already in the set changes
     * nothing, so one unregister removes it.
     */
    @Override
    public synchronized Boolean register(LocationAccuracy accuracy, OnUpdatedLocationListener listener, int intervalMs) {
        if (locationAgent == null) {
            Log.w(TAG, "locationAgent is null");
            return false;
        }

        Log.d(TAG, "register");
        synchronized (listenerSet) {
            listenerSet.add(listener);
        }

        if (reading == null) {
            reading = es.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    read();
                }
            }, 0, intervalMs, TimeUnit.MILLISECONDS);
        }
        return true;
    }

    /**
     * Removing a listener that was never added still stops polling when the set is empty. The
     * check and stop both run under this tracker's monitor, so a register cannot slip in between
     * them.
     */
    @Override
    public synchronized void unregister(OnUpdatedLocationListener listener) {
        synchronized (listenerSet) {
            listenerSet.remove(listener);
            if (!listenerSet.isEmpty()) {
                return;
            }
        }

        stop();
    }

    private void stop() {
        if (reading != null) {
            // Passing false lets a read already under way finish, but it then finds the listener
            // set empty.
            reading.cancel(false);
            reading = null;
        }
    }

    @Override
    public void setThread(ExecutorService thread) {
        this.thread = thread;
    }

    @Override
    public synchronized void clear() {
        synchronized (listenerSet) {
            listenerSet.clear();
        }
        stop();
        // From here on, register returns false until setLocationAgent supplies an agent.
        locationAgent = null;
    }
}
