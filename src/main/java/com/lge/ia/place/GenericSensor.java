/*
 * Sensor contract with no interval: a listener given to register receives SensorInfo results.
 */
package com.lge.ia.place;

import com.lge.ia.place.type.SensorInfo;

public interface GenericSensor {
	public interface GenericSensorListener {
		public void onResultSensingEvent(SensorInfo info);
	};

	boolean register(GenericSensorListener listener);
	boolean unregister();
}
