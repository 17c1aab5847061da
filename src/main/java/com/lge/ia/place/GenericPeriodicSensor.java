/*
 * Periodic sensor contract that delivers SensorArrayInfo to a listener.
 */
package com.lge.ia.place;

import com.lge.ia.place.type.SensorArrayInfo;

public interface GenericPeriodicSensor {
	public interface GenericPeriodicSensorListener {
		public void onResultSensingEvent(SensorArrayInfo info);
	};
	
	/**
	 * The interval is in seconds, unlike the millisecond intervals of MovementSensor and
	 * StepSensor.
	 */
	boolean register(int intervalSecond, GenericPeriodicSensorListener listener);
	boolean unregister();
}
