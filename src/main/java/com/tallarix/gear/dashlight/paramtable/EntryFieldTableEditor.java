package com.tallarix.gear.dashlight.paramtable;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.uitools.EntryField;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;

/**
 * Uses an EntryField as a table cell renderer or editor. The cell value is taken from the bound
 * param (see update) or else from the table, and given to the field before its control is
 * returned. While editing, a user change of a text field is written through to the table at once;
 * any other control ends the edit, which commits the value.
 */
public class EntryFieldTableEditor<T> extends AbstractCellEditor implements TableCellEditor, TableCellRenderer, IUpdateEditorOrRender
{
	private static final long serialVersionUID = 1L;

	private final JTable table;
	private final IStyledElementContext context;
	private final EntryField<T> field;
	private Param<?> param;
	private int index = -1;
	private boolean editing = false;
	private int editingRow = -1;
	private int editingColumn = -1;

	public EntryFieldTableEditor(JTable table, IStyledElementContext context, EntryField<T> field)
	{
		this.table = table;
		this.context = context;
		this.field = field;
		field.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				userChange();
			}
		});
	}

	private void userChange()
	{
		if (!editing)
			return;
		if (field.getEditingControl() instanceof JTextComponent)
		{
			if ((editingRow >= 0) && (editingColumn >= 0) && (editingRow < table.getRowCount()) && (editingColumn < table.getColumnCount()))
				table.setValueAt(field.getValue(), editingRow, editingColumn);
		}
		else
			stopCellEditing();
	}

	@Override
	public void update(Param<?> p, int index)
	{
		this.param = p;
		this.index = index;
	}

	/**
	 * The value to show: the bound param's element, else the cell value's real form, else the
	 * value the table passed.
	 */
	private Object cellValue(JTable table, Object value, int row, int column)
	{
		if ((param != null) && (index >= 0) && (index < param.getElementCount()))
			return param.getValue(index);
		if (table.getModel() instanceof AbstractParamTableModel)
		{
			int modelRow = table.convertRowIndexToModel(row);
			int modelCol = table.convertColumnIndexToModel(column);
			if ((modelRow >= 0) && (modelCol >= 0))
				return ((AbstractParamTableModel) table.getModel()).getRealValueAt(modelRow, modelCol);
		}
		return value;
	}

	/**
	 * Converts the value to the kind the field holds (judged by its current value) and shows it.
	 */
	@SuppressWarnings("unchecked")
	private void showValue(Object value)
	{
		if (value == null)
		{
			// EntryField.setValue drops null, so a text field is cleared with "" instead. A number
			// field has no empty value and is left as it is.
			if (field.getValue() instanceof String)
				field.setValue((T) "");
			return;
		}
		Object current = field.getValue();
		Object converted = value;
		if (current != null && !current.getClass().isInstance(value))
		{
			if (current instanceof String)
				converted = value.toString();
			else if (value instanceof Number)
			{
				Number n = (Number) value;
				if (current instanceof Double)
					converted = Double.valueOf(n.doubleValue());
				else if (current instanceof Integer)
					converted = Integer.valueOf(n.intValue());
				else if (current instanceof Float)
					converted = Float.valueOf(n.floatValue());
				else if (current instanceof Long)
					converted = Long.valueOf(n.longValue());
				else if (current instanceof Short)
					converted = Short.valueOf(n.shortValue());
			}
		}
		try
		{
			field.setValue((T) converted);
		}
		catch (ClassCastException ex)
		{
			// A value the field cannot hold leaves the field as it is.
		}
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		showValue(cellValue(table, value, row, column));
		JComponent control = field.getControl();
		control.putClientProperty("tableRow", row);
		return control;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		editing = false;
		showValue(cellValue(table, value, row, column));
		field.setEditable(true);
		editingRow = row;
		editingColumn = column;
		editing = true;
		return field.getControl();
	}

	@Override
	public Object getCellEditorValue()
	{
		return field.getValue();
	}

	@Override
	public boolean stopCellEditing()
	{
		field.commitEdit();
		editing = false;
		return super.stopCellEditing();
	}

	@Override
	public void cancelCellEditing()
	{
		editing = false;
		super.cancelCellEditing();
	}
}
