// Replacement for the maker's connection library, which cannot be had: written from this project's callers.
package com.tallarix.common.connection.util;

import java.util.Comparator;

/**
 * Orders dotted version strings part by part: numeric parts as numbers ("1.10" after "1.9"),
 * other parts as text, a missing part before any other. null sorts first.
 */
public class VersionComparator implements Comparator<String>
{
	private static final VersionComparator DEFAULT = new VersionComparator();

	public static Comparator<String> getDefault()
	{
		return DEFAULT;
	}

	/**
	 * True when a thing at version available serves a request for version required: same first
	 * (major) part and available not older than required. A null or empty required is always met.
	 *
	 * @param comparator the order to use; null for the default
	 */
	public static boolean isCompatible(String available, String required, Comparator<String> comparator)
	{
		if (required == null || required.trim().isEmpty())
			return true;
		if (available == null || available.trim().isEmpty())
			return false;
		Comparator<String> c = comparator != null ? comparator : DEFAULT;
		String[] a = split(available);
		String[] r = split(required);
		if (c.compare(a[0], r[0]) != 0)
			return false;
		return c.compare(available.trim(), required.trim()) >= 0;
	}

	private static String[] split(String v)
	{
		return v.trim().split("[._-]");
	}

	@Override
	public int compare(String v1, String v2)
	{
		if (v1 == v2)
			return 0;
		if (v1 == null)
			return -1;
		if (v2 == null)
			return 1;
		String[] a = split(v1);
		String[] b = split(v2);
		for (int i = 0; i < Math.max(a.length, b.length); i++)
		{
			if (i >= a.length)
				return -1;
			if (i >= b.length)
				return 1;
			int c = comparePart(a[i], b[i]);
			if (c != 0)
				return c;
		}
		return 0;
	}

	private static int comparePart(String p1, String p2)
	{
		boolean n1 = p1.matches("\\d+");
		boolean n2 = p2.matches("\\d+");
		if (n1 && n2)
		{
			String s1 = p1.replaceFirst("^0+(?=\\d)", "");
			String s2 = p2.replaceFirst("^0+(?=\\d)", "");
			return s1.length() != s2.length() ? Integer.compare(s1.length(), s2.length()) : s1.compareTo(s2);
		}
		if (n1 != n2)
			return n1 ? 1 : -1; // a release number sorts after a text tag such as "beta"
		return p1.compareToIgnoreCase(p2);
	}
}
