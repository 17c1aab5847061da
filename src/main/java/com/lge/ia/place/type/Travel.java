/*
 * Represents an activity of the Travel type with the distance covered in meters and the speed in
 * kilometres per hour, and moves both through Android parcels after the parent's fields.
 */
package com.lge.ia.place.type;

import android.os.Parcel;
import android.os.Parcelable;

public class Travel extends Activity {
	
	private double distanceMeters;
	private double speedKph;
	
	/**
	 * The type argument is not used; the type is always set to Travel.
	 */
	public Travel(String id, String name, Type type, String description, long start, long end,
			boolean confirmed, double distanceMeters, double speedKph) {
		setId(id);
		setName(name);
		setType(Type.Travel);
		setDescription(description);
		setStartTime(start);
		setEndTime(end);
		setConfirmed(confirmed);
		setDistanceMeters(distanceMeters);
		setSpeedKph(speedKph);
	}
	
	public Travel() {
		setType(Type.Travel);
	}
	
	public double getDistanceMeters() {
		return distanceMeters;
	}

	public void setDistanceMeters(double distanceMeters) {
		this.distanceMeters = distanceMeters;
	}

	public double getSpeedKph() {
		return speedKph;
	}

	public void setSpeedKph(double speedKph) {
		this.speedKph = speedKph;
	}

	@Override
	public String toString() {
		// Appends distance and speed to the parent's text with six decimals each from %f; 1500
		// meters at 30 km/h gives "[1500.000000meter/30.000000km/h]".
		return String.format("%s [%fmeter/%fkm/h]",
				super.toString(), distanceMeters, speedKph);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Distance is written before speed, and the creator reads them in that same order after
		// the parent's fields.
		dest.writeDouble(distanceMeters);
		dest.writeDouble(speedKph);
	}

	public static final Parcelable.Creator<Travel> CREATOR = new Parcelable.Creator<Travel>() {
		public Travel createFromParcel(Parcel source) {
			// Reads the shared fields as Stay's creator does, with the type as an ordinal into
			// Type.values() and confirmed parsed from a string, then distance and speed.
			return new Travel(
					source.readString(),
					source.readString(),
					Type.values()[source.readInt()],
					source.readString(),
					source.readLong(),
					source.readLong(),
					Boolean.valueOf(source.readString()),
					source.readDouble(),
					source.readDouble());
		}
		
		public Travel[] newArray(int size) {
			return new Travel[size];
		}
	};
	
}
