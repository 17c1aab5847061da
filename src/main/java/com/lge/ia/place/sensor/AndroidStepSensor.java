/*
 * Estimates walking steps from activity changes reported by AndroidActivitySensor. Each change
 * adds one step per second spent on foot since the previous change. Once the running total exceeds
 * the threshold, the listener is notified and activity sensing stops. register resets the total
 * and the start time, and clear releases the activity sensor.
 */
package com.lge.ia.place.sensor;

import android.content.Context;

import com.lge.ia.place.ActivitySensor;
import com.lge.ia.place.StepSensor;
import com.lge.ia.place.trigger.AndroidActivitySensor;
import com.lge.ia.util.Log;

public class AndroidStepSensor implements StepSensor {

  private static final String TAG = AndroidStepSensor.class.getSimpleName();

  private AndroidActivitySensor activitySensor;
  private ActivitySensor.ActivityEventListener activityEventListener;
  private StepEventListener stepEventListener;

  private ActivitySensor.ActivityType prevActivity;
  private Long prevSensingTime;
  private int moveSteps;
  private int minSteps;

  public AndroidStepSensor(Context context) {
    moveSteps = 0;
    prevSensingTime = System.currentTimeMillis();
    prevActivity = ActivitySensor.ActivityType.UNKNOWN;
    activitySensor = new AndroidActivitySensor(context);

    activityEventListener = new ActivitySensor.ActivityEventListener() {
      @Override
      public void onActivityChanged(ActivitySensor.ActivityType activity) {
        Long currentTime = System.currentTimeMillis();
        // Steps are credited for the interval that just ended, so the previous activity, not the
        // new one, decides whether that time counts.
        moveSteps = (int)(moveSteps + getMovingStep(activity, currentTime));

        prevSensingTime = currentTime;
        prevActivity = activity;

        Log.d(TAG, "Moved steps : " + moveSteps + " / " + minSteps);
        // The comparison is strict: with minSteps 10, eleven estimated steps are needed. The
        // listener is passed minSteps rather than the running total.
        if(moveSteps > minSteps) {
          stepEventListener.onStepDetected(minSteps);
          activitySensor.unregister();
        }

      }
    };
  }

  @Override
  public boolean register(StepEventListener stepEventListener, int minSteps) {
    this.stepEventListener = stepEventListener;
    this.minSteps = minSteps;
    moveSteps = 0;
    prevSensingTime = System.currentTimeMillis();
    activitySensor.register(activityEventListener);
    return true;
  }

  @Override
  public void clear() {
    // The null check lets clear run more than once without touching a released sensor.
    if(activitySensor != null) {
      activitySensor.unregister();
      activitySensor.clear();
    }

    activitySensor = null;
  }

  // Estimates one step per elapsed second while walking since the previous activity change
  private double getMovingStep(ActivitySensor.ActivityType currentActivity, Long currentTime) {
    int steps = 0;
    // E.g. being on foot for 12,500 ms gives 12 steps, because integer division drops the leftover
    // half second; any other previous activity gives 0.
    if(prevActivity == ActivitySensor.ActivityType.ON_FOOT) {
      Long timeGap = currentTime - prevSensingTime;
      steps = (int)(timeGap / 1000L);
    }

    return steps;
  }
}
