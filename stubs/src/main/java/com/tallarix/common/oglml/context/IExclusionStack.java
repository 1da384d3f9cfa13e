// Plain stand-in for the OGLML engine's context interfaces: written from this project's callers.
package com.tallarix.common.oglml.context;

import com.tallarix.common.oglml.OGLMLException;

import org.w3c.dom.Element;

/**
 * The elements being built at the moment, innermost on top. An element that is already on the
 * stack is excluded, so a layout that includes itself does not recurse forever.
 */
public interface IExclusionStack
{
	public boolean isExcluded(Element element) throws OGLMLException;

	/** The top entry (an ExclusionInfo) or null. */
	public Object peek() throws OGLMLException;

	public void pop() throws OGLMLException;

	public void push(ExclusionInfo info) throws OGLMLException;
}
