/*
 * Shared helpers: start opens the HTTP server for box 0 and stores its address and login in
 * preferences. waitFor keeps running started services and the main looper until a condition holds.
 */
package de.galdeto.boxtogo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import box.BoxStandIn;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.Settings;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the box stand-in for box 0 and plays the host's part: runs the services the app starts.
 */
public class TestBox
{
	public static BoxStandIn start(String firmware) throws Exception
	{
		// Port 0 lets the system pick a free port, which getPort reports for the address
		// preference.
		BoxStandIn box = new BoxStandIn(0, firmware, Paths.get("stubs/seed.txt"));
		Application application = RuntimeEnvironment.getApplication();
		Settings.setPreference(application, 0, "address", "127.0.0.1:" + box.getPort());
		Settings.setPreference(application, 0, "user", "admin");
		Settings.setPreference(application, 0, "password", "secret");
		return box;
	}

	/**
	 * Runs the started services and the main looper until the condition holds.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		Application application = RuntimeEnvironment.getApplication();
		// At most 500 rounds with 20 ms sleeps, so roughly 10 seconds plus work time before it
		// fails.
		for (int i = 0; i < 500; i++)
		{
			for (Intent intent = shadowOf(application).getNextStartedService(); intent != null; intent = shadowOf(application).getNextStartedService())
			{
				// Robolectric does not run started services, so each queued intent is run here as
				// a ConnectionService, created and started by hand.
				Robolectric.buildService(ConnectionService.class, intent).create().startCommand(0, 1);
			}
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
			{
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}
}
