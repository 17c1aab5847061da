/*
 * Single callback for a trigger event.
 */
package com.lge.ia.place.network;

public interface TransactionEventReceiver {
	public void OnTriggering();
}
