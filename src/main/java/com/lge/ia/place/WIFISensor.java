/*
 * Wi-Fi scan contract: request takes a listener that receives WifiInfo.
 */
package com.lge.ia.place;

import com.lge.ia.place.type.WifiInfo;

public interface WIFISensor {
	interface ScanResultListener {
		public void onScan(WifiInfo wifiInfo);
	}

	void request(ScanResultListener listener);
}
