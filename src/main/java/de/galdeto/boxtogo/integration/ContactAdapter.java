/*
 * Shows a ContactList as rows of name and number, each with a remove button that only deleteable
 * contacts show. Clicking that button passes the row's position to every registered
 * OnRemoveListener, and what removal means is left to them. The owner toggles setScrolling to hide
 * the buttons while scrolling. The XML and lookup methods forward straight to the wrapped list.
 */
package de.galdeto.boxtogo.integration;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.contact.Contact;
import de.galdeto.boxtogo.contact.ContactList;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a contact list, over the list itself; a deleteable contact's remove button tells the
 * remove listeners its position.
 */
public class ContactAdapter extends ArrayAdapter<Contact>
{
	public interface OnRemoveListener
	{
		/**
		 * The returned boolean is ignored by this adapter.
		 */
		boolean onRemove(int position);
	}

	private final int resource;
	private final ContactList contactList;
	private final List<OnRemoveListener> onRemoveListeners = new ArrayList<OnRemoveListener>();
	/**
	 * Read at each getView, so a change shows only in rows bound afterwards.
	 */
	private boolean scrolling;

	public ContactAdapter(Context context, int boxId, int resource, ContactList contactList)
	{
		super(context, resource, contactList);
		this.resource = resource;
		this.contactList = contactList;
	}

	public void addOnRemoveListener(OnRemoveListener listener)
	{
		onRemoveListeners.add(listener);
	}

	/**
	 * While the list scrolls, rows are rebuilt without their remove buttons.
	 */
	public void setScrolling(boolean scrolling)
	{
		this.scrolling = scrolling;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent)
	{
		// Recycled rows keep their inflated layout; only the texts, button visibility and listener
		// are reset below.
		if (view == null)
		{
			view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		}
		Contact contact = getItem(position);
		((TextView) view.findViewById(R.id.textViewName)).setText(contact.getName());
		((TextView) view.findViewById(R.id.textViewPhonenumber)).setText(contact.getPhonenumber());
		View buttonRemove = view.findViewById(R.id.buttonRemove);
		buttonRemove.setVisibility(contact.isDeleteable() && !scrolling ? View.VISIBLE : View.GONE);
		// A fresh listener is set on every bind so a recycled row's button reports its current
		// position, not the one it had when first bound.
		buttonRemove.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				for (OnRemoveListener listener : onRemoveListeners)
				{
					listener.onRemove(position);
				}
			}
		});
		return view;
	}

	public String toXml()
	{
		return contactList.toXml();
	}

	public boolean containsPhonenumber(Context context, int boxId, String phonenumber)
	{
		return contactList.containsPhonenumber(context, boxId, phonenumber);
	}

	public boolean containsPhonenumber(String phonenumber)
	{
		return contactList.containsPhonenumber(phonenumber);
	}
}
