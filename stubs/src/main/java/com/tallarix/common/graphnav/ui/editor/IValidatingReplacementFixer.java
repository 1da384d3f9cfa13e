// Plain stand-in for the layout editor's fixer interface: written from this project's callers.
package com.tallarix.common.graphnav.ui.editor;

/**
 * A fixer that knows whether its fields changed and whether they are complete.
 */
public interface IValidatingReplacementFixer extends IReplacementFixer
{
	public boolean isDirty();

	public void markDirty();

	public void markClean();

	/** What is still missing or wrong, or null when the input is complete. */
	public String getStateMessage();
}
