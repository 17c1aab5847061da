package com.lge.ia.place.recognizer.analyzer.cluster.algorithm;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of points around a location. For a k-means cluster the location is its centroid and the
 * threshold the largest distance from the mean to one of its items.
 */
public class Cluster {
	private final double[] location;
	private final double threshold;
	private final String name;
	private final List<Clusterable> items = new ArrayList<Clusterable>();

	public Cluster(double[] location, double threshold, String name) {
		this.location = location;
		this.threshold = threshold;
		this.name = name;
	}

	public List<Clusterable> getItems() {
		return items;
	}

	/**
	 * Mean of the items' locations; the cluster's location when it has no items.
	 */
	public double[] getClusterMean() {
		if (items.isEmpty()) {
			return location;
		}
		double[] mean = new double[location.length];
		for (Clusterable item : items) {
			double[] point = item.getLocation();
			for (int i = 0; i < mean.length; i++) {
				mean[i] += point[i];
			}
		}
		for (int i = 0; i < mean.length; i++) {
			mean[i] /= items.size();
		}
		return mean;
	}

	public double[] getLocation() {
		return location;
	}

	public double getThreshold() {
		return threshold;
	}

	public String getName() {
		return name;
	}
}
