package de.galdeto.boxtogo.settings;

import android.content.Context;

import de.galdeto.boxtogo.R;

/**
 * The box the lists show: preference "boxid", -1 for every box.
 */
public class BoxChoose
{
	public static int getBoxId(Context context)
	{
		return Settings.getPreference(context, -1, "boxid", 0);
	}

	public static String getBoxName(Context context, int boxId)
	{
		return Settings.getPreference(context, boxId, "name", context.getString(R.string.boxName, boxId));
	}
}
