package com.tallarix.gear.dashlight.paramtable;

import com.tallarix.gear.param.Param;

import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Table model whose cells are backed by parameters. When the view is configured with
 * w.reorder="true" (and has no array row selection param) column 0 is a drag handle that holds
 * no param, and subclasses shift their columns by one.
 */
public abstract class AbstractParamTableModel extends AbstractTableModel
{
	private static final long serialVersionUID = 1L;

	/** Width of the row header column when the model gives none. */
	public static final int DEFAULT_HEADER_WIDTH = 50;

	public AbstractParamTableModel()
	{
	}

	/**
	 * The view's config property (with overrides and ID fixing applied).
	 */
	public abstract String getConfigProperty(String configID);

	/**
	 * The param that follows the table's row selection, or null.
	 */
	public abstract Param<?> getRowSelectionParam();

	/**
	 * The param shown in the given model cell, or null.
	 */
	public abstract Param<?> getColumnParam(int row, int col);

	/**
	 * The element of getColumnParam(row, col) that the cell shows.
	 */
	public abstract int getParamIndexForCell(int row, int col);

	/**
	 * The cell's value as the param holds it (getValueAt gives the display form).
	 */
	public abstract Object getRealValueAt(int row, int col);

	/**
	 * True while the model is handling changes of its own making.
	 */
	public abstract boolean isBusy();

	/**
	 * Swaps two model rows (drag-handle reordering).
	 */
	public abstract void swapRows(int row1, int row2);

	/**
	 * Stable IDs of the given model columns (used to save the column layout).
	 */
	public abstract String[] getColumnIDs(int[] columns);

	/**
	 * Model column indices of the given column IDs.
	 */
	public abstract int[] getColumnIndices(String[] columnIDs);

	/**
	 * True if model column 0 is a drag handle for reordering rows.
	 */
	public boolean hasDragHandle()
	{
		if (!"true".equals(getConfigProperty(AbstractParamViewTable.PROP_REORDER)))
			return false;
		Param<?> selectionParam = getRowSelectionParam();
		return (selectionParam == null) || !selectionParam.isArrayParameter();
	}

	/**
	 * False if the cell shows a value of the model's own instead of its param.
	 */
	public boolean isParamUsedToRender(int row, int col)
	{
		return true;
	}

	/**
	 * The widget hint for a cell; by default the param's own.
	 */
	public int getWidgetHintFor(int row, int col, Param<?> p)
	{
		if (p == null)
			return Param.WIDGET_DEFAULT;
		Integer hint = p.getWidgetHint();
		return (hint == null) ? Param.WIDGET_DEFAULT : hint.intValue();
	}

	/**
	 * Style text for a model cell, or null for none.
	 */
	public String getModelCellStyle(JTable table, int row, int col)
	{
		return null;
	}

	/**
	 * Style text for a view cell of the given table: converts to model indices and asks
	 * getModelCellStyle.
	 */
	public String getFixedViewCellStyle(JTable table, int row, int col)
	{
		int modelRow = table.convertRowIndexToModel(row);
		int modelCol = table.convertColumnIndexToModel(col);
		if ((modelRow < 0) || (modelCol < 0))
			return null;
		return getModelCellStyle(table, modelRow, modelCol);
	}

	/**
	 * Height of one model row, or null for the table's.
	 */
	public Integer getRowHeight(int row)
	{
		return null;
	}

	/**
	 * Height of all rows, or null for the table's.
	 */
	public Integer getRowHeight()
	{
		return null;
	}

	public int getHeaderWidth()
	{
		return DEFAULT_HEADER_WIDTH;
	}

	public boolean isRowHeaderVisible()
	{
		return false;
	}

	public String getRowHeader(int row)
	{
		return null;
	}

	/**
	 * Sort comparator for a model column, or null for the default.
	 */
	public Comparator<?> getColumnComparator(int columnIndex)
	{
		return null;
	}
}
