/*
 * Watches location mode, airplane mode and network connectivity, and starts or stops the geofence
 * and location/sensor logging managers to match. Thirty seconds after construction, a task on the
 * shared scheduled executor checks the current settings once, records the location mode and
 * registers a broadcast receiver. Each broadcast is handed to that executor. There the receiver
 * compares a new location mode with the stored one, re-evaluates airplane mode and Wi-Fi through
 * checkTotalMode, or turns the engine on when any network is connected.
 */
package com.lge.ia.place.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.lge.ia.place.factory.ScheduledExecutorFactory;
import com.lge.ia.place.geofence.GeoFenceManager;
import com.lge.ia.place.location.logging.LocationAndSensorLoggingManager;
import com.lge.ia.util.Log;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SettingsDetector {
	protected static final String TAG = SettingsDetector.class.getSimpleName();
	private Context context;
	private GeoFenceManager geoFenceManager;
	private LocationAndSensorLoggingManager locationTrackingManager;
	private ScheduledExecutorService ses;
	/**
	 * Location mode seen at the last mode-change broadcast; only a switch into or out of OFF
	 * triggers a full re-check.
	 */
	private int oldLocationMode;

	public SettingsDetector(Context context, GeoFenceManager geoFenceManager, LocationAndSensorLoggingManager locationTrackingManager) {
		ses = ScheduledExecutorFactory.get();

		this.context = context;
		this.geoFenceManager = geoFenceManager;
		this.locationTrackingManager = locationTrackingManager;

		ses.schedule(new Runnable() {
			@Override
			public void run() {
				int mode = getCurrentLocationMode(context);
				// The first check only stops the engine: when location is off, or when airplane
				// mode is on, location uses more than sensors and Wi-Fi is not connected.
				if (mode == Settings.Secure.LOCATION_MODE_OFF || (isAirplaneModeOn(context) && mode != Settings.Secure.LOCATION_MODE_SENSORS_ONLY && !hasWIFIConnection())) {
					turnOffEngine();
				}

				IntentFilter filter = new IntentFilter();
				filter.addAction("android.location.MODE_CHANGED");
				filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
				filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				// Stored just before registering, so the first mode broadcast is compared with the
				// mode at registration time.
				oldLocationMode = getCurrentLocationMode(context);
				context.registerReceiver(receiver, filter);
			}
		}, 30 * 1000, TimeUnit.MILLISECONDS);

	}

	
	public static int getCurrentLocationMode(Context context) {
		// -1 is returned when the setting cannot be read, and callers treat it like any mode other
		// than OFF.
		int locationMode = -1;

		try {
			locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		return locationMode;
	}


	/**
	 * check if airplain mode on.
	 * 
	 * @param context
	 * @return boolean
	 */
	public static boolean isAirplaneModeOn(Context context) {

		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The work moves onto the executor because turnOnEngine may sleep for thirty seconds.
			ses.execute(new Runnable() {
				@Override
				public void run() {
					if (intent.getAction().equals("android.location.MODE_CHANGED")) {
						int mode = getCurrentLocationMode(context);
						Log.d(TAG, "Location Mode Changed! - " + mode);

						// Example: HIGH_ACCURACY to OFF, or OFF to BATTERY_SAVING, runs
						// checkTotalMode, while HIGH_ACCURACY to BATTERY_SAVING does not.
						switch (mode) {
						case Settings.Secure.LOCATION_MODE_OFF:
							if (oldLocationMode != Settings.Secure.LOCATION_MODE_OFF) {
								checkTotalMode();
							}
							break;
						default:
							if (oldLocationMode == Settings.Secure.LOCATION_MODE_OFF) {
								checkTotalMode();
							}
						}

						oldLocationMode = mode;
					} else if (intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
						Log.d(TAG, "AirPlain Mode Changed! - " + isAirplaneModeOn(context));

						checkTotalMode();

					} else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
						Log.d(TAG, "Network Connection Changed! - " + haveNetworkConnection(context));

						// Here a connected network only turns the engine on; losing the connection
						// turns nothing off.
						if (haveNetworkConnection(context)) {
							turnOnEngine();
						}

					}
				}
			});

		}
	};

	/**
	 * Location OFF stops the engine; any other mode starts it while airplane mode is off. With
	 * airplane mode on, battery-saving and high-accuracy modes follow Wi-Fi, and any other mode,
	 * such as sensors only, leaves the engine as it is.
	 */
	private void checkTotalMode() {
		int mode = getCurrentLocationMode(context);
		switch (mode) {
		case Settings.Secure.LOCATION_MODE_OFF:
			turnOffEngine();
			break;
		default:
			if (!isAirplaneModeOn(context)) {
				turnOnEngine();
			} else if (mode == Settings.Secure.LOCATION_MODE_BATTERY_SAVING || mode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
				if (hasWIFIConnection()) {
					turnOnEngine();
				} else {
					turnOffEngine();
				}
			}
		}
	}

	private void turnOnEngine() {
		// Goes ahead only if some present manager is not started, then starts every present
		// manager, including one already running.
		if ((geoFenceManager != null && !geoFenceManager.isStarted()) || (locationTrackingManager != null && !locationTrackingManager.isStarted())) {
			Log.d(TAG, "about to call turnOnEngine after 30sec");
				try {
					// This blocks the executor thread, so other queued setting changes wait behind
					// the delay.
					Thread.sleep(30 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Log.d(TAG, "turnOnEngine");

				if (geoFenceManager != null) {
					geoFenceManager.initilizeGeoFence();
				}

				if (locationTrackingManager != null) {
					locationTrackingManager.start();
				}

		}

	}

	private void turnOffEngine() {
		Log.d(TAG, "turnOffEngine");

		if (geoFenceManager != null) {
			geoFenceManager.clear();
		}

		if (locationTrackingManager != null) {
			locationTrackingManager.close();
		}
	}

	private boolean hasWIFIConnection() {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean mWifiValue = mWifi.isConnected();

		Log.d(TAG, "WIFI Connected : " + mWifiValue);

		return mWifiValue;
	}

	/**
	 * check if your network is connected
	 * 
	 * @param context
	 * @return boolean
	 */
	public static boolean haveNetworkConnection(Context context) {
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		final NetworkInfo[] netInfo = cm.getAllNetworkInfo();

		// Only networks whose type name is WIFI or MOBILE count; any other type is ignored.
		for (final NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
				if (ni.isConnected()) {
					haveConnectedWifi = true;
				}
			}
			if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
				if (ni.isConnected()) {
					haveConnectedMobile = true;
				}
			}
		}
		return haveConnectedWifi || haveConnectedMobile;
	}


}
