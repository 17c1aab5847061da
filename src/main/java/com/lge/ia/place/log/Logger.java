/*
 * Contract for writing one log entry from a tag and a description.
 */
package com.lge.ia.place.log;

public interface Logger {

	public void log(String tag, String description);
	
}
