/*
 * Collects a fixed number of three-axis accelerometer readings at the fastest rate and fills a
 * preallocated SensorArrayInfo with them. Once the batch is full it hands the batch to the
 * listener and stops listening. register arms a batch by allocating the array and resetting the
 * counter, and the inner listener writes one row per event. unregister clears the batch so that a
 * later register can start again. The counter, holder and listener are shared between the caller's
 * thread and the sensor callback with no synchronization.
 */
package com.lge.ia.place.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.lge.ia.place.GenericPeriodicSensor;
import com.lge.ia.place.type.SensorArrayInfo;
import com.lge.ia.util.Log;

import java.util.concurrent.TimeUnit;

public class AndroidAccelerometerSensor implements GenericPeriodicSensor {

  private static final String TAG = AndroidAccelerometerSensor.class.getSimpleName();
  private static final int ACCELEROMETER_VALUE_COUNT = 3;

  private SensorManager sensorManager;
  private Sensor accelSensor;
  private SensorEventListener sensorEventListener;
  /**
   * Non-null only while a batch is armed; the callback ignores events while it is null.
   */
  private SensorArrayInfo sensorInfo;
  private GenericPeriodicSensorListener accelerometerSensorListener;

  /**
   * Rows filled so far; register refuses a new batch while this is above zero.
   */
  private int sampleCount;
  /**
   * Rows wanted per batch, used both as the array height and as the completion threshold.
   */
  private int sampleRate;

  private long startMsec;

  public AndroidAccelerometerSensor(final Context context) {
    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    sampleCount = 0;

    sensorEventListener = new SensorEventListener() {

      public void onSensorChanged(SensorEvent event) {

        if(sensorInfo == null) {
          return;
        }

        // Drops events that arrive after the batch is full but before the listener is removed;
        // with a sampleRate of 0 every event stops here and no result is delivered.
        if(sampleCount >= sampleRate) {
          return;
        }

        for(int i = 0; i < ACCELEROMETER_VALUE_COUNT; i++) {
          sensorInfo.samples[sampleCount][i] = event.values[i];
        }
        // Truncating conversion from nanoseconds, e.g. 1,234,567,890 ns becomes 1,234 ms; on the
        // last row this replaces the register time as the batch timestamp.
        long currentMsec = TimeUnit.MILLISECONDS.convert(event.timestamp, TimeUnit.NANOSECONDS);
        long timesTake = System.currentTimeMillis() - startMsec;

        sampleCount = sampleCount + 1;

        // With sampleRate 50, the 50th event fills row 49, the count reaches 50, and the batch is
        // delivered and torn down.
        if(sampleCount >= sampleRate) {
          Log.d(TAG, "Sample recieved : " + sampleCount + ", time: " + timesTake);
          sensorInfo.timeStamp = currentMsec;

          if(accelerometerSensorListener != null) {
            accelerometerSensorListener.onResultSensingEvent(sensorInfo);
          }
          // Resets the count and holder after delivery, so the same instance can be registered
          // again.
          unregister();
        }
      }

      public void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.d(TAG, "onAccuracyChanged : " + accuracy);
      }
    };
  }


  @Override
  public boolean register(final int sampleRate, GenericPeriodicSensorListener accelerometerSensorListener) {

    // A partly filled batch blocks a new register; a negative sampleRate would throw
    // NegativeArraySizeException at the allocation below.
    if(sampleCount > 0) {
      return false;
    }

    this.accelerometerSensorListener = accelerometerSensorListener;

    float[][] samples = new float[sampleRate][ACCELEROMETER_VALUE_COUNT];
    sampleCount = 0;
    this.sampleRate = sampleRate;
    startMsec = System.currentTimeMillis();

    sensorInfo = SensorArrayInfo.newSensorArrayInfo(startMsec, samples, ACCELEROMETER_VALUE_COUNT, sampleRate);

    boolean regResult = sensorManager.registerListener(sensorEventListener, accelSensor, SensorManager.SENSOR_DELAY_FASTEST);
    Log.d(TAG, "register : " + regResult);
    return regResult;
  }

  /**
   * Returns false when no batch is armed; otherwise detaches from the accelerometer only and drops
   * both listener and holder.
   */
  public boolean unregister() {
    if(sensorInfo == null) {
      return false;
    }
    sampleCount = 0;
    sensorManager.unregisterListener(sensorEventListener, accelSensor);
    accelerometerSensorListener = null;
    sensorInfo = null;
    return  true;
  }
}
