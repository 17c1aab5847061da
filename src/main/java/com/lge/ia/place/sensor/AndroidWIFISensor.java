/*
 * Turns each scan request into an observer on CentralWIFIScanner. The observer converts the
 * platform scan results it receives into the app's ScanResult type, caps the list at maxCount and
 * passes a timestamped WifiInfo to the caller's listener. Both constructors initialize the shared
 * scanner with the context.
 */
package com.lge.ia.place.sensor;

import android.content.Context;
import android.net.wifi.ScanResult;

import com.lge.ia.place.WIFISensor;
import com.lge.ia.place.type.WifiInfo;
import com.lge.ia.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AndroidWIFISensor implements WIFISensor {

  private static final String TAG = AndroidWIFISensor.class.getSimpleName();
  /**
   * Defaults to Integer.MAX_VALUE, so the one-argument constructor keeps every result.
   */
  private int maxCount = Integer.MAX_VALUE;

  public AndroidWIFISensor(Context context, int maxCount) {
    this.maxCount = maxCount;
    CentralWIFIScanner.init(context);
  }

  public AndroidWIFISensor(Context context) {
    CentralWIFIScanner.init(context);
  }

  @Override
  public synchronized void request(final ScanResultListener listener) {
    Log.d(TAG, "request WIFI scan");
    CentralWIFIScanner.addObserver(new CentralWIFIScanner.OnResultObserver() {
      @Override
      public boolean onScanResult(List<ScanResult> resultList) {
        List<com.lge.ia.place.type.ScanResult> convertedResultList = new ArrayList<>();
        int count = 0;
        for(ScanResult orgScanResult : resultList) {
          // The post-increment compares before counting: with maxCount 3 the first three results
          // are kept and the fourth ends the loop.
          if(count++ >= maxCount) {
            break;
          }
          com.lge.ia.place.type.ScanResult scanResult = new com.lge.ia.place.type.ScanResult(orgScanResult);
          convertedResultList.add(scanResult);
        }
        // Stamped with the wall-clock time at which the results are converted.
        WifiInfo wifiInfo = WifiInfo.newWifiInfo(System.currentTimeMillis(), convertedResultList);
        listener.onScan(wifiInfo);
        convertedResultList = null;
        return false;
      }
    });
  }
}
