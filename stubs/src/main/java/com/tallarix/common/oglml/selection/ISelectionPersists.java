// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml.selection;

import com.tallarix.common.oglml.IMustBeClosed;

import java.util.Collection;

/** A component that saves its selection state before a rebuild and restores it afterwards. */
public interface ISelectionPersists
{
	/** The id the state is saved under; a component without id is not saved. */
	public String getID();

	/**
	 * Saves the state.
	 *
	 * @param collectionToClose receives the objects the rebuild must close (may be null)
	 */
	public ISelectionInfo persistSelectionInfo(Collection<IMustBeClosed> collectionToClose);

	/** Restores a saved state; false if it could not be applied. */
	public boolean restoreSelectionInfo(ISelectionInfo info);
}
