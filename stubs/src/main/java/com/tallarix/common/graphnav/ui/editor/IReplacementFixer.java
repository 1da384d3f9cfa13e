// Plain stand-in for the layout editor's fixer interface: written from this project's callers.
package com.tallarix.common.graphnav.ui.editor;

import com.tallarix.common.oglml.OGLMLException;

import org.w3c.dom.Element;

/**
 * Writes an editor plug-in's fields into the replacement element when the edit is applied.
 */
public interface IReplacementFixer
{
	public String getFixerID();

	/** The fixed element; null cancels the replacement. */
	public Element fixReplacement(IOGLMLEditor editor, Element replacement) throws OGLMLException;
}
