package com.lge.ia.place;

/**
 * Entries are keyed by the access point BSSID string, the same value passed to addBlackList and
 * removeBlackList.
 */
public interface BlackListFilter {
	/**
	 * Check the Mac Address is in BlackList
	 *  
	 * @param  wifiApBssid
	 * @return true if wifiApBSSID is included in the blacklist group , Otherwise false.   
	 */
	boolean isBlackList(String wifiApBssid);

	/**
	 * Add a Wifi Ap Bssid on the BlackList
	 * @param wifiApBssid
	 */
	void addBlackList(String wifiApBssid);

	/**
	 * Remove a Wifi Ap Bssid which is included in the BlackList
	 * @param wifiApBssid
	 */
	void removeBlackList(String wifiApBssid);
}
