/*
 * Receives geofence enter and leave events, each with the Place and the current Location. Criteria
 * pairs a radius in meters with the observer and can be made through Builder.
 */
package com.lge.ia.place;

import android.location.Location;

import com.lge.ia.place.type.Place;

public interface GeoFenceObserver {
	public void onEntered(Place place, Location curLoc);
	public void onLeaved(Place place, Location curLoc);

	/**
	 * It contains geo fence observer strategy.
	 * 
	 */
	public static class Criteria
	{
		private float				radiusMeter;
		private GeoFenceObserver 	observer;

		public Criteria(float radiusMeter, GeoFenceObserver observer) {
			this.radiusMeter = radiusMeter;
			this.observer = observer;
		}

		public static class Builder {
			private float radiusMeter;

			public Builder() {
				// The radius defaults to 100 meters when setRadiusMeter is not called.
				radiusMeter = 100.0f;
			}

			public Builder setRadiusMeter(float radiusMeter) {
				this.radiusMeter = radiusMeter;
				return this;
			}

			/**
			 * The observer is passed at build time, so one Builder can produce Criteria for
			 * several observers that share the same radius.
			 */
			public Criteria build(GeoFenceObserver observer) {
				return new Criteria(radiusMeter, observer);
			}
		}

		public float getRadiusMeter() { return radiusMeter; }
		public GeoFenceObserver getGeoFenceObserver() { return observer; }
		@Override
		public String toString() { return String.format("GeoFenceObserver Criteria : radiousMeter(%f meter)", radiusMeter); }
	}
}
