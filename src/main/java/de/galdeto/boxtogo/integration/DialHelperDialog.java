/*
 * A ContactDialog that shows an "anonymous" checkbox. When a contact is chosen, it builds a call
 * entry from the contact's name and number plus that checkbox state and passes it to
 * CallsList.dialogDial in dial-helper mode.
 */
package de.galdeto.boxtogo.integration;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.callslist.CallsList;
import de.galdeto.boxtogo.callslist.CallsListEntry;
import de.galdeto.boxtogo.contact.Contact;

public class DialHelperDialog extends ContactDialog
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.dialHelper);
		
		findViewById(R.id.checkBoxAnonymous).setVisibility(View.VISIBLE);
	}

	@Override
	protected void onContactChoose(Contact contact)
	{
		CallsListEntry call = new CallsListEntry();
		call.setName(contact.getName());
		call.setPhonenumber(contact.getPhonenumber());

		CheckBox checkBoxAnonymous = (CheckBox)findViewById(R.id.checkBoxAnonymous);

		call.setAnonymous(checkBoxAnonymous.isChecked());
		
		CallsList.dialogDial(this, boxId, call, Integration.DIAL_MODE_DIAL_HELPER, true);
	}

	@Override
	public String getRecentsKey()
	{
		return "contactDialogRecents";
	}
}
