// Stand-in for the device's location-agent service (client side): takes its fixes from the
// platform LocationManager and keeps the proximity alerts itself.
package com.lge.alto.agent;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LocationAgent {
    private static final int MAX_PROXIMITY = 50;
    private static final String PREFIX = "com.lge.locationagent.";

    private static class Alert {
        double latitude, longitude;
        float radius;
        boolean inside;
    }

    private final Context context;
    private final LocationManager locationManager;
    private final Map<Integer, Alert> alerts = new HashMap<Integer, Alert>();
    private boolean connected;
    private Location current;
    private int powerRequirement;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onFix(location);
        }
    };

    /**
     * The stand-in's service never drops, so bindListener is never called.
     */
    public LocationAgent(Context context, LocationAgentBindListener bindListener) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public synchronized void connectToAgent() {
        if (connected) {
            return;
        }
        connected = true;
        for (String provider : locationManager.getAllProviders()) {
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                continue;
            }
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null && (current == null || last.getTime() > current.getTime())) {
                current = last;
            }
            locationManager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
        }
    }

    public synchronized void disconnectToAgent() {
        if (connected) {
            locationManager.removeUpdates(locationListener);
            connected = false;
        }
    }

    public synchronized Location getCurrentLocation() {
        return connected ? current : null;
    }

    public synchronized void setPowerRequirement(int powerRequirement) {
        this.powerRequirement = powerRequirement;
    }

    public int getMaxProximity() {
        return MAX_PROXIMITY;
    }

    public synchronized int addProximityAlert(int id, double latitude, double longitude, float radius) {
        if (!connected) {
            return 0;
        }
        Alert alert = new Alert();
        alert.latitude = latitude;
        alert.longitude = longitude;
        alert.radius = radius;
        alerts.put(id, alert);
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(String.valueOf(id));
        context.sendBroadcast(new Intent(PREFIX + "PROXIMITY_ADDED")
                .putExtra(PREFIX + "PROXIMITY_EXTRA_STATUS", "Added " + id)
                .putStringArrayListExtra(PREFIX + "PROXIMITY_EXTRA_IDs", ids));
        return 1;
    }

    public synchronized int removeProximityAlert(int id) {
        if (!connected) {
            return 0;
        }
        alerts.remove(id);
        context.sendBroadcast(new Intent(PREFIX + "PROXIMITY_DELETED")
                .putExtra(PREFIX + "PROXIMITY_EXTRA_STATUS", "Deleted " + id));
        return 1;
    }

    /**
     * Alerts start outside, so the first fix inside a circle is an entry.
     */
    private synchronized void onFix(Location location) {
        if (!connected) {
            return;
        }
        current = location;
        ArrayList<String> entered = new ArrayList<String>();
        ArrayList<String> exited = new ArrayList<String>();
        float[] distance = new float[1];
        for (Map.Entry<Integer, Alert> e : alerts.entrySet()) {
            Alert alert = e.getValue();
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    alert.latitude, alert.longitude, distance);
            boolean inside = distance[0] <= alert.radius;
            if (inside != alert.inside) {
                alert.inside = inside;
                (inside ? entered : exited).add(String.valueOf(e.getKey()));
            }
        }
        sendAlert(exited, "Exited");
        sendAlert(entered, "Entered");
    }

    private void sendAlert(ArrayList<String> alertIds, String transition) {
        if (!alertIds.isEmpty()) {
            context.sendBroadcast(new Intent(PREFIX + "proximityalert")
                    .putStringArrayListExtra(PREFIX + "PROXIMITY_EXTRA_IDs", alertIds)
                    .putExtra(PREFIX + "PROXIMITY_EXTRA_TRANSITION", transition));
        }
    }
}
