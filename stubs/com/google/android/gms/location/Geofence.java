// Stand-in for the Google Play services location API: a circular geofence.
package com.google.android.gms.location;

import android.os.SystemClock;

public class Geofence {
	public static final int GEOFENCE_TRANSITION_ENTER = 1;
	public static final int GEOFENCE_TRANSITION_EXIT = 2;
	public static final long NEVER_EXPIRE = -1;

	final String requestId;
	final double latitude, longitude;
	final float radius;
	final int transitionTypes;
	final long expireAt; // elapsed realtime

	private Geofence(Builder b) {
		requestId = b.requestId;
		latitude = b.latitude;
		longitude = b.longitude;
		radius = b.radius;
		transitionTypes = b.transitionTypes;
		expireAt = b.duration == NEVER_EXPIRE ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + b.duration;
	}

	public String getRequestId() {
		return requestId;
	}

	public static class Builder {
		private String requestId;
		private double latitude, longitude;
		private float radius;
		private int transitionTypes;
		private long duration = NEVER_EXPIRE;

		public Builder setRequestId(String requestId) {
			this.requestId = requestId;
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			this.transitionTypes = transitionTypes;
			return this;
		}

		public Builder setExpirationDuration(long millis) {
			this.duration = millis;
			return this;
		}

		/** Fences are tested on every fix, so there is no delay to set. */
		public Builder setNotificationResponsiveness(int millis) {
			return this;
		}

		/**
		 * Nothing is checked here; Play services' build throws IllegalArgumentException when the
		 * request id, region, transition types or expiration is not set.
		 */
		public Geofence build() {
			return new Geofence(this);
		}
	}
}
