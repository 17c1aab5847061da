/*
 * Replays places that were stored as entered before a restart, and forwards each one only if the
 * geofence source reports it again within a 40-second window. The constructor moves the stored
 * places into a map and empties the store. The first onGeofenceRegistration opens the window and
 * schedules its close. A re-reported place is taken out of the map and forwarded as entered. The
 * store's booted flag and the JustBootedChecker decide whether that place is stored again.
 */
package com.lge.ia.place.manager.relay;

import com.lge.ia.place.type.Place;
import com.lge.ia.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RelayEnteredPlaces implements GeofenceRegistrationListener, DeclarePlaceEventListener {
    private final static String TAG = RelayEnteredPlaces.class.getSimpleName();
    /**
     * 40 s is both the length of the relay window and the delay before leftover places are
     * declared left.
     */
    private final int VALID_DECLARE_TIME = 40*1000;//milliseconds
    private DeclarePlaceEventListener listener;
    private EnteredPlaces enteredPlaces; 
    private Map<String, Place> enteredPlaceMap; 
    private JustBootedChecker checker;
    /**
     * Start of the window. It stays 0 until the first registration, so isRelaying is false before
     * that.
     */
    private long timestamp;
    private boolean first = true;

    public RelayEnteredPlaces(EnteredPlaces enteredPlaces, DeclarePlaceEventListener listener, JustBootedChecker checker) {
        this.listener = listener;
        this.checker = checker;
        this.enteredPlaces = enteredPlaces;
        enteredPlaceMap = new ConcurrentHashMap<String, Place>();
        for(Place p : enteredPlaces.getEnteredPlaces()){
            enteredPlaceMap.put(p.getUniqueId(), p);
        }
        enteredPlaces.clear();
    }

    public boolean isRelaying() {
        // Example: registration at t=1000 ms and a call at t=30000 give 29000 < 40000, so true; a
        // call at t=41000 gives 40000, so false.
        if (System.currentTimeMillis() - timestamp < VALID_DECLARE_TIME) {
            return true;
        } else {
            return false;
        }
    }

    public int getValidDeclareTime(){
    	return VALID_DECLARE_TIME;
    }
    
    @Override
    public void onTime2DeclareEnteredPlace(Place p){
    	Log.d(TAG, "About to be time to Declare entered place : "+p.simpleString());
    	if(isRelaying()){
	    	// Only places that were stored before the restart and not yet handled pass; any other
	    	// report is ignored here.
	    	if(enteredPlaceMap.remove(p.getUniqueId())!=null){
	    		Log.d(TAG, "Time to Declare entered place : "+p.simpleString());
	    		// The place is stored again only when the booted flag is unset and the device is
	    		// past its just-booted period.
	    		if(enteredPlaces.isBooted()==false&&checker.isJustBooted()==false){
	    			Log.d(TAG, "Set already entered place!");
	    			enteredPlaces.addPlace(p);
	    		}
	    		if(enteredPlaceMap.isEmpty()){
	    			// Once every stored place has been handled, the booted flag is cleared.
	    			enteredPlaces.setBooted(false);
	    		}
	    		listener.onTime2DeclareEnteredPlace(p);
	    	}
    	}
    }

    @Override
    public void onGeofenceRegistration() {
    	if(first){
        	Log.d(TAG, "Geofence Registration! booted-"+enteredPlaces.isBooted());
        	timestamp = System.currentTimeMillis();
        	first = false;
        	// Runs on its own thread 40000 ms later: places still in the map were never
        	// re-reported, so they are declared left and the map is emptied. A place re-reported
        	// meanwhile is removed by one side only, so it is declared entered or left, not both.
        	ScheduledExecutorService windowTimer = Executors.newSingleThreadScheduledExecutor();
        	windowTimer.schedule(new Runnable() {
        	     @Override
        	     public void run() {
        	    	 enteredPlaces.setBooted(false);
        	    	 for(Place p : enteredPlaceMap.values()){
        	    		 if(enteredPlaceMap.remove(p.getUniqueId())!=null) listener.onTime2DeclareLeavedPlace(p);
        	    	 }
        	    	 enteredPlaceMap.clear();
        	     }
        	}, getValidDeclareTime(), TimeUnit.MILLISECONDS);
        	// The scheduled task still runs after shutdown; its thread then ends.
        	windowTimer.shutdown();
    	}
    }

    //This function only logs a warning.
    @Override
    public void onTime2DeclareLeavedPlace(Place place) {
    	Log.w(TAG, "unsupported this function : onTime2DeclareLeavedPlace");
    }


}
