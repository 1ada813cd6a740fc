package model;

/**
 * Collects the warnings and errors found while loading, to be shown to the user
 * after the load.
 */
public class LoaderInfoString
{
	private static final StringBuilder text = new StringBuilder();

	public static synchronized void addText(String s)
	{
		if (text.length() > 0)
			text.append('\n');
		text.append(s);
	}

	public static synchronized String getText()
	{
		return text.toString();
	}

	public static synchronized boolean isEmpty()
	{
		return text.length() == 0;
	}

	public static synchronized void clear()
	{
		text.setLength(0);
	}
}
