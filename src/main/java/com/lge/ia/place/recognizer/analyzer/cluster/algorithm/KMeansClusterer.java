package com.lge.ia.place.recognizer.analyzer.cluster.algorithm;

import com.lge.ia.util.Log;

import java.util.List;

/**
 * Lloyd's k-means over the points' locations. The start is deterministic: the first point, then
 * each time the point farthest from the centroids already chosen. When there are fewer distinct
 * points than clusters, the extra clusters stay empty.
 */
public class KMeansClusterer implements KClusterer {
	private static final String TAG = KMeansClusterer.class.getSimpleName();
	private static final int MAX_ITERATIONS = 100;

	@Override
	public Cluster[] cluster(List<? extends Clusterable> points, int numOfCluster) {
		if (numOfCluster <= 0) {
			Log.w(TAG, "cluster: no cluster asked for");
			return new Cluster[0];
		}
		int n = points == null ? 0 : points.size();
		if (n == 0) {
			Log.w(TAG, "cluster: no points");
		}
		double[][] locations = new double[n][];
		for (int i = 0; i < n; i++) {
			locations[i] = points.get(i).getLocation();
		}
		int dim = n == 0 ? 0 : locations[0].length;

		double[][] centroids = new double[numOfCluster][];
		for (int c = 0; c < numOfCluster; c++) {
			centroids[c] = n == 0 ? new double[dim] : locations[farthestPoint(locations, centroids, c)].clone();
		}

		int[] assignment = new int[n];
		for (int iteration = 0; iteration < MAX_ITERATIONS; iteration++) {
			boolean changed = iteration == 0;
			for (int i = 0; i < n; i++) {
				int nearest = nearestCentroid(locations[i], centroids);
				if (nearest != assignment[i]) {
					assignment[i] = nearest;
					changed = true;
				}
			}
			if (!changed) {
				break;
			}
			// An empty cluster keeps its centroid.
			double[][] sums = new double[numOfCluster][dim];
			int[] counts = new int[numOfCluster];
			for (int i = 0; i < n; i++) {
				counts[assignment[i]]++;
				for (int d = 0; d < dim; d++) {
					sums[assignment[i]][d] += locations[i][d];
				}
			}
			for (int c = 0; c < numOfCluster; c++) {
				if (counts[c] == 0) {
					continue;
				}
				for (int d = 0; d < dim; d++) {
					centroids[c][d] = sums[c][d] / counts[c];
				}
			}
		}

		Cluster[] clusters = new Cluster[numOfCluster];
		for (int c = 0; c < numOfCluster; c++) {
			double threshold = 0;
			for (int i = 0; i < n; i++) {
				if (assignment[i] == c) {
					threshold = Math.max(threshold, ClusterUtils.getEuclideanDistance(centroids[c], locations[i]));
				}
			}
			clusters[c] = new Cluster(centroids[c], threshold, null);
		}
		for (int i = 0; i < n; i++) {
			clusters[assignment[i]].getItems().add(points.get(i));
		}
		return clusters;
	}

	/**
	 * The first point for the first centroid; later, the first of the points farthest from the
	 * centroids chosen so far.
	 */
	private static int farthestPoint(double[][] locations, double[][] centroids, int chosen) {
		int farthest = 0;
		double farthestDistance = -1;
		for (int i = 0; i < locations.length && chosen > 0; i++) {
			double distance = Double.MAX_VALUE;
			for (int c = 0; c < chosen; c++) {
				distance = Math.min(distance, ClusterUtils.getEuclideanDistance(locations[i], centroids[c]));
			}
			if (distance > farthestDistance) {
				farthest = i;
				farthestDistance = distance;
			}
		}
		return farthest;
	}

	/**
	 * Ties go to the lower index.
	 */
	private static int nearestCentroid(double[] location, double[][] centroids) {
		int nearest = 0;
		double minDistance = Double.MAX_VALUE;
		for (int c = 0; c < centroids.length; c++) {
			double distance = ClusterUtils.getEuclideanDistance(location, centroids[c]);
			if (distance < minDistance) {
				nearest = c;
				minDistance = distance;
			}
		}
		return nearest;
	}
}
