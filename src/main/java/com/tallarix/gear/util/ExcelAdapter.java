package com.tallarix.gear.util;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

/**
 * Copies the selected cells of a table to the clipboard as tab-separated rows (Ctrl-C), and
 * pastes such text into the table starting at the first selected cell (Ctrl-V). Cells that cannot
 * be edited, or lie outside the table, are skipped.
 */
public class ExcelAdapter implements ActionListener
{
	private static final String COPY = "Copy";
	private static final String PASTE = "Paste";

	private final JTable table;

	public ExcelAdapter(JTable table)
	{
		this.table = table;
		int menuMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		table.registerKeyboardAction(this, COPY, KeyStroke.getKeyStroke(KeyEvent.VK_C, menuMask, false), JComponent.WHEN_FOCUSED);
		table.registerKeyboardAction(this, PASTE, KeyStroke.getKeyStroke(KeyEvent.VK_V, menuMask, false), JComponent.WHEN_FOCUSED);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (COPY.equals(e.getActionCommand()))
			copy();
		else if (PASTE.equals(e.getActionCommand()))
			paste();
	}

	private void copy()
	{
		int[] rows = table.getSelectedRows();
		int[] cols = table.getSelectedColumns();
		if ((rows.length == 0) || (cols.length == 0))
			return;
		StringBuilder sb = new StringBuilder();
		for (int row : rows)
		{
			for (int c = 0; c < cols.length; c++)
			{
				Object value = table.getValueAt(row, cols[c]);
				if (value != null)
					sb.append(value);
				if (c < cols.length - 1)
					sb.append('\t');
			}
			sb.append('\n');
		}
		StringSelection selection = new StringSelection(sb.toString());
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		clipboard.setContents(selection, selection);
	}

	private void paste()
	{
		int[] rows = table.getSelectedRows();
		int[] cols = table.getSelectedColumns();
		if ((rows.length == 0) || (cols.length == 0))
			return;
		String text;
		try
		{
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			text = (String) clipboard.getData(DataFlavor.stringFlavor);
		}
		catch (Exception ex)
		{
			return;
		}
		if (text == null)
			return;
		if (table.isEditing())
			table.getCellEditor().cancelCellEditing();
		String[] lines = text.split("\r?\n");
		for (int i = 0; i < lines.length; i++)
		{
			int row = rows[0] + i;
			if (row >= table.getRowCount())
				break;
			String[] cells = lines[i].split("\t", -1);
			for (int j = 0; j < cells.length; j++)
			{
				int col = cols[0] + j;
				if (col >= table.getColumnCount())
					break;
				if (table.isCellEditable(row, col))
					table.setValueAt(cells[j], row, col);
			}
		}
	}
}
