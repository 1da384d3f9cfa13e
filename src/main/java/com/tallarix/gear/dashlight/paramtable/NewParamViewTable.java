/*
 * A Swing table view whose columns are parameters named by the view's choice constraint, and whose
 * rows are element indices shared across those parameters. The constructor takes the constraint
 * from the override or from the param and accepts only the three choice kinds; createTableModel
 * then builds ParamTableModel. That model resolves the column params and the optional row access,
 * style, header and height params, and registers itself as a listener on most of them. Change
 * callbacks from any thread are moved onto the event dispatch thread, where row-count changes,
 * full refreshes or per-cell updates are fired. close() marks the model closed and detaches the
 * listeners it added.
 */
package com.tallarix.gear.dashlight.paramtable;

import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.NamedChoice;
import com.tallarix.gear.dashlight.ParamViewException;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.dashlight.contexts.IParamSource;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.param.ArrayParamListener;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.ConstraintStringChoice;
import com.tallarix.gear.param.ConstraintStringStringChoice;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamStructureListener;
import com.tallarix.gear.param.ParameterEncodingException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

public class NewParamViewTable extends AbstractParamViewTable {
	
	protected class ParamTableModel extends AbstractParamTableModel implements ArrayParamListener ,ParamStructureListener, IMustBeClosed
	{
        private static final long serialVersionUID = -1192434886415701755L; 
        /**
         * Consulted by both paramChanged overloads before any event is fired, and reset by every
         * full-table refresh.
         */
        private ChangeLoadTracker changeTracker = new ChangeLoadTracker();
		/**
		 * Holds only the column params the source resolved, in constraint order; when a drag
		 * handle occupies model column 0, model column i maps to tableColumns[i-1].
		 */
		private Param<?>[] tableColumns;
		private Constraint constraint;
		/** Choice behind each entry of tableColumns, or null for string choices. */
		private NamedChoice[] columnChoices;
		/**
		 * -1 means not yet computed; getRowCount fills it lazily, and checkRowCountChange sets it
		 * back to -1 when the longest column length moves.
		 */
		private int cachedRowCount = -1;

		private Param<?> rowHeader;
		private ParamInt rowAccess;
		private ParamInt rowHeight;
		private Param<?> rowStyle;
		/**
		 * True only while checkRowCountChange fires its full data change, and reported through
		 * isBusy.
		 */
		private boolean awaitingUpdate = false;
		private boolean closed = false;

		public ParamTableModel(IStyledElementContext ctx, IParamSource paramSource, Constraint constraint) 
		{
			// Each optional row param is named by a config property; if its OID does not resolve,
			// the field stays null and that feature is off.
			String rowAccessOidS = getConfigProperty("w.rowaccessparam");
			ObjectID rowAccessOID = OIDUtils.getFrom(rowAccessOidS); 
			if (rowAccessOID != null)
			{
				// Kept only when it is a ParamInt; it is read per row in isCellEditable and gets
				// no listener here.
				Param<?> rowAccessParam = paramSource.getParam(NewParamViewTable.this.getContext(), rowAccessOID);
				if (rowAccessParam instanceof ParamInt)
					rowAccess = (ParamInt)rowAccessParam;
			}

			String rowStyleOidS = getConfigProperty("w.rowstyleparam");
			ObjectID rowStyleOID = OIDUtils.getFrom(rowStyleOidS); 
			if (rowStyleOID != null)
			{
				rowStyle = paramSource.getParam(NewParamViewTable.this.getContext(), rowStyleOID);
				if (rowStyle != null) {
					// Removing before adding keeps this model from being registered twice on the
					// same param.
					rowStyle.removeParamListener(this);
					rowStyle.addParamListener(this);
				}
			}

			String rowHeaderOidS = getConfigProperty("w.rowheaderparam");
			ObjectID rowHeaderOID = OIDUtils.getFrom(rowHeaderOidS); 
			if (rowHeaderOID != null)
			{
				rowHeader = paramSource.getParam(NewParamViewTable.this.getContext(), rowHeaderOID);
				if (rowHeader != null) {
					rowHeader.removeParamListener(this);
					rowHeader.addParamListener(this);
				}
			}			
			
			String rowHeightOidS = getConfigProperty("w.rowheightparam");
			ObjectID rowHeightOID = OIDUtils.getFrom(rowHeightOidS); 
			if (rowHeightOidS != null)
			{
				 Param<?> tmpParam = paramSource.getParam(NewParamViewTable.this.getContext(), rowHeightOID);
				 if (tmpParam instanceof ParamInt) {
                     rowHeight = (ParamInt) tmpParam;
                     if (rowHeight != null) {
                     	rowHeight.removeParamListener(this);
                     	rowHeight.addParamListener(this);
                     }
                	 
                }
			}
			
			// The two lists grow in step, with null added for string choices, so columnChoices[i]
			// always belongs to tableColumns[i]. Unresolved choices are skipped: with choices A,
			// B, C where B does not resolve, the table has two columns, A and C.
			Collection<Param<?>> cols = new LinkedList<Param<?>>();
			Collection<NamedChoice> colChoices = new LinkedList<NamedChoice>();
			if (constraint instanceof ConstraintIntChoice)
			{
				for (NamedChoice choice :((ConstraintIntChoice)constraint).getChoices())
				{
					Param<?> colParam = paramSource.getParam(ctx, OIDUtils.getFrom(choice.getValue()));
					if (colParam != null) {
						cols.add(colParam);
						colChoices.add(choice);
						colParam.removeParamListener(this);
						colParam.addParamListener(this);
						colParam.removeParamStructureListener(this);
						colParam.addParamStructureListener(this);
					}
				}
			}
			else if (constraint instanceof ConstraintStringChoice)
			{
				for (String choice :((ConstraintStringChoice)constraint).getChoices())
				{
					Param<?> colParam = paramSource.getParam(ctx, OIDUtils.getFrom(choice));
					if (colParam != null) {
						cols.add(colParam);
						colChoices.add(null);
						colParam.removeParamListener(this);
						colParam.addParamListener(this);
						colParam.removeParamStructureListener(this);
						colParam.addParamStructureListener(this);
					}
				}
			}
			else if (constraint instanceof ConstraintStringStringChoice)
			{
				for (NamedChoice choice :((ConstraintStringStringChoice)constraint).getChoices())
				{
					Param<?> colParam = paramSource.getParam(ctx, OIDUtils.getFrom(choice.getValueString()));
					if (colParam != null)
					{
						cols.add(colParam);
						colChoices.add(choice);
						colParam.removeParamListener(this);
						colParam.addParamListener(this);
						colParam.removeParamStructureListener(this);
						colParam.addParamStructureListener(this);
					}
				}
			}
			
			tableColumns = cols.toArray(new Param<?>[cols.size()]);
			columnChoices = colChoices.toArray(new NamedChoice[colChoices.size()]);
			this.constraint = constraint;
		}
		

		
        @Override
		public String getModelCellStyle(JTable table, int row, int col)
		{
			// With a row style param, every cell of row r gets element r wrapped in angle
			// brackets, so "bold" becomes "<bold>"; rows past the style param's length get null.
			if (rowStyle == null)
    			return super.getModelCellStyle(table, row, col);
			else {
				if ((row >= 0) && (row < rowStyle.getElementCount())) {
	    			return "<"+rowStyle.getValueAsString(row)+">";
				} else {
					return null;
				}
			}
		}
		
		@Override
		public boolean isBusy() {
			return awaitingUpdate;
		}
		
		@Override
		public void swapRows(int row1, int row2) {
			// A read-only view param blocks the whole swap; individual cells still go through
			// setValueAt's editability check.
			if (NewParamViewTable.this.getParam().isReadOnly()) {
				return;
			}
			
			// Values are exchanged column by column through requestChange; the row-1 value is
			// captured before it is overwritten, and the drag-handle column is skipped because it
			// has no param.
			for (int i = 0; i < getColumnCount(); i++) {
				Param<?> colParam = getColumnParam(row1, i);
				if (colParam != null) {
					Object oldValue = getRealValueAt(row1, i);
					setValueAt(getRealValueAt(row2,  i), row1, i);
					setValueAt(oldValue, row2, i);
				}
			}
		}
		
		public String getColumnData(int col) 
		{
			// The drag-handle column shifts indices by one, so with a handle, col 1 reads
			// tableColumns[0]. Int and string-string choices show the choice name; plain string
			// choices show the param's own name.
			if (hasDragHandle())
				col--;
			
			if (col >= 0 && col < tableColumns.length)
			{
				if (constraint instanceof ConstraintIntChoice)
				{
					NamedChoice choice = columnChoices[col];

					if (choice != null)
						return choice.getName();
					else
						return null;
				}
				else if (constraint instanceof ConstraintStringChoice)
				{
					return tableColumns[col].getName();
				}
				else if (constraint instanceof ConstraintStringStringChoice)
				{
					NamedChoice choice = columnChoices[col];

					if (choice != null)
						return choice.getName();
					else
						return null;
				}
				
			}
			return null;
		}
		
		@Override
		public Param<?> getColumnParam(int row, int col)
		{
			// The row argument is ignored, so a column maps to the same param on every row.
			if (hasDragHandle())
			{
				col--;
			}	
			
			if (col >= 0 && col < tableColumns.length)
			{
				return tableColumns[col];
			}
			else
				return null;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			return isCellEditable(rowIndex, columnIndex, false);
		}

		public boolean isCellEditable(int rowIndex,	int columnIndex, boolean override)
		{
			// An access value of 0 locks the whole row; a null value or a missing access param
			// leaves it unlocked.
			if (rowAccess != null) {
				Number access = rowAccess.getValue(rowIndex);
				
				if (access != null) {
					if (access.intValue() == 0) {
						return false;
					}
				}
			}
			Param<?> colParam = getColumnParam(rowIndex, columnIndex);
			if ((colParam != null) && (rowIndex >= 0) && (rowIndex < colParam.getElementCount()))
			{
				// With override set, display and label widgets still count as writable, which lets
				// setValueAt and swapRows write into cells the user cannot edit.
				if (override) {
					return !colParam.isReadOnly();					
				} else {
					return !colParam.isReadOnly() && colParam.getWidgetHint().intValue() != Param.WIDGET_TEXT_DISPLAY && colParam.getWidgetHint().intValue() != Param.WIDGET_LABEL;
				}
			}			
			
			return false;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex)
		{
			// A null value is ignored rather than sent as a change request.
			if (aValue == null)
			{
				return;
			}
			
			if(isCellEditable(rowIndex, columnIndex, true) && aValue != null)
			{
				Param<?> colParam = getColumnParam(rowIndex, columnIndex);
				if ((colParam != null) && (rowIndex >= 0) && (rowIndex < colParam.getElementCount()))
				{
					try {
						// Encoding failures are printed and otherwise swallowed, so the caller
						// gets no signal.
						colParam.requestChange(aValue, rowIndex);
					} catch (ParameterEncodingException ex) {
						ex.printStackTrace();
					}
				}
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getColumnName(int column)
		{
			// The drag-handle column gets a single-space header.
			if (hasDragHandle() && column == 0)
				return " ";

			String name = getColumnData(column);
			if (name != null)
			{
				return name;
			}
			return null;
		}


		/**
		 * {@inheritDoc}
		 */
		@Override
		public int getRowCount() {
			if (cachedRowCount >= 0)
			{
				return cachedRowCount;
			}
			
			cachedRowCount = calcRowCount();
			return cachedRowCount;
		}
		
		@Override
		public Integer getRowHeight(int row)
		{
			if (rowHeight != null)
			{
				// A null element fails the instanceof test, so that row falls back to the
				// inherited height.
				Number rh = rowHeight.getValue(row);
				
				if (rh instanceof Number)
					return rh.intValue();
			}
			return super.getRowHeight(row);
		}
		
		private int calcRowCount()
		{
			// The row count is the longest column: columns with 3, 5 and 2 elements give 5 rows.
			// Cells past a shorter column's length read as null and are not editable, and no
			// columns gives 0 rows.
			int max = 0;
			for (Param<?> colParam : tableColumns)
			{
				if (colParam != null)
				{
					if (colParam.getElementCount() > max)
					{
						max = colParam.getElementCount();
					}
				}
			}
			return max;
		}
		
		private boolean checkRowCountChange()
		{
			// While the cache is still -1, any computed count differs, so the first change event
			// before getRowCount always takes the full-refresh path.
			int oldRowCount = cachedRowCount;
			int newRowCount = calcRowCount();
			if (oldRowCount != newRowCount)
			{
				cachedRowCount = -1;
				awaitingUpdate = true;
				this.fireTableDataChanged();
				awaitingUpdate = false;
				NewParamViewTable.this.displayParamValue(NewParamViewTable.this.getParam());
				// Returning true tells callers to skip per-cell events, because the full refresh
				// and the redisplay of the view's param already cover them.
				return true;
			}
			else
			{
				return false;
			}
		}
		
		@Override
		public void fireTableDataChanged() {
			// Each full refresh resets the tracker, so later per-change bookkeeping starts fresh.
			changeTracker.reset();
			super.fireTableDataChanged();
		}
		
		@Override
		public void fireTableStructureChanged() {
			changeTracker.reset();
			super.fireTableStructureChanged();
		}
		
		@Override
		public void fireTableChanged(TableModelEvent e) {
			if (e != null) {
				// A first row of -1 means a header or structure change, and a last row of
				// Integer.MAX_VALUE means all rows; both are treated as full refreshes.
				if ((e.getFirstRow() == -1) || (e.getLastRow() == Integer.MAX_VALUE)) {
					//full refresh
					changeTracker.reset();
				}
				
			}
			
			super.fireTableChanged(e);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int getColumnCount() 
		{
			// One model column per resolved param, plus one for the drag handle when present.
			return tableColumns.length + (hasDragHandle()?1:0);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Object getRealValueAt(int rowIndex, int columnIndex) {
			Param<?> colParam = getColumnParam(rowIndex, columnIndex);
			if ((colParam != null) && (rowIndex >= 0) && (rowIndex < colParam.getElementCount()))
			{
				return colParam.getValue(rowIndex);
			}
			else
			{
				return null;
			}
		}
		
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			Param<?> colParam = getColumnParam(rowIndex, columnIndex);
			if ((colParam != null) && (rowIndex >= 0) && (rowIndex < colParam.getElementCount()))
			{
				return colParam.getValueAsString(rowIndex);
			}
			else
			{
				return null;
			}
		}


		@Override
		public void close() {
			closed = true;
			changeTracker.close();
			if (rowStyle != null) {
				rowStyle.removeParamListener(this);
			}
			
			if (rowHeader != null) {
				rowHeader.removeParamListener(this);
			}

			if (rowHeight != null) {
				rowHeight.removeParamListener(this);
			}
			
			for (Param<?> colParam : tableColumns) {
				if (colParam != null) {
					colParam.removeParamListener(this);
					colParam.removeParamStructureListener(this);
				}
			}
		}

		@Override
		public boolean isRowHeaderVisible() {
			if (rowHeader != null) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public String getRowHeader(int row) {
			if (rowHeader != null)
			{
				if ((row >= 0) && (row < rowHeader.getElementCount())) {
					return rowHeader.getValueAsString(row);
				}
				else 
				{
					return null;
				}
			}
			else
			{
				return null;
			}
		}



		@Override
		public void paramChanged(final Param<?> param) {
			// Ignores late notifications once the model is closed.
			if (closed) {
				return;
			}
			
			// Off the dispatch thread, the call is queued and changeStart is checked inside the
			// runnable, so a refused start drops the event when it runs.
			if (!SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (!changeTracker.changeStart()) {
							return;
						}
						paramChanged(param);
					};
				});
				return;
			}
			
			if (checkRowCountChange()) {
				return;
			}
			
			if (changeTracker.isClosed()) {
				return;
			}
			
			if (changeTracker.isFullRefresh()) {
				fireTableDataChanged();
				return;				
			}
			
			// changeEnd is reached only on the per-cell path; every earlier return leaves it
			// uncalled.
			changeTracker.changeEnd();
			
			if (param == rowStyle) {
				// A style or header change repaints every row; with no rows the range is 0 to -1.
				fireTableRowsUpdated(0, getRowCount()-1);
				return;
			}

			if (param == rowHeader) {
				fireTableRowsUpdated(0, getRowCount()-1);
				return;
			}
			
			// A whole-param change marks every cell in each column backed by that param.
			for (int col = 0; col < getColumnCount(); col++)
			{
				Param<?> colParam = getColumnParam(0, col);
				if (colParam == param)
				{
					for (int row = 0; row < getRowCount(); row++)
					{
						fireTableCellUpdated(row, col);
					}
				}
			}
		}
		
		@Override
		public void paramChanged(final Param<?> param, final int index) {
			if (closed) {
				return;
			}
			
			// Unlike the whole-param overload, changeStart is checked on the notifying thread, so
			// a refused start never queues anything.
			if (!SwingUtilities.isEventDispatchThread()) {
				if (!changeTracker.changeStart()) {
					return;
				}
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						paramChanged(param, index);
					};
				});
				return;
			}
			
			if (checkRowCountChange()) {
				return;
			}
			
			if (changeTracker.isClosed()) {
				return;				
			}

			if (changeTracker.isFullRefresh()) {
				fireTableDataChanged();
				return;				
			}
			
			changeTracker.changeEnd();
			
			// Only the changed index is repainted, as a row for style and header params and as a
			// cell for each column backed by the param.
			if (param == rowStyle)
			{
				fireTableRowsUpdated(index, index);
				return;
			}

			if (param == rowHeader)
			{
				fireTableRowsUpdated(index, index);
				return;
			}

			for (int col = 0; col < getColumnCount(); col++)
			{
				Param<?> colParam = getColumnParam(index, col);
				if (colParam == param)
				{
					fireTableCellUpdated(index, col);
				}
			}
		}

		@Override
		public boolean paramStructureChanged(final Param<?> param, final String propertyName, Object oldValue, final Object newValue) {
			// Any structure change of any column param schedules a full table rebuild; closed is
			// checked again inside the runnable because the model may close before it runs.
			if (closed) {
				return true;
			}
			
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (closed) {
						return;
					}
					
					NewParamViewTable.this.createAndInitTable(null);
				};
			});
			
			return true;
		}



		@Override
		public int[] getColumnIndices(String[] columnIDs) {
			// Maps OID strings to model indices, adding the drag-handle offset. IDs that match
			// nothing are skipped. With a handle, IDs x and y, where only y matches
			// tableColumns[1], the result is [2]; an empty result returns null, not an empty
			// array.
			if (columnIDs == null) {
				return null;
			}
			
			getColumnCount();
			int offset = hasDragHandle()?1:0;
			Param<?>[] columnParams = tableColumns;
			if (columnParams == null) {
				return null;
			}
			
			ArrayList<Integer> wrapped = new ArrayList<Integer>(columnParams.length);

			for (String str : columnIDs) {
				if (str != null) {
					for (int j = 0; j < columnParams.length; j++) {
						if (columnParams[j] != null && str.equals(columnParams[j].getOid().toString())) {
							wrapped.add(j + offset);
							break;
						}
					}
				}
				
			}

			if (wrapped.isEmpty()) {
				return null;
			}
			
			int[] ret = new int[wrapped.size()];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = wrapped.get(i);
			}
			return ret;
		}



		@Override
		public String[] getColumnIDs(int[] columns) {
			// Columns without a param, such as the drag handle or out-of-range indices, are
			// skipped, so the result can be shorter than the input.
			if (columns == null) {
				return null;				
			}
			
			LinkedList<String> colIDs = new LinkedList<String>();
			for (int column : columns) {
				Param<?> colParam = getColumnParam(0, column);
				if (colParam != null)
				{
					colIDs.add(colParam.getOid().toString());
				}
			}			
			
			return colIDs.toArray(new String[colIDs.size()]);
		}



		@Override
		public String getConfigProperty(String configID) {
			return NewParamViewTable.this.getConfigProperty(configID);
		}



		@Override
		public Param<?> getRowSelectionParam() {
			return NewParamViewTable.this.getRowSelectionParam();
		}



		@Override
		public int getParamIndexForCell(int row, int col) {
			// Each row is the same element index in every column param.
			return row;
		}
	}
	
	@Override
	public Param<?> getRowSelectionParam() {
		// The row selection param is the view's own param.
		return getParam();
	}

	public NewParamViewTable(IStyledElementContext context, IParamViewManager dvOwner, Param<?> param, int partition, Constraint constraintOverride, Map<String, String> configOverrides) throws ParamViewException {
		super(context, dvOwner, param, partition, constraintOverride, configOverrides);

		// The override is used only when it is one of the three choice kinds; otherwise the
		// param's own constraint is tried, and if that also fails, construction throws.
		Constraint constraint = constraintOverride;
		if (!(constraint instanceof ConstraintIntChoice) && !(constraint instanceof ConstraintStringChoice) && !(constraint instanceof ConstraintStringStringChoice))
		{
			constraint = param.getConstraint();
		}
		
		if (!(constraint instanceof ConstraintIntChoice) && !(constraint instanceof ConstraintStringChoice) && !(constraint instanceof ConstraintStringStringChoice))
		{
			throw new ParamViewException("Constraint is not valid for creating a table");
		}
	}

	
	@Override
	public boolean paramStructureChanged(Param<?> param, String propertyName, Object oldValue, Object newValue) {
		Param<?> myParam = getParam();
		// Only a "Choices" change on the view's own param goes through replaceConstraint,
		// returning true when it is accepted (result 0) and false otherwise; every other change
		// goes to the superclass.
		if (param == myParam)
		{
			if ("Choices".equals(propertyName))
			{
				Constraint oldC = (Constraint)oldValue;
				Constraint newC = (Constraint)newValue;
				int doDefault = replaceConstraint(oldC, newC);
				if (doDefault == 0) {
					return true;
				}
				return false;
			}
		}
		return super.paramStructureChanged(param, propertyName, oldValue, newValue);
	}



	@Override
	public int replaceConstraint(Constraint oldConstraint, Constraint newConstraint)
	{
		// Accepted only when the old constraint is the current one by identity and the new one is
		// a choice kind. The constraint is stored at once, but the table is rebuilt later on the
		// dispatch thread.
		if (oldConstraint == getConstraint() && (newConstraint instanceof ConstraintIntChoice || newConstraint instanceof ConstraintStringChoice || newConstraint instanceof ConstraintStringStringChoice))
		{
			internalSetConstraint(newConstraint);
			
			SwingUtilities.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					createAndInitTable(null);
				}
			});
			return 0;
		}
		else
		{
			return super.replaceConstraint(oldConstraint, newConstraint);
		}
	}



	@Override
	public AbstractParamTableModel createTableModel() {
		
		// Columns are resolved through the default param source, using the current constraint.
		return new ParamTableModel(getContext(), DefaultParamSource.getParamSource(), getConstraint());
	}
}
