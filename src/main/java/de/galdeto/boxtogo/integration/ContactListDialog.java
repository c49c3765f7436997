/*
 * An activity shown as a dialog that edits a contact list passed in as XML through intent extras
 * and returns it as XML, with the checkbox state, when OK is pressed. Adding goes through
 * ContactDialog, started with request code 7 and read back in onActivityResult. Tapping a row
 * opens an AlertDialog that edits that contact's number in place. Removing runs through the
 * adapter's remove listener. Every path that adds or changes a number uses the same duplicate rule
 * before it touches the list.
 */
package de.galdeto.boxtogo.integration;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.contact.Contact;
import de.galdeto.boxtogo.contact.ContactList;
import de.galdeto.boxtogo.integration.ContactAdapter.OnRemoveListener;
import de.galdeto.boxtogo.main.BoxToGoActivity;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

public class ContactListDialog extends BoxToGoActivity implements OnScrollListener, OnClickListener, OnItemClickListener
{
	/**
	 * Kept as a field so the anonymous listeners and the Runnable below can reach the activity as
	 * a Context.
	 */
	protected Context context = this;
	/**
	 * Read from the "boxid" extra with 0 as the default, then passed to the adapter, to
	 * ContactDialog and back in the result.
	 */
	protected int boxId;
	private ContactAdapter adapter;
	private CheckBox checkBox;
	/**
	 * Not used here except to be handed back unchanged in the OK result.
	 */
	private String preferenceKey;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Settings.refreshDialogThemeAndLanguage(context);
		
		super.onCreate(savedInstanceState);
		
		boxId = getIntent().getIntExtra("boxid", 0);
		String title = getIntent().getStringExtra("title");
		String message = getIntent().getStringExtra("message");
		String phonenumber = getIntent().getStringExtra("phonenumber");
		String name = getIntent().getStringExtra("name");
		String contactsXml = getIntent().getStringExtra("contacts");
		boolean checked = getIntent().getBooleanExtra("checked", false);
		String checkBoxTitle = getIntent().getStringExtra("checkBoxTitle");
		preferenceKey = getIntent().getStringExtra("preference");
		
		if (Tools.isNotEmpty(title)) {
			setTitle(title);
		}

		Log.d("ContactListDialog.onCreate: boxId = "+boxId+", title = "+title+", message = "+message+", phonenumber = "+phonenumber+", name = "+name+", contacts = "+contactsXml+". preferenceKey = "+preferenceKey);
		
		setContentView(R.layout.contact_list_dialog);

		if (Tools.isNotEmpty(message)) {
			TextView textViewMessage = (TextView)findViewById(R.id.textViewMessage);
			textViewMessage.setText(message);
		}

		// Stretches the dialog-styled window to the full screen in both directions.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		final ContactList contactList = new ContactList(contactsXml);
		
		Log.d("ContactListDialog.contactList = "+contactList);
		
		if (Tools.isNotEmpty(phonenumber)) {
			// A number is rejected when the box-aware check matches and it either has no "*" or
			// the plain check also matches. For example, "0301234" matched by the box-aware check
			// is rejected, while "*21#" matched only by the box-aware check is still added.
			if (contactList.containsPhonenumber(context, boxId, phonenumber) && (phonenumber.contains("*") == false || contactList.containsPhonenumber(phonenumber))) {
				Toast.makeText(context, R.string.phonenumberAlreadyExists, Toast.LENGTH_LONG).show();
			} else {
				// The passed number goes to position 0 so it is shown first, and name may be null.
				contactList.add(0, new Contact(name, phonenumber));
			}
		}

		adapter = new ContactAdapter(this, boxId, R.layout.contact_dialog_entry, contactList);

		ListView list = (ListView)findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		list.setOnScrollListener(this);
		// The empty view is not toggled automatically, so its visibility is set again after every
		// change to the list.
		findViewById(android.R.id.empty).setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
		
		adapter.addOnRemoveListener(new OnRemoveListener() {
			@Override
			public boolean onRemove(int position)
			{
				Log.d("ContactListDialog.onCreate.onRemove: position = "+position);

				// Removes by position from the list the adapter was built on, then redraws and
				// refreshes the empty view; true is returned to the adapter.
				contactList.remove(position);
				
				adapter.notifyDataSetChanged();
				findViewById(android.R.id.empty).setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);

				return true;
			}
		});

		// Asks for READ_CONTACTS with request code 1, but the dialog goes on either way because
		// the result is only logged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions((Activity)context, new String[] {Manifest.permission.READ_CONTACTS}, 1);
		}
		
		checkBox = (CheckBox)findViewById(R.id.checkBox);
		// The checkbox is shown only when a title is passed, and only then does the "checked"
		// extra set its state.
		if (Tools.isNotEmpty(checkBoxTitle)) {
			checkBox.setVisibility(View.VISIBLE);
			checkBox.setText(checkBoxTitle);
			checkBox.setChecked(checked);
		} else {
			checkBox.setVisibility(View.GONE);
		}

		Button buttonAdd = (Button)findViewById(R.id.buttonAdd);
		buttonAdd.setOnClickListener(this);

		Button buttonOk = (Button)findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// An empty grantResults array, as on a cancelled request, counts as not granted.
		boolean granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);

		Log.d("ContactListDialog.onRequestPermissionsResult: requestCode = "+requestCode+", permissions = "+Tools.implode(permissions, ",")+", grantResults = "+Tools.implode(grantResults, ",")+", granted = "+granted);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// The adapter is told whether a scroll is in progress, and once scrolling stops the rows
		// are redrawn.
		if (scrollState == SCROLL_STATE_IDLE) {
			adapter.setScrolling(false);
			adapter.notifyDataSetChanged();
		} else {
			adapter.setScrolling(true);
		}
	}
	
	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// The old checkbox is kept so its visibility, text and checked state can be copied to the
		// new one.
		CheckBox oldCheckBox = checkBox;

		// Re-inflating the layout replaces every view, so the fields and listeners below must be
		// wired up again. The adapter is a field and keeps its data.
		setContentView(R.layout.contact_list_dialog);

		// The new views get the message, adapter, checkbox and listeners that onCreate gave the old ones.
		((TextView)findViewById(R.id.textViewMessage)).setText(getIntent().getStringExtra("message"));
		ListView list = (ListView)findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		list.setOnScrollListener(this);
		findViewById(android.R.id.empty).setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
		checkBox = (CheckBox)findViewById(R.id.checkBox);
		checkBox.setVisibility(oldCheckBox.getVisibility());
		checkBox.setText(oldCheckBox.getText());
		checkBox.setChecked(oldCheckBox.isChecked());
		findViewById(R.id.buttonAdd).setOnClickListener(this);
		findViewById(R.id.buttonOk).setOnClickListener(this);
	}

	@Override
	public void onClick(View view)
	{
		if (view.getId() == R.id.buttonAdd) {
			Intent intent = new Intent(context, ContactDialog.class);
			intent.putExtra("boxid", boxId);
			intent.putExtra("title", getString(R.string.add));
			intent.putExtra("icon", R.drawable.ic_action_add);
			// Request code 7 is the one onActivityResult checks for.
			startActivityForResult(intent, 7);
		} else if (view.getId() == R.id.buttonOk) {
			Intent intent = new Intent();
			intent.putExtra("boxid", boxId);
			// The XML comes from the adapter, so it includes all additions, edits and removals
			// made in this dialog.
			intent.putExtra("contacts", adapter.toXml());
			intent.putExtra("preference", preferenceKey);
			intent.putExtra("checked", checkBox.isChecked());
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
	{
		// This Contact is changed in place by the OK handler below and is not replaced.
		final Contact contact = adapter.getItem(position);
		
		Log.d("ContactListDialog.onItemClick: contact = "+contact);

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setTitle(R.string.edit);
		
		final EditText editText = new EditText(context);
		editText.setText(contact.getPhonenumber());
		editText.setInputType(InputType.TYPE_CLASS_PHONE);
		editText.setMaxLines(1);
		editText.setHint(R.string.phonenumber);
		// Puts the cursor after the current number.
		editText.setSelection(contact.getPhonenumber().length());

		FrameLayout frameLayout = new FrameLayout(context);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		// Gives a 24 dp margin on all sides of the field inside the dialog.
		int pixels = Tools.dpToPixels(context, 24);
		layoutParams.setMargins(pixels, pixels, pixels, pixels);
		editText.setLayoutParams(layoutParams);

		frameLayout.addView(editText);

		builder.setView(frameLayout);

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Tools.hideKeyboard(context, editText);

				String phonenumber = editText.getText().toString();
				// An empty entry is ignored and the contact keeps its old number.
				if (Tools.isNotEmpty(phonenumber)) {
					final ContactList contactList = new ContactList();
					
					// all other entries, so the edited one is not found as a duplicate of itself
					for (int i = 0; i < adapter.getCount(); i++) {
						if (i != position) {
							contactList.add(adapter.getItem(i));
						}
					}

					if (contactList.containsPhonenumber(context, boxId, phonenumber) && (phonenumber.contains("*") == false || contactList.containsPhonenumber(phonenumber))) {
						Toast.makeText(context, R.string.phonenumberAlreadyExists, Toast.LENGTH_LONG).show();
					} else {
						// The edit is only applied after the duplicate check runs against every
						// other row.
						contact.setPhonenumber(phonenumber);
						adapter.notifyDataSetChanged();
					}
				}
			}
		});

		builder.show();

		// Waits 100 ms so the keyboard request comes after builder.show() has put the dialog on
		// screen.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				Tools.showKeyboard(context, editText);
			}
		}, 100);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// resultCode is not checked; a missing data Intent or an empty phonenumber extra adds
		// nothing.
		if (requestCode == 7 && data != null) {
			String phonenumber = data.getStringExtra("phonenumber");
			String name = data.getStringExtra("name");

			Log.d("ContactListDialog.onActivityResult: phonenumber = "+phonenumber+", name = "+name);
			
			if (Tools.isNotEmpty(phonenumber)) {
				// The same duplicate rule as in onCreate, here checked against the adapter's
				// current rows.
				if (adapter.containsPhonenumber(context, boxId, phonenumber) && (phonenumber.contains("*") == false || adapter.containsPhonenumber(phonenumber))) {
					Toast.makeText(context, R.string.phonenumberAlreadyExists, Toast.LENGTH_LONG).show();
				} else {
					Contact contact = new Contact();
					contact.setPhonenumber(phonenumber);
					contact.setName(name);
					// Contacts added through ContactDialog are marked deleteable.
					contact.setDeleteable(true);

					Log.d("ContactListDialog.onActivityResult: contact = "+contact);
					
					// The new contact goes in at position 0, the same place as the number passed
					// to onCreate.
					adapter.insert(contact, 0);
					adapter.notifyDataSetChanged();
					findViewById(android.R.id.empty).setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
				}
			}
		}
	}
}
