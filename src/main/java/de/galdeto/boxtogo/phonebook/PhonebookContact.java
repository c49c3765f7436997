/*
 * Groups the numbers of one phonebook contact as a list of PhonebookEntry, with the contact's box,
 * real name, phonebook id and ordered id kept beside it. setNumber and setType change the entry at
 * an index in place and throw for an index outside the list, as ArrayList.get does.
 */
package de.galdeto.boxtogo.phonebook;

import java.util.ArrayList;

/**
 * A contact of a box's phonebook and its numbers.
 */
public class PhonebookContact extends ArrayList<PhonebookEntry>
{
	private int boxId;
	private String realName;
	private int phonebookId;
	private int phonebookOrderedId;

	public void setBoxId(int boxId)
	{
		this.boxId = boxId;
	}

	public String getRealName()
	{
		return realName;
	}

	public void setRealName(String realName)
	{
		this.realName = realName;
	}

	public void setNumber(int index, String number)
	{
		get(index).setNumber(number);
	}

	public void setType(int index, String type)
	{
		get(index).setType(type);
	}

	public int getPhonebookId()
	{
		return phonebookId;
	}

	public void setPhonebookId(int phonebookId)
	{
		this.phonebookId = phonebookId;
	}

	public int getPhonebookOrderedId()
	{
		return phonebookOrderedId;
	}

	public void setPhonebookOrderedId(int phonebookOrderedId)
	{
		this.phonebookOrderedId = phonebookOrderedId;
	}
}
