/*
 * Accumulates walking distance from a sensor looked up by a numeric type and reports it to a
 * MovementEventListener once it passes a metre threshold. register stores the listener and
 * threshold and resets the running total, and it attaches to SensorManager only while not already
 * attached. Each sensor event adds one distance increment; crossing the threshold fires the
 * listener and restarts the total at zero.
 */
package com.lge.ia.place.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.lge.ia.place.MovementSensor;
import com.lge.ia.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MCMovementSensor implements SensorEventListener, MovementSensor {
    private static final String TAG = MCMovementSensor.class.getSimpleName();

    private static final double STEP_INTENSITY_RATIO = 4d;

    private static final int TYPE_RMD = 33171007;
    private static final int TYPE_PED = 33171009;
    private static final int TYPE_PAM = 33171010;

    private MovementSensor.MovementEventListener movementEventListener = null;

    private SensorManager manager;
    private Sensor sensor;

    private int minDistanceMeter = 0;
    private float totalMovementDistanceMeter = 0;

    private Context context;

    private boolean registered = false;

    public MCMovementSensor(Context context) {
        Log.d(TAG, "MCMovementSensor initiated");
        this.context = context;
        manager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor can return null; the constructor only logs that case.
        sensor = manager.getDefaultSensor(TYPE_PED);
        if (sensor == null) {
            Log.d(TAG, "Error: PAM sensor not found");
        }

        registered = false;
    }

    /**
     * Calling this again while attached still replaces the listener and threshold and resets the
     * total, but returns false and does not register twice.
     */
    public boolean register(MovementEventListener listener, int minDistance) {
        this.movementEventListener = listener;
        this.minDistanceMeter = minDistance;
        this.totalMovementDistanceMeter = 0;

        if (registered == false) {
            Log.d(TAG, "MCMovementSensor registered : mindistance - " + minDistance);
            manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
            registered = true;
            return true;
        }

        return false;
    }

    /**
     * Detaches so a later register attaches again; the listener and total are left as they are.
     */
    public void clear() {
        manager.unregisterListener(this, sensor);
        registered = false;
    }

    // SensorEventListener

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void onSensorChanged(SensorEvent event) {
        long ts = System.currentTimeMillis();
        int total_step = (int)event.values[0];
        float step_intensity_meter = event.values[1];
        // The third value is treated as a percentage and scaled to a fraction.
        float step_intensity_ratio = event.values[2] / 100;

        // Each event adds values[1] times values[2]/100, for example 0.7 and 50 give 0.35 m.
        totalMovementDistanceMeter +=
                step_intensity_meter * step_intensity_ratio;

        Log.d(TAG, '[' + convertTimestamp(ts) + "] " +
                String.format("%3d | %10f | %4.1f - %f meters / %d",
                        (int)event.values[0],
                        event.values[1],
                        event.values[2],
                        totalMovementDistanceMeter,
                        minDistanceMeter));

        // The int cast truncates and the test is strict: with a threshold of 10, a total of 10.9
        // gives 10 and does not fire, while 11.2 fires with 11.2 and resets to 0, dropping the
        // remainder.
        if ( (int)totalMovementDistanceMeter > minDistanceMeter &&
                movementEventListener != null) {
            Log.d(TAG, String.format("onMovement! threashold(%dmeter) - current(%fmeter)",
                minDistanceMeter, totalMovementDistanceMeter));
            movementEventListener.onMovement(totalMovementDistanceMeter);
            totalMovementDistanceMeter = 0;
        }
    }

    /**
     * A new formatter is built per call using the default time zone; the result is used only in
     * log lines.
     */
    private String convertTimestamp(long ts) {
        SimpleDateFormat dateToStr;
        dateToStr = new SimpleDateFormat("HH:mm:ss.SSS");


        return dateToStr.format(new Date(ts));
    }

}
