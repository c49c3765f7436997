/*
 * Holds one child-protection record of a box and rebuilds it from a database row whose generic
 * columns (string1 to string10, int1, real1, boolean1 and boolean2) carry its fields. The type
 * field holds one of the TYPE_ constants, and a device row also carries its current profile id and
 * a map from profile id to display name. Getters and setters expose each field, toString and toXml
 * dump them as text, and the static lookup finds a device row first by id and then by title.
 */
package de.galdeto.boxtogo.child_protection;

import android.content.Context;
import android.database.Cursor;

import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.main.ListEntry;
import de.galdeto.boxtogo.settings.Constants;
import de.galdeto.boxtogo.utils.Tools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChildProtectionEntry extends ListEntry
{
	public static final int SORTING_NAME_ASCENDING = 0;
	public static final int SORTING_NAME_DESCENDING = 1;
	public static final int SORTING_ONLINE_TIME_ASCENDING = 2;
	public static final int SORTING_ONLINE_TIME_DESCENDING = 3;

	/**
	 * Values stored in the type field (column int1); the lookup below passes TYPE_DEVICE to keep
	 * only device rows.
	 */
	public static final int TYPE_ALL = -1;
	public static final int TYPE_TICKETS = 0;
	public static final int TYPE_DEVICE = 1;
	public static final int TYPE_HIDDEN_DEVICES = 2;
	public static final int TYPE_ACCESS_PROFILES = 3;
	public static final int TYPE_ALLOWED_WEBSITES = 4;
	public static final int TYPE_BLOCKED_WEBSITES = 5;
	public static final int TYPE_ALLOWED_IP_ADDRESSES = 6;

	public static final String ACTION_DIALOG = "[dialog]";
	public static final String ACTION_EXTEND = "[extend]";

	private int type;
	private String title, usage, onlineTimeTitle, profile, deviceOrProfileId, sharedBudget, filter, lockedApplications;

	private float onlineTime;
	/**
	 * Profile id to display name; set to a map, possibly empty, by the Cursor constructor, but
	 * null after the no-argument constructor until setProfiles is called.
	 */
	private Map<String, String> profiles;

	private List<String> tickets;

	private boolean deleteable, locked;

	public ChildProtectionEntry()
	{
	}

	/**
	 * Reads every field by column name, so the cursor must be positioned on a row that contains
	 * all of these columns.
	 */
	public ChildProtectionEntry(Cursor cursor)
	{
		// id and boxId are inherited from ListEntry.
		this.id = cursor.getLong(cursor.getColumnIndex("_id"));
		this.boxId = cursor.getInt(cursor.getColumnIndex("boxid"));
		this.deviceOrProfileId = cursor.getString(cursor.getColumnIndex("string1"));
		this.type = cursor.getInt(cursor.getColumnIndex("int1"));
		this.title = cursor.getString(cursor.getColumnIndex("string2"));
		this.usage = cursor.getString(cursor.getColumnIndex("string3"));
		this.onlineTime = cursor.getFloat(cursor.getColumnIndex("real1"));
		this.onlineTimeTitle = cursor.getString(cursor.getColumnIndex("string4"));
		this.profile = cursor.getString(cursor.getColumnIndex("string5"));

		// profiles are stored as alternating key/value pairs
		List<String> profilesList = Tools.explode(cursor.getString(cursor.getColumnIndex("string6")), Constants.LIST_SEPARATOR);

		// A HashMap keeps no stored order, so callers listing the profiles see them in hash order,
		// not in the order they were stored.
		this.profiles = new HashMap<String, String>();

		if (profilesList != null && !profilesList.isEmpty() && profilesList.size() % 2 == 0)
		{
			for (int i = 0; i < profilesList.size(); i += 2)
			this.profiles.put(profilesList.get(i), profilesList.get(i + 1));
		}

		this.sharedBudget = cursor.getString(cursor.getColumnIndex("string7"));
		this.filter = cursor.getString(cursor.getColumnIndex("string8"));
		this.lockedApplications = cursor.getString(cursor.getColumnIndex("string9"));
		// Tickets are split on a plain comma, not on LIST_SEPARATOR.
		this.tickets = Tools.explode(cursor.getString(cursor.getColumnIndex("string10")), ",");
		// Only a stored 1 counts as true; 0 or any other number gives false, and the same holds
		// for locked below.
		this.deleteable = cursor.getInt(cursor.getColumnIndex("boolean1")) == 1;
		this.locked = cursor.getInt(cursor.getColumnIndex("boolean2")) == 1;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getUsage()
	{
		return usage;
	}

	public void setUsage(String usage)
	{
		this.usage = usage;
	}

	public float getOnlineTime()
	{
		return onlineTime;
	}

	public void setOnlineTime(float onlineTime)
	{
		this.onlineTime = onlineTime;
	}

	public String getOnlineTimeTitle()
	{
		return onlineTimeTitle;
	}

	public void setOnlineTimeTitle(String onlineTimeTitle)
	{
		this.onlineTimeTitle = onlineTimeTitle;
	}

	/**
	 * Current profile id, matched against the keys of getProfiles, not against the display names.
	 */
	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	public Map<String, String> getProfiles()
	{
		return profiles;
	}

	public void setProfiles(Map<String, String> profiles)
	{
		this.profiles = profiles;
	}

	/**
	 * For device rows this is the device id that the dialog sends as the device extra and stores
	 * in the hidden-device list.
	 */
	public String getDeviceOrProfileId()
	{
		return deviceOrProfileId;
	}

	public void setDeviceOrProfileId(String deviceOrProfileId)
	{
		this.deviceOrProfileId = deviceOrProfileId;
	}

	public String getSharedBudget()
	{
		return sharedBudget;
	}

	public void setSharedBudget(String sharedBudget)
	{
		this.sharedBudget = sharedBudget;
	}

	public String getFilter()
	{
		return filter;
	}

	public void setFilter(String filter)
	{
		this.filter = filter;
	}

	public String getLockedApplications()
	{
		return lockedApplications;
	}

	public void setLockedApplications(String lockedApplications)
	{
		this.lockedApplications = lockedApplications;
	}

	public List<String> getTickets()
	{
		return tickets;
	}

	public void setTickets(List<String> tickets)
	{
		this.tickets = tickets;
	}

	public boolean isDeleteable()
	{
		return deleteable;
	}

	public void setDeleteable(boolean deleteable)
	{
		this.deleteable = deleteable;
	}

	/**
	 * Read by the device dialog to label its lock button and to request the opposite state.
	 */
	public boolean isLocked()
	{
		return locked;
	}

	public void setLocked(boolean locked)
	{
		this.locked = locked;
	}

	@Override
	public String toString()
	{
		// Fields are concatenated as-is, so a null field prints as the text null and the profiles
		// map in its Map.toString form.
		return "ChildProtectionEntry{" +
				"deviceOrProfileId='" + deviceOrProfileId + '\'' +
				", id=" + id +
				", boxId=" + boxId +
				", type=" + type +
				", title='" + title + '\'' +
				", usage='" + usage + '\'' +
				", onlineTime=" + onlineTime +
				", onlineTimeTitle='" + onlineTimeTitle + '\'' +
				", profile='" + profile + '\'' +
				", profiles='" + profiles + '\'' +
				", sharedBudget='" + sharedBudget + '\'' +
				", filter='" + filter + '\'' +
				", lockedApplications='" + lockedApplications + '\'' +
				", tickets=" + tickets +
				", deleteable=" + deleteable +
				", locked=" + locked +
				'}';
	}

	@Override
	public String toXml()
	{
		// The inherited ListEntry elements come first inside the ChildProtection element; values
		// are inserted without conversion, so null prints as null and collections use their
		// toString form.
		return "\t<ChildProtection>\n" +
				super.toXml() +
				"\t\t<deviceOrProfileId>" + deviceOrProfileId + "</deviceOrProfileId>\n" +
				"\t\t<type>" + type + "</type>\n" +
				"\t\t<title>" + title + "</title>\n" +
				"\t\t<usage>" + usage + "</usage>\n" +
				"\t\t<onlineTime>" + onlineTime + "</onlineTime>\n" +
				"\t\t<onlineTimeTitle>" + onlineTimeTitle + "</onlineTimeTitle>\n" +
				"\t\t<profile>" + profile + "</profile>\n" +
				"\t\t<profiles>" + profiles + "</profiles>\n" +
				"\t\t<sharedBudget>" + sharedBudget + "</sharedBudget>\n" +
				"\t\t<filter>" + filter + "</filter>\n" +
				"\t\t<lockedApplications>" + lockedApplications + "</lockedApplications>\n" +
				"\t\t<tickets>" + tickets + "</tickets>\n" +
				"\t\t<deleteable>" + deleteable + "</deleteable>\n" +
				"\t\t<locked>" + locked + "</locked>\n" +
				"\t</ChildProtection>\n";
	}

	/**
	 * Same two-step lookup as the device dialog, device id first and then title, both limited to
	 * device rows; returns null when the query yields no array or neither step matches.
	 */
	public static final ChildProtectionEntry findByDeviceIdOrTitle(Context context, int boxId, String deviceId, String title)
	{
		ChildProtectionEntry entry = null;

		ChildProtectionArray childProtectionArray = MiscDatabase.getInstance().queryChildProtection(context.getContentResolver(), boxId, ChildProtectionEntry.TYPE_DEVICE);

		if (childProtectionArray != null)
		{
			entry = childProtectionArray.findByDeviceOrProfileId(deviceId, ChildProtectionEntry.TYPE_DEVICE);

			if (entry == null)
				entry = childProtectionArray.findByTitle(title, ChildProtectionEntry.TYPE_DEVICE);
		}

		return entry;
	}
}
