// Stand-in for the Google Play services location API: the activities judged from one fix, most probable first.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Judges each activity only from the speed of one location fix, where Google Play services judges
 * activities from the device's own sensors. Confidences fall off with the distance from each
 * activity's typical speed, and the vehicle stays likely at any higher speed.
 */
public class ActivityRecognitionResult {
	private static final String EXTRA_TYPES = "com.google.android.location.ACTIVITY_TYPES";
	private static final String EXTRA_CONFIDENCES = "com.google.android.location.ACTIVITY_CONFIDENCES";

	// each activity's typical speed and spread (m/s); a vehicle is as likely at any speed above its own
	private static final int[] TYPES = { DetectedActivity.STILL, DetectedActivity.ON_FOOT, DetectedActivity.ON_BICYCLE, DetectedActivity.IN_VEHICLE };
	private static final double[] SPEEDS = { 0, 1.4, 4.5, 14 };
	private static final double[] SPREADS = { 0.5, 1.5, 2.5, 8 };

	private final List<DetectedActivity> activities;

	private ActivityRecognitionResult(List<DetectedActivity> activities) {
		this.activities = activities;
	}

	/** Confidences (summing to about 100) fall off with the distance of the speed from each activity's typical one. */
	static ActivityRecognitionResult fromSpeed(double speed) {
		double[] weights = new double[TYPES.length];
		double sum = 0;
		for (int i = 0; i < TYPES.length; i++) {
			double d = speed - SPEEDS[i];
			if (TYPES[i] == DetectedActivity.IN_VEHICLE) {
				d = Math.min(d, 0);
			}
			weights[i] = Math.exp(-(d / SPREADS[i]) * (d / SPREADS[i]));
			sum += weights[i];
		}
		List<DetectedActivity> list = new ArrayList<DetectedActivity>();
		for (int i = 0; i < TYPES.length; i++) {
			list.add(new DetectedActivity(TYPES[i], (int) Math.round(100 * weights[i] / sum)));
		}
		list.sort((a, b) -> b.getConfidence() - a.getConfidence());
		return new ActivityRecognitionResult(list);
	}

	Intent toIntent() {
		int[] types = new int[activities.size()];
		int[] confidences = new int[types.length];
		for (int i = 0; i < types.length; i++) {
			types[i] = activities.get(i).getType();
			confidences[i] = activities.get(i).getConfidence();
		}
		return new Intent().putExtra(EXTRA_TYPES, types).putExtra(EXTRA_CONFIDENCES, confidences);
	}

	public static boolean hasResult(Intent intent) {
		return intent.hasExtra(EXTRA_TYPES);
	}

	public static ActivityRecognitionResult extractResult(Intent intent) {
		int[] types = intent.getIntArrayExtra(EXTRA_TYPES);
		int[] confidences = intent.getIntArrayExtra(EXTRA_CONFIDENCES);
		if (types == null || confidences == null) {
			return null;
		}
		List<DetectedActivity> list = new ArrayList<DetectedActivity>();
		for (int i = 0; i < types.length; i++) {
			list.add(new DetectedActivity(types[i], confidences[i]));
		}
		return new ActivityRecognitionResult(list);
	}

	public List<DetectedActivity> getProbableActivities() {
		return activities;
	}

	public DetectedActivity getMostProbableActivity() {
		return activities.get(0);
	}
}
