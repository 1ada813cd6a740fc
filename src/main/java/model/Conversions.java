package model;

/**
 * String to number conversions that give a default value for null or
 * unparsable text.
 */
public class Conversions
{
	public static int s2i(String s, int def)
	{
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (NullPointerException | NumberFormatException e)
		{
			return def;
		}
	}

	public static float s2f(String s, float def)
	{
		try
		{
			return Float.parseFloat(s.trim());
		}
		catch (NullPointerException | NumberFormatException e)
		{
			return def;
		}
	}

	public static double s2d(String s, double def)
	{
		try
		{
			return Double.parseDouble(s.trim());
		}
		catch (NullPointerException | NumberFormatException e)
		{
			return def;
		}
	}
}
