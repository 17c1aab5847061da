/*
 * Normalizes a timestamp to milliseconds by judging its unit from its size: values of 10^13 or
 * more are treated as nanoseconds and divided by 10^6, and smaller values are returned unchanged.
 */
package com.lge.ia.place.util;

import java.util.concurrent.TimeUnit;

public class TimeUnitConverter {
    public static long ifNanoThenMilli(long time) {
        final long THRESHOLD_TO_NANO = 10000000000000L;
        if (time < THRESHOLD_TO_NANO) {
            return time;
        } else {
            return TimeUnit.MILLISECONDS
                    .convert(time, TimeUnit.NANOSECONDS);
        }
    }
}
