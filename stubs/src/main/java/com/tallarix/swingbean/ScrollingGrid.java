// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeListener;

/**
 * Grid of equally sized cells, filled row by row (or column by column when horizontal is set)
 * and wrapped at the width (or height) of the viewport that shows it. Change listeners hear about
 * added or cleared components and about re-layouts that move the cells.
 */
public class ScrollingGrid extends JComponent implements Scrollable
{
	private static final long serialVersionUID = 1L;

	private final Dimension cellSize;
	private final int hgap, vgap;
	private final boolean horizontal;
	private int lastLines = -1;

	/**
	 * @param cellSize the size of every cell
	 * @param hgap horizontal gap between cells
	 * @param vgap vertical gap between cells
	 * @param horizontal true to fill columns and scroll sideways, false to fill rows and scroll down
	 */
	public ScrollingGrid(Dimension cellSize, int hgap, int vgap, boolean horizontal)
	{
		this.cellSize = new Dimension(cellSize);
		this.hgap = hgap;
		this.vgap = vgap;
		this.horizontal = horizontal;
		setOpaque(true);
		setLayout(new GridLayoutManager());
		addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent e)
			{
				int lines = getLinesPerRow();
				if (lines != lastLines)
				{
					lastLines = lines;
					fireStateChanged();
				}
			}
		});
	}

	public void addComponent(Component c)
	{
		add(c);
		revalidate();
		repaint();
		fireStateChanged();
	}

	public void clear()
	{
		removeAll();
		revalidate();
		repaint();
		fireStateChanged();
	}

	public Dimension getCellSize()
	{
		return new Dimension(cellSize);
	}

	/** Cells per row (per column when horizontal) at the current size. */
	private int getLinesPerRow()
	{
		Insets in = getInsets();
		int avail = horizontal ? getAvailable().height - in.top - in.bottom : getAvailable().width - in.left - in.right;
		int cell = horizontal ? cellSize.height + vgap : cellSize.width + hgap;
		return Math.max(1, (avail + (horizontal ? vgap : hgap)) / cell);
	}

	private Dimension getAvailable()
	{
		if (getParent() instanceof JViewport)
		{
			return ((JViewport) getParent()).getExtentSize();
		}
		return getSize();
	}

	/** Bounds of cell i with the given number of cells per row (or column). */
	private Rectangle getCellBounds(int i, int perLine)
	{
		Insets in = getInsets();
		int a = i % perLine;
		int b = i / perLine;
		int col = horizontal ? b : a;
		int row = horizontal ? a : b;
		return new Rectangle(in.left + col * (cellSize.width + hgap), in.top + row * (cellSize.height + vgap), cellSize.width,
				cellSize.height);
	}

	public void addChangeListener(ChangeListener l)
	{
		listenerList.add(ChangeListener.class, l);
	}

	public void removeChangeListener(ChangeListener l)
	{
		listenerList.remove(ChangeListener.class, l);
	}

	protected void fireStateChanged()
	{
		ChangeEvents.fireStateChanged(listenerList, this);
	}

	@Override
	protected void paintComponent(java.awt.Graphics g)
	{
		if (isOpaque())
		{
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		}
	}

	@Override
	public Dimension getPreferredScrollableViewportSize()
	{
		return getPreferredSize();
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		return orientation == SwingConstants.VERTICAL ? cellSize.height + vgap : cellSize.width + hgap;
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
	}

	@Override
	public boolean getScrollableTracksViewportWidth()
	{
		return !horizontal;
	}

	@Override
	public boolean getScrollableTracksViewportHeight()
	{
		return horizontal;
	}

	private class GridLayoutManager implements LayoutManager
	{
		@Override
		public void addLayoutComponent(String name, Component comp)
		{
		}

		@Override
		public void removeLayoutComponent(Component comp)
		{
		}

		@Override
		public Dimension preferredLayoutSize(Container parent)
		{
			int n = parent.getComponentCount();
			int perLine = getLinesPerRow();
			int lines = Math.max(1, (n + perLine - 1) / perLine);
			Insets in = getInsets();
			if (horizontal)
			{
				return new Dimension(in.left + in.right + lines * (cellSize.width + hgap) - hgap,
						in.top + in.bottom + Math.min(Math.max(n, 1), perLine) * (cellSize.height + vgap) - vgap);
			}
			return new Dimension(in.left + in.right + Math.min(Math.max(n, 1), perLine) * (cellSize.width + hgap) - hgap,
					in.top + in.bottom + lines * (cellSize.height + vgap) - vgap);
		}

		@Override
		public Dimension minimumLayoutSize(Container parent)
		{
			Insets in = getInsets();
			return new Dimension(in.left + in.right + cellSize.width, in.top + in.bottom + cellSize.height);
		}

		@Override
		public void layoutContainer(Container parent)
		{
			int perLine = getLinesPerRow();
			for (int i = 0; i < parent.getComponentCount(); i++)
			{
				parent.getComponent(i).setBounds(getCellBounds(i, perLine));
			}
		}
	}
}
