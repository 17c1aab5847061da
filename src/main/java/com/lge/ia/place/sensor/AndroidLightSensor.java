/*
 * Takes one ambient light reading per register call. The inner listener turns the first event into
 * a LIGHT SensorInfo, passes it to the caller and detaches itself. isRegistered records that a
 * reading is awaited, so it blocks a second register and filters out extra events.
 */
package com.lge.ia.place.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.lge.ia.place.GenericSensor;
import com.lge.ia.place.type.SensorInfo;
import com.lge.ia.util.Log;

import java.util.concurrent.TimeUnit;

public class AndroidLightSensor implements GenericSensor {

  private static final String TAG = AndroidLightSensor.class.getSimpleName();

  private SensorManager sensorManager;
  private Sensor lightSensor;
  private SensorEventListener sensorEventListener;
  private GenericSensorListener genericSensorListener;
  private boolean isRegistered;

  public AndroidLightSensor(Context context) {
    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

    isRegistered = false;
    sensorEventListener = new SensorEventListener() {
      @Override
      public void onSensorChanged(SensorEvent event) {

        // Resetting the flag first ensures that only the first event after register is reported,
        // even if several are already queued.
        if(isRegistered) {
          isRegistered = false;

          // Keeps event.values[0] as the reading, with a millisecond timestamp truncated from the
          // event's nanoseconds.
          SensorInfo lightSensorInfo = SensorInfo.newSensorInfo(
              SensorInfo.SensorType.LIGHT,
              TimeUnit.MILLISECONDS.convert(event.timestamp, TimeUnit.NANOSECONDS),
              event.values[0],
              event.sensor.getVendor(),
              event.sensor.getVersion());

          genericSensorListener.onResultSensingEvent(lightSensorInfo);

          // Called without a sensor argument, so the listener is removed from all sensors.
          sensorManager.unregisterListener(sensorEventListener);
          Log.d(TAG, "unregister");
          genericSensorListener = null;
        }

      }

      @Override
      public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };
  }


  @Override
  public boolean register(GenericSensorListener genericSensorListener) {

    if(isRegistered) {
      return false;
    } else {
      this.genericSensorListener = genericSensorListener;
      boolean regResult = sensorManager.registerListener(sensorEventListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
      Log.d(TAG, "register : " + regResult);
      // Stays false when the platform refuses the registration, leaving the instance ready for
      // another attempt.
      isRegistered = regResult;
      return regResult;
    }
  }


  @Override
  public boolean unregister() {

    // After a reading has been delivered the flag is already false, so this returns false.
    if(isRegistered) {
      sensorManager.unregisterListener(sensorEventListener);
      isRegistered = false;
      Log.d(TAG, "unregister");
      return true;
    } else {
      return false;
    }
  }
}
