/*
 * Battery snapshot of status and current and maximum level at a timestamp. It is written to and
 * read from Battery_-prefixed database columns, with columns() giving the schema fragment. JSON
 * carries only the three integers, and fromJSON takes the timestamp and zone as arguments.
 */
package com.lge.ia.place.type;

import android.content.ContentValues;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class BatteryInfo{
	public long timeStamp;
	/**
	 * Set to the default zone when the object is created. No column stores it.
	 */
	public String timeZone = TimeZone.getDefault().getID();
	public int status;
	public int currentLevel;
	public int maxLevel;

	public static BatteryInfo newBatteryInfo(long timeStamp, int status, int currentLevel, int maxLevel){
		BatteryInfo info = new BatteryInfo();
		info.timeStamp = timeStamp;
		info.status = status;
		info.currentLevel = currentLevel;
		info.maxLevel = maxLevel;
		return info;
	}


	public void setContentValues(ContentValues cv){
		cv.put("Battery_timeStamp", timeStamp);
		cv.put("Battery_status", status);
		cv.put("Battery_currentLevel", currentLevel);
		cv.put("Battery_maxLevel", maxLevel);
	}

	public static BatteryInfo newBaterryInfoFromCursor(Cursor c){
		BatteryInfo info = new BatteryInfo();
		info.timeStamp = c.getLong(c.getColumnIndex("Battery_timeStamp"));
		// A cursor read always takes the device's current zone, not the zone at recording time.
		info.timeZone = TimeZone.getDefault().getID();
		info.status = c.getInt(c.getColumnIndex("Battery_status"));
		info.currentLevel = c.getInt(c.getColumnIndex("Battery_currentLevel"));
		info.maxLevel = c.getInt(c.getColumnIndex("Battery_maxLevel"));
		return info;
	}

	public static String columns(){
		StringBuilder s = new StringBuilder();
		// The leading comma lets this fragment be appended after other column definitions.
		s.append(", Battery_timeStamp LONG");
		s.append(", Battery_status INTEGER");
		s.append(", Battery_currentLevel INTEGER");
		s.append(", Battery_maxLevel INTEGER");

		return s.toString();

	}	
	public String toString(){
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");			
		// For example, status 2 and levels 80 of 100 at 14:03:07 give "(14:03:07 - 2 [80, 100]".
		return String.format("(%s - %d [%d, %d]"
				, sdf.format(this.timeStamp)
				, this.status
				, this.currentLevel
				, this.maxLevel);
	}


	public JSONObject toJSON() throws JSONException{
		JSONObject json = new JSONObject();
		json.put("status",status);
		json.put("currentLevel",currentLevel);
		json.put("maxLevel",maxLevel);
		return json;
	}
	/**
	 * Returns null when json is null or when any of the three keys is missing or not an int, since
	 * getInt then throws JSONException.
	 */
	public static BatteryInfo fromJSON(JSONObject json, long timestamp, String timezone){
		if(json==null) return null;
		try {
			BatteryInfo info = new BatteryInfo();
			info.timeStamp = timestamp;
			info.timeZone = timezone;			
			info.status = json.getInt("status");
			info.currentLevel = json.getInt("currentLevel");
			info.maxLevel = json.getInt("maxLevel");
			return info;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}			
	}
	/**
	 * Private, so instances come only from the factory methods.
	 */
	private BatteryInfo(){

	}
}
