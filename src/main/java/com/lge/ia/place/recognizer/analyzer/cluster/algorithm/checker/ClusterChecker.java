package com.lge.ia.place.recognizer.analyzer.cluster.algorithm.checker;

import com.lge.ia.place.recognizer.analyzer.cluster.algorithm.Cluster;

/**
 * Lets a clustering loop decide whether to iterate again; true means recompute, false means the
 * clusters are accepted.
 */
public interface ClusterChecker {
	/**
	 * calculate if the clustered results are good, e.g., convergence criterion
	 * @param clusters
	 * @return true if cluster is need to be recalculated, false if good
	 */
	boolean recalculateClusters(Cluster[] clusters);


}
