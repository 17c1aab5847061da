package com.lge.ia.place.sensor;

import com.lge.ia.place.MicSensor;
import com.lge.ia.place.factory.ScheduledExecutorFactory;

import java.util.concurrent.ExecutorService;

/**
 * Never records; every argument except the listener is ignored.
 */
public class AndroidMicSensor implements MicSensor {

  private static final String TAG = AndroidMicSensor.class.getSimpleName();

  private boolean started;
  private boolean stop;
  private ExecutorService executor;

  public AndroidMicSensor() {
    started = false;
    stop = false;
    executor = ScheduledExecutorFactory.get();
  }

  @Override
  public boolean startRecord(int sampleRate, int channelConfig, int audioFormat, int recordMsec, MicRecordedListener micSensorListener) {
    final MicRecordedListener listener = micSensorListener;
    // Null data is delivered on the shared executor, and the method always returns true, so
    // listeners must accept null.
    executor.execute(new Runnable() {
      @Override
      public void run() {
        listener.onRecorededData(null);
      }
    });
    return true;
  }

  private boolean stopRecord() {
    stop = true;
    return true;
  }
}
