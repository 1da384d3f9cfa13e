/*
 * Builds, on the Swing thread, a JTable whose model is OGScriptTableModel over a Rhino scope. The
 * scope defines the row count, column count and cell values, plus a selectionChanged callback that
 * records the model and view row it is given. The table is sorted descending, and view row 0 is
 * selected.
 */
package com.tallarix.gear.util;

import static org.junit.Assert.assertEquals;

import java.util.List;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/** A table whose model is an ogscript object, as a panel's script table builds it. */
public class OGScriptTableModelTest
{
	@Test
	public void selectionInASortedTableGivesTheScriptModelAndViewRows() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			// Context.enter() and exit() must pair on the same thread, hence both run inside the
			// invokeAndWait task.
			Context cx = Context.enter();
			try
			{
				ScriptableObject script = cx.initStandardObjects();
				cx.evaluateString(script, "function getRowCount() { return 3; } function getColumnCount() { return 1; }"
						+ "function getValueAt(row, col) { return row; } function selectionChanged(rows, cols, viewRows) { seen = rows[0] + ',' + viewRows[0]; }", "t", 1, null);
				JTable table = new JTable();
				table.setModel(new OGScriptTableModel(table, script));
				table.setAutoCreateRowSorter(true);
				table.getRowSorter().setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
				table.setRowSelectionInterval(0, 0);
				// Rows hold 0, 1, 2; sorted descending, view row 0 shows 2, which is model row 2,
				// so "2,0".
				assertEquals("2,0", String.valueOf(script.get("seen", script)));
			}
			finally
			{
				Context.exit();
			}
		});
	}
}
