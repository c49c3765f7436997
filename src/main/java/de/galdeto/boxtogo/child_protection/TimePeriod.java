/*
 * Holds an immutable span from a start day, hour and minute to an end day, hour and minute, and
 * carries it between components as a Parcelable. writeToParcel and the CREATOR must keep the same
 * six-int order: start day, hour and minute, then end day, hour and minute.
 */
package de.galdeto.boxtogo.child_protection;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * From a day, hour and minute to another; a budget day uses the start as its day index, hours
 * and minutes.
 */
public class TimePeriod implements Parcelable
{
	public static final Parcelable.Creator<TimePeriod> CREATOR = new Parcelable.Creator<TimePeriod>()
	{
		public TimePeriod createFromParcel(Parcel parcel)
		{
			// Java evaluates arguments left to right, so the six reads come back in exactly the
			// order writeToParcel wrote them.
			return new TimePeriod(parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt());
		}

		public TimePeriod[] newArray(int size)
		{
			return new TimePeriod[size];
		}
	};

	/**
	 * No range is checked, so any int is kept as given.
	 */
	private final int startDay, startHour, startMinute, endDay, endHour, endMinute;

	public TimePeriod(int startDay, int startHour, int startMinute, int endDay, int endHour, int endMinute)
	{
		this.startDay = startDay;
		this.startHour = startHour;
		this.startMinute = startMinute;
		this.endDay = endDay;
		this.endHour = endHour;
		this.endMinute = endMinute;
	}

	public int getStartDay()
	{
		return startDay;
	}

	public int getStartHour()
	{
		return startHour;
	}

	public int getStartMinute()
	{
		return startMinute;
	}

	public int getEndDay()
	{
		return endDay;
	}

	public int getEndHour()
	{
		return endHour;
	}

	public int getEndMinute()
	{
		return endMinute;
	}

	@Override
	public String toString()
	{
		// Minutes print without padding, so 8:05 shows as 8:5.
		return "TimePeriod{" + startDay + " " + startHour + ":" + startMinute + " - " + endDay + " " + endHour + ":" + endMinute + "}";
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		parcel.writeInt(startDay);
		parcel.writeInt(startHour);
		parcel.writeInt(startMinute);
		parcel.writeInt(endDay);
		parcel.writeInt(endHour);
		parcel.writeInt(endMinute);
	}
}
