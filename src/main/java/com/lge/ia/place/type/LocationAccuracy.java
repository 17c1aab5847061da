/*
 * Three accuracy levels in declaration order, so HIGH has ordinal 0 and LOW has ordinal 2.
 */
package com.lge.ia.place.type;

public enum LocationAccuracy
{
    HIGH,
    MEDIUM,
    LOW;
}
