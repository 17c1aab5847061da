/*
 * Shares one Wi-Fi scan loop among any number of observers, all through static state guarded by
 * the class lock. Adding the first observer starts the loop: a receiver for scan-result broadcasts
 * hands each result list to every observer, and an observer that returns false is dropped. Another
 * scan is requested while observers remain; otherwise the loop stops itself. init must run before
 * the first addObserver, because start reads the context and stop reads the preferences. stop
 * unregisters the receiver and, when always-available scanning is off, restores the Wi-Fi enabled
 * state stored under "before".
 */
package com.lge.ia.place.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.lge.ia.place.util.WIFIManager;
import com.lge.ia.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CentralWIFIScanner {
    private static final String TAG = CentralWIFIScanner.class.getSimpleName();

    /**
     * The return value decides membership: false removes the observer during that same
     * notification.
     */
    public interface OnResultObserver {
        boolean onScanResult(List<ScanResult> scanResult);
    }

    private static Context context;
    private static SharedPreferences sp;
    /**
     * Every read and change happens under the CentralWIFIScanner.class lock, through the
     * synchronized static methods or the receiver's synchronized block, so observer callbacks also
     * run while holding it.
     */
    private static Set<OnResultObserver> observerSet = new HashSet<>();

    /**
     * Set by stop so a broadcast that arrives after stopping returns without notifying anyone.
     */
    private static volatile boolean stopped = false;

    private static volatile WifiManager wifiManager;
    private static volatile boolean wifiEnabled = false;
    private static BroadcastReceiver receiver;

    /**
     * The preferences file is named after the WIFIManager class, and stop reads the saved state
     * from it.
     */
    public static void init(Context context) {
        CentralWIFIScanner.context = context;
        sp = CentralWIFIScanner.context.getSharedPreferences(WIFIManager.class.getName(), Context.MODE_PRIVATE);
    }

    /**
     * Returns the level unchanged and ignores ssid.
     */
    public static int filtering(String ssid, int level) {
        return level;
    }


    private static synchronized void start() {
        Log.d(TAG, "Start SCANNING...");
        stopped = false;
        // A non-null wifiManager tells stop that a session was started; stop clears it again.
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        boolean wifiScanAlwaysMode = wifiManager.isScanAlwaysAvailable();
        // With scanning unavailable, observers get one empty list, and those returning false are
        // dropped; no receiver is registered, so no further results follow.
        if(!wifiScanAlwaysMode && !wifiManager.isWifiEnabled()) {
            Log.d(TAG, "WIFI Scan Always Mode and WIFI is OFF, Please turn ON one of them");
            notifyObserver(new ArrayList<ScanResult>());
        } else {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    synchronized (CentralWIFIScanner.class) {
                        if (stopped) {
                            return;
                        }
                        String action = intent.getAction();
                        if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                            // Observers that returned false are already removed here, so the
                            // isEmpty check below accounts for them.
                            notifyObserver(wifiManager.getScanResults());
                            // keep scanning while anyone is still listening
                            if(!observerSet.isEmpty()) {
                                wifiManager.startScan();
                            }
                            else {
                                Log.d(TAG, "every observer is removed! stopped!");
                                // stop is synchronized on the same class lock this block already
                                // holds, so the call re-enters it and unregisters this very
                                // receiver.
                                stop();
                            }
                        }
                    }
                }
            };
            context.registerReceiver(receiver, filter);
            wifiManager.startScan();
        }
    }

    /**
     * A null list from getScanResults is ignored; removal goes through the iterator so the set can
     * shrink mid-loop.
     */
    private static void notifyObserver(List<ScanResult> scanResultList) {
        if (scanResultList != null) {
            Iterator<OnResultObserver> iter = observerSet.iterator();
            while (iter.hasNext()) {
                OnResultObserver observer = iter.next();
                if(!observer.onScanResult(scanResultList)) iter.remove();
            }
        }
    }

    private static synchronized void stop() {
        Log.d(TAG, "Stop SCANNING...");
        stopped = true;
        // When wifiManager is null, start never ran or stop already ran, so a repeated stop only
        // logs and sets stopped.
        if (wifiManager != null) {
            if (receiver != null) {
                context.unregisterReceiver(receiver);
            }
            receiver = null;
            boolean wifiScanAlwaysMode = wifiManager.isScanAlwaysAvailable();
            if(!wifiScanAlwaysMode) {
                // restore the Wi-Fi state saved before scanning
                boolean wifiEnabledNow = wifiManager.isWifiEnabled();
                // The default is the current state, so with no "before" key nothing is toggled.
                boolean wifiEnabledBefore = sp.getBoolean("before", wifiEnabledNow);

                if (wifiEnabledNow != wifiEnabledBefore) {
                    wifiManager.setWifiEnabled(wifiEnabledBefore);
                }
                sp.edit().remove("before").apply();
            }
            wifiManager = null;
        }
    }

    public static synchronized void addObserver(OnResultObserver observer) {
        observerSet.add(observer);
        // Only the change from empty to one entry starts scanning; adding an observer already in
        // the HashSet leaves the size unchanged.
        if (observerSet.size() == 1) {
            start();
        }
    }

    public static synchronized void removeObserver(OnResultObserver observer) {
        observerSet.remove(observer);
        // stop also runs when the observer was never present but the set is empty, which is
        // harmless because of its null check.
        if (observerSet.isEmpty()) {
            stop();
        }
    }
}
