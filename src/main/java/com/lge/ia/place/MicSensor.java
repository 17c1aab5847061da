/*
 * Recording contract: startRecord takes an audio format and a duration in seconds, and the
 * listener receives a ByteArrayOutputStream.
 */
package com.lge.ia.place;

import java.io.ByteArrayOutputStream;

public interface MicSensor {
	public interface MicRecordedListener {
		public void onRecorededData(ByteArrayOutputStream baos);
	};
	
	boolean startRecord(int sampleRates, int channels, int bitsPerSample, int recordSecond, MicRecordedListener listener);
}
