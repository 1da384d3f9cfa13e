// Replacement for the maker's connection library, which cannot be had: written from this project's callers.
package com.tallarix.common.connection.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A collection for listeners: adds and removes copy the contents, so the collection handed out by
 * getCollection() never changes and can be iterated while others add or remove.
 */
public class ConcurrentCachingCollection<T>
{
	private volatile List<T> snapshot = Collections.emptyList();

	/**
	 * @param flag passed by callers (false when first made, true when made to replace a cleared
	 *            one); its meaning is unknown and it changes nothing here
	 */
	public ConcurrentCachingCollection(boolean flag)
	{
	}

	/** Adding an element already held does nothing. */
	public synchronized boolean add(T item)
	{
		if (snapshot.contains(item))
			return false;
		List<T> copy = new ArrayList<T>(snapshot.size() + 1);
		copy.addAll(snapshot);
		copy.add(item);
		snapshot = Collections.unmodifiableList(copy);
		return true;
	}

	public synchronized boolean remove(T item)
	{
		if (!snapshot.contains(item))
			return false;
		List<T> copy = new ArrayList<T>(snapshot);
		copy.remove(item);
		snapshot = Collections.unmodifiableList(copy);
		return true;
	}

	/** The current contents; this object does not change afterwards. */
	public Collection<T> getCollection()
	{
		return snapshot;
	}
}
