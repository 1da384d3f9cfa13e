// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml;

/** A container of built elements that can rebuild itself when its source changes. */
public interface IReloadableContainer
{
	/**
	 * Rebuilds the container.
	 *
	 * @return true if the container was rebuilt, false if nothing was done
	 */
	public boolean rebuild(RebuildEvent evt) throws OGLMLException;

	/** The object this container sits in, or null. */
	public Object getParentObject();
}
