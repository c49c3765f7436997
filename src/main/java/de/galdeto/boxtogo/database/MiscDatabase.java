/*
 * Reads and writes child protection rows and widget rows of the provider through a
 * ContentResolver, using one shared instance. Child protection rows live in the misc table with
 * kind "childprotection" and map entry fields to generic columns. replaceChildProtection writes
 * them, queryChildProtectionCursor selects them, and queryChildProtection turns that cursor into a
 * ChildProtectionArray. A change to which field goes into which column has to be made both here
 * and where the cursor is read.
 */
package de.galdeto.boxtogo.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import de.galdeto.boxtogo.child_protection.ChildProtectionArray;
import de.galdeto.boxtogo.child_protection.ChildProtectionEntry;
import de.galdeto.boxtogo.settings.Constants;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.widget.WidgetEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Rows of several kinds in one table, in generic columns; child protection rows are read back by
 * ChildProtectionEntry(Cursor).
 */
public class MiscDatabase
{
	public static final Uri URI = BoxToGoProvider.uri("misc");
	public static final String KIND_CHILD_PROTECTION = "childprotection";

	/**
	 * An eagerly created singleton; the class keeps no other state.
	 */
	private static final MiscDatabase instance = new MiscDatabase();

	public static MiscDatabase getInstance()
	{
		return instance;
	}

	/**
	 * The child protection rows of the box (every box for -1) of the type (every type for
	 * TYPE_ALL) whose title holds the constraint, in the order they were stored.
	 */
	public Cursor queryChildProtectionCursor(ContentResolver contentResolver, int boxId, int type, CharSequence constraint)
	{
		// Each filter adds a ? placeholder and its value to args in the same step, so the two stay
		// in line.
		String selection = "kind = ?";
		List<String> args = new ArrayList<String>();
		args.add(KIND_CHILD_PROTECTION);
		if (boxId >= 0)
		{
			selection += " AND boxid = ?";
			args.add(String.valueOf(boxId));
		}
		if (type != ChildProtectionEntry.TYPE_ALL)
		{
			selection += " AND int1 = ?";
			args.add(String.valueOf(type));
		}
		// Example: constraint ab adds string2 LIKE "%ab%"; SQLite LIKE ignores ASCII case, and a %
		// or _ in the constraint acts as a wildcard.
		if (constraint != null && constraint.length() > 0)
		{
			selection += " AND string2 LIKE ?";
			args.add("%" + constraint + "%");
		}
		// Sorted by boxid and then _id, so within a box rows come back in insert order.
		return contentResolver.query(URI, null, selection, Tools.stringListToArray(args), "boxid, _id");
	}

	public ChildProtectionArray queryChildProtection(ContentResolver contentResolver, int boxId, int type)
	{
		ChildProtectionArray result = new ChildProtectionArray();
		Cursor cursor = queryChildProtectionCursor(contentResolver, boxId, type, null);
		while (cursor.moveToNext())
		{
			result.add(new ChildProtectionEntry(cursor));
		}
		cursor.close();
		return result;
	}

	/**
	 * Replaces the box's child protection rows with the array's entries.
	 */
	public void replaceChildProtection(ContentResolver contentResolver, int boxId, ChildProtectionArray array)
	{
		// Deletes only this box's child protection rows; rows of other kinds and boxes stay.
		contentResolver.delete(URI, "kind = ? AND boxid = ?", new String[] { KIND_CHILD_PROTECTION, String.valueOf(boxId) });
		for (ChildProtectionEntry entry : array)
		{
			// The profile map is flattened to key, value, key, value and joined with
			// LIST_SEPARATOR into string6; a null map gives an empty list.
			List<String> profiles = new ArrayList<String>();
			if (entry.getProfiles() != null)
			{
				for (Map.Entry<String, String> profile : entry.getProfiles().entrySet())
				{
					profiles.add(profile.getKey());
					profiles.add(profile.getValue());
				}
			}
			ContentValues values = new ContentValues();
			values.put("boxid", boxId);
			values.put("kind", KIND_CHILD_PROTECTION);
			values.put("string1", entry.getDeviceOrProfileId());
			values.put("int1", entry.getType());
			values.put("string2", entry.getTitle());
			values.put("string3", entry.getUsage());
			values.put("real1", entry.getOnlineTime());
			values.put("string4", entry.getOnlineTimeTitle());
			values.put("string5", entry.getProfile());
			values.put("string6", Tools.implode(profiles, Constants.LIST_SEPARATOR));
			values.put("string7", entry.getSharedBudget());
			values.put("string8", entry.getFilter());
			values.put("string9", entry.getLockedApplications());
			// Tickets are joined by commas into string10.
			values.put("string10", Tools.implode(entry.getTickets(), ","));
			// Booleans are stored as 1 or 0 in integer columns.
			values.put("boolean1", entry.isDeleteable() ? 1 : 0);
			values.put("boolean2", entry.isLocked() ? 1 : 0);
			contentResolver.insert(URI, values);
		}
		Log.d("MiscDatabase.replaceChildProtection: boxId = " + boxId + ", size = " + array.size());
	}

	/**
	 * The widget's row, or null when the id has none.
	 */
	public WidgetEntry queryWidget(ContentResolver contentResolver, int widgetId)
	{
		WidgetEntry result = null;
		// The widget table's _id is the widget id itself.
		Cursor cursor = contentResolver.query(BoxToGoProvider.uri("widget"), null, "_id = ?", new String[] { String.valueOf(widgetId) }, null);
		// moveToFirst is false on an empty result, which leaves null.
		if (cursor.moveToFirst())
		{
			result = new WidgetEntry(cursor);
		}
		cursor.close();
		return result;
	}
}
