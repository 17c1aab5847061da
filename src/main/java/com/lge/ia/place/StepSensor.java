/*
 * Step contract: the listener gets steps per second at a millisecond interval.
 */
package com.lge.ia.place;

public interface StepSensor {
	public interface StepEventListener {
		public void onStepDetected(double stepPerSec);
	}

	boolean register(StepSensor.StepEventListener listnr, int intervalMs);
	void clear();
}
