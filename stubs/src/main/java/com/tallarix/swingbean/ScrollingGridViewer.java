// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Shows a ScrollingGrid in a scroll pane, under a toolbar panel that callers fill.
 */
public class ScrollingGridViewer extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final ScrollingGrid grid;
	private final JPanel toolbarPanel;
	private final JScrollPane scrollPane;

	public ScrollingGridViewer(ScrollingGrid grid)
	{
		super(new BorderLayout());
		this.grid = grid;
		toolbarPanel = new JPanel();
		toolbarPanel.setOpaque(false);
		scrollPane = new JScrollPane(grid, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setBorder(null);
		scrollPane.getVerticalScrollBar().setUnitIncrement(grid.getCellSize().height / 2 + 1);
		scrollPane.getHorizontalScrollBar().setUnitIncrement(grid.getCellSize().width / 2 + 1);
		add(toolbarPanel, BorderLayout.NORTH);
		add(scrollPane, BorderLayout.CENTER);
	}

	public ScrollingGrid getScrollingGrid()
	{
		return grid;
	}

	public JPanel getToolbarPanel()
	{
		return toolbarPanel;
	}

	/**
	 * Scrolls so that the given component (a cell of the grid, or something inside one) is shown.
	 *
	 * @param centre put the component in the middle of the view rather than just inside it
	 * @return false if the component is not in the grid
	 */
	public boolean scrollToComponent(Component comp, boolean centre)
	{
		if (comp == null || !SwingUtilities.isDescendingFrom(comp, grid) || comp == grid)
		{
			return false;
		}
		grid.validate();
		Rectangle r = SwingUtilities.convertRectangle(comp.getParent(), comp.getBounds(), grid);
		if (centre)
		{
			Rectangle view = scrollPane.getViewport().getViewRect();
			r = new Rectangle(r.x + r.width / 2 - view.width / 2, r.y + r.height / 2 - view.height / 2, view.width, view.height);
			r = r.intersection(new Rectangle(0, 0, Math.max(grid.getWidth(), view.width), Math.max(grid.getHeight(), view.height)));
		}
		grid.scrollRectToVisible(r);
		return true;
	}
}
