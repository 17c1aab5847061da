/*
 * Acoustic sensing contract: register takes a window size, a sample rate and a listener that
 * receives AcousticInfo results.
 */
package com.lge.ia.place;

import com.lge.ia.place.type.AcousticInfo;

public interface AcousticSensor {
	public interface AcousticSensorListener {
		public void onResultSensingEvent(AcousticInfo event);
	};

	boolean register(int windowSize, int sampleRate, AcousticSensorListener listener);
	boolean unregister();
}
