// Stand-in for the Google Play services location API: location requests and geofences over the platform's fixes.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocationClient extends PlatformFixClient {
	private static final String EXTRA_LOCATION = "com.google.android.location.LOCATION";
	private static final String EXTRA_TRANSITION = "com.google.android.location.GEOFENCE_TRANSITION";
	private static final String EXTRA_REQUEST_IDS = "com.google.android.location.GEOFENCE_REQUEST_IDS";

	public interface OnAddGeofencesResultListener {
		void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
	}

	public interface OnRemoveGeofencesResultListener {
		void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds);

		void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);
	}

	private static class Request {
		LocationListener listener;
		Handler handler;
		PendingIntent intent;
		int left;
		long expireAt;
	}

	private static class Fence {
		final Geofence geofence;
		final PendingIntent intent;
		boolean inside;

		Fence(Geofence geofence, PendingIntent intent) {
			this.geofence = geofence;
			this.intent = intent;
		}
	}

	private final List<Request> requests = new ArrayList<Request>();
	private final Map<String, Fence> fences = new LinkedHashMap<String, Fence>();

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		super(context, callbacks, failedListener);
	}

	/** Answers at once with the newest known fix, else with the next one; the listener is called on the looper. */
	public void requestLocationUpdates(LocationRequest request, LocationListener listener, Looper looper) {
		Request r = newRequest(request);
		r.listener = listener;
		r.handler = new Handler(looper);
		add(r);
	}

	/** As above; the fix is sent through the intent under "com.google.android.location.LOCATION". */
	public synchronized void requestLocationUpdates(LocationRequest request, PendingIntent callbackIntent) {
		removeLocationUpdates(callbackIntent);
		Request r = newRequest(request);
		r.intent = callbackIntent;
		add(r);
	}

	public synchronized void removeLocationUpdates(PendingIntent callbackIntent) {
		for (int i = requests.size() - 1; i >= 0; i--) {
			if (callbackIntent.equals(requests.get(i).intent)) {
				requests.remove(i);
			}
		}
	}

	public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent, OnAddGeofencesResultListener listener) {
		String[] ids = new String[geofences.size()];
		synchronized (this) {
			checkConnected();
			for (int i = 0; i < ids.length; i++) {
				Fence fence = new Fence(geofences.get(i), pendingIntent);
				ids[i] = fence.geofence.requestId;
				fences.put(ids[i], fence);
				if (lastFix != null) {
					test(fence, lastFix);
				}
			}
		}
		listener.onAddGeofencesResult(LocationStatusCodes.SUCCESS, ids);
	}

	public void removeGeofences(List<String> geofenceRequestIds, OnRemoveGeofencesResultListener listener) {
		synchronized (this) {
			fences.keySet().removeAll(geofenceRequestIds);
		}
		listener.onRemoveGeofencesByRequestIdsResult(LocationStatusCodes.SUCCESS, geofenceRequestIds.toArray(new String[0]));
	}

	public void removeGeofences(PendingIntent pendingIntent, OnRemoveGeofencesResultListener listener) {
		synchronized (this) {
			fences.values().removeIf(fence -> fence.intent.equals(pendingIntent));
		}
		listener.onRemoveGeofencesByPendingIntentResult(LocationStatusCodes.SUCCESS, pendingIntent);
	}

	/** An intent that carries no transition is no geofence event. */
	public static boolean hasError(Intent intent) {
		return !intent.hasExtra(EXTRA_TRANSITION);
	}

	public static int getErrorCode(Intent intent) {
		return hasError(intent) ? LocationStatusCodes.ERROR : LocationStatusCodes.SUCCESS;
	}

	public static int getGeofenceTransition(Intent intent) {
		return intent.getIntExtra(EXTRA_TRANSITION, -1);
	}

	public static List<Geofence> getTriggeringGeofences(Intent intent) {
		String[] ids = intent.getStringArrayExtra(EXTRA_REQUEST_IDS);
		if (ids == null) {
			return null;
		}
		List<Geofence> list = new ArrayList<Geofence>();
		for (String id : ids) {
			// These fences hold only the request id, which the unchecked builder here allows; the
			// Play services builder would throw without a region, transition types and expiration.
			list.add(new Geofence.Builder().setRequestId(id).build());
		}
		return list;
	}

	@Override
	void onFix(Location fix) {
		requests.removeIf(r -> !deliver(r, fix));
		long now = SystemClock.elapsedRealtime();
		fences.values().removeIf(fence -> now > fence.geofence.expireAt);
		for (Fence fence : fences.values()) {
			test(fence, fix);
		}
	}

	/**
	 * Only the update count and expiry are kept, so interval and priority are ignored and every
	 * fix goes to every live request; Play services paces updates by the requested interval.
	 */
	private static Request newRequest(LocationRequest request) {
		Request r = new Request();
		r.left = request.numUpdates;
		r.expireAt = request.expireAt;
		return r;
	}

	private synchronized void add(Request r) {
		checkConnected();
		if (lastFix == null || deliver(r, lastFix)) {
			requests.add(r);
		}
	}

	/** Hands the fix to the request; false when the request is done. */
	private boolean deliver(final Request r, final Location fix) {
		if (SystemClock.elapsedRealtime() > r.expireAt) {
			return false;
		}
		if (r.listener != null) {
			r.handler.post(() -> r.listener.onLocationChanged(fix));
		} else if (!send(r.intent, new Intent().putExtra(EXTRA_LOCATION, fix))) {
			return false;
		}
		return --r.left > 0;
	}

	/** Sends an enter or exit when the fix crosses the fence's circle. */
	private void test(Fence fence, Location fix) {
		Geofence g = fence.geofence;
		float[] distance = new float[1];
		Location.distanceBetween(fix.getLatitude(), fix.getLongitude(), g.latitude, g.longitude, distance);
		boolean inside = distance[0] <= g.radius;
		if (inside == fence.inside) {
			return;
		}
		fence.inside = inside;
		int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
		if ((g.transitionTypes & transition) != 0) {
			send(fence.intent, new Intent().putExtra(EXTRA_TRANSITION, transition)
					.putExtra(EXTRA_REQUEST_IDS, new String[] { g.requestId }));
		}
	}
}
