/*
 * Holds a name and a phone number with a flag for whether it can be deleted; equality uses the
 * name and number only, not the flag.
 */
package de.galdeto.boxtogo.contact;

/**
 * A name and a phone number; deleteable ones can be removed from a contact list dialog.
 */
public class Contact
{
	private String name;
	private String phonenumber;
	private boolean deleteable;

	public Contact()
	{
	}

	public Contact(String name, String phonenumber)
	{
		this.name = name;
		this.phonenumber = phonenumber;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPhonenumber()
	{
		return phonenumber;
	}

	public void setPhonenumber(String phonenumber)
	{
		this.phonenumber = phonenumber;
	}

	public boolean isDeleteable()
	{
		return deleteable;
	}

	public void setDeleteable(boolean deleteable)
	{
		this.deleteable = deleteable;
	}

	@Override
	public boolean equals(Object object)
	{
		if (!(object instanceof Contact))
		{
			return false;
		}
		Contact contact = (Contact) object;
		// String.valueOf turns null into "null", so two contacts with null fields compare equal
		// and a null field never throws.
		return String.valueOf(name).equals(String.valueOf(contact.name)) && String.valueOf(phonenumber).equals(String.valueOf(contact.phonenumber));
	}

	@Override
	public int hashCode()
	{
		// Uses the number alone, which stays consistent with equals because equal contacts always
		// have equal numbers.
		return String.valueOf(phonenumber).hashCode();
	}

	@Override
	public String toString()
	{
		return "Contact{name='" + name + "', phonenumber='" + phonenumber + "', deleteable=" + deleteable + "}";
	}
}
