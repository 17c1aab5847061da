// Stand-in for the Google Play services location API: what a location request asks for.
package com.google.android.gms.location;

import android.os.SystemClock;

/**
 * Fixes come as the platform makes them, so the interval, displacement and priority are taken but
 * not acted on; the number of updates and the expiration are honoured.
 */
public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 1;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 2;
	public static final int PRIORITY_LOW_POWER = 3;

	int numUpdates = Integer.MAX_VALUE;
	long expireAt = Long.MAX_VALUE; // elapsed realtime

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setNumUpdates(int numUpdates) {
		this.numUpdates = numUpdates;
		return this;
	}

	public LocationRequest setExpirationDuration(long millis) {
		expireAt = SystemClock.elapsedRealtime() + millis;
		return this;
	}

	public LocationRequest setInterval(long millis) {
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		return this;
	}

	public LocationRequest setPriority(int priority) {
		return this;
	}
}
