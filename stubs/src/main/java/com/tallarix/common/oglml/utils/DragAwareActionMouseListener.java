// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml.utils;

import java.awt.Component;
import java.awt.Point;
import java.awt.dnd.DragSource;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Runs an action on a left-button click, but not when the press turned into a drag: the action
 * fires on release when the pointer stayed within the drag threshold and inside the component.
 */
public abstract class DragAwareActionMouseListener extends MouseAdapter
{
	private Point pressPoint;
	private boolean dragged;

	/** The action, run on a click that was not a drag. */
	public abstract void execAction(MouseEvent me);

	protected int getDragThreshold()
	{
		return Math.max(1, DragSource.getDragThreshold());
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		if (e.getButton() == MouseEvent.BUTTON1)
		{
			pressPoint = e.getPoint();
			dragged = false;
		}
	}

	@Override
	public void mouseDragged(MouseEvent e)
	{
		if (pressPoint != null && !dragged)
		{
			int t = getDragThreshold();
			if (Math.abs(e.getX() - pressPoint.x) > t || Math.abs(e.getY() - pressPoint.y) > t)
			{
				dragged = true;
			}
		}
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		if (e.getButton() != MouseEvent.BUTTON1 || pressPoint == null)
		{
			return;
		}
		pressPoint = null;
		if (dragged)
		{
			dragged = false;
			return;
		}
		Object src = e.getSource();
		if (src instanceof Component)
		{
			Component c = (Component)src;
			if (!c.isEnabled() || !c.contains(e.getPoint()))
			{
				return;
			}
		}
		execAction(e);
	}
}
