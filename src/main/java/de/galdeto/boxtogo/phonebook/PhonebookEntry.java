/*
 * Holds one stored phonebook number with its phonebook id, unique id, name and type;
 * PhonebookDatabase builds it from a row and writes its fields back as columns. Only number and
 * type can change after construction. The no-argument constructor leaves the strings null and the
 * phonebook id 0.
 */
package de.galdeto.boxtogo.phonebook;

/**
 * One number of a phonebook contact, with what the box needs to delete it: its phonebook and the
 * contact's id there.
 */
public class PhonebookEntry
{
	private int phonebookId;
	private String uniqueId;
	private String name;
	private String number;
	private String type;

	public PhonebookEntry()
	{
	}

	public PhonebookEntry(int phonebookId, String uniqueId, String name, String number, String type)
	{
		this.phonebookId = phonebookId;
		this.uniqueId = uniqueId;
		this.name = name;
		this.number = number;
		this.type = type;
	}

	public int getPhonebookId()
	{
		return phonebookId;
	}

	public String getUniqueId()
	{
		return uniqueId;
	}

	public String getName()
	{
		return name;
	}

	public String getNumber()
	{
		return number;
	}

	public void setNumber(String number)
	{
		this.number = number;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	@Override
	public String toString()
	{
		return "PhonebookEntry{phonebookId=" + phonebookId + ", uniqueId='" + uniqueId + "', name='" + name + "', number='" + number + "', type='" + type + "'}";
	}
}
