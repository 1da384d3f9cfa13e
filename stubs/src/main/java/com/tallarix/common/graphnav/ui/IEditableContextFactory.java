// Plain stand-in for the layout editor's context factory interface: written from this project's callers.
package com.tallarix.common.graphnav.ui;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.io.File;
import java.util.Map;

import javax.swing.JComponent;

import org.w3c.dom.Element;

/**
 * The layout-editor side of a context factory: toolbar tools and data source editing.
 */
public interface IEditableContextFactory
{
	/** Toolbar rows (insert tools, edit tools) for a place in the layout. */
	public JComponent[][] getToolbarComponents(ISelectionAcceptor acceptor);

	/** Lets the user choose the data source of a context element; true if it changed. */
	public boolean editContextType(IStyledElementContext current, JComponent owner, Element element, Map<String, String> contextAttributeMap);

	public boolean showDataSourceEditorDialog(ISelectionAcceptor acceptor);

	public void setSelectedDirectory(File selectedDirectory);

	public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event);

	public boolean addAttributesToEditor(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event);
}
