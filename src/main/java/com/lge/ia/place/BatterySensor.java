/*
 * Battery sensing contract: a listener given to register receives BatteryInfo results, and
 * unregister is the matching call.
 */
package com.lge.ia.place;

import com.lge.ia.place.type.BatteryInfo;

public interface BatterySensor {
	public interface BatterySensorListener {
		public void onResultSensingEvent(BatteryInfo info);
	};

	boolean register(BatterySensorListener listener);
	boolean unregister();
}
