/*
 * Reads and writes typed values in one private shared-preferences file, scoping each key to a box
 * by appending the box id, and stores string lists as one separator-joined string that Tools
 * splits again on read. Every getter and setter goes through preferences() and key(). A value
 * written for a box is found only under the same box id, and a key has to be read with the same
 * type it was written with. The theme helpers also apply the app-wide language preference to a
 * context's resources.
 */
package de.galdeto.boxtogo.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.util.List;
import java.util.Locale;

/**
 * Preferences of each box, stored under key + "_" + boxId; a box id below 0 stores the key as it
 * is, for the settings of the whole app.
 */
public class Settings
{
	private static SharedPreferences preferences(Context context)
	{
		// The name matches the platform's default shared-preferences file, so values from standard
		// preference screens land in the same store.
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	private static String key(int boxId, String key)
	{
		// For example, key(2, "areacode") gives "areacode_2", while key(-1, "language") stays
		// "language".
		return boxId < 0 ? key : key + "_" + boxId;
	}

	public static String getPreference(Context context, int boxId, String key)
	{
		return getPreference(context, boxId, key, "");
	}

	public static String getPreference(Context context, int boxId, String key, String defaultValue)
	{
		return preferences(context).getString(key(boxId, key), defaultValue);
	}

	public static int getPreference(Context context, int boxId, String key, int defaultValue)
	{
		return preferences(context).getInt(key(boxId, key), defaultValue);
	}

	public static boolean getPreference(Context context, int boxId, String key, boolean defaultValue)
	{
		return preferences(context).getBoolean(key(boxId, key), defaultValue);
	}

	public static boolean getBoolPreference(Context context, int boxId, String key)
	{
		return getPreference(context, boxId, key, false);
	}

	/**
	 * The stored list, or defaultValue when none is stored.
	 */
	public static List<String> getListPreference(Context context, int boxId, String key, List<String> defaultValue)
	{
		// The cast picks the String overload, and the null default tells an unset key from a
		// stored empty list: unset returns defaultValue, while "" becomes an empty list.
		String value = getPreference(context, boxId, key, (String) null);
		return value == null ? defaultValue : Tools.explode(value, Constants.LIST_SEPARATOR);
	}

	public static void setPreference(Context context, int boxId, String key, String value)
	{
		Log.d("Settings.setPreference: boxId = " + boxId + ", key = " + key + ", value = " + value);
		// apply() updates the in-memory values at once and writes to disk in the background, so a
		// read right after this call sees the new value.
		preferences(context).edit().putString(key(boxId, key), value).apply();
	}

	public static void setPreference(Context context, int boxId, String key, int value)
	{
		preferences(context).edit().putInt(key(boxId, key), value).apply();
	}

	public static void setPreference(Context context, int boxId, String key, boolean value)
	{
		preferences(context).edit().putBoolean(key(boxId, key), value).apply();
	}

	public static void setPreference(Context context, int boxId, String key, List<String> value)
	{
		// An empty or null list is stored as "", which reads back as an empty list rather than as
		// the caller's default.
		setPreference(context, boxId, key, Tools.implode(value, Constants.LIST_SEPARATOR));
	}

	public static void refreshThemeAndLanguage(Activity activity)
	{
		activity.setTheme(R.style.AppTheme);
		refreshLanguage(activity);
	}

	public static void refreshDialogThemeAndLanguage(Context context)
	{
		context.setTheme(R.style.DialogTheme);
		refreshLanguage(context);
	}

	/**
	 * Applies the "language" preference, when one is set, to the context's resources.
	 */
	private static void refreshLanguage(Context context)
	{
		// Read with box id -1, so one language serves every box.
		String language = getPreference(context, -1, "language");
		if (Tools.isNotEmpty(language))
		{
			Configuration configuration = context.getResources().getConfiguration();
			configuration.setLocale(new Locale(language));
			context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
		}
	}

	/**
	 * The one theme draws every icon as it is.
	 */
	public static int drawableResId(Context context, int resId)
	{
		return resId;
	}
}
