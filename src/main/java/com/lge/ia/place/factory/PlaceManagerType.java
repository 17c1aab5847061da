/*
 * Selects the location backend that PlaceManagerFactory.create builds: Android-based or
 * MCLab-based.
 */
package com.lge.ia.place.factory;

public enum PlaceManagerType {
	ANDROID_ORIENTED, MCLAB_ORIENTED
}
