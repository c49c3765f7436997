package de.galdeto.boxtogo.contact;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import de.galdeto.boxtogo.callslist.CallsListEntry;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;

/**
 * A list of contacts and its XML form, as stored in a preference.
 */
public class ContactList extends ArrayList<Contact>
{
	public ContactList()
	{
	}

	/**
	 * Reads what toXml writes; an empty or unreadable text gives an empty list.
	 */
	public ContactList(String xml)
	{
		if (Tools.isEmpty(xml))
		{
			return;
		}
		try
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			Contact contact = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
			{
				if (event != XmlPullParser.START_TAG)
				{
					continue;
				}
				if ("contact".equals(parser.getName()))
				{
					contact = new Contact();
					add(contact);
				}
				else if ("name".equals(parser.getName()) && contact != null)
				{
					contact.setName(parser.nextText());
				}
				else if ("phonenumber".equals(parser.getName()) && contact != null)
				{
					contact.setPhonenumber(parser.nextText());
				}
				else if ("deleteable".equals(parser.getName()) && contact != null)
				{
					contact.setDeleteable(Boolean.parseBoolean(parser.nextText()));
				}
			}
		}
		catch (Exception e)
		{
			Log.w("ContactList.ContactList", e);
			clear();
		}
	}

	public String toXml()
	{
		StringBuilder builder = new StringBuilder("<contacts>");
		for (Contact contact : this)
		{
			builder.append("<contact><name>").append(TextUtils.htmlEncode(contact.getName() == null ? "" : contact.getName()))
					.append("</name><phonenumber>").append(TextUtils.htmlEncode(String.valueOf(contact.getPhonenumber())))
					.append("</phonenumber><deleteable>").append(contact.isDeleteable()).append("</deleteable></contact>");
		}
		return builder.append("</contacts>").toString();
	}

	/**
	 * The contact whose number equals the given one in their extended forms, or null.
	 */
	public Contact get(String phonenumber, String countryCode, String areaCode)
	{
		String extendedPhonenumber = CallsListEntry.getExtendedPhonenumber(phonenumber, countryCode, areaCode);
		for (Contact contact : this)
		{
			if (extendedPhonenumber.equals(CallsListEntry.getExtendedPhonenumber(contact.getPhonenumber(), countryCode, areaCode)))
			{
				return contact;
			}
		}
		return null;
	}

	/**
	 * Compares extended numbers, with the box's country and area code.
	 */
	public boolean containsPhonenumber(Context context, int boxId, String phonenumber)
	{
		return get(phonenumber, Settings.getPreference(context, boxId, "countrycode", ""), Settings.getPreference(context, boxId, "areacode", "")) != null;
	}

	/**
	 * Compares numbers as given; a contact's trailing "*" range covers the numbers it starts.
	 */
	public boolean containsPhonenumber(String phonenumber)
	{
		for (Contact contact : this)
		{
			if (CallsListEntry.covers(String.valueOf(contact.getPhonenumber()), phonenumber))
			{
				return true;
			}
		}
		return false;
	}
}
