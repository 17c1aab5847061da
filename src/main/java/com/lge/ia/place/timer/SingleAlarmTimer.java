/*
 * Implements Timer with an exact RTC_WAKEUP alarm that broadcasts ACTION to a receiver registered
 * at runtime. set registers the receiver and arms the alarm with a PendingIntent built from
 * request code 11. When the broadcast arrives, the work moves to the supplied executor, which
 * calls cancel to clear the alarm and receiver before invoking the listener taken beforehand.
 */
package com.lge.ia.place.timer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lge.ia.util.Log;

import java.util.concurrent.ExecutorService;

public class SingleAlarmTimer implements Timer {
    private static final String TAG = SingleAlarmTimer.class.getSimpleName();

    private Context context;

    /**
     * The same string is used for the intent filter, the broadcast intent and the receiver's
     * check.
     */
    private static final String ACTION = "com.lge.ia.place.timer.ACTION_ALARM";
    private TimerEventListener listener;
    private ExecutorService thread;
    private PendingIntent pendingIntent;

    public SingleAlarmTimer(Context context, ExecutorService ex) {
        this.context = context;
        this.thread = ex;
    }

    public synchronized void set(int delayMillis, TimerEventListener l) {
        Log.d(TAG, "setAlarm : " + delayMillis + " - " + l);
        this.listener = l;
        context.registerReceiver(receiver, new IntentFilter(ACTION));
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ACTION);
        // The same request code and action yield the same PendingIntent, so a new setExact with it
        // replaces any earlier alarm.
        pendingIntent = PendingIntent.getBroadcast(context, 11, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The deadline is wall-clock time plus the delay, and RTC_WAKEUP wakes the device to
        // deliver it.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis, pendingIntent);

    }

    public synchronized void cancel() {
        this.listener = null;
        // A non-null pendingIntent marks an armed alarm; clearing it makes a repeated cancel only
        // drop the listener.
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            context.unregisterReceiver(receiver);
            pendingIntent = null;
        }
    }

    protected BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive - " + intent.getAction());
            if (intent == null || !intent.getAction().equals(ACTION))
                return;
            // onReceive runs on the receiver's thread, so the listener call is handed to the
            // executor.
            thread.execute(new Runnable() {
                @Override
                public void run() {
                    // cancel() clears the listener, so keep it first
                    TimerEventListener current = listener;
                    // Cancelling before the callback lets the listener call set again without that
                    // new alarm being undone here.
                    cancel();
                    if (current != null) {
                        current.onWakeUp();
                    } else {
                        Log.w(TAG, "no listener");
                    }
                }
            });
        }
    };
}
