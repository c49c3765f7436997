/*
 * Exposes one SQLite database, boxtogo.db, through a content provider at AUTHORITY. uri builds the
 * content uri for a table, and every operation takes the table name from that uri's last path
 * segment and passes selection and arguments to SQLite. The helper is made in onCreate and opens
 * the database on first use, creating the misc, widget and phonebook tables at that point.
 */
package de.galdeto.boxtogo.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The app's tables over one SQLite database; a uri's last segment names the table.
 */
public class BoxToGoProvider extends ContentProvider
{
	public static final String AUTHORITY = "de.galdeto.boxtogo.provider";

	private SQLiteOpenHelper helper;

	public static Uri uri(String table)
	{
		return Uri.parse("content://" + AUTHORITY + "/" + table);
	}

	@Override
	public boolean onCreate()
	{
		// onCreate runs only when the database file is first created, so later edits to these
		// statements do not reach an existing database at version 1.
		helper = new SQLiteOpenHelper(getContext(), "boxtogo.db", null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				// misc holds rows of several kinds in generic typed columns, told apart by kind
				// and boxid.
				db.execSQL("CREATE TABLE misc (_id INTEGER PRIMARY KEY AUTOINCREMENT, boxid INTEGER, kind TEXT, string1 TEXT, string2 TEXT, string3 TEXT, string4 TEXT, string5 TEXT, string6 TEXT, string7 TEXT, string8 TEXT, string9 TEXT, string10 TEXT, int1 INTEGER, real1 REAL, boolean1 INTEGER, boolean2 INTEGER)");
				// widget's _id has no AUTOINCREMENT, so the inserter supplies it;
				// MiscDatabase.queryWidget looks rows up by widget id there.
				db.execSQL("CREATE TABLE widget (_id INTEGER PRIMARY KEY, boxid INTEGER, actionname TEXT)");
				db.execSQL("CREATE TABLE phonebook (_id INTEGER PRIMARY KEY AUTOINCREMENT, boxid INTEGER, phonebookid INTEGER, uniqueid TEXT, name TEXT, number TEXT, type TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return helper.getReadableDatabase().query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		// The new row id is appended to the uri; a failed insert returns -1, giving a uri ending
		// in /-1.
		return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insert(uri.getLastPathSegment(), null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return helper.getWritableDatabase().delete(uri.getLastPathSegment(), selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return helper.getWritableDatabase().update(uri.getLastPathSegment(), values, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}
}
