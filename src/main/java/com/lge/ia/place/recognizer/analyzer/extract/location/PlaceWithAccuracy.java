/*
 * Pairs a Place with its location accuracy, a distance and a last-visited time; the shorter
 * constructors start both distance and visit time at -1.
 */
package com.lge.ia.place.recognizer.analyzer.extract.location;

import com.lge.ia.place.type.LocationAccuracy;
import com.lge.ia.place.type.Place;

public class PlaceWithAccuracy {
	Place place;
	LocationAccuracy accuracy;
	private double distance;
	private long lastVisited;
	
	public PlaceWithAccuracy()
	{
		place = new Place();
		// A blank place, so it can take a copy; accuracy defaults to LOW.
		accuracy = LocationAccuracy.LOW;
		distance = -1;
        setLastVisited(-1);
	}

	/**
	 * Keeps the given Place reference itself rather than a copy.
	 */
	public PlaceWithAccuracy(Place place, LocationAccuracy accuracy)
	{
		this.place = place;
		this.accuracy = accuracy;
		distance = -1;
        setLastVisited(-1);
	}

	public PlaceWithAccuracy(Place place, LocationAccuracy accuracy, long lastVisited, double distance)
	{
		this.place = place;
		this.accuracy = accuracy;
        setLastVisited(lastVisited);
		this.distance = distance;
	}

	public Place getPlace() {
		return place;
	}
	public LocationAccuracy getLocationAccuracy() {
		return accuracy;
	}
	public double getDistance() {
		return distance;
	}
	public void setDistance(double distance) {
		this.distance = distance;
	}

    public long getLastVisited() {
        return lastVisited;
    }

    public void setLastVisited(long lastVisited) {
        this.lastVisited = lastVisited;
    }

    /**
     * Writes this object's place contents, accuracy and distance into dest through dest's own
     * Place, so dest.place must be non-null; dest keeps its own lastVisited.
     */
    public void copyObject(PlaceWithAccuracy dest)
	{
		dest.place.copyAll(this.place);
		dest.accuracy = this.accuracy;
		dest.distance = this.distance;
	}
	
}
