/*
 * Drives Connection.connectionHelper against the local HTTP server that TestBox starts for box 0
 * before each test and stops after it. The first test checks a good login and what it leaves
 * behind. The second checks the error message for each failure: a wrong password, a box with no
 * address, and a server that has stopped.
 */
package de.galdeto.boxtogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import box.BoxStandIn;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.exceptions.BoxToGoException;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest
{
	private BoxStandIn box;
	private final Application context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception
	{
		// Each test gets a new server. The firmware string given here must pass the 07.19 check in
		// the first test.
		box = TestBox.start("154.07.21");
	}

	@After
	public void tearDown()
	{
		box.stop();
	}

	@Test
	public void connectionHelperLogsInAndStoresTheFirmwareVersion() throws Exception
	{
		Connection connection = Connection.connectionHelper(context, 0, R.string.callLock);
		assertTrue(BoxInfo.hasMinSubVersion(context, 0, "07.19"));
		assertEquals("0309876543", connection.readCallLocks().get(1));
	}

	@Test
	public void wrongPasswordOrNoAddressThrowsReadableErrors()
	{
		Settings.setPreference(context, 0, "password", "wrong");
		assertThrowsMessage(context.getString(R.string.loginFailed), 0);
		// A failed login must leave no firmware version stored for box 0.
		assertFalse(BoxInfo.hasMinSubVersion(context, 0, "06.50"));
		// TestBox.start only sets an address for box 0, so box 1 has none.
		assertThrowsMessage(context.getString(R.string.noBoxAddress), 1);
		// After the server stops, the right password is set again, so the only thing that can fail
		// is reaching the address.
		box.stop();
		Settings.setPreference(context, 0, "password", "secret");
		assertThrowsMessage(context.getString(R.string.boxNotReachable, Settings.getPreference(context, 0, "address")), 0);
	}

	private void assertThrowsMessage(String message, int boxId)
	{
		try
		{
			Connection.connectionHelper(context, boxId, R.string.callLock);
			fail();
		}
		catch (BoxToGoException e)
		{
			assertEquals(message, e.getMessage());
		}
	}
}
