/*
 * A point with a fixed x and y, a timestamp, an accuracy and a changeable activity code, offered
 * to the clustering code through the Clusterable contract.
 */
package com.lge.ia.place.recognizer.analyzer.cluster.algorithm;

import com.lge.ia.place.type.LocationAccuracy;

public class Point implements Clusterable{
	private double x = 0, y = 0;
	private long time = 0;
	private LocationAccuracy accuracy;
	
	/**
	 * Stays 0 unless the five-argument constructor or setActivity sets it.
	 */
	private int activity;
	
	public Point(double x, double y, long time, LocationAccuracy accuracy)
	{
		this.x = x;
		this.y = y;
		this.time = time;
		this.accuracy = accuracy;
	}
	
	public Point(double x, double y, long time, LocationAccuracy accuracy, int activity)
	{
		this.x = x;
		this.y = y;
		this.time = time;
		this.accuracy = accuracy;
		this.activity= activity; 
	}
	
	public double getX()
	{
		return x;
	}
	public double getY()
	{
		return y;
	}
	/**
	 * Builds a fresh two-element array of x then y on each call, so changing the array never
	 * alters the point.
	 */
	public double[] getLocation() {
		return new double[] { this.x, this.y };
	}

	public long getTime(){
		return this.time;
	}

	@Override
	public LocationAccuracy getAccuracy() {
		return this.accuracy;
	}



    public int getActivity() {
        return activity;
    }

    public void setActivity(int activity) {
        this.activity = activity;
    }

    @Override
	public String toString()
	{
		return "(" + x +"," +y + ")," + "time: " + time + ", accuracy: " + accuracy +", activity = "+ activity;
	}
}
