/*
 * Delivers one battery reading for each call to register. register stores the listener, raises
 * isRegistered and registers the receiver. On its first broadcast the receiver builds a
 * BatteryInfo, unregisters itself and passes the reading to the listener. isRegistered and the
 * listener are shared with the receiver and guarded by this object's monitor. A new register
 * succeeds only once the reading has arrived or unregister has run.
 */
package com.lge.ia.place.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.lge.ia.place.BatterySensor;
import com.lge.ia.place.type.BatteryInfo;
import com.lge.ia.util.Log;

/**
 * One-shot reader: each registration delivers a single battery reading, taken from the sticky
 * ACTION_BATTERY_CHANGED broadcast, and then unregisters itself.
 */
public class AndroidBatterySensor implements BatterySensor {

  private static final String TAG = AndroidBatterySensor.class.getSimpleName();

  private Context context;
  private BroadcastReceiver receiver;
  private BatterySensorListener batterySensorListener;
  private boolean isRegistered;

  public AndroidBatterySensor(Context context) {
    this.context = context;

    isRegistered = false;
    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Takes the same monitor as register and unregister, so a reading cannot interleave with a
        // concurrent unregister.
        synchronized (AndroidBatterySensor.this) {
          // The flag makes a second delivery before unregisterReceiver takes effect a no-op.
          if(isRegistered) {
            isRegistered = false;

            // Any extra missing from the intent comes through as -1.
            BatteryInfo info = BatteryInfo.newBatteryInfo(
                System.currentTimeMillis(),
                intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1),
                intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1),
                intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1));

            AndroidBatterySensor.this.context.unregisterReceiver(receiver);
            Log.d(TAG, "unregister");

            batterySensorListener.onResultSensingEvent(info);
            batterySensorListener = null;
          }
        }
      }
    };
  }

  @Override
  public synchronized boolean register(BatterySensorListener batterySensorListener) {

    // While a reading is still pending, the new listener is not stored and the earlier one still
    // receives the reading.
    if(isRegistered) {
      return false;
    }
    this.batterySensorListener = batterySensorListener;
    // Set before registering: the sticky broadcast may be delivered while registerReceiver runs.
    isRegistered = true;
    context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    Log.d(TAG, "register");
    return true;
  }

  @Override
  public synchronized boolean unregister() {

    // Returns false when no reading is pending, which includes after a reading has been delivered.
    if(isRegistered) {
      context.unregisterReceiver(receiver);
      isRegistered = false;
      batterySensorListener = null;
      Log.d(TAG, "unregister");
      return true;
    } else {
      return false;
    }
  }
}
