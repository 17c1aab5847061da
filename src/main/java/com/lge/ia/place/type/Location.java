/*
 * Location fix with position, accuracy, provider, altitude, speed and bearing at a timestamp. It
 * is built from an android.location.Location or from bare coordinates, stored in
 * Location_-prefixed database columns, and converted to and from JSON. JSON leaves out the
 * timestamp and zone, which fromJSON takes as arguments.
 */
package com.lge.ia.place.type;

import android.content.ContentValues;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Location{

	public long timeStamp;
	public String timeZone = TimeZone.getDefault().getID();
	public double longitude, latitude;
	public float accuracy;
	public String provider;
	public double altitude;
	public float speed;
	public float bearing;

	/**
	 * getTime() is milliseconds since the epoch in UTC. Every other field is copied one to one.
	 */
	public static Location newLocation(android.location.Location newLocation){
		Location location = new Location();
		location.timeStamp = newLocation.getTime();
		location.latitude = newLocation.getLatitude();
		location.longitude = newLocation.getLongitude();
		location.accuracy = newLocation.getAccuracy();
		location.provider = newLocation.getProvider();
		location.altitude = newLocation.getAltitude();
		location.speed = newLocation.getSpeed();
		location.bearing = newLocation.getBearing();
		return location;
	}
	
	/**
	 * For bare coordinates the provider is fixed to the network provider, and altitude, speed and
	 * bearing are zero.
	 */
	public static Location newSimpleLocation(long timeStamp, double latitude, double longitude, float accuracy){
		Location location = new Location();
		location.timeStamp = timeStamp;
		location.latitude = latitude;
		location.longitude = longitude;
		location.accuracy = accuracy;
		location.provider = android.location.LocationManager.NETWORK_PROVIDER;
		location.altitude = 0;
		location.speed = 0f;
		location.bearing = 0f;
		return location;
	}
	
	public void setContentValues(ContentValues cv){
		cv.put("Location_timeStamp", timeStamp);
		// The zone is written, but newLocationFromCursor ignores it and uses the current default
		// zone.
		cv.put("Location_timeZone", timeZone);
		cv.put("Location_longitude", longitude);
		cv.put("Location_latitude", latitude);
		cv.put("Location_accuracy", accuracy);
		cv.put("Location_provider", provider);
		cv.put("Location_altitude", altitude);
		cv.put("Location_speed", speed);
		cv.put("Location_bearing", bearing);

	}

	public static Location newLocationFromCursor(Cursor c){
		Location location = new Location();
		location.timeStamp = c.getLong(c.getColumnIndex("Location_timestamp"));
		// The stored zone column is not read.
		location.timeZone = TimeZone.getDefault().getID();
		location.longitude = c.getDouble(c.getColumnIndex("Location_longitude"));
		location.latitude = c.getDouble(c.getColumnIndex("Location_latitude"));
		location.accuracy = c.getFloat(c.getColumnIndex("Location_accuracy"));
		location.provider = c.getString(c.getColumnIndex("Location_provider"));
		location.altitude = c.getDouble(c.getColumnIndex("Location_altitude"));
		location.speed = c.getFloat(c.getColumnIndex("Location_speed"));
		location.bearing = c.getFloat(c.getColumnIndex("Location_bearing"));
		return location;
	}
	public static String columns(){
		StringBuilder s = new StringBuilder();
		// The leading comma lets this fragment be appended after other column definitions.
		s.append(", Location_timestamp LONG");
		s.append(", Location_timeZone STRING");
		s.append(", Location_longitude DOUBLE");
		s.append(", Location_latitude DOUBLE");
		s.append(", Location_accuracy FLOAT");
		s.append(", Location_provider STRING");
		s.append(", Location_altitude DOUBLE");
		s.append(", Location_speed FLOAT");
		s.append(", Location_bearing FLOAT");

		return s.toString();
		
	}	
	public String toString(){
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");			
		// %f prints six decimals, for example "(14:03:07 - [37.500000,127.000000] 20.000000)". The
		// time is shown in the default zone.
		return String.format("(%s - [%f,%f] %f)"
				, sdf.format(this.timeStamp)
				, this.latitude
				, this.longitude
				, this.accuracy);
	}

	/**
	 * accuracy, speed and bearing are floats and go into JSON as numbers, which fromJSON reads as
	 * doubles and casts back.
	 */
	public JSONObject toJSON() throws JSONException{
		JSONObject json = new JSONObject();
		json.put("longitude",longitude);
		json.put("latitude",latitude);
		json.put("accuracy",accuracy);
		json.put("provider",provider);
		json.put("altitude",altitude);
		json.put("speed",speed);
		json.put("bearing",bearing);
		return json;
	}
	/**
	 * Returns null when json is null or when any of the seven keys is missing or has the wrong
	 * type.
	 */
	public static Location fromJSON(JSONObject json, long timestamp, String timezone){
		if(json==null) return null;
		try {
			Location info = new Location();
			info.timeStamp = timestamp;
			info.timeZone = timezone;			
			info.longitude = json.getDouble("longitude");
			info.latitude = json.getDouble("latitude");
			info.accuracy = (float) json.getDouble("accuracy");
			info.provider = json.getString("provider");
			info.altitude = json.getDouble("altitude");
			info.speed = (float) json.getDouble("speed");
			info.bearing = (float) json.getDouble("bearing");
			return info;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}			
	}
	/**
	 * Private, so instances come only from the factory methods.
	 */
	private Location(){

	}

	
}
