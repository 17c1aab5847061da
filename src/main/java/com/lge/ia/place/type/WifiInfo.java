/*
 * Holds one Wi-Fi scan, a time stamp with a list of ScanResult entries, and stores the list as a
 * single text value in a database column or a JSON object. scanResultListToString and
 * stringToScanResultList are the matching pair that encode and decode that text, and the database
 * and JSON paths both go through them. Database columns use a fixed Wifi prefix, while time stamp
 * and zone are kept outside the JSON form and handed back to fromJSON.
 */
package com.lge.ia.place.type;

import android.content.ContentValues;
import android.database.Cursor;

import com.lge.ia.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiInfo {
	private static final String TAG = WifiInfo.class.getSimpleName();
	
	public long timeStamp;
	public String timeZone = TimeZone.getDefault().getID();
	public List<ScanResult> scanResultList;
	
	public static WifiInfo newWifiInfo(long timeStamp, List<ScanResult> scanResultList) {
		WifiInfo info = new WifiInfo();
		
		info.timeStamp = timeStamp;
		info.scanResultList = scanResultList;
		
		return info;
	}
	
	private WifiInfo() {
		/**
		 * this constructor is private.
		 * always use one of the static factory methods for creating an instance.
		 */
	}
	
	/**
	 * Empties the list and then drops the reference, leaving scanResultList null.
	 */
	public void clear() {
		if (null != scanResultList) {
			scanResultList.clear();
			scanResultList = null;
		}
	}
	
	public void setContentValues(ContentValues cv) {
		String name = "Wifi";
		cv.put(name+"_timeStamp", this.timeStamp);
		cv.put(name + "_scanResultList", scanResultListToString(this.scanResultList));
	}
	
	/**
	 * Returns null when either the Wifi_timeStamp or the Wifi_scanResultList column is absent from
	 * the cursor; the zone is not stored, so it is set to the current default.
	 */
	public static WifiInfo newWifiInfoFromCursor(Cursor cursor) {
		String name = "Wifi";
		int wifiTimeStampIndex = cursor.getColumnIndex(name+"_timeStamp");
		int wifiListIndex = cursor.getColumnIndex(name+"_scanResultList");
		if (wifiTimeStampIndex >= 0 && wifiListIndex >= 0) {
			WifiInfo info = new WifiInfo();
			
			info.timeStamp = cursor.getLong(wifiTimeStampIndex);
			info.timeZone = TimeZone.getDefault().getID();
			info.scanResultList = stringToScanResultList(cursor.getString(wifiListIndex));
			
			return info;
		}
		return null;
	}
	
	/**
	 * Each definition starts with a comma so the result can follow other columns in a table
	 * definition.
	 */
	public static String columns() {
		String name = "Wifi";
		StringBuilder sb = new StringBuilder();
		
		sb.append(", " + name + "_timeStamp LONG");
		sb.append(", " + name + "_scanResultList STRING");

		return sb.toString();
	}
	
	/**
	 * Encodes each entry as BSSID,frequency,level,SSID followed by a slash; an entry with BSSID
	 * b1, frequency 2412, level -60 and SSID home gives "b1,2412,-60,home/". Capabilities are not
	 * stored.
	 */
	public static String scanResultListToString(List<ScanResult> list) {
		StringBuilder scanResultList = new StringBuilder();
		
		for (ScanResult w : list) {
			StringBuilder sb = new StringBuilder();
			sb.append(w.BSSID+",");
			sb.append(w.frequency+",");
			sb.append(w.level+",");
			sb.append(w.SSID);
			scanResultList.append(sb.toString()+"/");
		}
		
		return scanResultList.toString();
	}
	
	/**
	 * Null gives an empty list. The trailing slash adds no empty row because split drops trailing
	 * empty strings, but an empty string still yields one empty row, which is logged as missing
	 * fields.
	 */
	public static List<ScanResult> stringToScanResultList(String value) {
		List<ScanResult> scanResultList = new ArrayList<ScanResult>();
		if (value == null) return scanResultList;
		String[] rows = value.split("/");
		for (String row : rows) {
			String[] fields = row.split(",");
			// Rows with fewer than three fields are logged and skipped; rows whose frequency or
			// level is not an integer are skipped without a log entry.
			if (fields.length >= 3) {
				ScanResult scanResult = new ScanResult();
				scanResult.BSSID = fields[0];
				scanResult.capabilities = "";
				try {
					scanResult.frequency = Integer.valueOf(fields[1]);
					scanResult.level = Integer.valueOf(fields[2]);
				} catch (NumberFormatException e) {
					continue;
				}
				// The SSID is kept only when there are exactly four fields; an SSID containing a
				// comma splits into more fields, and the SSID is then set to empty.
				if (fields.length == 4) {
					scanResult.SSID = fields[3];
				} else {
					scanResult.SSID = "";
				}
				
				scanResultList.add(scanResult);
			} else {
				Log.w(TAG, "fields are missing! - " + row + " : " + fields.length);
			}
		}
		return scanResultList;
	}
	
	@Override
	public String toString() {
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("(%s - [", format.format(this.timeStamp)));
		for (ScanResult info : this.scanResultList) {
			sb.append(info.SSID+", ");
		}
		// Removes the final ", " separator, so SSIDs a and b end the text as "[a, b]".
		if (!this.scanResultList.isEmpty()) sb.delete(sb.length() - 2, sb.length());
		sb.append("]");
		return sb.toString();
	}
	
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("scan_result_list", scanResultListToString(this.scanResultList));
		return json;
	}
	
	/**
	 * Returns null for a null object or when scan_result_list is missing, after printing the stack
	 * trace.
	 */
	public static WifiInfo fromJSON(JSONObject json, long timeStamp, String timeZone) {
		if (json == null) return null;
		try {
			WifiInfo info = new WifiInfo();
			info.timeStamp = timeStamp;
			info.timeZone = timeZone;
			info.scanResultList = stringToScanResultList(json.getString("scan_result_list"));
			return info;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
