// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml;

/** An object of a built page that holds resources or listeners and must be closed with its context. */
public interface IMustBeClosed extends com.tallarix.common.util.IMustBeClosed
{
	public void close();
}
