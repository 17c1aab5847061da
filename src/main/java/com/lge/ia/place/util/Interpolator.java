/*
 * Produces evenly spaced points between two coordinates by adding fixed latitude and longitude
 * steps in degrees. The returned list starts and ends with the given beginning and end objects
 * themselves.
 */
package com.lge.ia.place.util;

import java.util.ArrayList;
import java.util.List;

public class Interpolator {
    public static class GeoCoordinate {
        public double latitude;
        public double longitude;

        public GeoCoordinate(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    public static List<GeoCoordinate> interpolate(
            GeoCoordinate beginning, GeoCoordinate end,
            int numWanted) {
        List<GeoCoordinate> intermediatePoints = new ArrayList<>();
        intermediatePoints.add(beginning);

        // Example: from (0,0) to (10,20) with numWanted 2, the steps are (5,10), the loop runs
        // once, and the list is [(0,0),(5,10),(10,20)]. For numWanted of 1 or less the loop does
        // not run and only the two ends are returned.
        final double deltaLatitude = (end.latitude - beginning.latitude) / numWanted;
        final double deltaLongitude = (end.longitude - beginning.longitude) / numWanted;

        double latitude = beginning.latitude;
        double longitude = beginning.longitude;

        for (int index = 0; index < numWanted - 1; index++) {
            latitude += deltaLatitude;
            longitude += deltaLongitude;
            intermediatePoints.add(new GeoCoordinate(latitude, longitude));
        }

        intermediatePoints.add(end);

        return intermediatePoints;
    }
}
