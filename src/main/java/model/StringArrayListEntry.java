package model;

/** one line of a CResultList: its cell texts */
public class StringArrayListEntry
{
	protected final String[] cells;

	public StringArrayListEntry(String[] cells)
	{
		this.cells = cells.clone();
	}

	public int getNCells()
	{
		return cells.length;
	}

	public String getCell(int i)
	{
		return (i >= 0 && i < cells.length) ? cells[i] : "";
	}

	@Override
	public String toString()
	{
		return String.join("\t", cells);
	}
}
