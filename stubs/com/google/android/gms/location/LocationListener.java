// Stand-in for the Google Play services location API: receives the fixes of a location request.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
