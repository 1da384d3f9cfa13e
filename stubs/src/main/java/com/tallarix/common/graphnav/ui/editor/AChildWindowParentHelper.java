// Plain stand-in for the layout editor's dialog parent helper: written from this project's callers.
package com.tallarix.common.graphnav.ui.editor;

import java.awt.Component;
import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * Remembers the window (or component) that dialogs opened by an editor piece should belong to.
 */
public abstract class AChildWindowParentHelper
{
	private Object childWindowParent;

	public Object getChildWindowParent()
	{
		return childWindowParent;
	}

	public void setChildWindowParent(Object childWindowParent)
	{
		this.childWindowParent = childWindowParent;
	}

	/** The window of the remembered parent, or null. */
	public Window getChildWindowParentWindow()
	{
		if (childWindowParent instanceof Window)
		{
			return (Window) childWindowParent;
		}
		if (childWindowParent instanceof Component)
		{
			return SwingUtilities.getWindowAncestor((Component) childWindowParent);
		}
		return null;
	}
}
