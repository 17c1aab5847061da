// Stand-in for the Google Play services location API: activity results judged from the platform's fixes.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.List;

/** Each fix after a request yields a result from the fix's speed; the detection interval is not acted on. */
public class ActivityRecognitionClient extends PlatformFixClient {
	private final List<PendingIntent> intents = new ArrayList<PendingIntent>();

	public ActivityRecognitionClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		super(context, callbacks, failedListener);
	}

	public synchronized void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
		checkConnected();
		intents.remove(callbackIntent);
		intents.add(callbackIntent);
	}

	public synchronized void removeActivityUpdates(PendingIntent callbackIntent) {
		intents.remove(callbackIntent);
	}

	@Override
	void onFix(Location fix) {
		ActivityRecognitionResult result = ActivityRecognitionResult.fromSpeed(fix.getSpeed());
		intents.removeIf(intent -> !send(intent, result.toIntent()));
	}
}
