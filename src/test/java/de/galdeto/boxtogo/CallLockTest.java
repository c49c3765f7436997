/*
 * Drives the call-lock screen against a test box under Robolectric. Each test starts the box with
 * a firmware string and opens CallLock for a call built in the test. It then clicks the screen's
 * buttons and checks the box's lock list, the stored call-monitor blacklist and the local
 * phonebook copy. start() must run first, because it sets the box-0 codes that number matching
 * uses and opens the Connection the checks read through; tearDown stops the box after each test.
 */
package de.galdeto.boxtogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import box.BoxStandIn;
import de.galdeto.boxtogo.callslist.CallLock;
import de.galdeto.boxtogo.callslist.CallsListEntry;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.contact.ContactList;
import de.galdeto.boxtogo.database.PhonebookDatabase;
import de.galdeto.boxtogo.phonebook.PhonebookEntry;
import de.galdeto.boxtogo.settings.Settings;

import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallLockTest
{
	private final Application context = RuntimeEnvironment.getApplication();
	private BoxStandIn box;
	private Connection connection;

	private void start(String firmware) throws Exception
	{
		box = TestBox.start(firmware);
		// These are box 0's country and area codes, which the screen uses to match international
		// and local forms of one number.
		Settings.setPreference(context, 0, "countrycode", "49");
		Settings.setPreference(context, 0, "areacode", "030");
		connection = Connection.connectionHelper(context, 0, R.string.callLock);
	}

	@After
	public void tearDown()
	{
		box.stop();
	}

	private CallLock open(int type, String phonenumber)
	{
		CallsListEntry call = new CallsListEntry();
		call.setType(type);
		call.setName("Caller");
		call.setPhonenumber(phonenumber);
		// setup() takes the activity through create, start and resume, so its views already show
		// the state read from settings and from the call.
		return Robolectric.buildActivity(CallLock.class, new Intent(context, CallLock.class).putExtra("call", call)).setup().get();
	}

	private void click(Activity activity, int id) throws Exception
	{
		activity.findViewById(id).performClick();
		// The progress bar shows while the screen works with the box; waiting for it to leave
		// VISIBLE lets the assertions see the finished result.
		TestBox.waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
	}

	private String dialogMessage()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private void assertDone(Activity activity, int toast)
	{
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(context.getString(toast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lockAddsTheNumberAndItsBlacklistEntryUnlockRemovesBoth() throws Exception
	{
		start("154.07.21");
		CallLock lock = open(1, "1234567");
		assertTrue(((CheckBox) lock.findViewById(R.id.checkBoxCallMonitor)).isChecked());
		click(lock, R.id.buttonLock);
		assertDone(lock, R.string.callLockOk);
		assertTrue(connection.readCallLocks().containsValue("1234567"));
		assertEquals("1234567", new ContactList(Settings.getPreference(context, 0, "callmonitorblacklist")).get(0).getPhonenumber());

		// With country code 49 and area code 030, +49301234567 reduces to 1234567, so unlocking
		// finds the lock added above.
		CallLock unlock = open(1, "+49301234567");
		click(unlock, R.id.buttonUnlock);
		assertDone(unlock, R.string.removeCallLockOk);
		assertFalse(connection.readCallLocks().containsValue("1234567"));
		assertTrue(new ContactList(Settings.getPreference(context, 0, "callmonitorblacklist")).isEmpty());
	}

	@Test
	public void lockRefusesAFullListAndADuplicate() throws Exception
	{
		start("154.07.21");
		// The box starts with one lock, 0309876543, so the international form of that number
		// counts as a duplicate and the screen stays open.
		CallLock duplicate = open(1, "+49309876543");
		click(duplicate, R.id.buttonLock);
		assertEquals(context.getString(R.string.alreadyCallLocked), dialogMessage());
		assertFalse(duplicate.isFinishing());

		// The 31 added locks plus the starting one make 32, the limit named in the message, and
		// the refused 33rd leaves the count at 32.
		for (int i = 1; i < 32; i++)
		{
			connection.addCallLock("n", "0401000" + i);
		}
		CallLock full = open(1, "0301111111");
		click(full, R.id.buttonLock);
		assertEquals(context.getString(R.string.callLockMaxEntries, 32), dialogMessage());
		assertEquals(32, connection.readCallLocks().size());
	}

	@Test
	public void numberRangeMasksTrailingDigitsForLockAndUnlock() throws Exception
	{
		start("154.07.21");
		CallLock lock = open(1, "0301234567");
		TextView number = (TextView) lock.findViewById(R.id.textViewPhonenumber);
		// Each back click masks one more trailing digit and each next click restores one. Four
		// back clicks and one next mask three digits, so 0301234567 shows as 0301234* and the lock
		// stores 0301234 without the asterisk.
		for (int i = 0; i < 4; i++)
		{
			lock.findViewById(R.id.imageButtonBack).performClick();
		}
		lock.findViewById(R.id.imageButtonNext).performClick();
		assertEquals("0301234*", number.getText().toString());
		assertEquals(context.getString(R.string.numberRange), ((TextView) lock.findViewById(R.id.textViewPhonenumberCaption)).getText().toString());
		click(lock, R.id.buttonLock);
		assertTrue(connection.readCallLocks().containsValue("0301234"));

		CallLock unlock = open(1, "0301234567");
		// Three back clicks give the same 0301234* range, which the unlock then removes.
		for (int i = 0; i < 3; i++)
		{
			unlock.findViewById(R.id.imageButtonBack).performClick();
		}
		click(unlock, R.id.buttonUnlock);
		assertFalse(connection.readCallLocks().containsValue("0301234"));
	}

	@Test
	public void unlockChoosesAmongSeveralMatchesAndReportsNone() throws Exception
	{
		start("154.07.21");
		// The range 030987 and the starting exact lock both cover 0309876543, so unlocking offers
		// a chooser with two items.
		connection.addCallLock("range", "030987");
		CallLock unlock = open(1, "0309876543");
		click(unlock, R.id.buttonUnlock);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, chooser.getListView().getAdapter().getCount());
		// The chooser's order is not fixed, so the test looks up the index of the range item
		// before clicking it.
		int range = "030987".equals(chooser.getListView().getAdapter().getItem(0)) ? 0 : 1;
		shadowOf(chooser).clickOnItem(range);
		TestBox.waitFor(() -> unlock.isFinishing());
		Map<Integer, String> locks = connection.readCallLocks();
		assertEquals(Arrays.asList("0309876543"), Arrays.asList(locks.values().toArray()));

		// 0401111 matches neither an exact lock nor a range, so the screen reports that nothing
		// was found.
		CallLock none = open(1, "0401111");
		click(none, R.id.buttonUnlock);
		assertEquals(context.getString(R.string.callLockNotFound), dialogMessage());
	}

	@Test
	public void phonebookLockStoresTheEntryAndSyncsUnlockDeletesIt() throws Exception
	{
		start("154.07.21");
		CallLock lock = open(1, "0301234567");
		((RadioButton) lock.findViewById(R.id.radioButtonPhonebook)).setChecked(true);
		click(lock, R.id.buttonLock);
		assertDone(lock, R.string.callLockPhonebookOk);
		// The phonebook lock records box phonebook 1 and leaves the blacklist empty. The local
		// phonebook copy fills in the background, hence the wait.
		assertEquals(1, Settings.getPreference(context, 0, "blockingPhonebookId", -1));
		TestBox.waitFor(() -> !PhonebookDatabase.getInstance().readAll(context.getContentResolver(), 0, "1234567", 1, "49", "030", true).isEmpty());
		assertTrue(new ContactList(Settings.getPreference(context, 0, "callmonitorblacklist")).isEmpty());

		CallLock again = open(1, "0301234567");
		// The phonebook option is preselected now that the number is in the local phonebook copy,
		// as the next test also shows.
		assertTrue(((RadioButton) again.findViewById(R.id.radioButtonPhonebook)).isChecked());
		click(again, R.id.buttonLock);
		assertEquals(context.getString(R.string.alreadyCallLockPhonebook), dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work queued by the click before the started service is
		// inspected.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("phonebook", shadowOf(context).peekNextStartedService().getStringExtra("action"));
		TestBox.waitFor(() -> again.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);

		CallLock unlock = open(10, "0301234567");
		assertTrue(((RadioButton) unlock.findViewById(R.id.radioButtonPhonebook)).isChecked());
		click(unlock, R.id.buttonUnlock);
		assertDone(unlock, R.string.removeCallLockPhonebookOk);
		TestBox.waitFor(() -> PhonebookDatabase.getInstance().readAll(context.getContentResolver(), 0, "1234567", 1, "49", "030", true).isEmpty());
	}

	@Test
	public void phonebookUnlockOffersARefreshWhenTheEntryIsMissing() throws Exception
	{
		start("154.07.21");
		// Phonebook 1 is marked as the blocking one, but the local copy holds no entry for
		// 0309999, so the option starts unchecked.
		Settings.setPreference(context, 0, "blockingPhonebookId", 1);
		CallLock none = open(10, "0309999");
		assertFalse(((RadioButton) none.findViewById(R.id.radioButtonPhonebook)).isChecked());
		((RadioButton) none.findViewById(R.id.radioButtonPhonebook)).setChecked(true);
		click(none, R.id.buttonUnlock);
		assertEquals(context.getString(R.string.phonebookEntryNotFound), dialogMessage());

		// A local entry for 0309999 now preselects the phonebook option, yet unlocking still
		// reports the entry as not found and keeps the screen open.
		PhonebookDatabase.getInstance().write(context.getContentResolver(), 0, Arrays.asList(new PhonebookEntry(1, "77", "Gone", "0309999", "work")));
		CallLock stale = open(10, "0309999");
		assertTrue(((RadioButton) stale.findViewById(R.id.radioButtonPhonebook)).isChecked());
		// Clears the first dialog so that dialogMessage() reads the one this unlock shows.
		ShadowAlertDialog.reset();
		click(stale, R.id.buttonUnlock);
		assertEquals(context.getString(R.string.phonebookEntryNotFound), dialogMessage());
		assertFalse(stale.isFinishing());
	}

	@Test
	public void optionsAreStoredPerBoxAndPhonebookIsHiddenBelow0650() throws Exception
	{
		// With firmware 113.06.30 the phonebook option is gone, and the call-lock option is chosen
		// even though callLockRadioPhonebook is stored as true.
		start("113.06.30");
		Settings.setPreference(context, 0, "notificationcalltypes", "10,11");
		Settings.setPreference(context, 0, "callLockRadioPhonebook", true);
		CallLock lock = open(1, "0301234567");
		assertEquals(View.GONE, lock.findViewById(R.id.radioButtonPhonebook).getVisibility());
		assertTrue(((RadioButton) lock.findViewById(R.id.radioButtonCallLock)).isChecked());
		CheckBox notification = (CheckBox) lock.findViewById(R.id.checkBoxNotification);
		assertFalse(notification.isChecked());
		notification.performClick();
		// The clicks edit the stored list: the first leaves "11", and the second puts "10" back at
		// the end, giving "11,10".
		assertEquals("11", Settings.getPreference(context, 0, "notificationcalltypes"));
		notification.performClick();
		assertEquals("11,10", Settings.getPreference(context, 0, "notificationcalltypes"));
		lock.findViewById(R.id.checkBoxFilter).performClick();
		// Each option is stored under box 0; filter9 is read with default true, so false proves it
		// was written.
		assertFalse(Settings.getPreference(context, 0, "filter9", true));
		lock.findViewById(R.id.checkBoxCallMonitor).performClick();
		assertTrue(Settings.getBoolPreference(context, 0, "callmonitorcalllock"));

		context.sendBroadcast(new Intent(CallLock.INTENT_UPDATE).putExtra("action", "startRefreshAnimation"));
		// Broadcasts are delivered on the main looper, so it is idled before the progress bar is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, lock.findViewById(R.id.progressBar).getVisibility());
		context.sendBroadcast(new Intent(CallLock.INTENT_UPDATE).putExtra("action", "stopRefreshAnimation"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, lock.findViewById(R.id.progressBar).getVisibility());

		click(lock, R.id.buttonLock);
		// The null default tells an unwritten blacklist from an empty one, while only the box
		// receives the lock.
		assertNull(Settings.getPreference(context, 0, "callmonitorblacklist", (String) null));
		assertTrue(connection.readCallLocks().containsValue("0301234567"));
	}
}
