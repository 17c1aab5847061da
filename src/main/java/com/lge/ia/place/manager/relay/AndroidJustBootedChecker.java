/*
 * Reports the device as just booted while the milliseconds since boot, counting deep sleep, are at
 * most the duration given to the constructor.
 */
package com.lge.ia.place.manager.relay;

import android.os.SystemClock;

import com.lge.ia.util.Log;

public class AndroidJustBootedChecker implements JustBootedChecker {

    private final static String TAG = AndroidJustBootedChecker.class.getSimpleName();
	private int duration;
	
	public AndroidJustBootedChecker(int duration) {
		this.duration = duration;
	}

	@Override
	public Boolean isJustBooted() {
	    boolean ret = SystemClock.elapsedRealtime() <= duration;
	    Log.d(TAG, "isJustBooted : "+ret);
		return ret;
	}

}
