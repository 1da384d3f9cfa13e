// Plain stand-in for the layout editor's drop event interface: written from this project's callers.
package com.tallarix.common.graphnav.serializer.dnd.event;

/**
 * A drop (or insert) into the layout editor: the dropped component and properties the editor
 * plug-ins pass to each other.
 */
public interface ISelectionDropEvent
{
	/** The dropped object, e.g. a component of another panel. */
	public Object getComponent();

	public Object getEventProp(String key);

	public void putEventProp(String key, Object value);
}
