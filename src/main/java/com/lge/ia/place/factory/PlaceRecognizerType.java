/*
 * Selects the place recognizer and HTTP connector that PlaceManagerFactory.create wires together.
 */
package com.lge.ia.place.factory;

public enum PlaceRecognizerType {
	MADEBY_CIC, MADEBY_ARO
}
