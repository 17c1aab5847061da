/*
 * Delivers continuous location updates to a set of listeners through one shared fused-location
 * subscription. The constructor builds a broadcast PendingIntent and registers a receiver for its
 * action; the client sends each update through that intent, and the receiver passes the location
 * to every listener, on the executor from setThread if one is set. register adds a listener and
 * subscribes only when no subscription is active, unregister unsubscribes once the set is empty,
 * and clear unregisters the receiver and every listener and drops the client.
 */
package com.lge.ia.place.location;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;
import com.lge.ia.place.LocationTracker;
import com.lge.ia.place.type.LocationAccuracy;
import com.lge.ia.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class AndroidFusedLocationTracker implements LocationTracker {

    private static final String TAG = AndroidFusedLocationTracker.class.getSimpleName();
    private static final String ACTION_STRING = "com.lge.ia.place.location.AndroidFusedLocationTracker.ACTION_EVENT";
    /** Signature permission of the app itself: only its own pending intent reaches the receiver. */
    private static final String PERMISSION = "com.lge.ia.place.permission.LOCATION_EVENT";

    private LocationClient locationClient;
    private Context context;
    private ExecutorService thread;
    /**
     * The same PendingIntent object is passed when starting and when stopping updates, so
     * removeLocationUpdates matches the earlier request.
     */
    private PendingIntent pendingIntent;

    /**
     * Guarded by its own monitor; being a HashSet, registering the same listener twice keeps one
     * entry.
     */
    private Set<OnUpdatedLocationListener> listenerSet = new HashSet<OnUpdatedLocationListener>();

    /**
     * True while the client is subscribed through pendingIntent; decides whether register
     * subscribes and whether unregister unsubscribes.
     */
    private boolean registered = false;

    private BroadcastReceiver receiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive!");
            String action = intent.getAction();
            if(action.equals(ACTION_STRING)){

                // Intents without a location extra are ignored.
                final Location loc = intent.getParcelableExtra("com.google.android.location.LOCATION");

                if(loc != null) {

                    // With no executor set, listeners run on the thread that delivers the
                    // broadcast.
                    if(thread == null){
                        notifyListeners(loc);
                    }else {
                        thread.execute(new Runnable(){
                            @Override
                            public void run() {
                                notifyListeners(loc);
                            }
                        });
                    }
                }
            }
        }

        // Callbacks run while the listenerSet lock is held, so register and unregister on other
        // threads wait until every listener has returned.
        private void notifyListeners(Location loc) {
            synchronized (listenerSet) {
                for(OnUpdatedLocationListener listener : listenerSet) {
                    listener.onUpdatedLocation(loc);
                }
            }
        }
    };

    public AndroidFusedLocationTracker(LocationClient locationClient, Context context) {
        super();
        this.locationClient = locationClient;
        this.context = context;

        // FLAG_UPDATE_CURRENT keeps an existing PendingIntent with the same request code and
        // action, replacing only its extras.
        this.pendingIntent = PendingIntent.getBroadcast(
                context, 1001,
                new Intent(ACTION_STRING),
                PendingIntent.FLAG_UPDATE_CURRENT);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_STRING);
        context.registerReceiver(this.receiver, filter, PERMISSION, null);
    }

    /**
     * A client still connecting gets one 100 ms wait; if it is then not connected, false is
     * returned. Only the subscribing call uses locationAccuracy and updateInterval: register(HIGH,
     * a, 5000) then register(LOW, b, 60000) keeps high accuracy every 5000 ms and just adds b.
     */
    @Override
    public Boolean register(LocationAccuracy locationAccuracy,
            OnUpdatedLocationListener listener, int updateInterval) {

        if(locationClient == null || !locationClient.isConnected() || locationClient.isConnecting()){

            if(locationClient != null && locationClient.isConnecting()){
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if(locationClient == null || !locationClient.isConnected()){
                return false;
            }
        }

        Log.d(TAG, "register");
        synchronized (this.listenerSet) {
            this.listenerSet.add(listener);
        }

        if(!registered) {
            LocationRequest locationRequest = LocationRequest.create();

            // 이동mode 업데이트 update interval 지정
            locationRequest.setInterval(updateInterval);

            // 100m 이상 이동하면 이벤트를 전달한다.
            locationRequest.setSmallestDisplacement(100);

            // 정확도를 설정한다
            switch(locationAccuracy) {
            case HIGH:
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                break;
            case MEDIUM:
                locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                break;
            case LOW:
                locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
                break;
            }

            try {
                locationClient.requestLocationUpdates(locationRequest, pendingIntent);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return false;
            }
            // Set only after requestLocationUpdates succeeds, so a failed attempt is tried again
            // by the next register.
            this.registered = true;
        }

        return registered;
    }

    /**
     * The listener is removed first, so it gets no further updates even when the client is
     * unavailable; the subscription stops only once the last listener is gone and the client is
     * connected.
     */
    @Override
    public void unregister(OnUpdatedLocationListener listener) {
        synchronized (this.listenerSet) {
            this.listenerSet.remove(listener);
        }

        if(locationClient == null || !locationClient.isConnected()){
            Log.e(TAG, "locationClient is not available!");
            return;
        }

        if(registered && this.listenerSet.isEmpty()){
            locationClient.removeLocationUpdates(pendingIntent);
            registered = false;
        }
    }

    /**
     * The receiver is unregistered before the listeners, so no broadcast is received during
     * teardown; unregister takes the listenerSet lock again, which Java monitors allow on the same
     * thread. Afterwards client and receiver are null, so a second clear skips the receiver and
     * register returns false.
     */
    @Override
    public void clear() {
        if(this.receiver != null){
            context.unregisterReceiver(this.receiver);
        }

        synchronized (this.listenerSet){
            // unregister removes from listenerSet, so iterate over a copy
            for(OnUpdatedLocationListener listener : new ArrayList<OnUpdatedLocationListener>(listenerSet)){
                unregister(listener);
            }
        }

        this.locationClient = null;
        this.receiver = null;
    }

    /**
     * A null executor makes the receiver call listeners directly.
     */
    @Override
    public void setThread(ExecutorService thread) {
        this.thread = thread;
    }

}
