/*
 * Defines a logger that tracks location for a set time and hands the collected records to a
 * listener, along with the record and settings types it uses. A LocationAndSensorInfo pairs one
 * location fix with optional readings (Wi-Fi, motion, pressure, light, proximity, sound, battery).
 * It can be written to JSON and read back, with the fix's time stamp and zone stored at the top
 * level. Criteria carries the session length, the logging interval and the listener that finally
 * receives the records, and its Builder supplies defaults. Records are delivered as one list
 * through LocationAndSensorLoggingListener, and the implementation here clears them as soon as
 * that call returns.
 */
package com.lge.ia.place.location.logging;

import com.lge.ia.place.log.Logger;
import com.lge.ia.place.type.AcousticInfo;
import com.lge.ia.place.type.BatteryInfo;
import com.lge.ia.place.type.Location;
import com.lge.ia.place.type.LocationAccuracy;
import com.lge.ia.place.type.SensorArrayInfo;
import com.lge.ia.place.type.SensorInfo;
import com.lge.ia.place.type.WifiInfo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In the implementation here, records reach the listener when the total duration elapses, on
 * unregister, or when requestLocationCollection is called.
 */
public interface LocationAndSensorLogger {
	/**
	 * In LocationAndSensorLoggerImpl this returns true while logging is active afterwards,
	 * including when it was already active (then the new times are ignored), and false when the
	 * tracker refuses registration.
	 */
	public Boolean register(LocationAccuracy locationAccuracy, LocationAndSensorLoggingListener listener, int totalLoggingDurationMsec, int loggingIntervalMsec);
	public void unregister();
	public Boolean isRegistered();
	public void clear();
	public void setLogger(Logger logger);
	/**
	 * Delivers the records stored so far to the given listener, which need not be the registered
	 * one, then empties the store; registration is left as it was.
	 */
	public void requestLocationCollection(LocationAndSensorLoggingListener listener);

	public interface LocationAndSensorLoggingListener {
		/**
		 * The records in the list are cleared right after this returns, so a listener must read or
		 * copy what it needs before returning.
		 */
		public void notifyLocationEvent(List<LocationAndSensorInfo> locationInfoList);
	}


	/**
	 * Any field but location may be null; null sections are skipped by toJson and toString.
	 */
	public static class LocationAndSensorInfo {
		private Location location;
		private WifiInfo wifiInfo;
		private SensorArrayInfo acceleroInfo;
		private SensorArrayInfo gyroscopeInfo;
		private SensorInfo barometerInfo;
		private SensorInfo lightInfo;
		private SensorInfo proximityInfo;
		private AcousticInfo acousticInfo;
		private BatteryInfo batteryInfo;


		/**
		 * Gives a record holding only the fix; the other sections are set afterwards, through the
		 * setters or by direct field writes as fromJson does.
		 */
		public static LocationAndSensorInfo newOnlyLocation(Location location) {
			LocationAndSensorInfo locationInfo = new LocationAndSensorInfo();
			locationInfo.location = location;

			locationInfo.wifiInfo = null;
			locationInfo.acceleroInfo = null;
			locationInfo.gyroscopeInfo = null;
			locationInfo.barometerInfo = null;
			locationInfo.lightInfo = null;
			locationInfo.proximityInfo = null;
			locationInfo.acousticInfo = null;
			locationInfo.batteryInfo = null;

			return locationInfo;
		}


		/**
		 * Every section may be null, but toJson yields an empty string unless location is set.
		 */
		public LocationAndSensorInfo(Location location,
				WifiInfo wifiInfo,
				SensorArrayInfo acceleroInfo,
				SensorArrayInfo gyroscopeInfo,
				SensorInfo barometerInfo,
				SensorInfo lightInfo,
				SensorInfo proximityInfo,
				AcousticInfo acousticInfo,
				BatteryInfo batteryInfo) {

			this.location = location;
			this.wifiInfo = wifiInfo;
			this.acceleroInfo = acceleroInfo;
			this.gyroscopeInfo = gyroscopeInfo;
			this.barometerInfo = barometerInfo;
			this.lightInfo = lightInfo;
			this.proximityInfo = proximityInfo;
			this.acousticInfo = acousticInfo;
			this.batteryInfo = batteryInfo;
		}

		private LocationAndSensorInfo() {
		}


		/**
		 * Builds a JSON object with timeStamp and timeZone taken from the location, the location
		 * itself, and every non-null section under its own key. A record holding only a location
		 * gives the keys timeStamp, timeZone and location. Returns an empty string when location
		 * is null or a put throws.
		 */
		public String toJson() {
			if (location == null) return "";

			try {
				JSONObject jsonObject = new JSONObject();
				// fromJson requires these two keys, reading them with getLong and getString, and
				// fails without them.
				jsonObject.put("timeStamp", location.timeStamp);
				jsonObject.put("timeZone", location.timeZone);
				jsonObject.put("location", location.toJSON());

				if (wifiInfo != null) jsonObject.put("wifiInfo", wifiInfo.toJSON());
				if (acceleroInfo != null) jsonObject.put("acceleroInfo", acceleroInfo.toJSON());
				if (gyroscopeInfo != null) jsonObject.put("gyroscopeInfo", gyroscopeInfo.toJSON());
				if (barometerInfo != null) jsonObject.put("barometerInfo", barometerInfo.toJSON());

				if (lightInfo != null) jsonObject.put("lightInfo", lightInfo.toJSON());
				if (proximityInfo != null) jsonObject.put("proximityInfo", proximityInfo.toJSON());
				if (acousticInfo != null) jsonObject.put("acousticInfo", acousticInfo.toJSON());
				if (batteryInfo != null) jsonObject.put("batteryInfo", batteryInfo.toJSON());

				return jsonObject.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return "";
		}

		/**
		 * Time stamp and zone are read from the top level and passed to every section parser, so
		 * each section shares the fix's time. A section toJson left out (null) is read back as null.
		 * Returns null when the location can't be built or parsing fails.
		 */
		public LocationAndSensorInfo fromJson(String json) {
			try {
				// A malformed string or a missing timeStamp, timeZone or location key throws
				// JSONException, which is caught below and turns into null.
				JSONObject jsonObject = new JSONObject(json);
				long timeStamp = jsonObject.getLong("timeStamp");
				String timeZone = jsonObject.getString("timeZone");

				Location location = Location.fromJSON(jsonObject.getJSONObject("location"), timeStamp, timeZone);
				if (location == null) return null;
				LocationAndSensorInfo locationInfo = newOnlyLocation(location);

				locationInfo.wifiInfo = WifiInfo.fromJSON(jsonObject.optJSONObject("wifiInfo"), timeStamp, timeZone);
				// The sensor kind is not stored in the JSON; it is chosen by the key the section
				// was read from.
				locationInfo.acceleroInfo = SensorArrayInfo.fromJSON(jsonObject.optJSONObject("acceleroInfo"), SensorArrayInfo.SensorArrayType.ACCELEROMETER, timeStamp, timeZone);
				locationInfo.gyroscopeInfo = SensorArrayInfo.fromJSON(jsonObject.optJSONObject("gyroscopeInfo"), SensorArrayInfo.SensorArrayType.GYROSCOPE, timeStamp, timeZone);
				locationInfo.barometerInfo = SensorInfo.fromJSON(jsonObject.optJSONObject("barometerInfo"), SensorInfo.SensorType.BAROMETER, timeStamp, timeZone);

				locationInfo.lightInfo = SensorInfo.fromJSON(jsonObject.optJSONObject("lightInfo"), SensorInfo.SensorType.LIGHT, timeStamp, timeZone);
				locationInfo.proximityInfo = SensorInfo.fromJSON(jsonObject.optJSONObject("proximityInfo"), SensorInfo.SensorType.PROXIMITY, timeStamp, timeZone);

				locationInfo.acousticInfo = AcousticInfo.fromJSON(jsonObject.optJSONObject("acousticInfo"), timeStamp, timeZone);
				locationInfo.batteryInfo = BatteryInfo.fromJSON(jsonObject.optJSONObject("batteryInfo"), timeStamp, timeZone);

				return locationInfo;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}


		public void setLocation(Location location) {
			this.location = location;
		}

		public Location getLocation() {
			return location;
		}

		public void setWifiInfo(WifiInfo wifiInfo) {
			this.wifiInfo = wifiInfo;
		}

		public WifiInfo getWifiInfo() {
			return wifiInfo;
		}

		public void setAcceleroInfo(SensorArrayInfo acceleroInfo) {
			this.acceleroInfo = acceleroInfo;
		}

		public SensorArrayInfo getAcceleroInfo() {
			return acceleroInfo;
		}

		public void setGyroscopeInfo(SensorArrayInfo gyroscopeInfo) {
			this.gyroscopeInfo = gyroscopeInfo;
		}

		public SensorArrayInfo getGyroscopeInfo() {
			return gyroscopeInfo;
		}

		public void setBarometerInfo(SensorInfo barometerInfo) {
			this.barometerInfo = barometerInfo;
		}

		public SensorInfo getBarometerInfo() {
			return barometerInfo;
		}

		public SensorInfo getLightInfo() {
			return lightInfo;
		}

		public void setLightInfo(SensorInfo lightInfo) {
			this.lightInfo = lightInfo;
		}

		public SensorInfo getProximityInfo() {
			return proximityInfo;
		}

		public void setProximityInfo(SensorInfo proximityInfo) {
			this.proximityInfo = proximityInfo;
		}

		public AcousticInfo getAcousticInfo() {
			return acousticInfo;
		}

		public void setAcousticInfo(AcousticInfo acousticInfo) {
			this.acousticInfo = acousticInfo;
		}

		public BatteryInfo getBatteryInfo() {
			return batteryInfo;
		}

		public void setBatteryInfo(BatteryInfo batteryInfo) {
			this.batteryInfo = batteryInfo;
		}


		@Override
		public String toString() {
			StringBuilder stringBuilder = new StringBuilder();
			// A fixed header, then each non-null section on a new line; the impl writes this to
			// its debug log after storing a fix.
			stringBuilder.append("LocationInfo -- ");
			if (location != null) stringBuilder.append("\nLocation : ").append(location.toString());
			if (wifiInfo != null) stringBuilder.append("\nWIFI : ").append(wifiInfo.toString());
			if (acceleroInfo != null) stringBuilder.append("\nAccelero : ").append(acceleroInfo.toString());
			if (gyroscopeInfo != null) stringBuilder.append("\nGyroscope : ").append(gyroscopeInfo.toString());
			if (barometerInfo != null) stringBuilder.append("\nBarometer : ").append(barometerInfo.toString());
			if (lightInfo != null) stringBuilder.append("\nLightSensor : ").append(lightInfo.toString());
			if (proximityInfo != null) stringBuilder.append("\nProximity : ").append(proximityInfo.toString());
			if (acousticInfo != null) stringBuilder.append("\nAcoustic: ").append(acousticInfo.toString());

			return stringBuilder.toString();
		}

		/**
		 * Releases a record after delivery: the Wi-Fi, accelerometer, gyroscope and acoustic
		 * sections get their own clear before being dropped, while location, barometer, light and
		 * proximity are only set to null.
		 */
		public void clear() {
			location = null;
			if (wifiInfo != null) {
				wifiInfo.clear();
				wifiInfo = null;
			}
			if (acceleroInfo != null) {
				acceleroInfo.clear();
				acceleroInfo = null;
			}
			if (gyroscopeInfo != null) {
				gyroscopeInfo.clear();
				gyroscopeInfo = null;
			}
			barometerInfo = null;

			lightInfo = null;
			proximityInfo = null;

			if (acousticInfo != null) {
				acousticInfo.clear();
				acousticInfo = null;
			}

		}
	}


	/**
	 * Settings for logging sessions: the manager passes getMinPeriodMsec as the logging interval
	 * and getMaxDurationMsec, capped at three hours, as the session length, and forwards delivered
	 * records to the listener.
	 */
	public static class Criteria {
		private int durationMsec;
		private int periodMsec;
		private LocationAndSensorLoggingListener listener;

		public Criteria(int durationMsec, int periodMsec, LocationAndSensorLoggingListener listener) {
			this.durationMsec = durationMsec;
			this.periodMsec = periodMsec;
			this.listener = listener;
		}

		public static class Builder {
			/**
			 * The manager caps sessions at 10,800,000 ms (three hours), so with this default of
			 * 86,400,000 ms every session lasts three hours.
			 */
			private int durationMsec = 86400000;   // a day
			private int periodMsec =  300000;       // 5min

			public Builder() { }

			public Builder setMaxDuration(int durationMsec) {
				this.durationMsec = durationMsec;
				return this;	}

			public Builder setMinPeriod(int periodMsec) {
				this.periodMsec = periodMsec;
				return this;	}

			/**
			 * Each call gives a new Criteria with the builder's current values, so one builder can
			 * produce several.
			 */
			public Criteria build(LocationAndSensorLoggingListener listener) {
				return new Criteria(durationMsec, periodMsec, listener);
			}
		}


		public int getMaxDurationMsec() { return durationMsec; }
		public int getMinPeriodMsec() { return periodMsec; }
		public LocationAndSensorLoggingListener getLocationTrackerListener() { return listener; }

		@Override
		public String toString() {
			return String.format("LocationTracking Criteria : MaxDuration(%dmsec) MinPeriod(%dmsec)", durationMsec, periodMsec);
		}

	}
}
