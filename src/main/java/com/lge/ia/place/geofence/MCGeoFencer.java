/*
 * Keeps a table of circular geofences keyed by decimal request ids and mirrors each one as a
 * proximity alert in a LocationAgent, then turns the agent's proximity broadcasts back into
 * listener callbacks. register stores the entry, replaces any alert under the same id and drops
 * the entry again if adding fails; unregister drops the entry and removes the alert. Broadcasts
 * reach the receiver registered in the constructor and are handed to the executor, where onEvent
 * runs under the same lock as register, unregister, clear and getGeoFenceList, so an event never
 * sees a half-updated table. clear must come last, since it unregisters the receiver and nulls the
 * table.
 */
package com.lge.ia.place.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import com.lge.alto.agent.LocationAgent;
import com.lge.ia.place.GeoFencer;
import com.lge.ia.place.factory.ScheduledExecutorFactory;
import com.lge.ia.place.location.MCLabLocationFactory;
import com.lge.ia.place.type.Place;
import com.lge.ia.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

public class MCGeoFencer implements GeoFencer {
    private static final String TAG = MCGeoFencer.class.getSimpleName();
    // Only senders holding this signature-level permission (declared in the manifest) reach the receiver.
    private static final String PERMISSION = "com.lge.ia.place.permission.GEOFENCE_EVENT";

    /**
     * Kept so clear can unregister the receiver from the same context it was registered on.
     */
    private Context context;
    /**
     * Read when each MCLabLocationFactory.Method's call runs, so a swap through setLocationAgent
     * affects every later agent call.
     */
    private LocationAgent locationAgent;

    private ScheduledExecutorService executor = ScheduledExecutorFactory.get();

    /**
     * Registered geofences keyed by the id string that register returns ("0", "1", ...); set to
     * null by clear, after which onEvent ignores events.
     */
    private Map<String, GeofenceInfo> infoMap;

    /**
     * What register was given for one geofence, kept so that an alert carrying only an id can be
     * reported with its alias, location and listener.
     */
    private class GeofenceInfo {
        public String requestId;
        public String alias;
        public Location loc;
        public double distanceMeter;
        public GeoFencerEventListener listener;

        public GeofenceInfo(String requestId, String alias, Location loc,
                double distanceMeter, GeoFencerEventListener listener) {
            this.requestId = requestId;
            this.alias = alias;
            this.loc = loc;
            this.distanceMeter = distanceMeter;
            this.listener = listener;
        }
    }

    /**
     * Next request id; only ever incremented, and only inside synchronized register, so each
     * register call on an instance gets a distinct id.
     */
    private int requestIndex;

    /**
     * onReceive hands each intent to the executor, so the synchronized onEvent and the listener
     * callbacks it makes run off the thread that delivers broadcasts, which is the main thread
     * when no scheduler is passed to registerReceiver.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {

            executor.execute(new Runnable(){
                @Override
                public void run() {
                    onEvent(intent);
                }
            });
        }

    };

    /**
     * Dispatches one agent broadcast by action: proximityalert reports entering or leaving for
     * each listed id, PROXIMITY_ADDED confirms the first listed id as registered, and
     * PROXIMITY_DELETED is only logged. A null intent, such as the constructor's when no sticky
     * broadcast exists, and any event after clear return at once.
     */
    private synchronized void onEvent(Intent intent) {

        if(intent == null || infoMap == null) {
            return;
        }

        String action = intent.getAction();

        if (action.equals("com.lge.locationagent.proximityalert")) {

            List<String> ids = intent.getStringArrayListExtra("com.lge.locationagent.PROXIMITY_EXTRA_IDs");

            Log.d(TAG, "Alert Ids : " + ids.toString());

            String transitionStr = intent.getStringExtra("com.lge.locationagent.PROXIMITY_EXTRA_TRANSITION");

            // One alert can list several ids; each is handled on its own, so an unknown id is
            // removed and the loop goes on with the rest.
            for(final String id : ids) {
                Log.d(TAG, transitionStr + ", " + id);

                GeofenceInfo geoInfo = infoMap.get(id);
                if(geoInfo == null || geoInfo.loc == null || geoInfo.alias == null){
                    // 없는 geofence는 등록 취소시킨다
                    MCLabLocationFactory.callMethod(new MCLabLocationFactory.Method() {

                                @Override
                                public int call() {
                                    // The id string is parsed back to the int that register passed
                                    // to the agent, e.g. "3" becomes 3.
                                    return locationAgent.removeProximityAlert(Integer.valueOf(id));
                                }

                            });
                    continue;
                }

                // Only the exact string "Entered" counts as entering; any other transition value,
                // including a different case, is reported as leaving.
                if(transitionStr.equals("Entered")) {
                    Log.d(TAG, "GEOFENCE ENTER!!  " + geoInfo.alias + "  = (" + geoInfo.loc.getLongitude() + ", " + geoInfo.loc.getLatitude() + ", " + geoInfo.distanceMeter+ ") = " + id);
                    geoInfo.listener.onEntered(geoInfo.requestId, geoInfo.alias, geoInfo.loc);
                    Log.d(TAG, "GEOFENCE ENTER!! - END");
                }else{
                    Log.d(TAG, "GEOFENCE LEAVE!!  " + geoInfo.alias + "  = (" + geoInfo.loc.getLongitude() + ", " + geoInfo.loc.getLatitude() + ", " + geoInfo.distanceMeter+ ") = " + id);
                    geoInfo.listener.onLeaved(geoInfo.requestId, geoInfo.alias, geoInfo.loc);
                }
            }
        } else if (action.equals("com.lge.locationagent.PROXIMITY_ADDED")) {
            String status = intent.getStringExtra("com.lge.locationagent.PROXIMITY_EXTRA_STATUS");
            Log.d(TAG, status);

            List<String> ids = intent.getStringArrayListExtra("com.lge.locationagent.PROXIMITY_EXTRA_IDs");
            if(ids != null) {
                // Only the first listed id is confirmed, and the callback passes true whatever the
                // status extra says, since the status is only logged.
                String id = ids.get(0);
                GeofenceInfo geoInfo = infoMap.get(id);

                if(geoInfo != null) {
                    geoInfo.listener.onRegistered(geoInfo.requestId, geoInfo.alias, geoInfo.loc, true);
                }
            }
        } else if (action.equals("com.lge.locationagent.PROXIMITY_DELETED")) {
            String status = intent.getStringExtra("com.lge.locationagent.PROXIMITY_EXTRA_STATUS");
            Log.d(TAG, status);
        }

    }

    /**
     * registerReceiver returns the current sticky broadcast matching the filter, or null; passing
     * it straight to onEvent replays that pending state at construction time.
     */
    public MCGeoFencer(Context context, LocationAgent locationAgent) {
        this.context = context;
        this.requestIndex = 0;
        this.infoMap = new HashMap<String, GeofenceInfo>();
        this.locationAgent = locationAgent;

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lge.locationagent.proximityalert");
        filter.addAction("com.lge.locationagent.PROXIMITY_ADDED");
        filter.addAction("com.lge.locationagent.PROXIMITY_DELETED");

        Intent intent = context.registerReceiver(broadcastReceiver, filter, PERMISSION, null);
        onEvent(intent);
    }

    /**
     * Affects only later agent calls; ids already in the table are not added to the new agent.
     */
    public void setLocationAgent(LocationAgent locationAgent) {
        this.locationAgent = locationAgent;
    }

    /**
     * Allocates the next id, e.g. the first call on an instance gets "0" and the next "1", and
     * stores the entry before any agent call. An alert left under the same int id is removed first
     * and that result is ignored; if adding fails the entry is removed again and null is returned
     * instead of an id. The float radius is kept widened to a double.
     */
    @Override
    public synchronized String register(GeoFencerEventListener listener, String alias, final Location loc, final float distanceMeter) {

        final int requestId = requestIndex++;
        final String requestIdStr = String.valueOf(requestId);

        GeofenceInfo geoInfo = new GeofenceInfo(requestIdStr, alias, loc, distanceMeter, listener);

        Log.d(TAG, String.format("register(%s/%s) - %f", alias, requestIdStr, distanceMeter));
        infoMap.put(requestIdStr, geoInfo);

        MCLabLocationFactory.callMethod(new MCLabLocationFactory.Method() {
            @Override
            public int call() {
                return locationAgent.removeProximityAlert(requestId);
            }
        });

        boolean result =
                MCLabLocationFactory.callMethod(new MCLabLocationFactory.Method() {
                    @Override
                    public int call() {
                        return locationAgent.addProximityAlert(requestId,
                                loc.getLatitude(), loc.getLongitude(), distanceMeter);
                    }
                });

        if(result){
            return requestIdStr;
        }else {
            infoMap.remove(requestIdStr);
            return null;
        }
    }

    /**
     * The entry is dropped even if the agent call then fails, and the agent's result is returned.
     * requestId must be a decimal string such as register returns, or Integer.valueOf throws
     * NumberFormatException.
     */
    @Override
    public synchronized boolean unregister(String requestId) {
        Log.d(TAG, "unregister! - " + requestId);
        infoMap.remove(requestId);

        final int id = Integer.valueOf(requestId);
        return MCLabLocationFactory.callMethod(new MCLabLocationFactory.Method(){
            @Override
            public int call() {
                return locationAgent.removeProximityAlert(id);
            }
        });
    }

    /**
     * Ends event handling for this instance: events already queued on the executor that reach
     * onEvent afterwards return early on the null table.
     */
    @Override
    public synchronized void clear() {
        context.unregisterReceiver(this.broadcastReceiver);

        infoMap.clear();
        infoMap = null;
        broadcastReceiver = null;
    }

    /**
     * Builds new Place objects carrying only latitude, longitude and the request id as unique id;
     * entries without a location are skipped, so the list can be shorter than the table.
     */
    @Override
    public synchronized List<Place> getGeoFenceList() {
        List<Place> placeList = new ArrayList<Place>();

        for(GeofenceInfo geoInfo : infoMap.values()) {
            if(geoInfo.loc != null) {
                Place place = new Place();
                place.setLatitude(geoInfo.loc.getLatitude());
                place.setLongitude(geoInfo.loc.getLongitude());
                place.setUniqueId(geoInfo.requestId);
                placeList.add(place);
                Log.d(TAG, place.getUniqueId() + ": " + place.getLatitude() + "," + place.getLongitude());
            }
        }

        return placeList;
    }

    /**
     * Example: an agent maximum of 20 gives 19, one slot fewer; a maximum of 0 or less gives the
     * fixed fallback of 49.
     */
    @Override
    public int getMaxGeofences() {
        // maximum geofences 개수를 돌려줌!
        return locationAgent.getMaxProximity() <= 0 ? 49 : locationAgent.getMaxProximity() - 1;
    }
}
