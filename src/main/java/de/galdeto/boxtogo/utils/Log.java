/*
 * Writes debug and warning messages to the platform log under one fixed tag.
 */
package de.galdeto.boxtogo.utils;

public class Log
{
	public static final String TAG = "BoxToGo";

	public static void d(String message)
	{
		android.util.Log.d(TAG, message);
	}

	public static void w(String message, Throwable throwable)
	{
		android.util.Log.w(TAG, message, throwable);
	}
}
