// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml.utils;

/** Tells whether the thing it stands for may be edited. */
public interface IEditableStateProvider
{
	/** True if editing of the layout is locked. */
	public boolean isEditLocked();

	/** True if values may not be changed. */
	public boolean isReadOnly();
}
