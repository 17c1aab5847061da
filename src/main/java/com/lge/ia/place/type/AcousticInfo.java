/*
 * Holds an acoustic sample as a timestamp and raw bytes, and moves it to and from
 * Acoustic_-prefixed database columns. columns() gives the matching schema fragment.
 */
package com.lge.ia.place.type;

import android.content.ContentValues;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AcousticInfo{
	public long timeStamp;
	/**
	 * The zone is not written to the row. Reading from a cursor always sets the current default
	 * zone instead.
	 */
	public String timeZone = TimeZone.getDefault().getID();
	public byte[] values = null;
	

	public static AcousticInfo newAcousticSensorInfo(long timeStamp, byte[] values){
		AcousticInfo info = new AcousticInfo();
		info.timeStamp = timeStamp;
		info.values = values;
		return info;
	}

	public void setContentValues(ContentValues cv){
		cv.put("Acoustic_timeStamp", timeStamp);
		cv.put("Acoustic_values", values);
	}
	
	public static AcousticInfo newAcousticSensorFromCursor(Cursor c){
		AcousticInfo info = new AcousticInfo();
		info.timeStamp = c.getLong(c.getColumnIndex("Acoustic_timeStamp"));
		info.timeZone = TimeZone.getDefault().getID();
		info.values = c.getBlob(c.getColumnIndex("Acoustic_values"));
		return info;
	}
	public static String columns(){
		StringBuilder s = new StringBuilder();
		// Each fragment starts with a comma so it can be appended after other column definitions.
		s.append(", Acoustic_timeStamp LONG");
		s.append(", Acoustic_values BLOB");

		return s.toString();

	}	
	public String toString(){
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		String ss = null;
		if(this.values !=null){
			
				ss = String.format("(%s - %s"
						, sdf.format(this.timeStamp)
						, this.values.toString());
		
		}else{
			ss = "none";
		}
		return ss;
	}

	
	/**
	 * After clear(), toString() prints "none".
	 */
	public void clear(){
		values = null;
	}
	public JSONObject toJSON() throws JSONException{
		JSONObject json = new JSONObject();
		
		return json;
	}
	public static AcousticInfo fromJSON(JSONObject json, long timestamp, String timezone){
		return null;
	}
	/**
	 * Private, so instances come only from the two factory methods.
	 */
	private AcousticInfo(){
		
	}
}
