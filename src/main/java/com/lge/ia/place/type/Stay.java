/*
 * Represents an activity of the Stay type that also records the Place where it happened, and
 * carries that place through Android parcels after the fields written by the parent class.
 */
package com.lge.ia.place.type;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Stay extends Activity {

	private Place place;
	
	/**
	 * The type argument is not used; the type is always set to Stay.
	 */
	public Stay(String id, String name, Type type, String description, long start, long end,
			boolean confirmed, Place place) {
		setId(id);
		setName(name);
		setType(Type.Stay);
		setDescription(description);
		setStartTime(start);
		setEndTime(end);
		setConfirmed(confirmed);
		setPlace(place);
	}
	
	public Stay() {
		setType(Type.Stay);
	}
	
	public Place getPlace() {
		return place;
	}
	
	public void setPlace(Place place) {
		this.place = place;
	}
	
	@Override
	public String toString() {
		SimpleDateFormat format = new SimpleDateFormat("MM/dd-HH:mm");
		return String.format("[%s] %s (%s ~ %s)", type.name(), place.simpleString(), 
				format.format(new Date(startTime)), format.format(new Date(endTime)));
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// The place is written last, so the creator must read it after all of the parent's fields.
		dest.writeParcelable(place, flags);
	}
	
	public static final Parcelable.Creator<Stay> CREATOR = new Parcelable.Creator<Stay>() {
		public Stay createFromParcel(Parcel source) {
			// Reads in the constructor's argument order: two strings, the type as an ordinal into
			// Type.values(), a string, start and end times, confirmed as a string parsed by
			// Boolean.valueOf, then the place; this must match what the parent's writeToParcel
			// writes.
			return new Stay(
					source.readString(),
					source.readString(),
					Type.values()[source.readInt()],
					source.readString(),
					source.readLong(),
					source.readLong(),
					Boolean.valueOf(source.readString()),
					(Place) source.readParcelable(Place.class.getClassLoader()));
		}
		
		public Stay[] newArray(int size) {
			return new Stay[size];
		}
	};
}
