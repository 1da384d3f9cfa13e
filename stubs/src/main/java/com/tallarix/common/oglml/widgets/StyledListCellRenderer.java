// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml.widgets;

import com.tallarix.common.oglml.format.ControlFormatter;
import com.tallarix.common.oglml.format.IControlFormatter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * A list renderer for values that carry format info: the text is shown without it and the cell is
 * styled with it (commands prefixed t: / f: follow the selection). A fixed row height and grid
 * lines between rows can be set.
 */
public class StyledListCellRenderer extends DefaultListCellRenderer
{
	private static final long serialVersionUID = 1L;

	private final IControlFormatter formatter;
	private Integer rowHeight;
	private boolean showGrid = false;

	public StyledListCellRenderer()
	{
		this(null);
	}

	public StyledListCellRenderer(IControlFormatter formatter)
	{
		this.formatter = formatter != null ? formatter : ControlFormatter.getDefault();
	}

	public void setRowHeight(Integer rowHeight)
	{
		this.rowHeight = rowHeight;
	}

	public Integer getRowHeight()
	{
		return rowHeight;
	}

	public void setShowGrid(boolean showGrid)
	{
		this.showGrid = showGrid;
	}

	public boolean isShowGrid()
	{
		return showGrid;
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		String full = value != null ? value.toString() : "";
		super.getListCellRendererComponent(list, formatter.removeFormatInfo(full), index, isSelected, cellHasFocus);
		setIcon(null);
		if (formatter.containsFormatting(full))
		{
			formatter.formatControl(full, this, isSelected);
		}
		if (showGrid)
		{
			Color grid = UIManager.getColor("Table.gridColor");
			Border line = BorderFactory.createMatteBorder(0, 0, 1, 0, grid != null ? grid : Color.LIGHT_GRAY);
			Border current = getBorder();
			setBorder(current != null ? BorderFactory.createCompoundBorder(line, current) : line);
		}
		return this;
	}

	@Override
	public Dimension getPreferredSize()
	{
		Dimension d = super.getPreferredSize();
		if (rowHeight != null && rowHeight > 0)
		{
			d = new Dimension(d.width, rowHeight);
		}
		return d;
	}
}
