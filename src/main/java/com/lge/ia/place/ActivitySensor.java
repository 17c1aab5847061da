package com.lge.ia.place;

public interface ActivitySensor {

	public enum ActivityType {
		UNKNOWN,
		IN_VEHICLE,
		ON_BICYCLE,
		ON_FOOT,
		STILL,
		TILTING
	}

	public interface ActivityEventListener {
		/**
		 * Callback interface of ActivityEvent when activity has changed.
		 * 
		 * @param type Activity type of recognized activity.
		 */
		public void onActivityChanged(ActivityType type);
	}

	boolean register(ActivityEventListener listener);
	/**
	 * Takes no listener, unlike register, so it cannot pick one listener out of several.
	 */
	boolean unregister();
	/**
	 * A separate call from unregister.
	 */
	void clear();
}
