package de.galdeto.boxtogo.settings;

import android.content.Context;

import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

/**
 * The firmware version read from the box when connecting, e.g. "154.07.21".
 */
public class BoxInfo
{
	public static void setVersion(Context context, int boxId, String version)
	{
		Settings.setPreference(context, boxId, "firmwareversion", version);
	}

	/**
	 * Compares the stored version's part after the first dot, number by number: "154.07.21" has
	 * "07.19" and "06.50". Without a stored version the answer is false.
	 */
	public static boolean hasMinSubVersion(Context context, int boxId, String minSubVersion)
	{
		String version = Settings.getPreference(context, boxId, "firmwareversion");
		boolean result = false;
		if (Tools.isNotEmpty(version) && version.contains("."))
		{
			String[] parts = version.substring(version.indexOf('.') + 1).split("\\.");
			String[] minParts = minSubVersion.split("\\.");
			result = true;
			for (int i = 0; i < minParts.length; i++)
			{
				int part = i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
				int minPart = Integer.parseInt(minParts[i]);
				if (part != minPart)
				{
					result = part > minPart;
					break;
				}
			}
		}
		Log.d("BoxInfo.hasMinSubVersion: version = " + version + ", minSubVersion = " + minSubVersion + ", result = " + result);
		return result;
	}
}
