// Stand-in for the Google Play services location API: the connection its clients share, fed by the platform's fixes.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

abstract class PlatformFixClient {
	private final Context context;
	private final LocationManager locationManager;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;
	private final android.location.LocationListener platformListener = this::fix;
	private volatile boolean connected, connecting;
	Location lastFix; // the newest fix known

	PlatformFixClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.context = context;
		this.callbacks = callbacks;
		this.failedListener = failedListener;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void connect() {
		if (connected || connecting) {
			return;
		}
		connecting = true;
		try {
			// Every fix the platform makes reaches the passive provider. The main looper takes them,
			// as callers connect from worker threads that have none.
			locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, platformListener, Looper.getMainLooper());
			synchronized (this) {
				lastFix = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			}
		} catch (SecurityException e) {
			connecting = false;
			failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.INTERNAL_ERROR));
			return;
		}
		connected = true;
		connecting = false;
		// As the service does, callbacks arrive on the main thread.
		new Handler(Looper.getMainLooper()).post(() -> callbacks.onConnected(null));
	}

	public void disconnect() {
		locationManager.removeUpdates(platformListener);
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return connecting;
	}

	void checkConnected() {
		if (!connected) {
			throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
		}
	}

	/** Fills in and sends the intent; false when it was cancelled. */
	boolean send(PendingIntent pendingIntent, Intent fillIn) {
		try {
			pendingIntent.send(context, 0, fillIn);
			return true;
		} catch (PendingIntent.CanceledException e) {
			return false;
		}
	}

	private synchronized void fix(Location fix) {
		lastFix = fix;
		onFix(fix);
	}

	/** Called on the main thread, holding this client's lock, for each platform fix. */
	abstract void onFix(Location fix);
}
