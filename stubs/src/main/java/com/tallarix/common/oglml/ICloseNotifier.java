// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml;

/** Something that can be closed and runs a given action when it closes. */
public interface ICloseNotifier
{
	public boolean isClosed();

	/** The action run on close instead of the default removal, or null. */
	public Runnable getCloseAction();

	public void setCloseAction(Runnable closeAction);
}
