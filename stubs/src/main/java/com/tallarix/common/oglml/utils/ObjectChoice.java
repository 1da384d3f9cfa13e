// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml.utils;

import java.util.Objects;

/** A named object for choice lists (combo boxes); it shows as its name. */
public class ObjectChoice<T>
{
	private final String name;
	private final T object;

	public ObjectChoice(String name, T object)
	{
		this.name = name;
		this.object = object;
	}

	public String getName()
	{
		return name;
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

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (!(obj instanceof ObjectChoice))
		{
			return false;
		}
		ObjectChoice<?> other = (ObjectChoice<?>)obj;
		return Objects.equals(name, other.name) && Objects.equals(object, other.object);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(name, object);
	}
}
