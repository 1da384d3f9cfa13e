// Replacement for the maker's connection library, which cannot be had: written from this project's callers.
package com.tallarix.common.connection.util;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * A FIFO queue whose get waits for an item. Every method locks on the queue object itself and get
 * waits on that same monitor, so callers may hold the queue's lock around put, get or iteration.
 */
public class BlockingQueueImpl<T> implements Iterable<T>
{
	private final LinkedList<T> items = new LinkedList<T>();

	public synchronized void put(T item)
	{
		items.addLast(item);
		notifyAll();
	}

	/** Waits until an item is there and takes it. */
	public synchronized T get() throws InterruptedException
	{
		while (items.isEmpty())
			wait();
		return items.removeFirst();
	}

	/**
	 * Waits up to timeoutMs for an item and takes it.
	 *
	 * @return the item, or null when none came in time (at once for a timeout of 0 or less)
	 */
	public synchronized T get(long timeoutMs) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (items.isEmpty())
		{
			long wait = deadline - System.currentTimeMillis();
			if (wait <= 0)
				return null;
			wait(wait);
		}
		return items.removeFirst();
	}

	public synchronized int size()
	{
		return items.size();
	}

	public synchronized void clear()
	{
		items.clear();
	}

	/** Iterates the queued items in place; hold the queue's lock while using it. */
	@Override
	public Iterator<T> iterator()
	{
		return items.iterator();
	}
}
