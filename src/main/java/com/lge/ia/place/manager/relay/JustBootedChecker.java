/*
 * Answers whether the device still counts as freshly booted.
 */
package com.lge.ia.place.manager.relay;

public interface JustBootedChecker {
    Boolean isJustBooted();
}
