package com.lge.ia.place.trigger;

import android.content.Context;

import com.lge.ia.place.ActivitySensor;
import com.lge.ia.place.MovementSensor;
import com.lge.ia.util.Log;

/**
 * Adds up estimated walking distance from activity changes. Once the total passes minDistanceMeter
 * it reports the distance and stops sensing.
 */
public class AndroidMovementSensor implements MovementSensor{

	private static final String TAG = AndroidMovementSensor.class.getSimpleName();	
	private MovementEventListener movementEventListener;
	private AndroidActivitySensor activitySensor;
	private double moveDistance;
	private static double oneStepDistance = 0.5;
	private Long prevSensingTime;
	private ActivitySensor.ActivityType prevActivity;
	private ActivitySensor.ActivityEventListener activityEventListener;
	private Context context;
	private int minDistanceMeter;
	
	public AndroidMovementSensor(Context context){
		this.context = context;
		moveDistance = 0.0;
		prevSensingTime = System.currentTimeMillis();
		prevActivity = ActivitySensor.ActivityType.UNKNOWN;
		
		activityEventListener = new ActivitySensor.ActivityEventListener(){

			@Override
			public void onActivityChanged(ActivitySensor.ActivityType activity) {
				Long currentSensingTime = System.currentTimeMillis();
				double movedDistance = getMovingDistance(activity,currentSensingTime);
				moveDistance +=movedDistance;
				prevSensingTime = currentSensingTime;
				prevActivity = activity;
				
				Log.d(TAG,"Moved distance : "+moveDistance+" / "+minDistanceMeter);
				// The comparison is strict: with a threshold of 50, exactly 50.0 m does not fire.
				if(moveDistance>minDistanceMeter){
					movementEventListener.onMovement(moveDistance);
					// stop sensing once the movement has been reported
					AndroidMovementSensor.this.clear();
					
				}
			}
			
		};
		
	}
	
	
	@Override
	public boolean register(MovementEventListener listener, int minDistanceMeter) {
		movementEventListener = listener;
		this.minDistanceMeter = minDistanceMeter;
		// Only the first register() after construction or clear() creates the sensor and starts the
		// distance from zero. Later calls just replace the movement listener and the threshold.
		if(activitySensor == null){
			moveDistance = 0.0;
			prevSensingTime = System.currentTimeMillis();
			activitySensor = new AndroidActivitySensor(context);
			activitySensor.register(activityEventListener);
		}
		return true;
	}

	@Override
	public void clear() {
		if(activitySensor != null){
			activitySensor.unregister();
			activitySensor.clear();
			
		}
		activitySensor = null;
	}

	
	private double getMovingDistance(ActivitySensor.ActivityType activity, Long currentTime){
		double movedDistance = 0.0;
		// Elapsed time counts as walking if the previous activity is ON_FOOT, at 0.5 m per second.
		// Long division truncates to whole seconds, so 5999 ms gives 5 s, which is 2.5 m.
		if( prevActivity == ActivitySensor.ActivityType.ON_FOOT){
			Long elapsedTime = currentTime - prevSensingTime;
			movedDistance = oneStepDistance*(elapsedTime/1000);
		}		
		return movedDistance;
	}
}
