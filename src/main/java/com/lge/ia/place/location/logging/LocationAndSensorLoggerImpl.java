/*
 * Implements the logger by registering with a LocationTracker for periodic fixes and setting a
 * Timer for the whole session. Each fix becomes a record that is passed to SensorLogger.collect
 * and then stored in LoggingDatabase. When the timer fires or unregister is called, tracking
 * stops, the stored records go to the registered listener, and then they are cleared along with
 * the store. The isRegistered flag makes a second register or unregister a no-op.
 */
package com.lge.ia.place.location.logging;

import android.location.Location;

import com.lge.ia.place.LocationTracker;
import com.lge.ia.place.log.Logger;
import com.lge.ia.place.timer.Timer;
import com.lge.ia.place.type.LocationAccuracy;
import com.lge.ia.util.Log;

import java.util.List;

public class LocationAndSensorLoggerImpl implements LocationAndSensorLogger, LocationTracker.OnUpdatedLocationListener, Timer.TimerEventListener {
	private static final String TAG = LocationAndSensorLoggerImpl.class.getSimpleName();

	private LocationTracker tracker;
	private SensorLogger sensorLogger;
	private LoggingDatabase database;

	private LocationAndSensorLoggingListener listener;
	private Timer timer;
	private boolean isRegistered;
	private Logger logger;


	public LocationAndSensorLoggerImpl(LocationTracker tracker, SensorLogger sensorLogger, LoggingDatabase database, Timer timer) {
		this.tracker = tracker;
		this.sensorLogger = sensorLogger;
		this.database = database;

		this.timer = timer;
		isRegistered = false;
	}


	@Override
	public Boolean register(LocationAccuracy accuracy, LocationAndSensorLoggingListener listener, int totalLoggingDurationMsec, int loggingIntervalMsec) {
		Log.d(TAG, String.format("register - %s (%dmsec / %dmsec)", accuracy.name(), loggingIntervalMsec, totalLoggingDurationMsec) );

		if (isRegistered) {
			Log.d(TAG, "Already registered");
			return true;
		}

		this.listener = listener;

		// The timer is set only after the tracker accepts, so a failed registration leaves no
		// pending wake-up.
		if (tracker.register(accuracy, this, loggingIntervalMsec)) {
			timer.set(totalLoggingDurationMsec, this);
			isRegistered = true;
		} else {
			isRegistered = false;
		}
		return isRegistered;
	}

	@Override
	public void unregister() {
		if (! isRegistered) {
			return;
		}

		timer.cancel();

		unregisterTrackerAndNotify();
	}

	private void unregisterTrackerAndNotify() {
		// Cleared before notifying because the manager calls register again from inside
		// notifyLocationEvent, and register would return early while this is still true.
		isRegistered = false;

		tracker.unregister(this);
		notifyAllLog(listener);
	}

	private void notifyAllLog(LocationAndSensorLoggingListener listener) {

		List<LocationAndSensorInfo> locationInfoList = database.getAll();
		listener.notifyLocationEvent(locationInfoList);

		for (LocationAndSensorInfo locationInfo : locationInfoList) {
			locationInfo.clear();
		}
		// Emptied after delivery so a later session or request starts empty and no record is
		// delivered twice.
		database.clear();
	}

	@Override
	public Boolean isRegistered() {
		return isRegistered;
	}

	@Override
	public void clear() {
		// Stops tracking and the timer but, unlike unregister, neither notifies the listener nor
		// empties the store.
		if (isRegistered) {
			isRegistered = false;

			timer.cancel();
			tracker.unregister(this);
		}
	}

	@Override
	public void setLogger(Logger logger) {
		this.logger = logger;
	}


	@Override
	public void requestLocationCollection(LocationAndSensorLoggingListener listener) {
		// Registration is neither checked nor changed, so this can run mid-session; records
		// collected so far go only to this listener.
		notifyAllLog(listener);
	}


	@Override
	public void onUpdatedLocation(Location location) {
		if (logger != null) logger.log("TRACKER_UPDATE", location.toString());

		// The Android fix is converted to the project's Location type, and collect receives the
		// record before it is stored, so whatever it adds is stored with the fix.
		LocationAndSensorInfo locationInfo = LocationAndSensorInfo.newOnlyLocation(com.lge.ia.place.type.Location.newLocation(location));
		sensorLogger.collect(locationInfo);

		database.put(locationInfo);
		Log.d(TAG, "onUpdate Location - SensorLogging and Database Store Ok - " + locationInfo.toString());
	}

	@Override
	public void onWakeUp() {
		Log.d(TAG, "onWakeUp! - to notifyLocationEvent");
		// Timer-expiry path: no timer.cancel is needed because the timer has just fired.
		unregisterTrackerAndNotify();
	}
}
