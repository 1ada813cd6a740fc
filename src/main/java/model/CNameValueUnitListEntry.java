package model;

import java.text.DecimalFormat;
import java.util.Comparator;

/**
 * a result line of name, value and unit; the value is shown with the given
 * format and kept for sorting.
 */
public class CNameValueUnitListEntry extends StringArrayListEntry
{
	private static final Comparator VALUE_DECREASE = new Comparator()
	{
		@Override
		public int compare(Object o1, Object o2)
		{
			// NaN values go last
			return Double.compare(value(o2), value(o1));
		}

		private double value(Object o)
		{
			double v = ((CNameValueUnitListEntry) o).value;
			return Double.isNaN(v) ? Double.NEGATIVE_INFINITY : v;
		}
	};

	public final String name;
	public final double value;
	public final String unit;

	public CNameValueUnitListEntry(String name, double value, String unit, DecimalFormat fmt)
	{
		super(new String[] { name, Double.isNaN(value) ? "-" : fmt.format(value), unit });
		this.name = name;
		this.value = value;
		this.unit = unit;
	}

	/** @return a comparator that sorts entries by value, largest first */
	public static Comparator getListEntryValueDecreaseComparator()
	{
		return VALUE_DECREASE;
	}
}
