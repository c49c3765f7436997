package de.galdeto.boxtogo.settings;

public class Constants
{
	/**
	 * Joins stored list items; plain enough to be split as a regex too.
	 */
	public static final String LIST_SEPARATOR = "<sep>";
}
