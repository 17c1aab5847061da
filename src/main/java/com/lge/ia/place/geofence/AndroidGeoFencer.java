/*
 * Registers circular geofences with Play services' LocationClient and turns its broadcast
 * transition events into listener callbacks. register numbers each geofence with an incrementing
 * string id and records it in infoMap only after the add succeeds. A receiver registered in the
 * constructor gets transitions through one shared PendingIntent, then on the main thread looks
 * each geofence up in infoMap and uses enteredSet to ignore a repeated enter or an exit with no
 * enter before it. clear tears everything down once; after it, register returns null because
 * locationClient is null.
 */
package com.lge.ia.place.geofence;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationStatusCodes;
import com.lge.ia.place.GeoFencer;
import com.lge.ia.place.type.Place;
import com.lge.ia.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AndroidGeoFencer implements GeoFencer  {
	private static final String TAG = AndroidGeoFencer.class.getSimpleName();
	/**
	 * The same action string builds the PendingIntent and the receiver's filter, so the two must
	 * match for events to arrive.
	 */
	private static final String ACTION = "com.lge.ia.place.AndroidGeoFencer.ACTION_EVENT";
	// Only senders holding this signature-level permission (declared in the manifest), such as this
	// app's own pending intent, reach the receiver.
	private static final String PERMISSION = "com.lge.ia.place.permission.GEOFENCE_EVENT";
	
	/**
	 * Next id to hand out; it only grows, so ids run "0", "1", "2" and so on and are never reused
	 * within one instance, even after a failed add.
	 */
	private int requestId;
	private PendingIntent pendingIntent;
	private LocationClient locationClient;
	/**
	 * Holds only geofences whose add succeeded, keyed by their string id.
	 */
	private Map<String, AndroidGeoFencer.GeofenceInfo> infoMap;
	private Handler handler;
	private BroadcastReceiver receiver;
	private Context context;
	
	/**
	 * Ids of geofences currently considered entered; an id is added on the first enter and removed
	 * on the matching exit.
	 */
	private Set<String> enteredSet = new ConcurrentSkipListSet<String>();
	
	private class GeofenceInfo {
		public String requestId;
		public Geofence geofence;
		public String alias;
		public Location loc;
		/**
		 * Stored as a double although register receives the radius as a float.
		 */
		public double distanceMeter;
		public GeoFencerEventListener listener;

		public GeofenceInfo(String requestId, Geofence geofence, String alias,
				Location loc, float distanceMeter, GeoFencerEventListener listener) {
			this.requestId = requestId;
			this.alias = alias;
			this.geofence = geofence;
			this.loc = loc;
			this.distanceMeter = distanceMeter;
			this.listener = listener;
		}
	}
	
	public AndroidGeoFencer(final Context context, LocationClient locationClient) {
		this.context = context;
		this.locationClient = locationClient;
		handler = new Handler(Looper.getMainLooper());
		infoMap = new HashMap<String, GeofenceInfo>();
		requestId = 0;
		
		// Request code 101 with FLAG_UPDATE_CURRENT returns one shared PendingIntent for every
		// geofence, which lets clear remove them all by this intent.
		pendingIntent = PendingIntent.getBroadcast(context, 101, new Intent(ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
		
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (LocationClient.hasError(intent)) {
					int errorCode = LocationClient.getErrorCode(intent);
					Log.w(TAG, "LocationClient sent error : " + errorCode);
				} else {
					
					final List<Geofence> list = LocationClient.getTriggeringGeofences(intent);
					final int type = LocationClient.getGeofenceTransition(intent);
					
					// Transitions arrive on the receiver thread; the loop is posted to the main
					// looper so listeners and infoMap are used on the main thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							for (Geofence geofence : list) {
								GeofenceInfo info = infoMap.get(geofence.getRequestId());
								if (info != null) {
									switch (type) {
									case Geofence.GEOFENCE_TRANSITION_ENTER:
										// A second enter for an already entered geofence is
										// skipped, so a listener hears at most one onEntered per
										// stay inside.
										if (enteredSet.contains(info.requestId)) {
											continue;
										}
										
										enteredSet.add(info.requestId);
										info.listener.onEntered(info.requestId, info.alias, info.loc);
										break;
									case Geofence.GEOFENCE_TRANSITION_EXIT:
										// An exit is reported only after a recorded enter, so an
										// exit that comes first produces no callback.
										if (!enteredSet.contains(info.requestId)) {
											continue;
										}
										enteredSet.remove(info.requestId);
										info.listener.onLeaved(info.requestId, info.alias, info.loc);
										break;
									default:
										// not support transition type
										Log.w(TAG, "Unexpected transition : " + type);
									}
								} else {
									Log.w(TAG, "Unmapped listener or GeofenceInfo!");
								}
							}
						}
					});
				}
			}
		};
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION);
		// Registering with this permission makes the system deliver only broadcasts from senders
		// that hold it.
		context.registerReceiver(receiver, filter, PERMISSION, null);
	}

	@Override
	public int getMaxGeofences() {
		// Fixed cap reported to callers; register does not check it.
		return 100;
	}

	@Override
	public String register(final GeoFencerEventListener listener, String alias, final Location loc, float distanceMeter) {
		if (locationClient != null && locationClient.isConnected()) {
			// The id is taken before the add result is known, so a failed add still uses up a
			// number.
			final String requestIdString = String.valueOf(requestId++);
			// Example: a 100 m radius gives a 100 m circle around loc that never expires, reports
			// both enter and exit, and lets alerts be delayed by up to 60000 ms.
			Geofence geofence = new Geofence.Builder().setCircularRegion(loc.getLatitude(), loc.getLongitude(), distanceMeter)
					.setExpirationDuration(Geofence.NEVER_EXPIRE)
					.setNotificationResponsiveness(60000)
					.setRequestId(requestIdString)
					.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
					.build();
			final GeofenceInfo info = new GeofenceInfo(requestIdString, geofence, alias, loc, distanceMeter, listener);
			// The add runs asynchronously, so the returned id is not yet in infoMap; unregister
			// with it returns false until the success callback stores it.
			locationClient.addGeofences(Arrays.asList(geofence), pendingIntent, new LocationClient.OnAddGeofencesResultListener() {
				@Override
				public void onAddGeofencesResult(int statusCode, String[] array) {
					if (statusCode == LocationStatusCodes.SUCCESS) {
						Log.d(TAG, "Success regist geofence! : " + info.alias + " / " + info.loc.toString());
						infoMap.put(requestIdString, info);
						listener.onRegistered(info.requestId, info.alias, info.loc, true);
					} else {
						Log.e(TAG, "Fail[" + statusCode + "] regist geofence! : " + info.alias + " / " + info.loc.toString());
						listener.onRegistered(info.requestId, info.alias, loc, false);
					}
				}
			});
			return requestIdString;
		} else {
			Log.e(TAG, "LocationClient is not available or cleared");
			return null;
		}
	}

	@Override
	public boolean unregister(final String requestId) {
		
		// Unknown ids, including ones whose add failed or is still pending, are refused here
		// without contacting LocationClient.
		GeofenceInfo info = infoMap.get(requestId);
		if (info == null) {
			Log.e(TAG, "requestId is not available or cleared");
			return false;
		}
		
		if (locationClient != null && locationClient.isConnected()) {
			// true means only that the removal was requested; infoMap and enteredSet are updated
			// later, in the success callback.
			locationClient.removeGeofences(Arrays.asList(requestId), new LocationClient.OnRemoveGeofencesResultListener() {
				@Override
				public void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] array) {
					if (statusCode == LocationStatusCodes.SUCCESS) {
						Log.d(TAG, "Success unregist geofence!");
						// clear may have run in the meantime and set infoMap to null, so the
						// bookkeeping is skipped in that case.
						if (alreadyCleared || locationClient == null) {
							Log.w(TAG, "and already cleared for geofence");
							return;
						}
						infoMap.remove(requestId);
						enteredSet.remove(requestId);
					} else {
						Log.e(TAG, "Fail unregist geofence!");
					}
				}

				@Override
				public void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent) {
					// never reached
				}
			});
			return true;
		} else {
			Log.e(TAG, "LocationClient is not available or cleared");
			return false;
		}
	}
	
	/**
	 * Set by the first clear so that later calls return early.
	 */
	private boolean alreadyCleared = false;
	@Override
	public List<Place> getGeoFenceList() {
		List<Place> placeList = new ArrayList<Place>();

		for (GeofenceInfo geoInfo : infoMap.values()) {
			if (geoInfo.loc != null) {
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

	@Override
	public void clear() {
		// Teardown runs only once; a second call, or a fencer built with a null client, returns
		// here.
		if (alreadyCleared || locationClient == null) {
			Log.w(TAG, "Already cleared");
			return;
		}
		alreadyCleared = true;
		
		// The receiver is removed first so no new transition events arrive while state is being
		// released.
		context.unregisterReceiver(receiver);
		
		if (locationClient.isConnected()) {
			final CountDownLatch latch = new CountDownLatch(1);
			// Removes every geofence attached to the shared PendingIntent in one request, rather
			// than id by id.
			locationClient.removeGeofences(pendingIntent, new LocationClient.OnRemoveGeofencesResultListener() {
				@Override
				public void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] array) {
					// never reached
				}

				@Override
				public void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent) {
					if (statusCode == LocationStatusCodes.SUCCESS) {
						Log.d(TAG, "Success unregist all geofence!");
					}
					
					latch.countDown();
				}
			});
			
			try {
				// wait a bounded time for the removal result before releasing resources
				latch.await(5000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				// An interrupt only ends the wait early; teardown still continues.
				e.printStackTrace();
			}
		}
		
		locationClient = null;
		pendingIntent = null;
		infoMap.clear();
		infoMap = null;
		
		context = null;
		receiver = null;
		
		// Drops transition runnables that are posted but not yet run, which would otherwise read
		// the infoMap that is now null.
		handler.removeCallbacksAndMessages(null);
		handler = null;
	}
}
