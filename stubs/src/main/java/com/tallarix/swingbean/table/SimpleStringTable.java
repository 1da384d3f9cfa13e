// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean.table;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

import com.tallarix.swingbean.dialog.IStateValidator;

/**
 * Editable table of strings with insert, delete and move-up/down actions. The actions are buttons
 * beside the table when this panel is shown, and always a right-click menu and keys on the table
 * itself (Insert, Delete, Alt+Up, Alt+Down), since callers often show only getTable(). A column
 * may be limited to a list of choices. User edits mark the table dirty.
 */
public class SimpleStringTable extends JPanel implements IStateValidator
{
	private static final long serialVersionUID = 1L;

	private final StringModel model = new StringModel();
	private final JTable table;
	private boolean hasDelete = true;
	private boolean dirty = false;
	private final Action insertAction, deleteAction, upAction, downAction;

	public SimpleStringTable()
	{
		super(new BorderLayout());
		table = new JTable(model)
		{
			private static final long serialVersionUID = 1L;

			@Override
			public TableCellEditor getCellEditor(int row, int column)
			{
				String[] choices = model.getChoices(convertColumnIndexToModel(column));
				if (choices != null)
				{
					return new DefaultCellEditor(new JComboBox<String>(choices));
				}
				return super.getCellEditor(row, column);
			}
		};
		table.setFillsViewportHeight(true);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		table.setSurrendersFocusOnKeystroke(true);

		insertAction = new AbstractAction("Insert Row")
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e)
			{
				insertRow();
			}
		};
		deleteAction = new AbstractAction("Delete Row")
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e)
			{
				deleteRows();
			}
		};
		upAction = new AbstractAction("Move Up")
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e)
			{
				moveRow(-1);
			}
		};
		downAction = new AbstractAction("Move Down")
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e)
			{
				moveRow(1);
			}
		};

		bind(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0), "ssInsert", insertAction);
		bind(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "ssDelete", deleteAction);
		bind(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK), "ssUp", upAction);
		bind(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK), "ssDown", downAction);
		table.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				popup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				popup(e);
			}
		});
		table.getSelectionModel().addListSelectionListener(e -> updateActions());
		model.addTableModelListener(e -> updateActions());

		JPanel buttons = new JPanel(new GridLayout(0, 1, 2, 2));
		for (Action a : new Action[] { insertAction, deleteAction, upAction, downAction })
		{
			JButton b = new JButton(a);
			b.setFocusable(false);
			buttons.add(b);
		}
		JPanel east = new JPanel(new BorderLayout());
		east.add(buttons, BorderLayout.NORTH);
		add(new JScrollPane(table), BorderLayout.CENTER);
		add(east, BorderLayout.EAST);
		// Action states are first worked out on the first change, not here: subclasses' rules may
		// read fields that are not set yet.
	}

	private void bind(KeyStroke ks, String name, final Action action)
	{
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, name);
		table.getActionMap().put(name, new AbstractAction()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e)
			{
				updateActions();
				if (!table.isEditing() && action.isEnabled())
				{
					action.actionPerformed(e);
				}
			}
		});
	}

	private void popup(MouseEvent e)
	{
		if (!e.isPopupTrigger() || !table.isEnabled())
		{
			return;
		}
		int row = table.rowAtPoint(e.getPoint());
		if (row >= 0 && !table.isRowSelected(row))
		{
			table.setRowSelectionInterval(row, row);
		}
		updateActions();
		JPopupMenu menu = new JPopupMenu();
		menu.add(insertAction);
		menu.add(deleteAction);
		menu.addSeparator();
		menu.add(upAction);
		menu.add(downAction);
		menu.show(table, e.getX(), e.getY());
	}

	private void updateActions()
	{
		boolean enabled = table.isEnabled();
		int[] rows = table.getSelectedRows();
		insertAction.setEnabled(enabled && model.getColumnCount() > 0 && isInsertAllowed());
		deleteAction.setEnabled(enabled && rows.length > 0 && isHasDelete());
		upAction.setEnabled(enabled && rows.length == 1 && rows[0] > 0);
		downAction.setEnabled(enabled && rows.length == 1 && rows[0] < model.getRowCount() - 1);
	}

	public JTable getTable()
	{
		return table;
	}

	/** Whether a row may be inserted now. */
	public boolean isInsertAllowed()
	{
		return true;
	}

	/** Whether rows may be deleted now. */
	public boolean isHasDelete()
	{
		return hasDelete;
	}

	public void setHasDelete(boolean hasDelete)
	{
		this.hasDelete = hasDelete;
		updateActions();
	}

	private void stopEditing()
	{
		if (table.isEditing())
		{
			table.getCellEditor().stopCellEditing();
		}
	}

	private void insertRow()
	{
		stopEditing();
		int at = table.getSelectedRow() < 0 ? model.getRowCount() : table.getSelectedRow() + 1;
		model.insertRow(at);
		markDirty();
		table.setRowSelectionInterval(at, at);
		table.scrollRectToVisible(table.getCellRect(at, 0, true));
		table.editCellAt(at, 0);
	}

	private void deleteRows()
	{
		stopEditing();
		int[] rows = table.getSelectedRows();
		for (int i = rows.length - 1; i >= 0; i--)
		{
			model.removeRow(rows[i]);
		}
		markDirty();
		if (model.getRowCount() > 0 && rows.length > 0)
		{
			int sel = Math.min(rows[0], model.getRowCount() - 1);
			table.setRowSelectionInterval(sel, sel);
		}
	}

	private void moveRow(int delta)
	{
		stopEditing();
		int row = table.getSelectedRow();
		int to = row + delta;
		if (row < 0 || to < 0 || to >= model.getRowCount())
		{
			return;
		}
		model.swap(row, to);
		markDirty();
		table.setRowSelectionInterval(to, to);
	}

	/**
	 * One column of values. A null array gives a single empty row to type into.
	 */
	public void setValues(String column, Object[] values)
	{
		Object[][] rows;
		if (values == null)
		{
			rows = new Object[][] { {} };
		}
		else
		{
			rows = new Object[values.length][];
			for (int i = 0; i < values.length; i++)
			{
				rows[i] = new Object[] { values[i] };
			}
		}
		setValues(new String[] { column }, null, rows);
	}

	public void setValues(String[] columns, Object[][] rows)
	{
		setValues(columns, null, rows);
	}

	/**
	 * @param choices per column the values it may take, or null (or a null entry) for free text
	 * @param rows the cells; missing and null cells are empty, other objects are shown as text
	 */
	public void setValues(String[] columns, String[][] choices, Object[][] rows)
	{
		stopEditing();
		model.set(columns, choices, rows);
	}

	/**
	 * @return every row's cells (empty cells as ""), with a cell edit in progress committed; null
	 *         before any setValues
	 */
	public String[][] getValues()
	{
		stopEditing();
		return model.columns == null ? null : model.rows.stream().map(String[]::clone).toArray(String[][]::new);
	}

	/**
	 * @return the first column of every row (empty cells as ""); null before any setValues
	 */
	public String[] getSimpleValues()
	{
		stopEditing();
		if (model.columns == null)
		{
			return null;
		}
		String[] out = new String[model.rows.size()];
		for (int i = 0; i < out.length; i++)
		{
			String[] r = model.rows.get(i);
			out[i] = r.length > 0 ? r[0] : "";
		}
		return out;
	}

	@Override
	public boolean isDirty()
	{
		return dirty;
	}

	@Override
	public void markDirty()
	{
		boolean old = dirty;
		dirty = true;
		firePropertyChange("dirty", old, true);
	}

	@Override
	public void markClean()
	{
		boolean old = dirty;
		dirty = false;
		firePropertyChange("dirty", old, false);
	}

	@Override
	public String getStateMessage()
	{
		return null;
	}

	private class StringModel extends AbstractTableModel
	{
		private static final long serialVersionUID = 1L;

		String[] columns;
		String[][] choices;
		final List<String[]> rows = new ArrayList<String[]>();

		void set(String[] newColumns, String[][] newChoices, Object[][] newRows)
		{
			boolean structure = columns == null || newColumns == null || !Arrays.equals(columns, newColumns);
			columns = newColumns == null ? new String[0] : newColumns.clone();
			choices = newChoices;
			rows.clear();
			if (newRows != null)
			{
				for (Object[] r : newRows)
				{
					String[] row = new String[columns.length];
					for (int c = 0; c < row.length; c++)
					{
						Object v = r != null && c < r.length ? r[c] : null;
						row[c] = v == null ? "" : String.valueOf(v);
					}
					rows.add(row);
				}
			}
			if (structure)
			{
				fireTableStructureChanged();
			}
			else
			{
				fireTableDataChanged();
			}
		}

		String[] getChoices(int column)
		{
			return choices != null && column >= 0 && column < choices.length ? choices[column] : null;
		}

		void insertRow(int at)
		{
			String[] row = new String[columns.length];
			for (int c = 0; c < row.length; c++)
			{
				String[] ch = getChoices(c);
				row[c] = ch != null && ch.length > 0 ? ch[0] : "";
			}
			rows.add(at, row);
			fireTableRowsInserted(at, at);
		}

		void removeRow(int row)
		{
			rows.remove(row);
			fireTableRowsDeleted(row, row);
		}

		void swap(int a, int b)
		{
			String[] t = rows.get(a);
			rows.set(a, rows.get(b));
			rows.set(b, t);
			fireTableRowsUpdated(Math.min(a, b), Math.max(a, b));
		}

		@Override
		public int getRowCount()
		{
			return rows.size();
		}

		@Override
		public int getColumnCount()
		{
			return columns == null ? 0 : columns.length;
		}

		@Override
		public String getColumnName(int column)
		{
			return columns[column];
		}

		@Override
		public Class<?> getColumnClass(int columnIndex)
		{
			return String.class;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			return table.isEnabled();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			return rows.get(rowIndex)[columnIndex];
		}

		@Override
		public void setValueAt(Object value, int rowIndex, int columnIndex)
		{
			String v = value == null ? "" : String.valueOf(value);
			String[] row = rows.get(rowIndex);
			if (!v.equals(row[columnIndex]))
			{
				row[columnIndex] = v;
				markDirty();
				fireTableCellUpdated(rowIndex, columnIndex);
			}
		}
	}
}
