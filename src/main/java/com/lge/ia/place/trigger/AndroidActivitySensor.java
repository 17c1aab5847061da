/*
 * Wraps Google Play Services activity recognition and reports activity changes to one listener.
 * The constructor creates the client and a broadcast PendingIntent, registers a receiver for that
 * broadcast, and starts connecting. register() stores the listener and asks for updates every ten
 * minutes once the client is connected; onConnected() repeats that request for a listener set
 * earlier. The receiver turns each result into an ActivityType and passes it to the listener.
 * unregister() stops updates and drops the listener, while clear() disconnects and unregisters the
 * receiver, after which register() and unregister() return false.
 */
package com.lge.ia.place.trigger;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.lge.ia.place.ActivitySensor;
import com.lge.ia.util.Log;

import java.util.List;

public class AndroidActivitySensor 
implements ActivitySensor, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener{

	private Context context;
	/**
	 * Update interval handed to requestActivityUpdates: 1000*60*10 = 600000 ms.
	 */
	private static int DURATION_MSEC = 1000*60*10; //10m
	/**
	 * True only while updates are requested, so they are never requested twice or removed when
	 * never requested.
	 */
	private boolean registered = false;	
	private PendingIntent activityRecognitionPendingIntent;
	private ActivityRecognitionClient activityRecognitionClient;
	private ActivityEventListener listener;
	private static final String TAG = AndroidActivitySensor.class.getSimpleName();
	/**
	 * The PendingIntent and the IntentFilter use this same action, so the receiver gets exactly
	 * the broadcasts that the recognition client sends.
	 */
	private final static String ACTION_STRING = "com.lge.ia.place.AndroidActivitySensor.ACTION_EVENT";
	private BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// Results that arrive while no listener is registered (before register() or after
			// unregister()) are dropped.
			if(listener==null) return;
			if(AndroidActivitySensor.ACTION_STRING.equals(intent.getAction()) && ActivityRecognitionResult.hasResult(intent)){				
				ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

				List<DetectedActivity> probableActivities = result.getProbableActivities();
				DetectedActivity detectedActivity = result.getMostProbableActivity();
				
				// prefer a moving activity that is confident enough over the most probable one
				for(DetectedActivity act:probableActivities){
					// The first moving activity in list order with confidence 40 or more wins. For
					// example, [STILL 55, ON_FOOT 40] yields ON_FOOT even though STILL is most
					// probable, while ON_FOOT at 39 leaves STILL.
					if( (act.getType()==DetectedActivity.IN_VEHICLE
					||	act.getType()==DetectedActivity.ON_BICYCLE
					||	act.getType()==DetectedActivity.ON_FOOT)
					&&  act.getConfidence()>=40){
						
						detectedActivity = act;
						break;
					}
				}
				int type = detectedActivity.getType();
				// Types other than the five mapped ones arrive as UNKNOWN.
				ActivityType name = getNameFromType(type);
				
				Log.d(TAG, "Activity Changed : "+name.name());
				listener.onActivityChanged(name);
				
			}
		}
	};
	
	
	/*************Listener callbacks of ActivityRecognitionClient***************/
	@Override
	public void onConnectionFailed(ConnectionResult result){
		Log.w(TAG, "onConnectionFailed");
	}
	@Override
	public void onConnected(Bundle connectionHint){
		Log.d(TAG, "onConnected");		
		// A register() that came before the connection requests its updates now.
		if(listener != null) register(listener);
	}
	
	@Override
	public void onDisconnected() {
		Log.d(TAG, "onDisconnected");		
	}
	
	public  AndroidActivitySensor(Context context){
		this.context = context;
		this.activityRecognitionClient  = new ActivityRecognitionClient(context,this,this);
		Intent intent = new Intent(ACTION_STRING);
		// Request code 101 with FLAG_UPDATE_CURRENT makes a matching PendingIntent that already
		// exists be reused and updated instead of duplicated.
		this.activityRecognitionPendingIntent = PendingIntent.getBroadcast(context, 101, intent, PendingIntent.FLAG_UPDATE_CURRENT);   		
		IntentFilter extFilter = new IntentFilter(ACTION_STRING);
		// The receiver stays bound to the context until clear() unregisters it.
		context.registerReceiver(this.receiver, extFilter);       			
		// connect() is asynchronous, so the outcome arrives later through onConnected() or
		// onConnectionFailed().
		this.activityRecognitionClient.connect();
	}
	
	@Override
	public boolean register(ActivityEventListener listener){
		// A null client means clear() already ran.
		if(activityRecognitionClient ==null) {
			return false;
		}
		this.listener = listener;
		Log.d(TAG, "register - "+this.listener);
		// Updates are requested only once, and only on a connected client (else onConnected()
		// requests them); a later register() only swaps the listener.
		if(registered == false && this.activityRecognitionClient.isConnected()){
			this.activityRecognitionClient.requestActivityUpdates(DURATION_MSEC,activityRecognitionPendingIntent);
			registered = true;
		}
		return true;
	}
	@Override
	public boolean unregister(){
		if(activityRecognitionClient ==null) {
			return false;
		}
		
		if(registered){
			this.activityRecognitionClient.removeActivityUpdates(this.activityRecognitionPendingIntent);
			this.registered = false;
		}
		// The listener is dropped even when no updates were requested, so a later onConnected()
		// will not request them.
		this.listener = null;
		return true;
	}
	
	private ActivityType getNameFromType(int activityType) {
        switch(activityType) {
            case DetectedActivity.IN_VEHICLE:
                return ActivityType.IN_VEHICLE;
            case DetectedActivity.ON_BICYCLE:
                return ActivityType.ON_BICYCLE;
            case DetectedActivity.ON_FOOT:
                return ActivityType.ON_FOOT;
            case DetectedActivity.STILL:
                return ActivityType.STILL;
            case DetectedActivity.TILTING:
                return ActivityType.TILTING;
            default:
            	break;
        }
        return ActivityType.UNKNOWN;
    }

	@Override
	public void clear() {	
		// A second clear() only logs and returns.
		if(activityRecognitionClient == null){
			Log.w(TAG, "Already cleared");
			return;
		}
		if(this.registered){
			// Removal goes through the client, so it must happen before the client is disconnected
			// and nulled below.
			this.activityRecognitionClient.removeActivityUpdates(this.activityRecognitionPendingIntent);
			this.registered = false;
		}
		this.activityRecognitionClient.disconnect();
		this.activityRecognitionClient = null;
		this.activityRecognitionPendingIntent = null;
			
		// receiver is null after the first clear(), which keeps unregisterReceiver from running
		// twice.
		if(receiver !=null){
			this.context.unregisterReceiver(this.receiver);
		}
		receiver =null;

	}
}
