// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml;

import com.tallarix.common.oglml.context.IStyledElementContext;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Reveals or hides the elements registered under an id in a context. An element that is itself a
 * reveal listener gets the request; a component is shown or hidden, and on a reveal every tabbed
 * pane above it selects the tab holding it, and it takes the focus when asked.
 */
public class ContextRevealHandler implements IRevealListener
{
	private final IStyledElementContext context;

	public ContextRevealHandler(IStyledElementContext context)
	{
		this.context = context;
	}

	public IStyledElementContext getContext()
	{
		return context;
	}

	public void revealStateChange(IStyledElementContext executionContext, String id, int state, boolean passFocus)
	{
		if (id == null || context == null || context.isClosed())
		{
			return;
		}
		Collection<Object> elements = context.getElementsById(id);
		if (elements == null || elements.isEmpty())
		{
			return;
		}
		boolean focusGiven = !passFocus;
		for (Object obj : new ArrayList<Object>(elements))
		{
			if (obj == this)
			{
				continue;
			}
			if (obj instanceof IRevealListener)
			{
				((IRevealListener)obj).revealStateChange(executionContext, id, state, passFocus);
			}
			else if (obj instanceof Component)
			{
				Component comp = (Component)obj;
				if (state == STATE_HIDE)
				{
					comp.setVisible(false);
				}
				else if (state == STATE_REVEAL)
				{
					comp.setVisible(true);
					selectTabsAbove(comp);
					if (!focusGiven)
					{
						focusGiven = comp.requestFocusInWindow();
					}
				}
				Container parent = comp.getParent();
				if (parent != null)
				{
					parent.revalidate();
					parent.repaint();
				}
			}
		}
	}

	private static void selectTabsAbove(Component comp)
	{
		Component child = comp;
		for (Container parent = comp.getParent(); parent != null; parent = parent.getParent())
		{
			if (parent instanceof JTabbedPane)
			{
				JTabbedPane tabs = (JTabbedPane)parent;
				int index = tabs.indexOfComponent(child);
				if (index >= 0 && tabs.isEnabledAt(index))
				{
					tabs.setSelectedIndex(index);
				}
			}
			child = parent;
		}
		if (comp.getParent() == null)
		{
			return;
		}
		Component top = SwingUtilities.getRoot(comp);
		if (top != null)
		{
			top.validate();
		}
	}
}
