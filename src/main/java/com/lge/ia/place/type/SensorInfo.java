/*
 * Holds one reading from a barometer, light or proximity sensor and moves it between a flat
 * database row, a JSON object and a log string. Database columns are prefixed with the sensor type
 * name, so columns(type), setContentValues(cv, type) and newSensorFromCursor(cursor, type) must be
 * given the same type for their columns to line up. The JSON form carries only value, vendor and
 * version; time stamp, zone and type travel outside it and are passed back into fromJSON.
 */
package com.lge.ia.place.type;

import android.content.ContentValues;
import android.database.Cursor;

import com.lge.ia.place.util.TimeUnitConverter;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorInfo {

	public enum SensorType {
		 BAROMETER, LIGHT, PROXIMITY 
	}
	
	public long timeStamp;
	/**
	 * Defaults to the device zone at creation; no zone column is stored, so newSensorFromCursor
	 * sets it to the current default again.
	 */
	public String timeZone = TimeZone.getDefault().getID();
	public float value;
	public String vender;
	public int version;
	public SensorType type;
	
	public static SensorInfo newSensorInfo(SensorType type, long timeStamp, float value, String vender, int version) {
		SensorInfo info = new SensorInfo();
		
		info.type = type;
		info.timeStamp = timeStamp;
		info.value = value;
		info.vender = vender;
		info.version = version;
		
		return info;
	}
	
	private SensorInfo() {
		/**
		 * this constructor is private.
		 * always use one of the static factory methods for creating an instance.
		 */
	}

	public SensorType getType() {
		return this.type;
	}
	
	/**
	 * The column prefix comes from the type argument, not from this.type; the time zone and type
	 * themselves are not written.
	 */
	public void setContentValues(ContentValues cv, SensorType type) {
		String name = type.name();
		cv.put(name+"_timeStamp", this.timeStamp);
		cv.put(name+"_value", this.value);
		cv.put(name+"_vender", this.vender);
		cv.put(name+"_version", this.version);
	}
	
	public static SensorInfo newSensorFromCursor(Cursor cursor, SensorType type) {
		SensorInfo info = null;
		
		String name = type.name();
		info = new SensorInfo();
		info.type = type;
		// The stored time stamp passes through TimeUnitConverter.ifNanoThenMilli before it is
		// kept.
		info.timeStamp = TimeUnitConverter.ifNanoThenMilli(cursor.getLong(cursor.getColumnIndex(name+"_timeStamp")));
		info.timeZone = TimeZone.getDefault().getID();
		info.value = cursor.getFloat(cursor.getColumnIndex(name+"_value"));
		info.vender = cursor.getString(cursor.getColumnIndex(name+"_vender"));
		info.version = cursor.getInt(cursor.getColumnIndex(name+"_version"));
		
		return info;
	}
	
	/**
	 * Each definition is led by a comma so the result can follow earlier columns in a table
	 * definition; for LIGHT it starts ", LIGHT_timeStamp LONG, LIGHT_value FLOAT".
	 */
	public static String columns(SensorType type) {
		String name = type.name();
		StringBuilder sb = new StringBuilder();
		
		sb.append(", " + name + "_timeStamp LONG");
		sb.append(", " + name + "_value FLOAT");
		sb.append(", " + name + "_vender STRING");
		sb.append(", " + name + "_version INTEGER");

		return sb.toString();
	}
	
	@Override
	public String toString() {
		// Formats the time stamp in the device default zone, not in the timeZone field.
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
		return String.format("(%s - %f [%s, %d]", format.format(this.timeStamp), this.value, this.vender, this.version);
	}
	
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("value", this.value);
		// The JSON key is spelled vendor while the field is vender; fromJSON reads the same key.
		json.put("vendor", this.vender);
		json.put("version", this.version);
		return json;
	}
	
	/**
	 * Returns null for a null object, or when value, vendor or version is missing or of the wrong
	 * kind, after printing the stack trace.
	 */
	public static SensorInfo fromJSON(JSONObject json, SensorType type, long timeStamp, String timeZone) {
		if (json == null) return null;
		try {
			SensorInfo info = new SensorInfo();
			info.type = type;
			info.timeStamp = timeStamp;
			info.timeZone = timeZone;
			// Read as a double and narrowed to float to fit the field.
			info.value = (float) json.getDouble("value");
			info.vender = json.getString("vendor");
			info.version = json.getInt("version");
			return info;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
