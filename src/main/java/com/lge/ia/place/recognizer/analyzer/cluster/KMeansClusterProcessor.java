/*
 * Reads clustering output as home and work areas. analysisClusters takes the numGroup largest
 * clusters. For each one it merges repeated coordinates into PlaceWithAccuracy entries, labels the
 * group home or work from the hours of its items, and keeps up to numCandidateLocation top-ranked
 * entries. Results live in instance fields that each analysisClusters call reallocates and
 * freeResources nulls. So the getters and getClusterInfo need a prior analysisClusters and throw
 * NullPointerException after freeResources.
 */
package com.lge.ia.place.recognizer.analyzer.cluster;

import com.lge.ia.place.recognizer.analyzer.cluster.algorithm.Cluster;
import com.lge.ia.place.recognizer.analyzer.cluster.algorithm.ClusterUtils;
import com.lge.ia.place.recognizer.analyzer.cluster.algorithm.Clusterable;
import com.lge.ia.place.recognizer.analyzer.extract.location.PlaceWithAccuracy;
import com.lge.ia.place.type.Place;

import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;

public class KMeansClusterProcessor {

	private String TAG = KMeansClusterProcessor.class.getSimpleName();
	private boolean PRINT_FLAG = false;
	private boolean FILE_WRITE_FLAG = false;
	/**
	 * When true, findCandidateLocations_byDistance is used, which ranks by location accuracy;
	 * otherwise findCandidateLocations ranks by visit count.
	 */
	private boolean BY_DISTANCE = true;

	/**
	 * Both counts are overwritten by allocateResource on each analysis.
	 */
	private int MAX_CLUSTER_GROUP_COUNT = 2; // default
	private int NUM_OF_CANDIDATE_LOCATION = 3;

	/**
	 * clusterGroup[g] is the index in the clusters array chosen for group g; HashMapList,
	 * candidatePlaceList and groupName are indexed by the same g.
	 */
	private int[] clusterGroup = null; // array size = MAX_CLUSTER_GROUP_COUNT
	private ArrayList<HashMap<String, PlaceWithAccuracy>> HashMapList = null; // array
																  // size
																  // =
																  // MAX_CLUSTER_GROUP_COUNT
	private ArrayList<ArrayList<PlaceWithAccuracy>> candidatePlaceList = null;
	private String[] groupName = null;

	/**
	 * Inclusive hour-of-day windows: hours 1 to 5 vote home, 10 to 17 vote work, other hours vote
	 * for neither.
	 */
	private static final int HOME_START_TIME = 1;
	private static final int HOME_END_TIME = 5;
	private static final int WORK_START_TIME = 10;
	private static final int WORK_END_TIME = 17;

	public static final String GROUP_HOME = "home";
	public static final String GROUP_WORK = "work";
	public static final String GROUP_OTHER = "other";

	/**
	 * Shared by classifyLocations and saveLocationListIntoFile to turn millisecond times into
	 * calendar fields in the default time zone.
	 */
	private GregorianCalendar mCalendar = new GregorianCalendar ();


	public KMeansClusterProcessor() {

		clusterGroup = null;
		HashMapList = null;
		candidatePlaceList = null;
		groupName = null;
	}

	/**
	 * Fresh arrays, maps and candidate lists per group, so a new analysis never sees the previous
	 * one's results.
	 */
	private void allocateResource(int numGroup, int numCandidateLocation) {
		MAX_CLUSTER_GROUP_COUNT = numGroup;
		NUM_OF_CANDIDATE_LOCATION = numCandidateLocation;

		clusterGroup = new int[MAX_CLUSTER_GROUP_COUNT];
		groupName = new String[MAX_CLUSTER_GROUP_COUNT];

		HashMapList = new ArrayList<HashMap<String, PlaceWithAccuracy>>(MAX_CLUSTER_GROUP_COUNT);
		for (int i = 0; i < MAX_CLUSTER_GROUP_COUNT; i++) {
			HashMapList.add(new HashMap<String, PlaceWithAccuracy>());
		}
		candidatePlaceList = new ArrayList<ArrayList<PlaceWithAccuracy>>(MAX_CLUSTER_GROUP_COUNT);
		for (int i = 0; i < MAX_CLUSTER_GROUP_COUNT; i++) {
			candidatePlaceList.add(new ArrayList<PlaceWithAccuracy>(NUM_OF_CANDIDATE_LOCATION));
		}
	}

	public int analysisClusters(Cluster[] clusters, int numGroup,
			int numCandidateLocation) {
		allocateResource(numGroup, numCandidateLocation);

		findCandidateClusterGroup(clusters);

		for (int idx = 0; idx < MAX_CLUSTER_GROUP_COUNT; idx++) {
			if (PRINT_FLAG) {
				System.out.println("Cluster Group= " + clusterGroup[idx]);
			}

			// Must run before the candidate step, which reads the map this call fills.
			classifyLocations(idx, clusters[clusterGroup[idx]]);

			if (BY_DISTANCE) {
				findCandidateLocations_byDistance(idx);
			} else {
				findCandidateLocations(idx);
			}
		}

		// Equals numGroup, the number of groups, not the number of candidates found.
		return candidatePlaceList.size();
	}

	/**
	 * Greedy selection: each pass takes the not-yet-chosen cluster with the most items; the strict
	 * comparison keeps the lowest index on ties and never picks an empty cluster. Example with
	 * sizes 4, 7, 7 and two groups: pass one picks index 1, pass two skips 1 and picks 2. If no
	 * cluster qualifies in a pass, index 0 is recorded.
	 */
	private void findCandidateClusterGroup(Cluster[] clusters) {
		int itemCount = 0;
		int candidateGrpIndex = 0;
		int index = 0;
		for (int loopCount = 0; loopCount < MAX_CLUSTER_GROUP_COUNT; loopCount++) {
			for (index = 0; index < clusters.length; index++) {
				int j = 0;
				for (j = 0; j < loopCount; j++) {
					if (clusterGroup[j] == index) {
						break;
					}
				}
				if (j < loopCount) {
					continue;
				}
				if (itemCount < clusters[index].getItems().size()) {
					candidateGrpIndex = index;
					itemCount = clusters[index].getItems().size();
				}
			}
			clusterGroup[loopCount] = candidateGrpIndex;
			candidateGrpIndex = 0;
			itemCount = 0;
		}
		
		if (PRINT_FLAG) {
			System.out.println("findCandidateClusterGroup: " 
								+ clusterGroup[0] +","+ clusterGroup[1]);
		}
	}

	/**
	 * Each distinct coordinate pair becomes one map entry keyed by its text, e.g. "37.5,127.0";
	 * distance from the cluster mean, accuracy and time come from the first item with that pair,
	 * and later items only raise its visit count.
	 */
	private void classifyLocations(int clusterIdx, Cluster cluster) {
		if (PRINT_FLAG) {
			System.out.println("findCandidateLocations");
		}
		int idx = 0;
		PlaceWithAccuracy placeWAccuracy = null;
		int visitCount = 0;
		int homeCount = 0;
		int workCount = 0;
		double distance = 0.0;

		for (Clusterable item : cluster.getItems()) {
			if (PRINT_FLAG) {
				System.out.println("item(" + idx + ") ="
						+ item.toString() + " time: " + item.getTime()
						+ "accuracy: " + item.getAccuracy());
			}

			double[] location = item.getLocation();
			// An item without exactly two coordinates stops the whole group, leaving its map
			// partial and its groupName null.
			if (location.length != 2) {
				if (PRINT_FLAG) {
					System.out.println("location size error ");
				}
				return;
			}

			String mapKey = Double.toString(location[0]) + ","
					+ Double.toString(location[1]);

			placeWAccuracy = HashMapList.get(clusterIdx).get(mapKey);

			if (placeWAccuracy == null) {
				distance = ClusterUtils.getEuclideanDistance(
						cluster.getClusterMean(), item.getLocation());
				Place place = new Place();
				place.setLatitude(location[0]);
				place.setLongitude(location[1]);
				
				placeWAccuracy = new PlaceWithAccuracy(
						place, item.getAccuracy(), item.getTime(), distance);
			} else {
				visitCount = placeWAccuracy.getPlace().getTotalVisitCount();
				visitCount++;
				placeWAccuracy.getPlace().setTotalVisitCount(visitCount);
			}

			// For a repeated coordinate this re-puts the same object, so only the visit count has
			// changed.
			HashMapList.get(clusterIdx).put(mapKey, placeWAccuracy);

			if (PRINT_FLAG) {
				System.out.println("HashMap(" + clusterIdx + ") = "
						+ mapKey + "    " + placeWAccuracy.toString());
			}

			mCalendar.setTimeInMillis(item.getTime());
			// Hour in the default time zone; an item at 03:20 votes home, one at 14:05 votes work.
			int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
			
			if (hour >= HOME_START_TIME && hour <= HOME_END_TIME) {
				homeCount++;
			} else if (hour >= WORK_START_TIME
					&& hour <= WORK_END_TIME) {
				workCount++;
			}

			idx++;
		}

		String curGroupName = GROUP_HOME;
		// Work wins ties, including a group with no votes at all.
		if (homeCount > workCount) {
			curGroupName = GROUP_HOME;
		} else {
			curGroupName = GROUP_WORK;
		}
		
		groupName[clusterIdx] = checkGroupName(curGroupName);

		if (PRINT_FLAG) {
			printHashMapList(clusterIdx);
		}
	}
	
	/**
	 * Keeps two groups from sharing a label: if an earlier group already uses the name, home
	 * becomes work and work becomes home. Only the first match is checked, so with more than two
	 * groups a later one may still repeat a label.
	 */
	private String checkGroupName(String curGroupName) {
		String newName = curGroupName;
		int idx = 0;
		
		for (idx = 0; idx < groupName.length; idx++) {
			if (groupName[idx] != null) {
				if (groupName[idx].equals(curGroupName)) {
					if (curGroupName.equals(GROUP_HOME)) {
						newName = GROUP_WORK;
					} else if (curGroupName.equals(GROUP_WORK)) {
						newName = GROUP_HOME;
					}
					break;
				}
			}
		}

		return newName;
	}

	private void findCandidateLocations(int clusterIdx) {
		ArrayList<PlaceWithAccuracy> placeList = new ArrayList<PlaceWithAccuracy>();

		Collection<PlaceWithAccuracy> values = HashMapList.get(clusterIdx).values();
		Iterator<PlaceWithAccuracy> it = values.iterator();
		while (it.hasNext()) {
			placeList.add(it.next());
		}

		if (FILE_WRITE_FLAG) {
			saveLocationListIntoFile(placeList, clusterIdx);
		}

		PlaceWithAccuracy tempPlaceInfo = new PlaceWithAccuracy();
		// At most NUM_OF_CANDIDATE_LOCATION picks, fewer if the group has fewer distinct
		// coordinates; an empty group yields none.
		int maxLoopCount = NUM_OF_CANDIDATE_LOCATION;
		if (maxLoopCount > placeList.size()) {
			maxLoopCount = placeList.size();
		}

		// sort by visit count
		for (int i = 0; i < maxLoopCount; i++) {
			// Partial selection sort: after pass i, position i holds the highest visit count among
			// the rest; equal counts keep HashMap iteration order. Swaps exchange field contents
			// via copyObject, so the objects also held by HashMapList are rewritten rather than
			// reordered.
			for (int j = i + 1; j < placeList.size(); j++) {
				if (placeList.get(j).getPlace().getTotalVisitCount() > placeList
						.get(i).getPlace().getTotalVisitCount()) {
					// swap
					placeList.get(i).copyObject(tempPlaceInfo);
					placeList.get(j).copyObject(placeList.get(i));
					tempPlaceInfo.copyObject(placeList.get(j));
				}
			}
			// Later passes only touch positions after i, so this candidate does not change
			// afterwards.
			candidatePlaceList.get(clusterIdx).add(i, placeList.get(i));
		}
		
		placeList = null;
		tempPlaceInfo = null;
		
		if (PRINT_FLAG) {
			System.out.println("findCandidateLocations");
			printCandidateLocationList(clusterIdx);
		}
	}

	private void findCandidateLocations_byDistance(int clusterIdx) {
		ArrayList<PlaceWithAccuracy> locationInfoList = new ArrayList<PlaceWithAccuracy>();

		Collection<PlaceWithAccuracy> values = HashMapList.get(clusterIdx).values();
		Iterator<PlaceWithAccuracy> it = values.iterator();
		while (it.hasNext()) {
			locationInfoList.add(it.next());
		}

		if (FILE_WRITE_FLAG) {
			saveLocationListIntoFile(locationInfoList, clusterIdx);
		}

		PlaceWithAccuracy tempLocationInfo = new PlaceWithAccuracy();
		int maxLoopCount = NUM_OF_CANDIDATE_LOCATION;
		if (maxLoopCount > locationInfoList.size()) {
			maxLoopCount = locationInfoList.size();
		}

		// Same partial selection, but the smaller getLocationAccuracy ranks first and visit count
		// only breaks ties; with equal accuracy, 5 visits goes before 2.
		for (int i = 0; i < maxLoopCount; i++) {
			for (int j = i + 1; j < locationInfoList.size(); j++) {
				if (locationInfoList.get(j).getLocationAccuracy()
						.compareTo(locationInfoList.get(i).getLocationAccuracy()) < 0) {
					// swap.
					locationInfoList.get(i).copyObject(tempLocationInfo);
					locationInfoList.get(j).copyObject(locationInfoList.get(i));
					tempLocationInfo.copyObject(locationInfoList.get(j));
				} else if (locationInfoList
						.get(j)
						.getLocationAccuracy()
						.compareTo(
								locationInfoList.get(i).getLocationAccuracy()) == 0
						&& locationInfoList.get(j).getPlace().getTotalVisitCount() > locationInfoList
								.get(i).getPlace().getTotalVisitCount()) {
					// swap.
					locationInfoList.get(i).copyObject(tempLocationInfo);
					locationInfoList.get(j).copyObject(locationInfoList.get(i));
					tempLocationInfo.copyObject(locationInfoList.get(j));
				}
			}
			candidatePlaceList.get(clusterIdx).add(i, locationInfoList.get(i));
		}
		
		locationInfoList = null;
		tempLocationInfo = null;
		
		if (PRINT_FLAG) {
			System.out.println("findCandidateLocations");
			printCandidateLocationList(clusterIdx);
		}
	}

	/**
	 * Requires a prior analysisClusters, since the lists start null; a second call without a new
	 * analysis throws NullPointerException.
	 */
	public void freeResources() {
		while (HashMapList.size() > 0) {
			HashMapList.remove((HashMapList.size() - 1));
		}
		while (candidatePlaceList.size() > 0) {
			candidatePlaceList.remove((candidatePlaceList.size() - 1));
		}

		if (PRINT_FLAG) {
			System.out.println("freeResources");
			System.out.println("HashMapList size = " + HashMapList.size()
					+ " candidatePlaceList size = " + candidatePlaceList.size());
		}

		clusterGroup = null;
		HashMapList = null;
		candidatePlaceList = null;
		groupName = null;
	}

	public ArrayList<PlaceWithAccuracy> getCandidateLocationList(int idx)
	{
		// Returns the stored list itself, not a copy.
		return candidatePlaceList.get(idx);
	}

	public String getLocationName(int idx)
	{
		return groupName[idx];
	}

	public void getClusterInfo(Cluster[] cluster,
			ArrayList<Cluster> clusterInfo) {
		int idx = 0;
		int grpIdx = 0;
		for (idx = 0; idx < cluster.length; idx++) {
			// Threshold rounded up to five decimals, e.g. 0.0000123 becomes 0.00002.
			BigDecimal bd = new BigDecimal(cluster[idx].getThreshold());
			BigDecimal value = bd.setScale(5, BigDecimal.ROUND_CEILING);
			// A chosen cluster takes its first matching group's label; any other is labelled
			// other. Entries are appended to clusterInfo, which is not cleared first.
			for (grpIdx = 0; grpIdx < clusterGroup.length; grpIdx++) {
				if (clusterGroup[grpIdx] == idx) {
					break;
				}
			}
			if (grpIdx < clusterGroup.length) {
				clusterInfo.add(new Cluster(cluster[idx]
						.getLocation(), value.doubleValue(),
						groupName[grpIdx]));
			} else {
				clusterInfo.add(new Cluster(cluster[idx]
						.getLocation(), value.doubleValue(),
						GROUP_OTHER));
			}
		}
	}

	private void printHashMapList(int idx) {
		Iterator<String> itr = HashMapList.get(idx).keySet()
				.iterator();
		while (itr.hasNext()) {
			String key = itr.next();
			PlaceWithAccuracy placeWAccuracyInfo = HashMapList
					.get(idx).get(key);
			if (PRINT_FLAG) {
				System.out.println("location Info = "
						+ placeWAccuracyInfo.toString());
			}
		}
	}

	public void printCandidateLocationList(int clusterIdx) {
		for (int i = 0; i < candidatePlaceList.get(clusterIdx).size(); i++) {
			if (PRINT_FLAG) {
				System.out.println("candidate location Info = "
						+ candidatePlaceList.get(clusterIdx).get(i).toString());
			}
		}
	}

	public void saveLocationListIntoFile(
			ArrayList<PlaceWithAccuracy> placeList, int clusterIdx) {
		FileWriter fileWriter = null;
		// Relative path, resolved against the working directory; cluster 1 writes
		// LocationClusteringResult_1.csv there.
		String resultFilePath = "src/com/cic/caprototype/test/";
		String resultFullFilePath = resultFilePath
				+ "LocationClusteringResult" + "_" + clusterIdx + ".csv";
		String result = "";
		try {
			fileWriter = new FileWriter(resultFullFilePath);
			for (int i = 0; i < placeList.size(); i++) {
				mCalendar.setTimeInMillis(placeList.get(i).getPlace().getLastVisited());
				result = " latitude=, "
						+ placeList.get(i).getPlace().getLatitude()
						+ "  ,longitude=, "
						+ placeList.get(i).getPlace().getLongitude()
						+ " ,accuray=, "
						+ placeList.get(i).getLocationAccuracy()
						+ " ,visitCount=, "
						+ placeList.get(i).getPlace().getTotalVisitCount()
						+ " ,time=, "
						+ placeList.get(i).getPlace().getLastVisited()
						+ " ,date= " + mCalendar.getTime().toString();
				System.out.println(result);
				fileWriter.append(result);
				fileWriter.append("\n");
			}

			fileWriter.flush();
			fileWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
