// Plain stand-in for the layout editor's drop serializer interface: written from this project's callers.
package com.tallarix.common.graphnav.serializer.dnd;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;

import org.w3c.dom.Element;

/**
 * Turns an object dropped into the layout editor into an OGLML element.
 */
public interface IDropObjectSerializer
{
	/** The class of objects this serializer takes. */
	public Class<?> getTargetClass();

	public boolean canSerialize(Object obj);

	/** The element for the dropped object, or null. */
	public Element serializeDroppedObject(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event, Object obj);

	/** Adds the serializer's options to the editor; true if something was added. */
	public boolean addAttributesToEditor(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event);
}
