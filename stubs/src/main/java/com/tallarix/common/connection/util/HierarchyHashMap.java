// Replacement for the maker's connection library, which cannot be had: written from this project's callers.
package com.tallarix.common.connection.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map of local entries in front of a parent map. Lookups (get, containsKey) fall back to the
 * parent; every change, and size(), keySet(), values() and entrySet(), see only the local entries.
 * The views are copies. All methods lock on this map.
 */
public class HierarchyHashMap<K, V> implements Map<K, V>
{
	private final Map<K, V> parent;
	private final boolean inheritFromParent;
	private final LinkedHashMap<K, V> local = new LinkedHashMap<K, V>();

	/**
	 * @param parent the map consulted for keys not held locally; may be null
	 * @param threadSafe callers pass true for shared parameter tables; this map always locks
	 * @param inheritFromParent when false the parent is never consulted
	 */
	public HierarchyHashMap(Map<K, V> parent, boolean threadSafe, boolean inheritFromParent)
	{
		this.parent = parent;
		this.inheritFromParent = inheritFromParent;
	}

	private Map<K, V> parent()
	{
		return inheritFromParent ? parent : null;
	}

	@Override
	public V get(Object key)
	{
		synchronized (this)
		{
			V v = local.get(key);
			if (v != null || local.containsKey(key))
				return v;
		}
		Map<K, V> p = parent();
		return p == null ? null : p.get(key);
	}

	@Override
	public boolean containsKey(Object key)
	{
		synchronized (this)
		{
			if (local.containsKey(key))
				return true;
		}
		Map<K, V> p = parent();
		return p != null && p.containsKey(key);
	}

	/** The local keys followed by the parent's (and its parents') keys. */
	public Set<K> getCombinedKeySet()
	{
		Set<K> keys;
		synchronized (this)
		{
			keys = new LinkedHashSet<K>(local.keySet());
		}
		Map<K, V> p = parent();
		if (p instanceof HierarchyHashMap)
			keys.addAll(((HierarchyHashMap<K, V>) p).getCombinedKeySet());
		else if (p != null)
			keys.addAll(p.keySet());
		return keys;
	}

	public synchronized int localSize()
	{
		return local.size();
	}

	@Override
	public synchronized int size()
	{
		return local.size();
	}

	@Override
	public synchronized boolean isEmpty()
	{
		return local.isEmpty();
	}

	@Override
	public synchronized boolean containsValue(Object value)
	{
		return local.containsValue(value);
	}

	@Override
	public synchronized V put(K key, V value)
	{
		return local.put(key, value);
	}

	@Override
	public synchronized V remove(Object key)
	{
		return local.remove(key);
	}

	@Override
	public synchronized boolean remove(Object key, Object value)
	{
		return local.remove(key, value);
	}

	@Override
	public synchronized void putAll(Map<? extends K, ? extends V> m)
	{
		local.putAll(m);
	}

	@Override
	public synchronized void clear()
	{
		local.clear();
	}

	@Override
	public synchronized Set<K> keySet()
	{
		return new LinkedHashSet<K>(local.keySet());
	}

	@Override
	public synchronized Collection<V> values()
	{
		return new ArrayList<V>(local.values());
	}

	@Override
	public synchronized Set<Map.Entry<K, V>> entrySet()
	{
		return new LinkedHashMap<K, V>(local).entrySet();
	}

	@Override
	public synchronized String toString()
	{
		return local.toString();
	}
}
