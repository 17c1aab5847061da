package com.lge.ia.place.recognizer.analyzer.cluster.algorithm;

import com.lge.ia.place.type.LocationAccuracy;

/**
 * Interface implemented by points that the {@link Cluster}
 * algorithm can use to cluster the points.
 */

public interface Clusterable {
    /**
     * Returns the location vector of the point.
     *
     * @return vector of coordinates that identifies the point
     */
    double[] getLocation();
    /**
     * For points built from stored places this is the last-visit time in epoch milliseconds.
     */
    long getTime();
    LocationAccuracy getAccuracy();
}
