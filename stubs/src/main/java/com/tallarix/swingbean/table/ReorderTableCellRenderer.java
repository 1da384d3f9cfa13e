// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Renderer of a drag-handle column: a grip of short lines, no text.
 */
public class ReorderTableCellRenderer extends DefaultTableCellRenderer
{
	private static final long serialVersionUID = 1L;

	public static TableCellRenderer createRenderer()
	{
		return new ReorderTableCellRenderer();
	}

	protected ReorderTableCellRenderer()
	{
		setHorizontalAlignment(SwingConstants.CENTER);
		setIcon(new Icon()
		{
			@Override
			public void paintIcon(Component c, Graphics g, int x, int y)
			{
				Color fg = c.getForeground();
				g.setColor(fg == null ? Color.GRAY : fg);
				for (int i = 0; i < 3; i++)
				{
					g.drawLine(x, y + i * 3, x + getIconWidth() - 1, y + i * 3);
				}
			}

			@Override
			public int getIconWidth()
			{
				return 10;
			}

			@Override
			public int getIconHeight()
			{
				return 7;
			}
		});
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
		setText("");
		return this;
	}
}
