// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml.selection;

/** Saved selection state of a component: values by key, and the states of sub-components by id. */
public interface ISelectionInfo
{
	/** The saved state of the sub-component with this id, or null. */
	public ISelectionInfo get(String id);

	/** The saved value under the key, or null. */
	public Object getValue(String key);
}
