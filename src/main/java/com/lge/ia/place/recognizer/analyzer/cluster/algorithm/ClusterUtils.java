package com.lge.ia.place.recognizer.analyzer.cluster.algorithm;

public class ClusterUtils {

	/**
	 * Euclidean distance over the coordinates both vectors have.
	 */
	public static double getEuclideanDistance(double[] a, double[] b) {
		double sum = 0;
		for (int i = 0; i < Math.min(a.length, b.length); i++) {
			double d = a[i] - b[i];
			sum += d * d;
		}
		return Math.sqrt(sum);
	}
}
