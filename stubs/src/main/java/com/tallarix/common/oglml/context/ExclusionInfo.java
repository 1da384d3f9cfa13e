// Plain stand-in for the OGLML engine's exclusion stack entry: written from this project's callers.
package com.tallarix.common.oglml.context;

import com.tallarix.common.oglml.OGLMLException;

import org.w3c.dom.Element;

/**
 * One entry of an IExclusionStack: the element being built and the entry below it.
 */
public class ExclusionInfo
{
	private final ExclusionInfo parentInfo;
	private final Element element;

	/**
	 * @param parentInfo the entry below (the current top of the stack), or null
	 * @throws OGLMLException when the element is already being built below, i.e. it would recurse
	 */
	public ExclusionInfo(Object parentInfo, Element element) throws OGLMLException
	{
		this.parentInfo = (parentInfo instanceof ExclusionInfo) ? (ExclusionInfo) parentInfo : null;
		this.element = element;
		if (element != null && this.parentInfo != null && this.parentInfo.contains(element))
		{
			throw new OGLMLException("Recursive element: <" + element.getTagName() + ">", null, element);
		}
	}

	public ExclusionInfo getParentInfo()
	{
		return parentInfo;
	}

	public Element getElement()
	{
		return element;
	}

	/** True if this entry or one below it is for the element. */
	public boolean contains(Element elem)
	{
		for (ExclusionInfo info = this; info != null; info = info.parentInfo)
		{
			if (info.element == elem)
			{
				return true;
			}
		}
		return false;
	}
}
