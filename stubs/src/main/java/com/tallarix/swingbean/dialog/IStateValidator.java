// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean.dialog;

/**
 * Editor state that a StateValidatingDialog checks before it lets its OK button close it.
 */
public interface IStateValidator
{
	boolean isDirty();

	void markDirty();

	void markClean();

	/**
	 * @return null when the state is valid, otherwise the message to show the user
	 */
	String getStateMessage();
}
