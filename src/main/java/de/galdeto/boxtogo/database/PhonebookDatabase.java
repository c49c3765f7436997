/*
 * Keeps a local table of box phonebook numbers behind the app's content provider, one row per
 * number with its box id, phonebook id, unique id, name and type. ConnectionService fills it
 * through write after reading a box, and readAll answers lookups from it by number. The two
 * methods share only the URI, so rows written for a box are what readAll later sees for that box
 * id.
 */
package de.galdeto.boxtogo.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import de.galdeto.boxtogo.callslist.CallsListEntry;
import de.galdeto.boxtogo.phonebook.PhonebookEntry;
import de.galdeto.boxtogo.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The local copy of the boxes' phonebooks.
 */
public class PhonebookDatabase
{
	/**
	 * Provider address of the phonebook table, used by both the query and the writes.
	 */
	public static final Uri URI = BoxToGoProvider.uri("phonebook");

	/**
	 * Created eagerly; the class keeps no per-instance state, so every caller shares this one
	 * object.
	 */
	private static final PhonebookDatabase instance = new PhonebookDatabase();

	public static PhonebookDatabase getInstance()
	{
		return instance;
	}

	/**
	 * The phonebook's entries for the number, compared in their extended form. Not padded, only
	 * the entry equal to the number is found; padded, also the entries whose trailing "*" range
	 * covers it.
	 */
	public List<PhonebookEntry> readAll(ContentResolver contentResolver, int boxId, String phonenumber, int phonebookId, String countryCode, String areaCode, boolean paddedNumber)
	{
		String extendedPhonenumber = CallsListEntry.getExtendedPhonenumber(phonenumber, countryCode, areaCode);
		List<PhonebookEntry> result = new ArrayList<PhonebookEntry>();
		// Only box and phonebook are filtered in SQL. The number match needs the extended form of
		// each stored number, so every row of that phonebook is read in _id order and compared
		// below.
		Cursor cursor = contentResolver.query(URI, null, "boxid = ? AND phonebookid = ?", new String[] { String.valueOf(boxId), String.valueOf(phonebookId) }, "_id");
		while (cursor.moveToNext())
		{
			PhonebookEntry entry = new PhonebookEntry(phonebookId, cursor.getString(cursor.getColumnIndex("uniqueid")), cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("number")), cursor.getString(cursor.getColumnIndex("type")));
			// The stored number is extended with the same country and area code as the sought one,
			// so both sides are in the same form before comparing.
			String number = CallsListEntry.getExtendedPhonenumber(entry.getNumber(), countryCode, areaCode);
			if (paddedNumber ? CallsListEntry.covers(number, extendedPhonenumber) : number.equals(extendedPhonenumber))
			{
				result.add(entry);
			}
		}
		cursor.close();
		Log.d("PhonebookDatabase.readAll: phonenumber = " + phonenumber + ", result = " + result);
		return result;
	}

	/**
	 * Replaces the box's copy with the entries read from it.
	 */
	public void write(ContentResolver contentResolver, int boxId, List<PhonebookEntry> entries)
	{
		// Every phonebook of the box is deleted first, so a phonebook missing from entries is gone
		// afterwards, and an empty list leaves the box with no rows.
		contentResolver.delete(URI, "boxid = ?", new String[] { String.valueOf(boxId) });
		for (PhonebookEntry entry : entries)
		{
			ContentValues values = new ContentValues();
			values.put("boxid", boxId);
			values.put("phonebookid", entry.getPhonebookId());
			values.put("uniqueid", entry.getUniqueId());
			values.put("name", entry.getName());
			values.put("number", entry.getNumber());
			values.put("type", entry.getType());
			contentResolver.insert(URI, values);
		}
	}
}
