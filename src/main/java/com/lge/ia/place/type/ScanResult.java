/*
 * Plain holder for one Wi-Fi access point result (BSSID, SSID, capabilities, frequency, signal
 * level) with public mutable fields, independent of the platform class.
 */
package com.lge.ia.place.type;

//
// Wi-Fi AP info from Android
//
public class ScanResult {
  public String BSSID;
  public String capabilities;
  public int frequency;
  public int level;
  public String SSID;

  public ScanResult() {
    BSSID = null;
    capabilities = null;
    frequency = 0;
    level = 0;
    SSID = null;
  }

  public ScanResult(String bSSID, String capabilities, int frequency,
      int level, String sSID) {
    BSSID = bSSID;
    this.capabilities = capabilities;
    this.frequency = frequency;
    this.level = level;
    SSID = sSID;
  }


  /**
   * Copies the platform result field by field; the strings are shared, not duplicated.
   */
  public ScanResult(android.net.wifi.ScanResult original) {
    BSSID = original.BSSID;
    capabilities = original.capabilities;
    frequency = original.frequency;
    level = original.level;
    SSID = original.SSID;
  }
}
