// Replacement for the maker's util library, which cannot be had: written from this project's callers.
package com.tallarix.common.util;

/**
 * An object offered as a choice, with a display name and an int value (for example a shared device
 * and its virtual slot). toString() is the name.
 */
public class ObjectChoice<T>
{
	private final String name;
	private final Integer value;
	private final T object;

	public ObjectChoice(String name, Integer value, T object)
	{
		this.name = name;
		this.value = value;
		this.object = object;
	}

	/** The value as an int; 0 when no value was given. */
	public int getIntValue()
	{
		return value == null ? 0 : value.intValue();
	}

	public T getObject()
	{
		return object;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
