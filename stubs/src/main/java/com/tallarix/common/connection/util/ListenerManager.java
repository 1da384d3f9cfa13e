// Replacement for the maker's connection library, which cannot be had: written from this project's callers.
package com.tallarix.common.connection.util;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A listener list that can be iterated while listeners are added or removed.
 */
public class ListenerManager<L> implements Iterable<L>
{
	private final CopyOnWriteArrayList<L> listeners = new CopyOnWriteArrayList<L>();

	public void addListener(L l)
	{
		if (l != null)
			listeners.addIfAbsent(l);
	}

	public void removeListener(L l)
	{
		listeners.remove(l);
	}

	public void removeAllListeners()
	{
		listeners.clear();
	}

	@Override
	public Iterator<L> iterator()
	{
		return listeners.iterator();
	}
}
