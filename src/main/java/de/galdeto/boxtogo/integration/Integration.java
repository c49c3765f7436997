package de.galdeto.boxtogo.integration;

/**
 * How a number is dialled.
 */
public class Integration
{
	public static final int DIAL_MODE_DIAL_HELPER = 1;
}
