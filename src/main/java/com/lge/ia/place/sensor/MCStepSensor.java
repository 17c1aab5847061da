/*
 * Counts steps from a sensor looked up by a numeric type, adding each event's first value to a
 * running total. When the total exceeds minSteps, the StepEventListener gets that total and
 * counting restarts at zero. register and clear follow the same attach-once lifecycle as the
 * movement sensor.
 */
package com.lge.ia.place.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.lge.ia.place.StepSensor;
import com.lge.ia.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MCStepSensor implements SensorEventListener,
        StepSensor {
    private static final String TAG = MCStepSensor.class.getSimpleName();

    private static final double STEP_INTENSITY_RATIO = 4d;

    private static final int TYPE_RMD = 33171007;
    private static final int TYPE_PED = 33171009;
    private static final int TYPE_PAM = 33171010;

    private StepSensor.StepEventListener stepEventListener = null;

    private SensorManager manager;
    private Sensor sensor;

    private int minSteps = 0;
    private int totalMovementSteps = 0;

    private Context context;

    private boolean registered = false;

    /**
     * Set at register and used only as the start of the logged time window.
     */
    private long prevTimestamp = 0;

    public MCStepSensor(
            Context context) {
        Log.d(TAG, "MCMovementSensorStep initiated");
        this.context = context;
        manager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        sensor = manager.getDefaultSensor(TYPE_PAM);

        if (sensor == null) {
            Log.d(TAG, "Error: PAM sensor not found");
        }

        registered = false;
    }

    /**
     * Re-calling while attached replaces listener and threshold and resets the count, but returns
     * false without registering again.
     */
    public boolean register(StepEventListener listener, int minSteps) {
        this.stepEventListener = listener;
        this.minSteps = minSteps;
        this.totalMovementSteps = 0;
        prevTimestamp = System.currentTimeMillis();

        if (registered == false) {
            Log.d(TAG, "MCMovementSensorStep registered");
            manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
            registered = true;
            return true;
        }

        return false;
    }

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

        Log.d(TAG, '[' + convertTimestamp(prevTimestamp) + " - " + convertTimestamp(ts) + "] " + total_step + " steps"
                );

        // A value of -1 is skipped, and other values are added as counts since the last event.
        // With minSteps 20, events of 8, -1, 9 and 5 give totals of 8, 8, 17 and 22, so the
        // listener gets 22 and the total resets.
        if( total_step != -1 )
            totalMovementSteps += total_step;

        Log.d(TAG, "Total " + total_step + " steps now");

        // Strictly greater, so a total equal to minSteps does not fire.
        if ( totalMovementSteps > minSteps && stepEventListener != null) {

            stepEventListener.onStepDetected(totalMovementSteps);
            totalMovementSteps = 0;
        }
    }

    private String convertTimestamp(long ts) {
        SimpleDateFormat dateToStr;
        dateToStr = new SimpleDateFormat("HH:mm:ss.SSS");


        return dateToStr.format(new Date(ts));
    }

}
