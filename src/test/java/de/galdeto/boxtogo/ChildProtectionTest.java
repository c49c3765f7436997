/*
 * Checks the child-protection rows in Main, and the device, profile and allowed-address screens,
 * against a test box under Robolectric. refresh() starts the box and Main, triggers the refresh
 * from menu item 1 and waits for eight rows. The tests then read rows through the adapter and open
 * screens from row clicks. They poll MiscDatabase through stored() until a change written to the
 * box has come back into the local copy. tearDown stops the box after each test.
 */
package de.galdeto.boxtogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import box.BoxStandIn;
import de.galdeto.boxtogo.child_protection.ChildProtectionAllowedIpAddressesDialog;
import de.galdeto.boxtogo.child_protection.ChildProtectionArray;
import de.galdeto.boxtogo.child_protection.ChildProtectionDeviceDialog;
import de.galdeto.boxtogo.child_protection.ChildProtectionEntry;
import de.galdeto.boxtogo.child_protection.ChildProtectionProfileDialog;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.settings.Settings;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChildProtectionTest
{
	private final Application context = RuntimeEnvironment.getApplication();
	private BoxStandIn box;
	private Main main;
	private ListView list;

	/**
	 * Starts the box and Main, and refreshes the list from Main's menu.
	 */
	private void refresh(String firmware) throws Exception
	{
		box = TestBox.start(firmware);
		main = Robolectric.buildActivity(Main.class).setup().get();
		list = (ListView) main.findViewById(R.id.list);
		// The list starts empty, so reaching eight rows proves that the refresh filled it.
		assertEquals(0, list.getAdapter().getCount());
		shadowOf(main).clickMenuItem(1);
		TestBox.waitFor(() -> list.getAdapter().getCount() == 8 && main.findViewById(R.id.progressBar).getVisibility() == View.GONE);
	}

	@After
	public void tearDown()
	{
		box.stop();
	}

	private View row(int position)
	{
		// Passing no convertView builds a fresh row, so each call shows the settings and selection
		// as they are at that moment.
		return list.getAdapter().getView(position, null, list);
	}

	private String text(View view, int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private ChildProtectionEntry stored(String deviceOrProfileId)
	{
		// An id is looked up among devices first and then among profiles; returning a blank entry
		// instead of null keeps the polling lambdas from throwing.
		ChildProtectionArray array = MiscDatabase.getInstance().queryChildProtection(context.getContentResolver(), 0, ChildProtectionEntry.TYPE_ALL);
		ChildProtectionEntry entry = array.findByDeviceOrProfileId(deviceOrProfileId, ChildProtectionEntry.TYPE_DEVICE);
		entry = entry != null ? entry : array.findByDeviceOrProfileId(deviceOrProfileId, ChildProtectionEntry.TYPE_ACCESS_PROFILES);
		return entry != null ? entry : new ChildProtectionEntry();
	}

	private void click(int position)
	{
		list.performItemClick(row(position), position, position);
	}

	private Activity openDevice(int position)
	{
		click(position);
		// Device rows start their dialog for a result from Main, so the intent is taken from
		// Main's queue of activities started for a result, and the dialog is built from it.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ChildProtectionDeviceDialog.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ChildProtectionDeviceDialog.class, intent).setup().get();
	}

	@Test
	public void refreshShowsTheBoxsRowsInMain() throws Exception
	{
		refresh("154.07.21");
		// Rows come in a fixed order: devices at 0 and 1, profiles at 2 and 3, then tickets,
		// allowed websites, blocked websites and allowed IP addresses at 4 to 7.
		View laptop = row(0);
		assertEquals("Laptop", text(laptop, R.id.title));
		assertEquals("Internet usage: 1.2 GB\nAccess profile: Standard", text(laptop, R.id.summary));
		assertEquals(View.VISIBLE, laptop.findViewById(R.id.layoutOnlineTime).getVisibility());
		assertEquals("30 of 100 min", text(laptop, R.id.textViewOnlineTime));
		// Box names stay hidden here; the next test shows them after setting the app-wide box id
		// to -1.
		assertEquals(View.GONE, laptop.findViewById(R.id.boxName).getVisibility());
		assertEquals("Kids", text(row(3), R.id.title));
		assertEquals("Online time: limited\nShared budget: yes\nFilter: whitelist\nLocked applications: Game", text(row(3), R.id.summary));
		assertEquals("Online time: unlimited", text(row(2), R.id.summary));
		// The two ticket codes are joined with ", ".
		assertEquals("123456, 234567", text(row(4), R.id.summary));
		assertEquals(Arrays.asList("Tickets", "Allowed websites", "Blocked websites", "Allowed IP addresses"), Arrays.asList(text(row(4), R.id.title), text(row(5), R.id.title), text(row(6), R.id.title), text(row(7), R.id.title)));
	}

	@Test
	public void listMarksSelectionHiddenDevicesFilterAndBoxNames() throws Exception
	{
		refresh("154.07.21");
		ImageView icon = (ImageView) row(1).findViewById(R.id.image);
		// Clicking a row's icon toggles that row's selection overlay and no other row's; a second
		// click clears it.
		icon.performClick();
		assertNotNull(((ImageView) row(1).findViewById(R.id.imageOverlay)).getDrawable());
		assertNull(((ImageView) row(0).findViewById(R.id.imageOverlay)).getDrawable());
		icon.performClick();
		assertNull(((ImageView) row(1).findViewById(R.id.imageOverlay)).getDrawable());

		// Hiding landevice2, the device at row 1, disables that row's title while row 0 stays
		// enabled.
		Settings.setPreference(context, 0, "hiddenChildProtectionDevices", Arrays.asList("landevice2"));
		assertFalse(row(1).findViewById(R.id.title).isEnabled());
		assertTrue(row(0).findViewById(R.id.title).isEnabled());

		// With the app-wide box id set to -1, rows show their box name, here "Box 0".
		Settings.setPreference(context, -1, "boxid", -1);
		assertEquals("Box 0", text(row(0), R.id.boxName));

		// Filtering on "tab" leaves one row, whose title carries a single highlight over the three
		// matched characters, from 0 to 3.
		list.setFilterText("tab");
		TestBox.waitFor(() -> list.getAdapter().getCount() == 1);
		Spanned title = (Spanned) ((TextView) row(0).findViewById(R.id.title)).getText();
		BackgroundColorSpan[] marks = title.getSpans(0, title.length(), BackgroundColorSpan.class);
		assertEquals(1, marks.length);
		assertEquals(0, title.getSpanStart(marks[0]));
		assertEquals(3, title.getSpanEnd(marks[0]));

		Object filtered = ((CursorAdapter) list.getAdapter()).getCursor();
		shadowOf(main).clickMenuItem(1);
		// A refresh brings a new cursor, yet the count stays 1, so the filter text is applied
		// again to the refreshed rows.
		TestBox.waitFor(() -> ((CursorAdapter) list.getAdapter()).getCursor() != filtered);
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void deviceDialogAssignsAProfileAndLocksFrom0719() throws Exception
	{
		refresh("154.07.21");
		Activity dialog = openDevice(0);
		assertEquals(View.GONE, dialog.findViewById(R.id.buttonExtend).getVisibility());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.buttonLock).getVisibility());
		ListView profiles = (ListView) dialog.findViewById(R.id.listView);
		int kids = ((android.widget.ArrayAdapter<String>) profiles.getAdapter()).getPosition("Kids");
		// With no profile checked, Assign does nothing and the dialog stays open.
		profiles.clearChoices();
		dialog.findViewById(R.id.buttonAssign).performClick();
		assertFalse(dialog.isFinishing());
		profiles.setItemChecked(kids, true);
		dialog.findViewById(R.id.buttonAssign).performClick();
		assertEquals("startRefreshAnimation", shadowOf(dialog).getResultIntent().getStringExtra("action"));
		// Choosing Kids assigns profile filtprof2 to landevice1; the change shows in MiscDatabase
		// only after the box's data is read back, hence the wait.
		TestBox.waitFor(() -> "filtprof2".equals(stored("landevice1").getProfile()));

		dialog = openDevice(0);
		dialog.findViewById(R.id.buttonLock).performClick();
		TestBox.waitFor(() -> stored("landevice1").isLocked());
		// Once the device is locked, its dialog offers Unlock on the same button.
		assertEquals("Unlock", ((Button) openDevice(0).findViewById(R.id.buttonLock)).getText().toString());
	}

	@Test
	public void deviceDialogExtendsWithATicketBelow0719() throws Exception
	{
		refresh("113.06.30");
		Activity dialog = openDevice(1);
		// With firmware 113.06.30 locking is hidden and extending uses a ticket. Of the two
		// tickets 123456 and 234567, only 234567 remains, and the online time title reports the
		// extension.
		assertEquals(View.GONE, dialog.findViewById(R.id.buttonLock).getVisibility());
		dialog.findViewById(R.id.buttonExtend).performClick();
		TestBox.waitFor(() -> "verl\u00e4ngert, noch 45 Min".equals(stored("landevice2").getOnlineTimeTitle())
				&& MiscDatabase.getInstance().queryChildProtection(context.getContentResolver(), 0, ChildProtectionEntry.TYPE_TICKETS).toString().contains("tickets=[234567]"));
	}

	@Test
	public void deviceDialogHidesUnhidesAndRefusesUnknownDevices() throws Exception
	{
		refresh("154.07.21");
		Activity dialog = openDevice(0);
		assertEquals("Hide", ((Button) dialog.findViewById(R.id.buttonHide)).getText().toString());
		dialog.findViewById(R.id.buttonHide).performClick();
		// Hide adds the device id to the box-0 list preference and returns action "refresh", which
		// Main handles by disabling that row.
		assertEquals(Arrays.asList("landevice1"), Settings.getListPreference(context, 0, "hiddenChildProtectionDevices", null));
		Intent result = shadowOf(dialog).getResultIntent();
		assertEquals("refresh", result.getStringExtra("action"));
		shadowOf(main).receiveResult(dialog.getIntent(), Activity.RESULT_OK, result);
		assertFalse(row(0).findViewById(R.id.title).isEnabled());

		dialog = openDevice(0);
		assertEquals("Unhide", ((Button) dialog.findViewById(R.id.buttonHide)).getText().toString());
		dialog.findViewById(R.id.buttonHide).performClick();
		// Unhiding removes the id; the list is then stored as "" and so reads back empty rather
		// than as the null default.
		assertTrue(Settings.getListPreference(context, 0, "hiddenChildProtectionDevices", null).isEmpty());

		// A device id the box does not know closes the dialog at once with RESULT_CANCELED and a
		// toast.
		Activity unknown = Robolectric.buildActivity(ChildProtectionDeviceDialog.class, new Intent().putExtra("boxid", 0).putExtra("device", "gone")).setup().get();
		assertTrue(unknown.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(unknown).getResultCode());
		assertEquals(context.getString(R.string.deviceNotFound), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void profileRowOpensTheProfileScreenWhichSavesToTheBox() throws Exception
	{
		refresh("154.07.21");
		click(3);
		// Profile rows start their screen through the context and not for a result, so the test
		// polls the application's started activities.
		TestBox.waitFor(() -> shadowOf(context).peekNextStartedActivity() != null);
		Intent intent = shadowOf(context).getNextStartedActivity();
		assertEquals(ChildProtectionProfileDialog.class.getName(), intent.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(ChildProtectionProfileDialog.class, intent).setup().get();
		assertEquals("Kids", text(screen, R.id.editTextName));
		assertTrue(screen.findViewById(R.id.editTextName).isEnabled());
		assertTrue(((RadioButton) screen.findViewById(R.id.radioTimeLimited)).isChecked());
		assertTrue(((CheckBox) screen.findViewById(R.id.checkBoxShareBudget)).isChecked());
		assertEquals("Network applications: Game", text(screen, R.id.textViewNetApps));

		((TextView) screen.findViewById(R.id.editTextName)).setText("Teens");
		((RadioButton) screen.findViewById(R.id.radioTimeNever)).setChecked(true);
		((CheckBox) screen.findViewById(R.id.checkBoxShareBudget)).setChecked(false);
		screen.findViewById(R.id.buttonSave).performClick();
		TestBox.waitFor(() -> "Teens".equals(stored("filtprof2").getTitle()));
		assertEquals("never", stored("filtprof2").getOnlineTimeTitle());
		// A profile without a shared budget shows a space, an em dash and a space.
		assertEquals(" \u2014 ", stored("filtprof2").getSharedBudget());
		// Reading the profile back from the box confirms that the save reached it, with the
		// periods and budget days the assertion lists.
		String page = Connection.connectionHelper(context, 0, R.string.app_name).getChildProtectionProfile("filtprof2").toString();
		assertTrue(page, page.contains("periods=[TimePeriod{1 8:0 - 1 20:0}, TimePeriod{2 8:0 - 2 20:0}], budget=1, budgetDays=[TimePeriod{0 2:30 - 0 0:0}, TimePeriod{1 1:0 - 0 0:0}]"));
	}

	private String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void allowedIpAddressesLoadAndSave() throws Exception
	{
		refresh("154.07.21");
		click(7);
		TestBox.waitFor(() -> shadowOf(context).peekNextStartedActivity() != null);
		Activity dialog = Robolectric.buildActivity(ChildProtectionAllowedIpAddressesDialog.class, shadowOf(context).getNextStartedActivity()).setup().get();
		ListView addresses = (ListView) dialog.findViewById(R.id.listView);
		// The dialog lists each address with its device name, and only the first starts checked.
		assertEquals("10.0.0.6 (tablet)", addresses.getAdapter().getItem(1));
		assertTrue(addresses.isItemChecked(0));
		assertFalse(addresses.isItemChecked(1));
		addresses.setItemChecked(0, false);
		addresses.setItemChecked(1, true);
		dialog.findViewById(R.id.buttonOk).performClick();
		Connection connection = Connection.connectionHelper(context, 0, R.string.app_name);
		// getAllowedIpAddresses throws a checked exception, so the lambda wraps it in
		// AssertionError, which fails the wait.
		TestBox.waitFor(() -> {
			try
			{
				// The box returns each address joined by the list separator to 0 or 1, matching
				// the checks just swapped.
				return Arrays.asList("10.0.0.5 (laptop)<sep>0", "10.0.0.6 (tablet)<sep>1").equals(Arrays.asList(connection.getAllowedIpAddresses()));
			}
			catch (Exception e)
			{
				throw new AssertionError(e);
			}
		});

		// An empty address array shows a toast and leaves OK without a click listener.
		Activity empty = Robolectric.buildActivity(ChildProtectionAllowedIpAddressesDialog.class, new Intent().putExtra("data", new String[0])).setup().get();
		assertEquals(context.getString(R.string.emptyAllowedIpAddresses), ShadowToast.getTextOfLatestToast());
		assertFalse(empty.findViewById(R.id.buttonOk).hasOnClickListeners());
	}
}
