/*
 * Runs repeated logging sessions and pauses them while a geofence is broken. The public start,
 * close and restart calls and the geofence events queue their work on the executor. Each session
 * registers the logger with high accuracy, the criteria's interval and a duration capped at three
 * hours. When a session's records arrive, they are passed to the criteria's listener and a new
 * session starts unless geoFenceBroken is set. A broken geofence sets that flag and stops the
 * session, and the flag keeps isStarted true until notifyGeoFenceOut clears it.
 */
package com.lge.ia.place.location.logging;

import com.lge.ia.place.geofence.GeoFenceBrokenEvent;
import com.lge.ia.place.log.Logger;
import com.lge.ia.place.type.LocationAccuracy;
import com.lge.ia.util.Log;

import java.util.List;
import java.util.concurrent.ExecutorService;

public class LocationAndSensorLoggingManager implements LocationAndSensorLogger.LocationAndSensorLoggingListener, GeoFenceBrokenEvent {
	private static final String TAG = LocationAndSensorLoggingManager.class.getSimpleName();

	private ExecutorService executorService;

	private LocationAndSensorLogger locationAndSensorLogger;
	private LocationAndSensorLogger.Criteria criteria;
	/**
	 * Set while a geofence is broken and during _close; it suppresses the restart in
	 * notifyLocationEvent and picks the DAILY_LOG label.
	 */
	private boolean geoFenceBroken;
	private Logger logger;

	public LocationAndSensorLoggingManager(LocationAndSensorLogger locationAndSensorLogger, LocationAndSensorLogger.Criteria criteria, ExecutorService executorService) {
		this.locationAndSensorLogger = locationAndSensorLogger;
		this.criteria = criteria;
		this.executorService = executorService;

		Log.d(TAG, criteria.toString());
		// deliver the logs already stored before starting a new tracking session; the request runs
		// on the executor and hands them on at once, as the records are cleared when it returns
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				LocationAndSensorLoggingManager.this.locationAndSensorLogger.requestLocationCollection(new LocationAndSensorLogger.LocationAndSensorLoggingListener() {

					@Override
					public void notifyLocationEvent(final List<LocationAndSensorLogger.LocationAndSensorInfo> locationInfoList) {
						Log.d(TAG, "first notifyLocationEvent : " + locationInfoList.toString());
						// Records go straight to the criteria listener; unlike the manager's own
						// notifyLocationEvent, no new session is started from here.
						LocationAndSensorLoggingManager.this.criteria.getLocationTrackerListener().notifyLocationEvent(locationInfoList);

						if (logger != null) logger.log("DAILY_LOG", String.format("%d %s", locationInfoList.size(), geoFenceBroken ? "By GeoFence-Broken" : "By Normal-Expired"));
					}
				});
			}
		});

		start();
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public boolean isStarted() {
		// A broken geofence counts as started so that _start does nothing until notifyGeoFenceOut.
		return (locationAndSensorLogger.isRegistered() || geoFenceBroken) ? true : false;
	}

	public void start() {
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				_start();
			}
		});
	}

	public void close() {
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				_close();
			}
		});
	}

	public void restart() {
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				// _close leaves geoFenceBroken false on return, so this _start is not blocked.
				_close();
				_start();
			}
		});
	}


	private void _start() {
		if (isStarted()) return;
		geoFenceBroken = false;

		Log.d(TAG, "about to start!");

		int duration = criteria.getMaxDurationMsec();
		// Caps the session at 10,800,000 ms (three hours); with the builder's default of
		// 86,400,000 ms the session lasts three hours.
		duration = (duration > 3*60*60*1000) ? 3*60*60*1000 : duration; //Limit..

		if (! locationAndSensorLogger.register(LocationAccuracy.HIGH, LocationAndSensorLoggingManager.this,
				duration, criteria.getMinPeriodMsec())) {
			Log.d(TAG, "LocationAndSensorLogger is not available...now..");
			// Nothing retries here; a later start, restart or notifyGeoFenceOut tries again.
			return;
		}

		Log.d(TAG, "LocationAndSensorLogger is about to start!");

		if (logger != null) logger.log("START_LOCATIONTRACKING", "");
	}

	private void _stop() {
		Log.d(TAG, "LocationAndSensorLogger is about to stop!");
		// When registered, this stops tracking and calls notifyLocationEvent below synchronously
		// with the stored records.
		locationAndSensorLogger.unregister();
	}

	private void _close() {
		geoFenceBroken = true;  // not to start automatically
		_stop();            // unregister() notifies the stored logs through notifyLocationEvent()
		geoFenceBroken = false;
	}


	@Override
	public void notifyLocationEvent(final List<LocationAndSensorLogger.LocationAndSensorInfo> locationInfoList) {
		Log.d(TAG, "notifyLocationEvent : " + locationInfoList.toString());

		criteria.getLocationTrackerListener().notifyLocationEvent(locationInfoList);
		if (logger != null) logger.log("DAILY_LOG", String.format("%d %s", locationInfoList.size(), geoFenceBroken ? "By GeoFence-Broken" : "By Normal-Expired"));

		// Reached both on timer expiry and from _stop; only the expiry path restarts, because
		// every caller of _stop sets geoFenceBroken first.
		if (!geoFenceBroken) {
			_start();
		}
	}

	@Override
	public void notifyGeoFenceBroken() {
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				// Set before _stop so the synchronous notifyLocationEvent skips restarting, and
				// left set so isStarted blocks _start until notifyGeoFenceOut.
				geoFenceBroken = true;
				Log.d(TAG, "GeoFence is broken so that LocationAndSensorLogger notifies its event");
				_stop();
			}
		});
	}

	@Override
	public void notifyGeoFenceOut() {
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				// Cleared first because _start returns early while it is set.
				geoFenceBroken = false;
				_start();
			}
		});
	}
}
