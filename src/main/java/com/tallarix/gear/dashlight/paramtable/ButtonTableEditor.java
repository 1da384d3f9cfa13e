package com.tallarix.gear.dashlight.paramtable;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.Param;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * A button shown in a table cell of an int choice param. Clicking it commits the choice a
 * ParamEditorButton would send: the second of exactly two choices, else the first.
 */
public class ButtonTableEditor extends JButton implements TableCellRenderer, TableCellEditor, IUpdateEditorOrRender, ActionListener
{
	private static final long serialVersionUID = 1L;

	private Param<?> param;
	private Object sendValue = null;
	private transient ChangeEvent changeEvent = null;

	public ButtonTableEditor(String text, Icon icon, IStyledElementContext context)
	{
		super(context.getControlFormatter().removeFormatInfo(text), icon);
		context.getControlFormatter().formatControl(text, this);
		addActionListener(this);
	}

	@Override
	public void update(Param<?> p, int index)
	{
		this.param = p;
	}

	/**
	 * The value a click sends for the bound param, or null if it has no int choices.
	 */
	private Object getSendValue()
	{
		if (param == null)
			return null;
		Constraint c = param.getConstraint();
		if (!(c instanceof ConstraintIntChoice) || ((ConstraintIntChoice) c).getChoices().length == 0)
			return null;
		ConstraintIntChoice choices = (ConstraintIntChoice) c;
		if (choices.getChoiceCount() == 2)
			return choices.getChoices()[1].getValue();
		return choices.getChoices()[0].getValue();
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		return this;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		sendValue = null;
		return this;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		sendValue = getSendValue();
		if (sendValue != null)
			stopCellEditing();
		else
			cancelCellEditing();
	}

	@Override
	public Object getCellEditorValue()
	{
		return sendValue;
	}

	@Override
	public boolean isCellEditable(EventObject anEvent)
	{
		return true;
	}

	@Override
	public boolean shouldSelectCell(EventObject anEvent)
	{
		return true;
	}

	@Override
	public boolean stopCellEditing()
	{
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == CellEditorListener.class)
				((CellEditorListener) listeners[i + 1]).editingStopped(getChangeEvent());
		}
		return true;
	}

	@Override
	public void cancelCellEditing()
	{
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == CellEditorListener.class)
				((CellEditorListener) listeners[i + 1]).editingCanceled(getChangeEvent());
		}
	}

	private ChangeEvent getChangeEvent()
	{
		if (changeEvent == null)
			changeEvent = new ChangeEvent(this);
		return changeEvent;
	}

	@Override
	public void addCellEditorListener(CellEditorListener l)
	{
		listenerList.add(CellEditorListener.class, l);
	}

	@Override
	public void removeCellEditorListener(CellEditorListener l)
	{
		listenerList.remove(CellEditorListener.class, l);
	}
}
