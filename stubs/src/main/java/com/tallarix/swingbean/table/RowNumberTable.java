// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean.table;

import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Row header for another table, to be set as its scroll pane's row header view. It has one row
 * per (view) row of the main table, at the same height, shares its row selection and shows the
 * row number; subclasses change the text through getValueAt and the width through getHeaderWidth.
 */
public class RowNumberTable extends JTable implements TableModelListener, PropertyChangeListener
{
	private static final long serialVersionUID = 1L;

	private final JTable main;

	public RowNumberTable(JTable main)
	{
		this.main = main;
		setModel(new AbstractTableModel()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public int getRowCount()
			{
				return RowNumberTable.this.main.getRowCount();
			}

			@Override
			public int getColumnCount()
			{
				return 1;
			}

			@Override
			public Object getValueAt(int rowIndex, int columnIndex)
			{
				return Integer.valueOf(rowIndex + 1);
			}
		});
		setFocusable(false);
		setAutoCreateColumnsFromModel(false);
		setSelectionModel(main.getSelectionModel());
		setRowHeight(main.getRowHeight());
		setShowGrid(false);
		setIntercellSpacing(new Dimension(0, 0));
		DefaultTableCellRenderer renderer = new DefaultTableCellRenderer()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
					int column)
			{
				super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
				if (!isSelected)
				{
					setBackground(UIManager.getColor("TableHeader.background"));
					setForeground(UIManager.getColor("TableHeader.foreground"));
				}
				return this;
			}
		};
		renderer.setHorizontalAlignment(SwingConstants.CENTER);
		getColumnModel().getColumn(0).setCellRenderer(renderer);
		main.getModel().addTableModelListener(this);
		main.addPropertyChangeListener(this);
		if (main.getRowSorter() != null)
		{
			main.getRowSorter().addRowSorterListener(e -> refresh());
		}
	}

	/** Width of the row header. */
	public int getHeaderWidth()
	{
		return 50;
	}

	@Override
	public Dimension getPreferredScrollableViewportSize()
	{
		return new Dimension(getHeaderWidth(), super.getPreferredScrollableViewportSize().height);
	}

	@Override
	public Dimension getPreferredSize()
	{
		return new Dimension(getHeaderWidth(), super.getPreferredSize().height);
	}

	@Override
	public void doLayout()
	{
		getColumnModel().getColumn(0).setWidth(getHeaderWidth());
		getColumnModel().getColumn(0).setPreferredWidth(getHeaderWidth());
		super.doLayout();
	}

	@Override
	public boolean isCellEditable(int row, int column)
	{
		return false;
	}

	private void refresh()
	{
		((AbstractTableModel) getModel()).fireTableDataChanged();
		revalidate();
		repaint();
	}

	@Override
	public void tableChanged(TableModelEvent e)
	{
		if (main == null || e.getSource() == getModel())
		{
			super.tableChanged(e);
			return;
		}
		refresh();
	}

	@Override
	public void propertyChange(PropertyChangeEvent e)
	{
		String name = e.getPropertyName();
		if ("selectionModel".equals(name))
		{
			setSelectionModel(main.getSelectionModel());
		}
		else if ("rowHeight".equals(name))
		{
			setRowHeight(main.getRowHeight());
		}
		else if ("model".equals(name))
		{
			if (e.getOldValue() instanceof TableModel)
			{
				((TableModel) e.getOldValue()).removeTableModelListener(this);
			}
			if (e.getNewValue() instanceof TableModel)
			{
				((TableModel) e.getNewValue()).addTableModelListener(this);
			}
			refresh();
		}
		else if ("rowSorter".equals(name))
		{
			if (main.getRowSorter() != null)
			{
				main.getRowSorter().addRowSorterListener(ev -> refresh());
			}
			refresh();
		}
	}
}
