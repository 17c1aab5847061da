/*
 * Implements Timer as a one-shot task on the shared ScheduledExecutorService from the factory,
 * with the delay in milliseconds. Only the most recently scheduled future is held, and cancel acts
 * on that one.
 */
package com.lge.ia.place.timer;

import com.lge.ia.place.factory.ScheduledExecutorFactory;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ScheduledThreadTimer implements Timer {
    private static final String TAG = ScheduledThreadTimer.class.getSimpleName();

    private ScheduledExecutorService executor = ScheduledExecutorFactory.get();
    private ScheduledFuture<?> future;

    @Override
    public synchronized void set(int time, TimerEventListener listener) {
        future = executor.schedule(new Runnable() {
            @Override
            public void run() {
                ScheduledFuture<?> fired;
                // The future is read under the lock, but the listener runs outside it, so set or
                // cancel from other threads is not blocked while it runs.
                synchronized (ScheduledThreadTimer.this) { fired = future; }
                listener.onWakeUp();
                // Cleared after firing, so a later cancel() does nothing. A task the listener set
                // again stays held, so cancel() still reaches it.
                synchronized (ScheduledThreadTimer.this) { if (future == fired) future = null; }
            }
        }, time, TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void cancel() {
        if (future != null) {
            // Passing true interrupts the task if it is already running, including a listener
            // mid-call.
            future.cancel(true);
            future = null;
        }
    }
}
