package de.galdeto.boxtogo.demo;

import android.content.Context;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.child_protection.ChildProtectionEntry;

/**
 * In demo mode rows show made-up names instead of the box's own.
 */
public class Demo
{
	public static void demoChildProtection(Context context, ChildProtectionEntry entry)
	{
		if (entry.getType() == ChildProtectionEntry.TYPE_DEVICE)
		{
			entry.setTitle(context.getString(R.string.demoDevice, entry.getId()));
		}
	}
}
