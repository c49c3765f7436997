/*
 * Lets the user pick a contact in three ways: typing a name and number, tapping one of the
 * recently chosen contacts, or picking from the phone's contacts when READ_CONTACTS is granted.
 * Every path ends in choose, which moves the contact to the front of the recents list, trims it to
 * ten, stores it as XML in the box's preferences under getRecentsKey, and then calls
 * onContactChoose. By default that returns the number and name as the result and closes.
 * Subclasses can override onContactChoose or getRecentsKey to act differently or keep separate
 * recents.
 */
package de.galdeto.boxtogo.integration;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.contact.Contact;
import de.galdeto.boxtogo.contact.ContactList;
import de.galdeto.boxtogo.main.BoxToGoActivity;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity shown as a dialog to choose a contact: typed, one of the recents, or one of the phone's
 * contacts. The extras "boxid", "title" and "icon" set its box and looks.
 */
public class ContactDialog extends BoxToGoActivity
{
	private static final int REQUEST_PICK_CONTACT = 1;
	private static final int MAX_RECENTS = 10;

	/**
	 * Lets the anonymous listeners and the preference helpers reach this activity as a Context.
	 */
	protected Context context = this;
	protected int boxId;
	private ContactList recents;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Runs before super.onCreate and setContentView, so whatever it sets on the context is in
		// place when the layout is inflated.
		Settings.refreshDialogThemeAndLanguage(context);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_dialog);

		// A missing box extra means box 0 and a missing icon means resource 0; an empty title
		// keeps the activity's own.
		boxId = getIntent().getIntExtra("boxid", 0);
		if (Tools.isNotEmpty(getIntent().getStringExtra("title")))
		{
			setTitle(getIntent().getStringExtra("title"));
		}
		ImageView image = (ImageView) findViewById(R.id.image);
		image.setImageResource(getIntent().getIntExtra("icon", 0));

		// Recents are read per box, so each box id keeps its own list under the same key.
		recents = new ContactList(Settings.getPreference(context, boxId, getRecentsKey(), ""));
		List<String> labels = new ArrayList<String>();
		for (Contact contact : recents)
		{
			// Nameless contacts show only their number; named ones show the name above the number
			// on two lines.
			labels.add(Tools.isNotEmpty(contact.getName()) ? contact.getName() + "\n" + contact.getPhonenumber() : contact.getPhonenumber());
		}
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Label positions match recents positions because labels were built from recents
				// in the same order.
				choose(recents.get(position));
			}
		});

		View buttonContacts = findViewById(R.id.buttonContacts);
		// Without the permission the button is hidden, so the contact picker can't be launched.
		buttonContacts.setVisibility(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED ? View.VISIBLE : View.GONE);
		buttonContacts.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				startActivityForResult(new Intent(Intent.ACTION_PICK, Phone.CONTENT_URI), REQUEST_PICK_CONTACT);
			}
		});

		findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// A blank number does nothing, while the name may be empty.
				String phonenumber = ((EditText) findViewById(R.id.editTextPhonenumber)).getText().toString().trim();
				if (Tools.isNotEmpty(phonenumber))
				{
					choose(new Contact(((EditText) findViewById(R.id.editTextName)).getText().toString().trim(), phonenumber));
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PICK_CONTACT && resultCode == RESULT_OK && data != null)
		{
			// Only the first row of the picked data URI is used, with its display name and number.
			Cursor cursor = getContentResolver().query(data.getData(), new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, null);
			if (cursor != null && cursor.moveToFirst())
			{
				choose(new Contact(cursor.getString(0), cursor.getString(1)));
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	/**
	 * Puts the contact first among the recents, then hands it on.
	 */
	private void choose(Contact contact)
	{
		Log.d("ContactDialog.choose: contact = " + contact);
		// An equal contact already listed is dropped first, so choosing it again moves it to the
		// front instead of adding a copy.
		recents.remove(contact);
		recents.add(0, contact);
		// With MAX_RECENTS at 10, choosing an eleventh contact drops the oldest, which is the last
		// one.
		while (recents.size() > MAX_RECENTS)
		{
			recents.remove(recents.size() - 1);
		}
		// Saved before handing on, since onContactChoose finishes the activity by default.
		Settings.setPreference(context, boxId, getRecentsKey(), recents.toXml());
		onContactChoose(contact);
	}

	protected void onContactChoose(Contact contact)
	{
		Intent intent = new Intent();
		intent.putExtra("phonenumber", contact.getPhonenumber());
		intent.putExtra("name", contact.getName());
		setResult(RESULT_OK, intent);
		finish();
	}

	public String getRecentsKey()
	{
		return "contactRecents";
	}
}
