/*
 * Contract for a one-shot timer: set arms one wake-up after a delay in milliseconds, and cancel
 * drops it.
 */
package com.lge.ia.place.timer;

public interface Timer {
    public interface TimerEventListener {
        void onWakeUp();
    }

    void set(int delayMillis, TimerEventListener listener);

    void cancel();
}
