// Replacement for the maker's connection library, which cannot be had: written from this project's callers.
package com.tallarix.common.connection.util;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A collection whose removals are only marked: a removed element is hidden at once and taken out
 * of the backing collection by the next cleanUp(). Subclasses choose the backing collection.
 */
public class DelayedRemoveCollection<E> extends AbstractCollection<E>
{
	private final Object lock;
	private final Collection<E> items;
	private final Set<Object> removed = new HashSet<Object>();

	/**
	 * @param threadSafe when true every method locks on this collection
	 */
	public DelayedRemoveCollection(boolean threadSafe)
	{
		lock = threadSafe ? this : new Object();
		items = createInternalCollection(threadSafe, 16);
	}

	protected Collection<E> createInternalCollection(boolean thread_safe, int initial_size)
	{
		return new ArrayList<E>(initial_size);
	}

	@Override
	public boolean add(E e)
	{
		synchronized (lock)
		{
			if (removed.remove(e))
				items.remove(e); // re-added: it goes in again as a new element
			return items.add(e);
		}
	}

	@Override
	public boolean remove(Object o)
	{
		synchronized (lock)
		{
			if (removed.contains(o) || !items.contains(o))
				return false;
			return removed.add(o);
		}
	}

	@Override
	public boolean contains(Object o)
	{
		synchronized (lock)
		{
			return !removed.contains(o) && items.contains(o);
		}
	}

	@Override
	public void clear()
	{
		synchronized (lock)
		{
			items.clear();
			removed.clear();
		}
	}

	@Override
	public int size()
	{
		synchronized (lock)
		{
			return items.size() - removed.size();
		}
	}

	/** Takes the removed elements out of the backing collection. */
	public void cleanUp()
	{
		synchronized (lock)
		{
			if (!removed.isEmpty())
			{
				items.removeAll(removed);
				removed.clear();
			}
		}
	}

	@Override
	public Object[] toArray()
	{
		synchronized (lock)
		{
			return live().toArray();
		}
	}

	@Override
	public <T> T[] toArray(T[] a)
	{
		synchronized (lock)
		{
			return live().toArray(a);
		}
	}

	/** Iterates a copy of the current elements. */
	@Override
	public Iterator<E> iterator()
	{
		synchronized (lock)
		{
			return live().iterator();
		}
	}

	private ArrayList<E> live()
	{
		ArrayList<E> list = new ArrayList<E>(items.size());
		for (E e : items)
		{
			if (removed.isEmpty() || !removed.contains(e))
				list.add(e);
		}
		return list;
	}
}
