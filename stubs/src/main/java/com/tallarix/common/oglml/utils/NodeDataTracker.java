// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Keeps Java objects attached to the elements of one document, by key. The data is held outside
 * the DOM and weakly, so it never travels with copies of the nodes and goes away with them.
 */
public class NodeDataTracker
{
	private static final Map<Object, NodeDataTracker> trackers = new WeakHashMap<Object, NodeDataTracker>();

	private final Map<Node, Map<String, Object>> data = new WeakHashMap<Node, Map<String, Object>>();

	/** The tracker for the document that owns the element. */
	public static NodeDataTracker getNodeDataTracker(Element element)
	{
		Object key = element;
		if (element != null)
		{
			Document doc = element.getOwnerDocument();
			if (doc != null)
			{
				key = doc;
			}
		}
		synchronized (trackers)
		{
			NodeDataTracker tracker = trackers.get(key);
			if (tracker == null)
			{
				tracker = new NodeDataTracker();
				if (key != null)
				{
					trackers.put(key, tracker);
				}
			}
			return tracker;
		}
	}

	public synchronized Object getUserData(Element element, String key)
	{
		Map<String, Object> map = data.get(element);
		return map != null ? map.get(key) : null;
	}

	/** Stores the value; null removes it. */
	public synchronized void setUserData(Element element, String key, Object value)
	{
		Map<String, Object> map = data.get(element);
		if (value == null)
		{
			if (map != null)
			{
				map.remove(key);
				if (map.isEmpty())
				{
					data.remove(element);
				}
			}
			return;
		}
		if (map == null)
		{
			map = new HashMap<String, Object>();
			data.put(element, map);
		}
		map.put(key, value);
	}
}
