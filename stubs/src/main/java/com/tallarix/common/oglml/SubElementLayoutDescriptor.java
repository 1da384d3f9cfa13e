// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The element with a given id attribute inside another XML layout. */
public class SubElementLayoutDescriptor implements IXMLLayoutDescriptor
{
	private final String id;
	private final IXMLLayoutDescriptor parent;

	public SubElementLayoutDescriptor(String id, IXMLLayoutDescriptor parent)
	{
		this.id = id;
		this.parent = parent;
	}

	public String getID()
	{
		return id;
	}

	public IXMLLayoutDescriptor getParentDescriptor()
	{
		return parent;
	}

	/** The first element, in document order, whose id attribute equals the id; or null. */
	public Element getLayoutElement()
	{
		Element root = parent != null ? parent.getLayoutElement() : null;
		if (root == null || id == null)
		{
			return null;
		}
		return find(root);
	}

	private Element find(Element elem)
	{
		if (id.equals(elem.getAttribute("id")))
		{
			return elem;
		}
		for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element)
			{
				Element found = find((Element)n);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}
}
