// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml.selection;

import com.tallarix.common.oglml.IMustBeClosed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SwingUtilities;

/**
 * Saves and restores the selection state of component trees and tables.
 * <p>
 * Walking a tree: a component that persists its selection and has an id saves its own state
 * (and its children's) under that id; other containers are walked into. Every closeable component
 * met is added to the collection to close. A named tabbed pane keeps its selected tab.
 */
public class SelectionInfoFactory
{
	private static final SelectionInfoFactory DEFAULT = new SelectionInfoFactory();

	private static final String KEY_TAB = "tab:";
	private static final String KEY_ROWS = "SelectedModelRows";
	private static final String KEY_LEAD = "LeadModelRow";
	private static final String KEY_SORT = "SortKeys";
	private static final String KEY_VISIBLE = "VisibleRect";
	private static final String KEY_TABLE = "TableInfo";

	public static SelectionInfoFactory getDefault()
	{
		return DEFAULT;
	}

	public void persistChildInfos(Component[] comps, ISelectionInfo info, Collection<IMustBeClosed> collectionToClose)
	{
		if (comps == null)
		{
			return;
		}
		for (Component c : comps)
		{
			persist(c, info, collectionToClose);
		}
	}

	private void persist(Component c, ISelectionInfo info, Collection<IMustBeClosed> collectionToClose)
	{
		if (c == null)
		{
			return;
		}
		if (collectionToClose != null && c instanceof IMustBeClosed && !collectionToClose.contains(c))
		{
			collectionToClose.add((IMustBeClosed)c);
		}
		if (c instanceof ISelectionPersists)
		{
			String id = ((ISelectionPersists)c).getID();
			if (id != null)
			{
				ISelectionInfo sub = ((ISelectionPersists)c).persistSelectionInfo(collectionToClose);
				if (sub != null && info instanceof SimpleSelectionInfo)
				{
					((SimpleSelectionInfo)info).put(id, sub);
				}
				return;
			}
		}
		if (c instanceof JTabbedPane && c.getName() != null && info instanceof SimpleSelectionInfo)
		{
			((SimpleSelectionInfo)info).putValue(KEY_TAB + c.getName(), Integer.valueOf(((JTabbedPane)c).getSelectedIndex()));
		}
		if (c instanceof Container)
		{
			persistChildInfos(((Container)c).getComponents(), info, collectionToClose);
		}
	}

	/** Restores the states saved by persistChildInfos; true if any component took its state. */
	public boolean restoreChildInfos(Component[] comps, ISelectionInfo info)
	{
		if (comps == null || info == null)
		{
			return false;
		}
		boolean restored = false;
		for (Component c : comps)
		{
			restored |= restore(c, info);
		}
		return restored;
	}

	private boolean restore(Component c, ISelectionInfo info)
	{
		if (c == null)
		{
			return false;
		}
		if (c instanceof ISelectionPersists)
		{
			String id = ((ISelectionPersists)c).getID();
			if (id != null)
			{
				ISelectionInfo sub = info.get(id);
				return sub != null && ((ISelectionPersists)c).restoreSelectionInfo(sub);
			}
		}
		boolean restored = false;
		if (c instanceof JTabbedPane && c.getName() != null)
		{
			Object idx = info.getValue(KEY_TAB + c.getName());
			JTabbedPane tabs = (JTabbedPane)c;
			if (idx instanceof Integer && (Integer)idx >= 0 && (Integer)idx < tabs.getTabCount())
			{
				tabs.setSelectedIndex((Integer)idx);
				restored = true;
			}
		}
		if (c instanceof Container)
		{
			restored |= restoreChildInfos(((Container)c).getComponents(), info);
		}
		return restored;
	}

	/**
	 * Saves a table's selected rows (as model rows), sort keys and scroll position, and the
	 * table's own state when it persists one.
	 */
	public ISelectionInfo persistSelectionInfo(JTable table, Object helper)
	{
		if (table == null)
		{
			return null;
		}
		SimpleSelectionInfo info = new SimpleSelectionInfo();
		int[] rows = table.getSelectedRows();
		int[] modelRows = new int[rows.length];
		for (int i = 0; i < rows.length; i++)
		{
			modelRows[i] = toModel(table, rows[i]);
		}
		info.putValue(KEY_ROWS, modelRows);
		int lead = table.getSelectionModel().getLeadSelectionIndex();
		if (lead >= 0 && lead < table.getRowCount())
		{
			info.putValue(KEY_LEAD, Integer.valueOf(toModel(table, lead)));
		}
		RowSorter<?> sorter = table.getRowSorter();
		if (sorter != null && sorter.getSortKeys() != null)
		{
			info.putValue(KEY_SORT, new ArrayList<RowSorter.SortKey>(sorter.getSortKeys()));
		}
		info.putValue(KEY_VISIBLE, table.getVisibleRect());
		if (table instanceof ISelectionPersists)
		{
			info.put(KEY_TABLE, ((ISelectionPersists)table).persistSelectionInfo(null));
		}
		return info;
	}

	/** Restores what persistSelectionInfo(JTable, ...) saved, as far as it still fits the table. */
	public void restoreSelectionInfo(final JTable table, ISelectionInfo info)
	{
		if (table == null || info == null)
		{
			return;
		}
		ISelectionInfo tableInfo = info.get(KEY_TABLE);
		if (tableInfo != null && table instanceof ISelectionPersists)
		{
			((ISelectionPersists)table).restoreSelectionInfo(tableInfo);
		}
		Object sort = info.getValue(KEY_SORT);
		RowSorter<?> sorter = table.getRowSorter();
		if (sort instanceof List && sorter != null)
		{
			List<RowSorter.SortKey> keys = new ArrayList<RowSorter.SortKey>();
			int cols = table.getModel().getColumnCount();
			for (Object o : (List<?>)sort)
			{
				if (o instanceof RowSorter.SortKey && ((RowSorter.SortKey)o).getColumn() < cols)
				{
					keys.add((RowSorter.SortKey)o);
				}
			}
			try
			{
				sorter.setSortKeys(keys);
			}
			catch (RuntimeException ex)
			{
				// the sorter does not take these keys any more
			}
		}
		Object rows = info.getValue(KEY_ROWS);
		if (rows instanceof int[])
		{
			table.clearSelection();
			int modelCount = table.getModel().getRowCount();
			for (int modelRow : (int[])rows)
			{
				if (modelRow >= 0 && modelRow < modelCount)
				{
					int view = toView(table, modelRow);
					if (view >= 0)
					{
						table.addRowSelectionInterval(view, view);
					}
				}
			}
			Object lead = info.getValue(KEY_LEAD);
			if (lead instanceof Integer && (Integer)lead < modelCount)
			{
				int view = toView(table, (Integer)lead);
				if (view >= 0 && table.isRowSelected(view))
				{
					table.getSelectionModel().setLeadSelectionIndex(view);
				}
			}
		}
		final Object visible = info.getValue(KEY_VISIBLE);
		if (visible instanceof Rectangle)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					table.scrollRectToVisible((Rectangle)visible);
				}
			});
		}
	}

	private static int toModel(JTable table, int viewRow)
	{
		try
		{
			return table.convertRowIndexToModel(viewRow);
		}
		catch (IndexOutOfBoundsException ex)
		{
			return viewRow;
		}
	}

	private static int toView(JTable table, int modelRow)
	{
		try
		{
			return table.convertRowIndexToView(modelRow);
		}
		catch (IndexOutOfBoundsException ex)
		{
			return -1;
		}
	}
}
