// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml.utils;

import java.util.Comparator;

/**
 * Orders values as numbers when both read as numbers, else as text with runs of digits compared
 * by value ("item2" before "item10"), ignoring case first. Nulls sort first.
 */
public class StringNumberComparator implements Comparator<Object>
{
	private static final StringNumberComparator DEFAULT = new StringNumberComparator();

	public static Comparator<?> getDefault()
	{
		return DEFAULT;
	}

	public int compare(Object o1, Object o2)
	{
		if (o1 == o2)
		{
			return 0;
		}
		if (o1 == null)
		{
			return -1;
		}
		if (o2 == null)
		{
			return 1;
		}
		Double d1 = toNumber(o1);
		Double d2 = toNumber(o2);
		if (d1 != null && d2 != null)
		{
			return Double.compare(d1, d2);
		}
		return compareText(o1.toString(), o2.toString());
	}

	private static Double toNumber(Object o)
	{
		if (o instanceof Number)
		{
			return ((Number)o).doubleValue();
		}
		String s = o.toString().trim();
		if (s.isEmpty())
		{
			return null;
		}
		try
		{
			if (s.startsWith("0x") || s.startsWith("0X"))
			{
				return (double)Long.parseLong(s.substring(2), 16);
			}
			return Double.valueOf(s);
		}
		catch (NumberFormatException ex)
		{
			return null;
		}
	}

	private static int compareText(String a, String b)
	{
		int i = 0;
		int j = 0;
		while (i < a.length() && j < b.length())
		{
			char ca = a.charAt(i);
			char cb = b.charAt(j);
			if (Character.isDigit(ca) && Character.isDigit(cb))
			{
				int si = i;
				int sj = j;
				while (i < a.length() && Character.isDigit(a.charAt(i)))
				{
					i++;
				}
				while (j < b.length() && Character.isDigit(b.charAt(j)))
				{
					j++;
				}
				String na = stripZeros(a.substring(si, i));
				String nb = stripZeros(b.substring(sj, j));
				if (na.length() != nb.length())
				{
					return na.length() - nb.length();
				}
				int c = na.compareTo(nb);
				if (c != 0)
				{
					return c;
				}
			}
			else
			{
				int c = Character.compare(Character.toLowerCase(ca), Character.toLowerCase(cb));
				if (c != 0)
				{
					return c;
				}
				i++;
				j++;
			}
		}
		if (i < a.length() || j < b.length())
		{
			return (a.length() - i) - (b.length() - j);
		}
		return a.compareTo(b);
	}

	private static String stripZeros(String digits)
	{
		int k = 0;
		while (k < digits.length() - 1 && digits.charAt(k) == '0')
		{
			k++;
		}
		return digits.substring(k);
	}
}
