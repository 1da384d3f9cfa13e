// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean;

import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * Table for touch screens: dragging over it does not change the selection (nor starts a drag and
 * drop), so a drag can scroll the table instead. A press still selects the row under it.
 */
public class JTableNoDrag extends JTable
{
	private static final long serialVersionUID = 1L;

	private boolean dragging = false;

	public JTableNoDrag(TableModel model)
	{
		super(model);
		setDragEnabled(false);
	}

	@Override
	protected void processMouseEvent(MouseEvent e)
	{
		if (e.getID() == MouseEvent.MOUSE_PRESSED || e.getID() == MouseEvent.MOUSE_RELEASED)
		{
			dragging = false;
		}
		super.processMouseEvent(e);
	}

	@Override
	protected void processMouseMotionEvent(MouseEvent e)
	{
		if (e.getID() == MouseEvent.MOUSE_DRAGGED)
		{
			dragging = true;
		}
		super.processMouseMotionEvent(e);
	}

	@Override
	public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend)
	{
		// Selection changes that come from a drag are dropped.
		if (dragging)
		{
			return;
		}
		super.changeSelection(rowIndex, columnIndex, toggle, extend);
	}
}
