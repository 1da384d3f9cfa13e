// Plain stand-in for the OGLML engine's exclusion stack: written from this project's callers.
package com.tallarix.common.oglml.context;

import org.w3c.dom.Element;

/**
 * Thread-safe IExclusionStack kept as a linked list of ExclusionInfo.
 */
public class SimpleExclusionStack implements IExclusionStack
{
	private ExclusionInfo top;

	public synchronized boolean isExcluded(Element element)
	{
		return element != null && top != null && top.contains(element);
	}

	public synchronized Object peek()
	{
		return top;
	}

	public synchronized void pop()
	{
		if (top != null)
		{
			top = top.getParentInfo();
		}
	}

	public synchronized void push(ExclusionInfo info)
	{
		if (info != null)
		{
			top = info;
		}
	}
}
