// Plain stand-in for the layout editor's sub editor interface: written from this project's callers.
package com.tallarix.common.graphnav.ui.editor;

import java.awt.Component;

/**
 * An editor plug-in with its own component (shown as a page of the editor) and fixer.
 */
public interface ISubOGLMLEditor extends IReplacementFixer
{
	public Component getComponent();

	public String getName();
}
