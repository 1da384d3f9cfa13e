// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Tells a component's change listeners, last added first.
 */
final class ChangeEvents
{
	private ChangeEvents()
	{
	}

	static void fireStateChanged(EventListenerList list, Object source)
	{
		ChangeEvent e = new ChangeEvent(source);
		Object[] listeners = list.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == ChangeListener.class)
			{
				((ChangeListener) listeners[i + 1]).stateChanged(e);
			}
		}
	}
}
