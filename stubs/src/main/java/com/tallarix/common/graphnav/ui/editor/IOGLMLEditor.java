// Plain stand-in for the layout editor's element editor interface: written from this project's callers.
package com.tallarix.common.graphnav.ui.editor;

import com.tallarix.common.graphnav.ui.ISelectionAcceptor;

import java.awt.Component;

import javax.swing.JPanel;

import org.w3c.dom.Element;

/**
 * The editor of one element of a layout. Plug-ins add their fields to its category panels and
 * register fixers that write the fields back into the replacement element.
 */
public interface IOGLMLEditor
{
	/** The element being edited, or null for a new one. */
	public Element getExistingElement();

	public ISelectionAcceptor getAcceptor();

	public Component getComponentBeingEdited();

	/** The panel of one section (e.g. "Data Source Configuration") of a category (e.g. "Tag Attributes"). */
	public JPanel getComponentForCategory(String category, String section);

	public void addReplacementFixer(IReplacementFixer fixer);

	public boolean isFixerRegistered(String fixerID);

	public void addSubEditor(ISubOGLMLEditor subEditor);

	/** Closed with the editor. */
	public void addElementToCleanUp(Object obj);
}
