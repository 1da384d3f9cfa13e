// Plain stand-in for the layout editor's extender interface: written from this project's callers.
package com.tallarix.common.graphnav.ui.editor;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;

/**
 * Something that adds its own options to the editor of an element (e.g. a drop serializer).
 */
public interface IEditorExtender
{
	public boolean addAttributesToEditor(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event);
}
