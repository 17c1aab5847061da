/*
 * Contract for partitioning clusterable points into a requested number of clusters.
 */
package com.lge.ia.place.recognizer.analyzer.cluster.algorithm;

import java.util.List;

public interface KClusterer {
	public Cluster[] cluster(List<? extends Clusterable> points, int numOfCluster);
}
