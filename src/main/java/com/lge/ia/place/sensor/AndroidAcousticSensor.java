/*
 * Accepts a register call by posting a task to the shared executor that passes null to the
 * listener, and returns true without reading any audio; unregister only sets a flag and always
 * returns true.
 */
package com.lge.ia.place.sensor;

import android.content.Context;

import com.lge.ia.place.AcousticSensor;
import com.lge.ia.place.factory.ScheduledExecutorFactory;

import java.util.concurrent.ExecutorService;

public class AndroidAcousticSensor implements AcousticSensor {

  private static final String TAG = AndroidMicSensor.class.getSimpleName();

  private boolean started;
  private boolean stop;
  private ExecutorService executor;

  public AndroidAcousticSensor(Context context) {
    started = false;
    stop = false;
    executor = ScheduledExecutorFactory.get();
  }


  @Override
  public boolean register(int sampleRate, int durationSec, AcousticSensorListener acousticSensorListener) {
    final AcousticSensorListener listener = acousticSensorListener;
    executor.execute(new Runnable() {
      @Override
      public void run() {
        // Runs on the executor's thread after register has returned, and the listener receives
        // null as its result.
        listener.onResultSensingEvent(null);
      }
    });
    return true;
  }

  @Override
  public boolean unregister() {
    stop = true;
    return true;
  }
}
