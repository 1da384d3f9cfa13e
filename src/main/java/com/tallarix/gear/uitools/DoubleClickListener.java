package com.tallarix.gear.uitools;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * Runs mouseDoubleClicked on a double click of the left button. Sibling of PopupAction.
 */
public abstract class DoubleClickListener implements MouseListener
{
	public abstract void mouseDoubleClicked(MouseEvent e);

	@Override
	public void mouseClicked(MouseEvent e)
	{
		if ((e.getClickCount() == 2) && (e.getButton() == MouseEvent.BUTTON1))
			mouseDoubleClicked(e);
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		// unused
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		// unused
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
		// unused
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
		// unused
	}
}
