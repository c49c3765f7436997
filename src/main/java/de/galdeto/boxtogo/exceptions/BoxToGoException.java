/*
 * Carries a key beside the message, kept unchanged for callers to read with getKey.
 */
package de.galdeto.boxtogo.exceptions;

public class BoxToGoException extends Exception
{
	private final String key;

	public BoxToGoException(String key, String message)
	{
		super(message);
		this.key = key;
	}

	public String getKey()
	{
		return key;
	}
}
