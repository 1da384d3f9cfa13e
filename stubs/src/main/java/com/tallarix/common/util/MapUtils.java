// Replacement for the maker's util library, which cannot be had: written from this project's callers.
package com.tallarix.common.util;

import java.util.Collection;
import java.util.Map;

/**
 * Typed getters for maps decoded from JSON. Numbers and strings convert into each other where the
 * text allows it; a missing key or a value that cannot be converted gives the default (or null).
 */
public class MapUtils
{
	/**
	 * Walks nested maps by keys, e.g. getFromMap(map, "menu-groups", "status") returns
	 * map["menu-groups"]["status"]. Returns null when a step is missing or not a map.
	 */
	public static Object getFromMap(Map<String, Object> map, String... path)
	{
		Object current = map;
		for (String key : path)
		{
			if (!(current instanceof Map))
			{
				return null;
			}
			current = ((Map<?, ?>) current).get(key);
		}
		return current;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> mapFromMap(Map<String, Object> map, String key)
	{
		Object obj = get(map, key);
		if (obj instanceof Map)
		{
			return (Map<String, Object>) obj;
		}
		return null;
	}

	/** An array value as Object[]; a Collection is copied into one. Anything else gives null. */
	public static Object[] arrayFromMap(Map<String, Object> map, String key)
	{
		Object obj = get(map, key);
		if (obj instanceof Object[])
		{
			return (Object[]) obj;
		}
		if (obj instanceof Collection)
		{
			return ((Collection<?>) obj).toArray();
		}
		return null;
	}

	/** A Boolean; the strings "true"/"false" (any case) and numbers (non-zero is true) also count. */
	public static Boolean booleanFromMap(Map<String, Object> map, String key, Boolean defValue)
	{
		Object obj = get(map, key);
		if (obj instanceof Boolean)
		{
			return (Boolean) obj;
		}
		if (obj instanceof Number)
		{
			return Boolean.valueOf(((Number) obj).doubleValue() != 0);
		}
		if (obj instanceof String)
		{
			String s = ((String) obj).trim();
			if (s.equalsIgnoreCase("true"))
			{
				return Boolean.TRUE;
			}
			if (s.equalsIgnoreCase("false"))
			{
				return Boolean.FALSE;
			}
		}
		return defValue;
	}

	public static Integer intFromMap(Map<String, Object> map, String key, Integer defValue)
	{
		Number n = toNumber(get(map, key));
		return n == null ? defValue : Integer.valueOf(n.intValue());
	}

	public static Float floatFromMap(Map<String, Object> map, String key, Float defValue)
	{
		Number n = toNumber(get(map, key));
		return n == null ? defValue : Float.valueOf(n.floatValue());
	}

	/** The value as text (numbers and booleans are converted); null when missing. */
	public static String stringFromMap(Map<String, Object> map, String key)
	{
		return stringFromMap(map, key, null);
	}

	public static String stringFromMap(Map<String, Object> map, String key, String defValue)
	{
		Object obj = get(map, key);
		if (obj == null || obj instanceof Map || obj instanceof Object[] || obj instanceof Collection)
		{
			return defValue;
		}
		return obj.toString();
	}

	/**
	 * An array or collection of values as strings (null elements stay null); a single plain value
	 * gives a one-element array. Missing gives null.
	 */
	public static String[] stringsFromMap(Map<String, Object> map, String key)
	{
		Object obj = get(map, key);
		Object[] values;
		if (obj instanceof Object[])
		{
			values = (Object[]) obj;
		}
		else if (obj instanceof Collection)
		{
			values = ((Collection<?>) obj).toArray();
		}
		else if (obj == null || obj instanceof Map)
		{
			return null;
		}
		else
		{
			values = new Object[] { obj };
		}
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++)
		{
			result[i] = values[i] == null ? null : values[i].toString();
		}
		return result;
	}

	/** Whether the value under the key, as text, equals compare. */
	public static boolean stringCompInMap(Map<String, Object> map, String key, String compare)
	{
		String s = stringFromMap(map, key, null);
		return s != null && s.equals(compare);
	}

	private static Object get(Map<String, Object> map, String key)
	{
		return map == null ? null : map.get(key);
	}

	private static Number toNumber(Object obj)
	{
		if (obj instanceof Number)
		{
			return (Number) obj;
		}
		if (obj instanceof Boolean)
		{
			return ((Boolean) obj).booleanValue() ? 1 : 0;
		}
		if (obj instanceof String)
		{
			String s = ((String) obj).trim();
			try
			{
				if (s.startsWith("0x") || s.startsWith("0X"))
				{
					return Long.valueOf(Long.parseLong(s.substring(2), 16));
				}
				return Long.valueOf(Long.parseLong(s));
			}
			catch (NumberFormatException e)
			{
				try
				{
					return Double.valueOf(Double.parseDouble(s));
				}
				catch (NumberFormatException e2)
				{
					return null;
				}
			}
		}
		return null;
	}
}
