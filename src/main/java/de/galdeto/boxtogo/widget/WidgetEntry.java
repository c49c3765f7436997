package de.galdeto.boxtogo.widget;

import android.database.Cursor;

import de.galdeto.boxtogo.main.ListEntry;

/**
 * A widget's row: its box and the name of what it acts on.
 */
public class WidgetEntry extends ListEntry
{
	private String actionName;

	public WidgetEntry(Cursor cursor)
	{
		this.id = cursor.getLong(cursor.getColumnIndex("_id"));
		this.boxId = cursor.getInt(cursor.getColumnIndex("boxid"));
		this.actionName = cursor.getString(cursor.getColumnIndex("actionname"));
	}

	public String getActionName()
	{
		return actionName;
	}

	@Override
	public String toString()
	{
		return "WidgetEntry{id=" + id + ", boxId=" + boxId + ", actionName='" + actionName + "'}";
	}
}
