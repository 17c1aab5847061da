/*
 * Answers one-shot location requests with the fused LocationClient, running each request and its
 * callbacks on a private looper thread that the constructor starts and waits for. requestLocation
 * checks the connection on the caller's thread, builds a single-update request and posts it to
 * that looper; the fix, or null after 60 seconds or on an IllegalStateException, goes to the
 * caller's listener, and each fix the client delivers is also kept for getLastLocation. The
 * client's listener and the timeout both run on that looper thread, so they share the answered
 * flag without locking.
 */
package com.lge.ia.place.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.lge.ia.place.LocationProvider;
import com.lge.ia.place.log.Logger;
import com.lge.ia.place.type.LocationAccuracy;
import com.lge.ia.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class  AndroidFusedLocationProvider implements LocationProvider{

    private static final String TAG = AndroidFusedLocationProvider.class.getSimpleName();

    private LocationClient locationClient;
    /**
     * Single thread that, once the constructor returns, only runs the looper's loop.
     */
    private ExecutorService executor;
    private Looper looper = null;
    private Handler handler = null;
    /**
     * Starts as an empty passive-provider Location so getLastLocation is not null before the first
     * fix; a null delivered by the client overwrites it.
     */
    private Location lastLocation = new Location(LocationManager.PASSIVE_PROVIDER);

    private Logger logger;

    public AndroidFusedLocationProvider(LocationClient locationClient) {
        super();

        this.locationClient = locationClient;

        executor = Executors.newSingleThreadExecutor();
        // Counted down once the looper and handler are set, so requestLocation never finds them unset.
        final CountDownLatch ready = new CountDownLatch(1);

        executor.execute(
            new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    looper = Looper.myLooper();
                    handler = new Handler(looper);
                    ready.countDown();
                    Looper.loop();
                }
            }
        );

        try {
            ready.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean requestLocation(LocationAccuracy locationAccuracy,
            int timeoutMsec, final LocationProvider.LocationEventListener listener) {

        if(listener == null){
            return false;
        }

        // A client still connecting gets one 100 ms wait on the caller's thread; if it is still
        // not connected after that, the call returns false and the listener is never called.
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

        // timeoutMsec only sets the fastest interval below; the wait for a fix is fixed at 60 s by
        // the expiration and by the fallback timer.
        final LocationRequest locationRequest = LocationRequest.create();

        // 60초 안에 위치정보를 획득하지 못하면 자동으로 틀짐
        locationRequest.setExpirationDuration(60*1000);

        // 가장 빠른 갱신 간격을 설정한다.
        locationRequest.setFastestInterval(timeoutMsec);

        // 한 번의 쿼리만 한다.
        locationRequest.setNumUpdates(1);

        // 이동하지 않아도 위치정보를 획득한다
        locationRequest.setSmallestDisplacement(0);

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

        // request 하고
        handler.post(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "request Location!");
                // Set and read on this looper's thread only.
                final boolean[] answered = new boolean[1];
                try {
                    // Passing looper makes the client call onLocationChanged on this same thread,
                    // which is why answered can be a plain array.
                    locationClient.requestLocationUpdates(locationRequest, new LocationListener() {

                            @Override
                            public void onLocationChanged(final Location location) {
                                answered[0] = true;

                                if (location != null) {
                                    Log.d(TAG, "request Location! OK - " + location.toString());
                                    if(logger != null) {
                                        logger.log("TRACKER_UPDATE", location.toString());
                                    }
                                }

                                // Updated even when location is null.
                                lastLocation = location;
                                listener.onLocation(location);

                            }
                    }, looper);

                    // An expired request is answered with null, as no fix will come.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Example: no fix within 60 s leaves answered false, so the listener
                            // gets null; if a fix arrived at 10 s this does nothing.
                            if (!answered[0]) {
                                listener.onLocation(null);
                            }
                        }
                    }, 60*1000);
                } catch(IllegalStateException e){
                    Log.d(TAG, "request Location! FAIL, LocationClient is not initailized");
                    listener.onLocation(null);
                }

            }
        });

        // 등록한 후에는 항상 응답을 보장한다.
        return true;
    }

    /**
     * When set, each non-null fix is logged under TRACKER_UPDATE.
     */
    @Override
    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * The last value passed to onLocationChanged, or the initial empty Location if none has come
     * yet.
     */
    @Override
    public Location getLastLocation() {
        return lastLocation;
    }
}
