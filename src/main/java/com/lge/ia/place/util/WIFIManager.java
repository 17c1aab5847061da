/*
 * Turns Wi-Fi on temporarily and later puts it back. forceOn enables Wi-Fi if it is off and
 * records that under "before" in private SharedPreferences. restore reads that record to switch
 * Wi-Fi back off and then clears it. Both do nothing while always-available scanning is on, so
 * forceOn is meant to be paired with a later restore.
 */
package com.lge.ia.place.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;

import com.lge.ia.util.Log;

public class WIFIManager {
    private static final String TAG = WIFIManager.class.getSimpleName();
    private WifiManager wifiManager;
    private SharedPreferences sp;

    public WIFIManager(Context context){
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        sp = context.getSharedPreferences(WIFIManager.class.getName(), Context.MODE_PRIVATE);
    }

    public void forceOn(){
        boolean scanAlwaysAvailable = wifiManager.isScanAlwaysAvailable();
        if (scanAlwaysAvailable){
            return;
        }

        boolean isOn = wifiManager.isWifiEnabled();
        if (!isOn){
            Log.d(TAG, "Turn on WIFI");
            wifiManager.setWifiEnabled(true);
            sp.edit().putBoolean("before", false).apply();
        }
        else{
            // Wi-Fi was already on, so any old record is removed and restore will leave Wi-Fi on.
            sp.edit().remove("before").apply();
        }
    }

    public void restore(){
        boolean scanAlwaysAvailable = wifiManager.isScanAlwaysAvailable();
        if (scanAlwaysAvailable){
            return;
        }

        boolean isOn = wifiManager.isWifiEnabled();
        // With no record, the default is the current state, so nothing changes. With false stored
        // and Wi-Fi on, Wi-Fi is turned off.
        boolean before = sp.getBoolean("before", isOn);
        if (isOn != before)
            wifiManager.setWifiEnabled(before);
        sp.edit().remove("before").apply();
    }
}
