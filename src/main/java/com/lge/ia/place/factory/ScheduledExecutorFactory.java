/*
 * Each call creates a separate single-thread scheduler whose thread keeps running until the caller
 * shuts it down.
 */
package com.lge.ia.place.factory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class ScheduledExecutorFactory {
	public static ScheduledExecutorService get() {
		return Executors.newSingleThreadScheduledExecutor();
	}
}
