/*
 * Enumerates four place events: recognized, entered, left and going-to.
 */
package com.lge.ia.place.type;

public enum PlaceEvent {
  RECOGNIZED,
  ENTERED,
  LEAVED,
  GOINGTO;
}
