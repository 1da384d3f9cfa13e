// Plain stand-in for the OGLML engine's timer manager: written from this project's callers.
package com.tallarix.common.oglml.timers;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.swingbean.tree.SimpleTreeNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Finds the "timer" elements of a layout.
 */
public class ContextTimerManager
{
	private ContextTimerManager()
	{
	}

	/** True if the document of the context's element (here or above) has a "timer" element. */
	public static boolean hasAccessibleTimers(IStyledElementContext context)
	{
		Object elem = context != null ? context.getAttribute(IStyledElementContext.KEY_XML_ELEMENT) : null;
		if (!(elem instanceof Element))
		{
			return false;
		}
		Document doc = ((Element) elem).getOwnerDocument();
		return doc != null && doc.getElementsByTagName("timer").getLength() > 0;
	}

	/**
	 * A tree of the "timer" elements below the element: a root node with one node per timer,
	 * named by its id (or name), holding the element. Null when there are none.
	 */
	public static SimpleTreeNode initTree(Element root)
	{
		if (root == null)
		{
			return null;
		}
		NodeList nl = root.getElementsByTagName("timer");
		if (nl.getLength() == 0)
		{
			return null;
		}
		SimpleTreeNode top = new SimpleTreeNode(null, "Timers", null);
		for (int i = 0; i < nl.getLength(); i++)
		{
			Element timer = (Element) nl.item(i);
			String name = timer.getAttribute("id");
			if (name.isEmpty())
			{
				name = timer.getAttribute("name");
			}
			if (name.isEmpty())
			{
				name = "Timer " + (i + 1);
			}
			new SimpleTreeNode(top, name, timer);
		}
		return top;
	}
}
