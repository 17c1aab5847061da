/*
 * Movement contract: the listener gets degrees per second at a millisecond interval.
 */
package com.lge.ia.place;

public interface MovementSensor {
	public interface MovementEventListener {
		public void onMovement(double degreePerSec);
	}

	boolean register(MovementEventListener listnr, int intervalMs);
	void clear();
}
