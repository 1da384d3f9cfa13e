// Plain stand-in for the layout editor's element labels: written from this project's callers.
package com.tallarix.common.graphnav.ui.editor;

import org.w3c.dom.Element;

/**
 * Text for an element in trees and tables.
 */
public class XMLTreeNode
{
	private XMLTreeNode()
	{
	}

	/** The tag name followed by the listed attributes that are set, e.g. {@code param (id=a, name=Gain)}. */
	public static String toString(Element element, String[] attributes)
	{
		if (element == null)
		{
			return "";
		}
		StringBuilder sb = new StringBuilder(element.getTagName());
		boolean first = true;
		if (attributes != null)
		{
			for (String attr : attributes)
			{
				if (attr != null && element.hasAttribute(attr))
				{
					sb.append(first ? " (" : ", ").append(attr).append('=').append(element.getAttribute(attr));
					first = false;
				}
			}
		}
		if (!first)
		{
			sb.append(')');
		}
		return sb.toString();
	}
}
