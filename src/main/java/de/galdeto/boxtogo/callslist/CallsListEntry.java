package de.galdeto.boxtogo.callslist;

import android.os.Parcel;
import android.os.Parcelable;

import de.galdeto.boxtogo.main.ListEntry;
import de.galdeto.boxtogo.utils.Tools;

/**
 * A call of a box's call list: its type (10 a rejected call), name and number.
 */
public class CallsListEntry extends ListEntry implements Parcelable
{
	public static final Parcelable.Creator<CallsListEntry> CREATOR = new Parcelable.Creator<CallsListEntry>()
	{
		public CallsListEntry createFromParcel(Parcel parcel)
		{
			CallsListEntry entry = new CallsListEntry();
			entry.boxId = parcel.readInt();
			entry.type = parcel.readInt();
			entry.name = parcel.readString();
			entry.phonenumber = parcel.readString();
			entry.anonymous = parcel.readByte() == 1;
			return entry;
		}

		public CallsListEntry[] newArray(int size)
		{
			return new CallsListEntry[size];
		}
	};

	private int type;
	private String name;
	private String phonenumber;
	private boolean anonymous;

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPhonenumber()
	{
		return phonenumber;
	}

	public void setPhonenumber(String phonenumber)
	{
		this.phonenumber = phonenumber;
	}

	public boolean isAnonymous()
	{
		return anonymous;
	}

	public void setAnonymous(boolean anonymous)
	{
		this.anonymous = anonymous;
	}

	public String getExtendedPhonenumber(String countryCode, String areaCode)
	{
		return getExtendedPhonenumber(phonenumber, countryCode, areaCode);
	}

	/**
	 * The number's national form with its area code, so that a lock prefix is a prefix of the
	 * numbers it covers: "+49301234" with country code 49 gives "0301234", and "1234" with area
	 * code 030 gives "0301234". Other international numbers start with "00"; the rest stays.
	 */
	public static String getExtendedPhonenumber(String phonenumber, String countryCode, String areaCode)
	{
		String number = phonenumber == null ? "" : phonenumber.replaceAll("[^0-9+*#]", "");
		String country = countryCode == null ? "" : countryCode.replaceAll("^(\\+|00)", "");
		number = number.startsWith("+") ? "00" + number.substring(1) : number;
		if (Tools.isNotEmpty(country) && number.startsWith("00" + country))
		{
			number = "0" + number.substring(2 + country.length());
		}
		else if (number.matches("[1-9].*") && Tools.isNotEmpty(areaCode))
		{
			number = (areaCode.startsWith("0") ? areaCode : "0" + areaCode) + number;
		}
		return number;
	}

	/**
	 * Whether the entry is the number, or a trailing "*" range that covers it.
	 */
	public static boolean covers(String entry, String phonenumber)
	{
		return entry.equals(phonenumber) || (entry.endsWith("*") && phonenumber.startsWith(entry.substring(0, entry.length() - 1)));
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		parcel.writeInt(boxId);
		parcel.writeInt(type);
		parcel.writeString(name);
		parcel.writeString(phonenumber);
		parcel.writeByte((byte) (anonymous ? 1 : 0));
	}
}
