// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml;

/**
 * A component that scrolls its own contents, so the engine does not wrap it in a scroll pane.
 * getParentObject gives the object it sits in.
 */
public interface ISelfScrollHandler
{
	public Object getParentObject();
}
