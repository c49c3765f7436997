/*
 * Tests the contact dialogs end to end under Robolectric: the blacklist editor opened from Main's
 * menu, and the dial helper talking to the local HTTP server. The test builds each activity by
 * hand from the intent the previous one asked to start. It hands results back with receiveResult,
 * so every step between screens is written out explicitly. Preferences carry the state between
 * screens, such as the blacklist XML, the country and area codes, and the recent numbers.
 */
package de.galdeto.boxtogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import box.BoxStandIn;
import de.galdeto.boxtogo.contact.Contact;
import de.galdeto.boxtogo.contact.ContactList;
import de.galdeto.boxtogo.integration.ContactDialog;
import de.galdeto.boxtogo.integration.ContactListDialog;
import de.galdeto.boxtogo.integration.DialHelperDialog;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.settings.Settings;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest
{
	private final Application context = RuntimeEnvironment.getApplication();

	/**
	 * Chooses a typed contact in a ContactDialog started by the activity, and hands back the result.
	 */
	private void add(Activity list, String phonenumber, String name)
	{
		list.findViewById(R.id.buttonAdd).performClick();
		// Clicking Add only records a request for a result, so the test takes that intent and
		// builds the ContactDialog itself.
		Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
		Activity dialog = Robolectric.buildActivity(ContactDialog.class, request).setup().get();
		((EditText) dialog.findViewById(R.id.editTextPhonenumber)).setText(phonenumber);
		((EditText) dialog.findViewById(R.id.editTextName)).setText(name);
		dialog.findViewById(R.id.buttonOk).performClick();
		assertTrue(dialog.isFinishing());
		// Passes the dialog's result code and intent back to the list activity, as the system
		// would; the list is checked only after this.
		shadowOf(list).receiveResult(request, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
	}

	@Test
	public void contactListDialogEditsTheBlacklistThatMainStores()
	{
		ContactList blacklist = new ContactList();
		blacklist.add(new Contact("Old", "0309876"));
		// The list starts from one stored contact, written as XML into the blacklist preference.
		Settings.setPreference(context, 0, "callmonitorblacklist", blacklist.toXml());
		// With country 49 and area 030, +49301234 counts as the same number as 0301234, which the
		// duplicate check below relies on.
		Settings.setPreference(context, 0, "countrycode", "49");
		Settings.setPreference(context, 0, "areacode", "030");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Menu item 2 is expected to ask for the ContactListDialog; its recorded intent is reused
		// so the result can later go back to Main.
		shadowOf(main).clickMenuItem(2);
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		ActivityController<ContactListDialog> controller = Robolectric.buildActivity(ContactListDialog.class, request).setup();
		Activity dialog = controller.get();
		ListView list = (ListView) dialog.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		// The empty view is hidden because the list already has the one stored contact.
		assertEquals(View.GONE, dialog.findViewById(android.R.id.empty).getVisibility());

		add(dialog, "0301234", "New");
		// New contacts go to the top: after one add, index 0 holds 0301234 and the old contact
		// moves to index 1.
		assertEquals("0301234", ((Contact) list.getAdapter().getItem(0)).getPhonenumber());
		// +49301234 becomes 0301234 once 49 and 030 are applied, so this add is refused with a
		// toast and the count stays at 2.
		add(dialog, "+49301234", "Again");
		assertEquals(context.getString(R.string.phonenumberAlreadyExists), ShadowToast.getTextOfLatestToast());
		assertEquals(2, list.getAdapter().getCount());

		// Tapping the old row at position 1 opens an edit AlertDialog; its text field is the first
		// child of the dialog's view.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		EditText editText = (EditText) ((ViewGroup) shadowOf(edit).getView()).getChildAt(0);
		// The short value 1234 is expected to be rejected, so the row keeps 0309876; the full
		// number 0305555 is then accepted.
		editText.setText("1234");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the positive button posted, before the list is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0309876", ((Contact) list.getAdapter().getItem(1)).getPhonenumber());
		editText.setText("0305555");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0305555", ((Contact) list.getAdapter().getItem(1)).getPhonenumber());

		// Turning to landscape must keep the same activity instance, as the assertion on
		// controller.get() shows; the list view is looked up again afterwards.
		Configuration turned = new Configuration(dialog.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(turned);
		assertEquals(dialog, controller.get());
		list = (ListView) dialog.findViewById(R.id.list);

		// The remove button is hidden on the row for the contact that was already stored, while
		// the row added in this session can still be removed.
		View oldRow = list.getAdapter().getView(1, null, list);
		assertEquals(View.GONE, oldRow.findViewById(R.id.buttonRemove).getVisibility());
		View newRow = list.getAdapter().getView(0, null, list);
		assertEquals("New", ((TextView) newRow.findViewById(R.id.textViewName)).getText().toString());
		newRow.findViewById(R.id.buttonRemove).performClick();
		assertEquals(1, list.getAdapter().getCount());

		// OK puts the preference name and a checked flag of false into the result. Main stores the
		// list only once it receives that result, so the stored value is read back through
		// Settings afterwards.
		dialog.findViewById(R.id.buttonOk).performClick();
		Intent result = shadowOf(dialog).getResultIntent();
		assertEquals("callmonitorblacklist", result.getStringExtra("preference"));
		assertFalse(result.getBooleanExtra("checked", true));
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
		ContactList stored = new ContactList(Settings.getPreference(context, 0, "callmonitorblacklist"));
		// Only the edited old contact remains: New was removed and Again was refused.
		assertEquals(Arrays.asList(new Contact("Old", "0305555")), stored);
	}

	@Test
	public void dialHelperDialsATypedOrRecentNumber() throws Exception
	{
		// This test starts its own server and stops it in finally, because the class has no
		// @After.
		BoxStandIn box = TestBox.start("154.07.21");
		try
		{
			Activity dial = Robolectric.buildActivity(DialHelperDialog.class, new Intent().putExtra("boxid", 0)).setup().get();
			CheckBox anonymous = (CheckBox) dial.findViewById(R.id.checkBoxAnonymous);
			// The anonymous option is expected to be visible with firmware 154.07.21. When it is
			// checked, *31# is put in front of the typed number.
			assertEquals(View.VISIBLE, anonymous.getVisibility());
			((EditText) dial.findViewById(R.id.editTextPhonenumber)).setText("0301234");
			anonymous.setChecked(true);
			dial.findViewById(R.id.buttonOk).performClick();
			AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
			// A confirmation dialog shows the final string before anything is dialled.
			assertEquals("*31#0301234", shadowOf(confirm).getMessage().toString());
			confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Dialling runs through a started service, so waitFor must run that service and poll
			// until the activity finishes. Only then does the server's dialled list hold the exact
			// string that was sent.
			TestBox.waitFor(() -> dial.isFinishing());
			assertEquals(Arrays.asList("*31#0301234"), box.dialled);
			assertEquals(context.getString(R.string.dialOk, "*31#0301234"), ShadowToast.getTextOfLatestToast());
			// The recents keep the number without the *31# prefix, as entry 0 under
			// contactDialogRecents.
			assertEquals("0301234", new ContactList(Settings.getPreference(context, 0, "contactDialogRecents")).get(0).getPhonenumber());

			// A second dialog lists that recent number. Choosing it and confirming dials 0301234,
			// the second item in dialled, with no prefix.
			Activity again = Robolectric.buildActivity(DialHelperDialog.class, new Intent().putExtra("boxid", 0)).setup().get();
			ListView recents = (ListView) again.findViewById(R.id.list);
			recents.performItemClick(recents.getAdapter().getView(0, null, recents), 0, 0);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			TestBox.waitFor(() -> again.isFinishing());
			assertEquals(Arrays.asList("*31#0301234", "0301234"), box.dialled);
		}
		finally
		{
			box.stop();
		}
	}
}
