package com.lge.ia.place.type;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base of {@link Stay} and {@link Travel}. writeToParcel writes the fields in the order the
 * subclasses' CREATORs read them.
 */
public abstract class Activity implements Parcelable {

	/**
	 * The ordinal goes into parcels, so the order must not change.
	 */
	public enum Type { Stay, Travel }

	protected String id;
	protected String name;
	protected Type type;
	protected String description;
	protected long startTime;
	protected long endTime;
	protected boolean confirmed;

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}

	@Override
	public String toString() {
		SimpleDateFormat format = new SimpleDateFormat("MM/dd-HH:mm");
		return String.format("[%s] %s (%s ~ %s)", type.name(), name,
				format.format(new Date(startTime)), format.format(new Date(endTime)));
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeInt(type.ordinal());
		dest.writeString(description);
		dest.writeLong(startTime);
		dest.writeLong(endTime);
		dest.writeString(Boolean.toString(confirmed));
	}
}
