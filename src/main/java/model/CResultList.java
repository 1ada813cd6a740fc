package model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A result table of a model (e.g. an importance list or a list of descriptions): a title,
 * column headers and one StringArrayListEntry per line.
 */
public class CResultList
{
	/** kind of the list, shown by result views */
	public String typeString = "";

	private final CModel model;
	private final String title;
	private final String[] columnHeaders;
	private final ArrayList lines = new ArrayList();

	public CResultList(CModel model, String title, String[] columnHeaders)
	{
		this.model = model;
		this.title = title;
		this.columnHeaders = columnHeaders.clone();
	}

	public void addLine(StringArrayListEntry entry)
	{
		lines.add(entry);
	}

	public CModel getModel()
	{
		return model;
	}

	public String getTitle()
	{
		return title;
	}

	public String[] getColumnHeaders()
	{
		return columnHeaders.clone();
	}

	public int getNLines()
	{
		return lines.size();
	}

	public StringArrayListEntry getLine(int i)
	{
		return (StringArrayListEntry) lines.get(i);
	}

	/**
	 * @return a copy of this list with its lines sorted by the comparator
	 */
	public CResultList getSortedList(Comparator c)
	{
		CResultList r = new CResultList(model, title, columnHeaders);
		r.typeString = typeString;
		r.lines.addAll(lines);
		Collections.sort(r.lines, c);
		return r;
	}

	/**
	 * @return the list as tab separated text, headers first
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(title).append('\n').append(String.join("\t", columnHeaders));
		for (Object o : lines)
			sb.append('\n').append(o);
		return sb.toString();
	}
}
