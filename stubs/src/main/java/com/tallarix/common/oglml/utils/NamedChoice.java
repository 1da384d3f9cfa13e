// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml.utils;

import java.io.Serializable;

/**
 * A value paired with a display name, as shown in choice widgets. The value is an Object: a Number
 * (an int choice) or a String (a string choice). getValue() gives it as an int, getValueString() as
 * text. toString() is the name, so a choice can go straight into a combo box or list.
 * equals() matches another choice with the same value (whatever its name: the widgets find the
 * choice for a value through a choice named by the number), a Number with the same int value, or a
 * String equal to the name.
 */
public class NamedChoice implements Comparable<NamedChoice>, Serializable
{
	private static final long serialVersionUID = 1L;

	private final Object value;
	private final String valueString;
	private final String name;
	private final boolean nameOnly;

	public NamedChoice(Object value, String name)
	{
		this(value, value == null ? null : value.toString(), name, false);
	}

	/** nameOnly: the choice is shown by its name alone (as every choice is, through toString). */
	public NamedChoice(int value, String name, boolean nameOnly)
	{
		this(Integer.valueOf(value), Integer.toString(value), name, nameOnly);
	}

	/** A choice whose int value also has a text form, e.g. (3, "slider-horizontal", "Horizontal Slider", true). */
	public NamedChoice(int value, String valueString, String name, boolean nameOnly)
	{
		this(Integer.valueOf(value), valueString, name, nameOnly);
	}

	private NamedChoice(Object value, String valueString, String name, boolean nameOnly)
	{
		this.value = value;
		this.valueString = valueString;
		this.name = name;
		this.nameOnly = nameOnly;
	}

	public String getName()
	{
		return name;
	}

	/** The value as an int: a Number's int value, a numeric String parsed (decimal or 0x hex), otherwise 0. */
	public int getValue()
	{
		if (value instanceof Number)
		{
			return ((Number) value).intValue();
		}
		if (value instanceof Boolean)
		{
			return ((Boolean) value).booleanValue() ? 1 : 0;
		}
		if (value != null)
		{
			String s = value.toString().trim();
			try
			{
				if (s.startsWith("0x") || s.startsWith("0X"))
				{
					return (int) Long.parseLong(s.substring(2), 16);
				}
				return Integer.parseInt(s);
			}
			catch (NumberFormatException e)
			{
				try
				{
					return (int) Double.parseDouble(s);
				}
				catch (NumberFormatException e2)
				{
					return 0;
				}
			}
		}
		return 0;
	}

	/** The value as text: the explicit text form if one was given, otherwise the value's toString(). */
	public String getValueString()
	{
		return valueString;
	}

	public boolean isNameOnly()
	{
		return nameOnly;
	}

	/** Orders by value (numerically when both values are numbers, else by value text), then by name. */
	public int compareTo(NamedChoice o)
	{
		if (o == null)
		{
			return 1;
		}
		int c;
		if (value instanceof Number && o.value instanceof Number)
		{
			c = Integer.compare(getValue(), o.getValue());
		}
		else
		{
			c = compareStrings(valueString, o.valueString);
		}
		if (c == 0)
		{
			c = compareStrings(name, o.name);
		}
		return c;
	}

	private static int compareStrings(String a, String b)
	{
		if (a == null)
		{
			return b == null ? 0 : -1;
		}
		if (b == null)
		{
			return 1;
		}
		return a.compareTo(b);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		if (obj instanceof NamedChoice)
		{
			NamedChoice o = (NamedChoice) obj;
			return compareStrings(valueString, o.valueString) == 0;
		}
		if (obj instanceof Number)
		{
			if (value instanceof Number)
			{
				return getValue() == ((Number) obj).intValue();
			}
			return value != null && value.toString().trim().equals(obj.toString());
		}
		if (obj instanceof String)
		{
			return obj.equals(name);
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		return valueString == null ? 0 : valueString.hashCode();
	}

	@Override
	public String toString()
	{
		return name;
	}
}
