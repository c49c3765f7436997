package de.galdeto.boxtogo.main;

/**
 * A row of a list: its database id and its box.
 */
public class ListEntry
{
	protected long id;
	protected int boxId;

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public int getBoxId()
	{
		return boxId;
	}

	public void setBoxId(int boxId)
	{
		this.boxId = boxId;
	}

	public String toXml()
	{
		return "\t\t<id>" + id + "</id>\n" +
				"\t\t<boxId>" + boxId + "</boxId>\n";
	}
}
