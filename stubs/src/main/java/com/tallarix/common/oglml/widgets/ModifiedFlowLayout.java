// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml.widgets;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A flow layout whose preferred size follows the wrapping: the rows are counted for the width the
 * container has, so a wrapped flow gets the height it needs. The flags: align components of a row
 * on their baseline; give each component the height of its row; stretch the last component of each
 * row to the right edge.
 */
public class ModifiedFlowLayout extends FlowLayout
{
	private static final long serialVersionUID = 1L;

	private final boolean fillRowHeight;
	private final boolean stretchLast;

	public ModifiedFlowLayout()
	{
		this(LEFT, 5, 5, false, false, false);
	}

	public ModifiedFlowLayout(int align, int hgap, int vgap, boolean alignOnBaseline, boolean fillRowHeight, boolean stretchLast)
	{
		super(align, hgap, vgap);
		setAlignOnBaseline(alignOnBaseline);
		this.fillRowHeight = fillRowHeight;
		this.stretchLast = stretchLast;
	}

	@Override
	public Dimension preferredLayoutSize(Container target)
	{
		return layoutSize(target, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container target)
	{
		Dimension d = layoutSize(target, false);
		d.width -= getHgap() + 1;
		return d;
	}

	private Dimension layoutSize(Container target, boolean preferred)
	{
		synchronized (target.getTreeLock())
		{
			int targetWidth = target.getSize().width;
			Container c = target;
			while (c.getSize().width == 0 && c.getParent() != null)
			{
				c = c.getParent();
			}
			targetWidth = c.getSize().width;
			if (targetWidth == 0)
			{
				targetWidth = Integer.MAX_VALUE;
			}
			int hgap = getHgap();
			int vgap = getVgap();
			Insets insets = target.getInsets();
			int maxWidth = targetWidth - (insets.left + insets.right + hgap * 2);
			Dimension dim = new Dimension(0, 0);
			int rowWidth = 0;
			int rowHeight = 0;
			for (Component m : target.getComponents())
			{
				if (!m.isVisible())
				{
					continue;
				}
				Dimension d = preferred ? m.getPreferredSize() : m.getMinimumSize();
				if (rowWidth + d.width > maxWidth && rowWidth > 0)
				{
					addRow(dim, rowWidth, rowHeight);
					rowWidth = 0;
					rowHeight = 0;
				}
				if (rowWidth != 0)
				{
					rowWidth += hgap;
				}
				rowWidth += d.width;
				rowHeight = Math.max(rowHeight, d.height);
			}
			addRow(dim, rowWidth, rowHeight);
			dim.width += insets.left + insets.right + hgap * 2;
			dim.height += insets.top + insets.bottom + vgap * 2;
			// inside a scroll pane the width must not force a horizontal bar
			Container scroll = SwingUtilities.getAncestorOfClass(JScrollPane.class, target);
			if (scroll != null && target.isValid())
			{
				dim.width -= hgap + 1;
			}
			return dim;
		}
	}

	private void addRow(Dimension dim, int rowWidth, int rowHeight)
	{
		dim.width = Math.max(dim.width, rowWidth);
		if (dim.height > 0)
		{
			dim.height += getVgap();
		}
		dim.height += rowHeight;
	}

	@Override
	public void layoutContainer(Container target)
	{
		super.layoutContainer(target);
		if (!fillRowHeight && !stretchLast)
		{
			return;
		}
		synchronized (target.getTreeLock())
		{
			Insets insets = target.getInsets();
			int right = target.getWidth() - insets.right - getHgap();
			Component[] comps = target.getComponents();
			int i = 0;
			while (i < comps.length)
			{
				// a row: components sharing the first one's top edge band
				int j = i;
				int rowTop = Integer.MAX_VALUE;
				int rowBottom = 0;
				while (j < comps.length && (j == i || !comps[j].isVisible() || comps[j].getX() > comps[j - 1].getX()))
				{
					if (comps[j].isVisible())
					{
						rowTop = Math.min(rowTop, comps[j].getY());
						rowBottom = Math.max(rowBottom, comps[j].getY() + comps[j].getHeight());
					}
					j++;
				}
				Component last = null;
				for (int k = i; k < j; k++)
				{
					if (!comps[k].isVisible())
					{
						continue;
					}
					if (fillRowHeight)
					{
						comps[k].setBounds(comps[k].getX(), rowTop, comps[k].getWidth(), rowBottom - rowTop);
					}
					last = comps[k];
				}
				if (stretchLast && last != null && last.getX() + last.getWidth() < right)
				{
					last.setSize(right - last.getX(), last.getHeight());
				}
				i = j;
			}
		}
	}
}
