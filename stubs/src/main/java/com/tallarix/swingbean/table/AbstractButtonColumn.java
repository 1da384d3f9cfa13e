// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean.table;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Shows a button in every cell of one table column; a click calls buttonPressed. The constructor
 * installs itself as that column's renderer and editor (and as the table's default for cells
 * of this class), so the model must report the column editable.
 */
public abstract class AbstractButtonColumn extends AbstractCellEditor implements TableCellRenderer, TableCellEditor, ActionListener
{
	private static final long serialVersionUID = 1L;

	private final JTable table;
	private final JButton renderButton;
	private final JButton editButton;
	private int editingRow = -1, editingColumn = -1;

	/**
	 * @param column the column's view index
	 */
	public AbstractButtonColumn(JTable table, int column, String text, Icon icon)
	{
		this.table = table;
		renderButton = new JButton(text, icon);
		editButton = new JButton(text, icon);
		editButton.setFocusPainted(false);
		editButton.addActionListener(this);
		TableColumn tc = table.getColumnModel().getColumn(column);
		tc.setCellRenderer(this);
		tc.setCellEditor(this);
		table.setDefaultRenderer(getClass(), this);
		table.setDefaultEditor(getClass(), this);
	}

	/**
	 * Called after the button in the given cell was clicked.
	 *
	 * @param row the model row
	 * @param col the model column
	 */
	public abstract void buttonPressed(JTable table, int row, int col);

	/** Preferred size of the buttons, to size the column and rows with. */
	public Dimension getPreferredSize()
	{
		return renderButton.getPreferredSize();
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		renderButton.setEnabled(table.isEnabled());
		return renderButton;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		editingRow = row;
		editingColumn = column;
		editButton.setEnabled(table.isEnabled());
		return editButton;
	}

	@Override
	public Object getCellEditorValue()
	{
		return null;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		final int row = editingRow < 0 ? -1 : table.convertRowIndexToModel(editingRow);
		final int col = editingColumn < 0 ? -1 : table.convertColumnIndexToModel(editingColumn);
		// Editing ends first, so the model is free to change in buttonPressed.
		fireEditingStopped();
		if (row >= 0)
		{
			buttonPressed(table, row, col);
		}
	}
}
