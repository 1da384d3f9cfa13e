// Plain stand-in for the layout editor's insert handler interface: written from this project's callers.
package com.tallarix.common.graphnav.ui;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;

import javax.swing.Icon;

import org.w3c.dom.Element;

/**
 * A toolbar tool that inserts a new element into the layout.
 */
public interface IInsertHandler
{
	public boolean canInsert(ISelectionAcceptor target);

	/** The element to insert, before the editor's fixers run. */
	public Element createBaseTag(ISelectionAcceptor target);

	public ToolbarCategories.Category getCategory();

	public String getTypeDescription();

	public String getName();

	/** The toolbar icon, or null to show the name. */
	public Icon getIcon();

	public boolean addAttributesToEditor(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event);
}
