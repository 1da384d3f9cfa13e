// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml.selection;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A selection info held in two maps. */
public class SimpleSelectionInfo implements ISelectionInfo
{
	private final Map<String, ISelectionInfo> children = new LinkedHashMap<String, ISelectionInfo>();
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public SimpleSelectionInfo()
	{
	}

	public synchronized ISelectionInfo get(String id)
	{
		return children.get(id);
	}

	public synchronized Object getValue(String key)
	{
		return values.get(key);
	}

	/** Stores the state of a sub-component; null removes it. */
	public synchronized void put(String id, ISelectionInfo info)
	{
		if (info == null)
		{
			children.remove(id);
		}
		else
		{
			children.put(id, info);
		}
	}

	/** Stores a value; null removes it. */
	public synchronized void putValue(String key, Object value)
	{
		if (value == null)
		{
			values.remove(key);
		}
		else
		{
			values.put(key, value);
		}
	}

	public synchronized Set<String> getIDs()
	{
		return Collections.unmodifiableSet(new java.util.LinkedHashSet<String>(children.keySet()));
	}

	public synchronized Set<String> getKeys()
	{
		return Collections.unmodifiableSet(new java.util.LinkedHashSet<String>(values.keySet()));
	}

	public synchronized boolean isEmpty()
	{
		return children.isEmpty() && values.isEmpty();
	}

	@Override
	public synchronized String toString()
	{
		return "SimpleSelectionInfo" + values + children;
	}
}
