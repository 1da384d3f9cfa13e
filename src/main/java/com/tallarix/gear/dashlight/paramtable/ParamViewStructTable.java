/*
 * Shows a struct parameter as a table: each row is one element of the ParamStruct, and each column
 * is one sub-oid of that element. An array sub-param is expanded into one column per element,
 * using the length it has in row 0. Columns come from the "w.columns" config or, when that is
 * absent, from the sub-oids of row 0. The model builds its column arrays lazily in getColumnCount
 * whenever subOids is null. It listens to the struct for whole, indexed and per-sub-param changes,
 * moves each change onto the Swing event thread, and then fires a row update, a data change or a
 * structure change.
 */
package com.tallarix.gear.dashlight.paramtable;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.ParamViewException;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.param.ArrayParamListener;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.structs.IStructParamListener;
import com.tallarix.gear.param.structs.ISubParam;
import com.tallarix.gear.param.structs.ISubParamParent;
import com.tallarix.gear.param.structs.ParamStruct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

public class ParamViewStructTable extends AbstractParamViewTable {
	/**
	 * Its value is a list of column ids separated by commas or semicolons, and each id may end in
	 * "[n]" to pick a single element of an array sub-param.
	 */
	public static final String PROP_COLUMNS = "w.columns";  //$NON-NLS-1$
	
	public class ParamStructTableModel extends AbstractParamTableModel implements IMustBeClosed, IStructParamListener, ArrayParamListener {
		private static final long serialVersionUID = -6635029222450082337L;
		/**
		 * Gates per-sub-param updates queued from other threads: changeStart is called before
		 * queueing, changeEnd when the update is handled, and reset whenever a full-table event
		 * fires.
		 */
		private ChangeLoadTracker changeTracker = new ChangeLoadTracker();
		
		private String rowHeaderSubOid = null;
		
		public ParamStructTableModel(String[] columns) {
			this.columns = columns;
			
			getStructParam().removeParamListener(this);
			getStructParam().addParamListener(this);
			
			getStructParam().removeStructParamListener(this);
			getStructParam().addStructParamListener(this);
			
			// These sub-oids supply each row's style, header text and height, and the automatic
			// column list leaves them out.
			rowStyleSubOid = getConfigProperty("w.rowstyleparam"); //$NON-NLS-1$
			rowHeaderSubOid = getConfigProperty("w.rowheaderparam"); //$NON-NLS-1$
			rowHeightSubOid = getConfigProperty("w.rowheightparam"); //$NON-NLS-1$
		}
		
		@Override
		public boolean isRowHeaderVisible() {
			// The header column shows only when a non-empty header sub-oid is configured.
			if (rowHeaderSubOid == null || rowHeaderSubOid.isEmpty())
				return false;
			return true;			
		}
		
		@Override
		public String getRowHeader(int row) {
			if (rowHeaderSubOid == null)
				return super.getRowHeader(row);
			
			// The header is that row's header sub-param as a string, with the default header used
			// when the row has no such sub-param.
			ISubParam p = getStructParam().getParam(row, rowHeaderSubOid);
			if (p == null)
				return super.getRowHeader(row);
			else {
				@SuppressWarnings("rawtypes")
				Param rhp = p.getParam();
				return rhp.getValueAsString();
			}
		}

		public ParamStruct getStructParam() {
			return (ParamStruct) ParamViewStructTable.this.getParam();
		}

		/**
		 * subOids[i] and indexForColumns[i] give the sub-oid and array element index of data
		 * column i, not counting the drag-handle column; both stay null until getColumnCount
		 * builds them.
		 */
		private String[] subOids = null;
		private String[] allSubOids = null;
		private Integer[] indexForColumns; 
		
		public int getParamIndexForColumn(int col) {
			// The drag-handle column shifts every data column right by one, so with a handle, view
			// column 3 reads indexForColumns[2]; unbuilt or out-of-range columns give element 0.
			if (hasDragHandle())
				col--;
			if(indexForColumns == null || col < 0 || col >= indexForColumns.length)
				return 0;
			return indexForColumns[col];
		}
		
		@Override
		public int getParamIndexForCell(int row, int col) {
			return getParamIndexForColumn(col);
		}
		
		@Override
		public Param<?> getColumnParam(int row, int col) {
			// Resolves the column to a sub-oid and then to that row's sub-param, returning null if
			// any step finds nothing.
			String subOid = getSubOid(col);
			if (subOid == null)
				return null;
			
			ISubParamParent rowP = getStructParam().getValue(row);
			if (rowP == null)
				return null;
			
			ISubParam subP = rowP.getSubParam(subOid);
			if (subP != null) {
				return subP.getParam();
			}
			
			return null;
		}
		
		@Override
		public String getColumnName(int column) {
			// Names come from row 0, and array elements get a 1-based suffix, so element index 2
			// of a param named "Gain" is shown as "Gain 3".
			Param<?> p = getColumnParam(0, column);
			if (p == null)
				return ""; //$NON-NLS-1$
			int index = getParamIndexForColumn(column);
			if (!p.isArrayParameter())
				return p.getName();
			else
				return p.getName()+" "+(index+1); //$NON-NLS-1$
		}
		
		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			if (aValue == null) {
				return;
			}
			
			if (!isCellEditable(rowIndex, columnIndex, true)) { //Don't recheck widgethint in editable
				return;
			}
			
			if (aValue != null) {
				Param p = getColumnParam(rowIndex, columnIndex);
				if (p != null) {
					try {
						Object existing = p.getValue(getParamIndexForColumn(columnIndex));
						
						// A change is requested only when the new value differs from the stored
						// one; an encoding failure is printed and the edit is dropped.
						if (existing == null || !(existing.equals(aValue)))
							p.requestChange(aValue, getParamIndexForColumn(columnIndex));
					} catch (ParameterEncodingException ex) {
						ex.printStackTrace();
					}
				}
			}
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return isCellEditable(rowIndex, columnIndex, false);
		}

		public boolean isCellEditable(int rowIndex, int columnIndex, boolean ignoreWidgetHint) {
			Param p = getColumnParam(rowIndex, columnIndex);
			if (p != null) {
				if(ignoreWidgetHint) {
					return(!p.isReadOnly());
				} else {
					// Unless the widget hint is ignored, text-display and label widgets also count
					// as not editable, even when the param is writable.
					return (!p.isReadOnly() && p.getWidgetHint().intValue() != Param.WIDGET_TEXT_DISPLAY &&
							p.getWidgetHint().intValue() != Param.WIDGET_LABEL);
				}
			}
			return false;
		}

		@Override
		public Object getRealValueAt(int rowIndex, int columnIndex) {
			Param p = getColumnParam(rowIndex, columnIndex);
			if (p != null)
				return p.getValue(getParamIndexForColumn(columnIndex));
			else
				return null;
		}
		
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			Param p = getColumnParam(rowIndex, columnIndex);
			if (p != null) {
				return p.getValueAsString(getParamIndexForColumn(columnIndex));
			}
			return null;
		}
		
		private String columns[];
		/**
		 * Holds the struct's element count until a change handler sets it back to null.
		 */
		private Integer cachedRowCount = null;
		
		/**
		 * Is true only while a change handler fires table events, and isBusy reports it.
		 */
		private boolean busy = false;

		@Override
		public boolean isBusy() {
			return busy;
		}
		
		@Override
		public void swapRows(int row1, int row2) {
			// Nothing is swapped when the struct is read-only or either index is negative;
			// encoding failures are printed.
			if(ParamViewStructTable.this.getParam().isReadOnly())
				return;
			if (row1 < 0 || row2 < 0)
				return;
			try {
				getStructParam().swapRows(row1, row2);
			} catch (ParameterEncodingException e) {
				e.printStackTrace();
			}				
		}
		
		protected String getSubOid(int columnIndex) {
			// Called only for its side effect of rebuilding subOids when they are null.
			getColumnCount(); // builds subOids if needed
			int offset = (hasDragHandle() ? 1 : 0);
			columnIndex -=offset;
			if(subOids == null || columnIndex < 0 || columnIndex >= subOids.length)
				return null;
			return subOids[columnIndex];
		}
				
		@Override
		public int[] getColumnIndices(String[] columnIDs) {
			if (columnIDs == null)
				return null;
			
			getColumnCount(); // builds subOids if needed
			int offset = (hasDragHandle() ? 1 : 0);
			if(subOids == null)
				return null;
			ArrayList<Integer> wrapped = new ArrayList<Integer>(subOids.length);
			
			// An id without brackets means element 0, so "gain" and "gain[0]" match the same
			// column, while "gain[2]" becomes sub-oid "gain" with chosenIndex 2. Ids that match no
			// column are skipped, and null is returned when none match.
			for (String str: columnIDs) {
				if (str == null)
					continue;
				
				int chosenIndex = 0;
				if (str.endsWith("]")) { //$NON-NLS-1$
					int startBrack = str.lastIndexOf('[');
					chosenIndex = StringParseUtils.parseInt(str.substring(startBrack+1, str.length()-1));
					str = str.substring(0, startBrack);
				}
				
				for (int j = 0; j < subOids.length; j++) {
					if (subOids[j] != null && str.equals(subOids[j])) {
						// Passes j+offset because getParamIndexForColumn subtracts the drag-handle
						// offset itself.
						int paramIndex = getParamIndexForColumn(j+offset);
						if (paramIndex == chosenIndex) {
							wrapped.add(Integer.valueOf(j+offset));
							break;
						}
					}
				}
			}
			if (wrapped.isEmpty())
				return null;
			int ret[] = new int[wrapped.size()];
			for (int i = 0; i < ret.length; ++i)
				ret[i] = wrapped.get(i);
			return ret;
		}
		
		@Override
		public String[] getColumnIDs(int[] columns) {
			if (columns == null)
				return null;
			LinkedList<String> colIDs = new LinkedList<String>();
			for (int column: columns) {
				String s = getSubOid(column);
				int index = getParamIndexForColumn(column);
				if (s != null)
					colIDs.add(s+((index > 0) ? "["+index+"]" : ""));
			}
			return colIDs.toArray(new String[colIDs.size()]);
		}
		
		protected Integer getColumnIndex(String subOid) {
			getColumnCount(); // builds subOids if needed
			int offset = (hasDragHandle() ? 1 : 0);
			if(subOids == null)
				return null;
			
			// Returns the first view column whose sub-oid matches, including the drag-handle
			// offset.
			for (int i = 0; i < subOids.length; i++) {
				if (subOid.equals(subOids[i]))
					return Integer.valueOf(i+offset);
			}
			return null;
		}
		
		@Override
		public void subParamChanged(final ISubParam subParam, final int rowIndex,final  String subOid,final Param<?> changedParam,
				final int index) {
			if(changeTracker.isClosed())
				return;
			// While the tracker reports a full refresh, no per-row update is queued.
			if(changeTracker.isFullRefresh()) {
				return;
			}
			if (!SwingUtilities.isEventDispatchThread()) {
				// When changeStart returns false the change is not queued at all.
				if(!changeTracker.changeStart()) {
					return;
				}
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						subParamChangedSwing(subParam,rowIndex,subOid,changedParam,index);
					}
				});
			} else {
				subParamChangedSwing(subParam,rowIndex,subOid,changedParam,index);
			}		
		}
		
		@Override
		public void fireTableDataChanged() {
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
			// Under the Swing conventions, a first row of HEADER_ROW marks a structure change and
			// a last row of Integer.MAX_VALUE marks a change to all rows; both count as full
			// refreshes that reset the tracker.
			if(e != null && (e.getFirstRow() == TableModelEvent.HEADER_ROW || e.getLastRow() == Integer.MAX_VALUE)) {
				changeTracker.reset();
			}
			super.fireTableChanged(e);
		}
		
		public void subParamChangedSwing(ISubParam subParam, int rowIndex, String subOid, final Param<?> changedParam,
				int index) {
			if(changeTracker.isClosed())
				return;
			int elementCount = getStructParam().getElementCount();
			// A change to a row at or past the current element count is no longer shown, so it
			// only balances the earlier changeStart.
			if(rowIndex >= elementCount) {
				changeTracker.changeEnd();
				return;
			}
			try {
				busy = true;
				
				Integer column = getColumnIndex(subOid);
				
				// Rebuilds columns and rows when a full refresh is pending, when the element count
				// differs from the row count, when the sub-oid has no column and no columns are
				// configured, or when the column lies past the count. Setting subOids and
				// cachedRowCount to null forces both to be recomputed.
				if (changeTracker.isFullRefresh() 
						|| elementCount != getRowCount() ||
						(column == null && columns == null) ||
						(column != null && column.intValue() > getColumnCount())
						) {
					changeTracker.reset();
					subOids = null;
					cachedRowCount = null;
					fireTableStructureChanged(); //Full refresh
					return;
				}
				
				changeTracker.changeEnd();
				
				// an array param in the first row changed size, so the columns must be rebuilt
				if (rowIndex == 0 && changedParam.isArrayParameter()) {
					Integer count = cachedColumnCounts.get(subOid);
					// The length recorded from row 0 when the columns were built is compared with
					// the new length.
					if (count != null && !count.equals(changedParam.getElementCount())) {
						this.subOids = null; // column count has changed.
						fireTableStructureChanged();
						return;
					}
				}
				// A negative row index stands for a change to the whole struct.
				if (rowIndex < 0) 
					fireTableDataChanged();
				else
					fireTableRowsUpdated(rowIndex, rowIndex);
			} finally {
				busy = false;
			}		
		}
		
		protected String rowStyleSubOid = null;
		protected String rowHeightSubOid = null;
		/**
		 * Stores each array sub-param's element count from row 0, recorded when the columns were
		 * built.
		 */
		private Map<String ,Integer> cachedColumnCounts;
		
		@Override
		public int getColumnCount() {
			int offset = hasDragHandle()?1: 0;
			if(subOids == null) {
				if(cachedColumnCounts == null)
					cachedColumnCounts = new HashMap<String, Integer>();
				else
					cachedColumnCounts.clear();
				// With columns "name, gain, mode[1]" and gain of length 3 in row 0, the result is
				// subOids [name, gain, gain, gain, mode] and indexForColumns [0, 0, 1, 2, 1]. A
				// bracketed id is never expanded, and if row 0 is missing, no array id is
				// expanded.
				if(columns != null) {
					ArrayList<String> subOidsList = new ArrayList<String>(columns.length);
					ArrayList<Integer> subOidIndices = new ArrayList<Integer>(columns.length);
					for (String str: columns) {
						if (str.endsWith("]")) { //$NON-NLS-1$
							int startBrack = str.lastIndexOf('[');
							int chosenIndex = StringParseUtils.parseInt(str.substring(startBrack+1, str.length()-1));
							str = str.substring(0, startBrack);
							subOidsList.add(str);
							subOidIndices.add(chosenIndex);
						} else {
							subOidsList.add(str);
							subOidIndices.add(0);
							ISubParamParent overallP = getStructParam().getValue(0);
							ISubParam sub = overallP != null ? overallP.getSubParam(str) : null;
							if(sub != null) {
								Param<?> p = sub.getParam();
								if(p != null && p.isArrayParameter()) {
									int elemCount = p.getElementCount();
									cachedColumnCounts.put(str,elemCount);
									for(int j = 1; j < elemCount; ++j) {
										subOidsList.add(str);
										subOidIndices.add(j);
									}
								}
							}
						}
					}
					subOids = subOidsList.toArray(new String[subOidsList.size()]);
					indexForColumns = subOidIndices.toArray(new Integer[subOidIndices.size()]);
				} else {
					ArrayList<String> subOidsList = new ArrayList<String>();
					ArrayList<Integer> subOidIndices = new ArrayList<Integer>();
					// With no row 0, subOids stays null, so only the drag-handle column is counted
					// and the build is tried again on the next call.
					ISubParamParent overallP = getStructParam().getValue(0);
					if (overallP != null) {
						for (String base: overallP.getSubOids()) {
							boolean skip = false;
							if (rowStyleSubOid != null && rowStyleSubOid.equals(base))
								skip = true;
							if (rowHeightSubOid != null && rowHeightSubOid.equals(base))
								skip = true;
							if(rowHeaderSubOid != null && rowHeaderSubOid.equals(base))
								skip = true;
							if (!skip) {
								subOidsList.add(base);
								subOidIndices.add(0);
								ISubParam sub = overallP.getSubParam(base);
								if(sub != null) {
									Param<?> p = sub.getParam();
									if(p != null && p.isArrayParameter()) {
										int elemCount = p.getElementCount();
										cachedColumnCounts.put(base,elemCount);
										for(int j = 1; j < elemCount; ++j) {
											subOidsList.add(base);
											subOidIndices.add(j);
										}
									}
								}
							}
						}
						subOids = subOidsList.toArray(new String[subOidsList.size()]);
						indexForColumns = subOidIndices.toArray(new Integer[subOidIndices.size()]);
					}
				}
			}
			if (subOids != null)
				return subOids.length+offset;
			return offset;
		}

		@Override
		public int getRowCount() {
			if (cachedRowCount != null)
				return cachedRowCount;
			cachedRowCount = getStructParam().getElementCount();
			return cachedRowCount;
		}
		
		@Override
		public Integer getRowHeight(int row) {
			if (rowHeightSubOid != null) {
				// Only a ParamInt height sub-param is used, through its element 0; otherwise the
				// default height applies.
				ISubParam p = getStructParam().getParam(row, rowHeightSubOid);
				if (p != null) {
					Param<?> rhp = p.getParam();
					if (rhp instanceof ParamInt) {
						return (Integer) rhp.getValue(0);
					}
				}
			}
			return super.getRowHeight(row);
		}
		
		@Override
		public String getModelCellStyle(JTable table, int row, int col) {
			if (rowStyleSubOid != null) {
				ISubParam p = getStructParam().getParam(row, rowStyleSubOid);
				if (p != null) {
					Param<?> rhp = p.getParam();
					// The style is the string value of element 0 of the row's style sub-param,
					// with the default used when that string is null.
					String str = rhp.getValueAsString(0);
					if  (str != null)
						return str;
				}
			}
			return super.getModelCellStyle(table, row, col);
		}
		
		@Override
		public void paramChanged(final Param<?> param) {
			// Only changes to the struct itself are handled here; the call re-posts itself onto
			// the event thread, and a change in column count decides between a structure change
			// and a data change.
			if (param != getStructParam()) {// Were not bothered
				return;
			}
			if (!SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						paramChanged(param);
					}
				});
				return;
			}
			int oldColumnCount = getColumnCount();
			
			subOids = null;
			
			int newColumnCount = getColumnCount();
			cachedRowCount = null;
			
			try {
				busy = true;
				
				if (oldColumnCount != newColumnCount)
					fireTableStructureChanged();
				else
					fireTableDataChanged();
			} finally {
				busy = false;
			}
		}

		@Override
		public void paramChanged(final Param<?> param, final int index) {
			if (!SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						paramChanged(param, index);
					}
				});
				return;
			}
			try {
				busy = true;
				int oldColumnCount = getColumnCount();
				int oldRowCount = getRowCount();
				
				subOids = null;
				
				int newColumnCount = getColumnCount();
				if (oldColumnCount != newColumnCount) {
					fireTableStructureChanged();
					return;
				}
				// The index is taken as a row. With 4 cached rows and an index of 5, the cached
				// count is cleared and rows 4 to 5 are reported as inserted.
				if (index >= getRowCount()) {
					cachedRowCount = null; // Force recalc
					fireTableRowsInserted(oldRowCount, index);
				} else {
					fireTableRowsUpdated(index, index);
				}
			} finally {
				busy = false;
			}
		}
		
		@Override
		public void close() {
			// The tracker is closed first, so updates already queued return at their isClosed
			// check.
			changeTracker.close();
			getStructParam().removeParamListener(this);
			getStructParam().removeStructParamListener(this);
		}

		@Override
		public String getConfigProperty(String configID) {
			return ParamViewStructTable.this.getConfigProperty(configID);
		}
		
		@Override
		public Param<?> getRowSelectionParam() {
			return ParamViewStructTable.this.getRowSelectionParam();
		}
	};
	
	public ParamViewStructTable(IStyledElementContext context, IParamViewManager dvOwner,
			Param<?> param, int index,
			Constraint constraintOverride, Map<String, String> configOverrides)
			throws ParamViewException {
		super(context, dvOwner, param, index, constraintOverride,
				configOverrides);
		
		// Shows the selection param's current value once when the view is created.
		Param<?> p = getRowSelectionParam();
		if (p != null)
			displayParamValue(getRowSelectionParam());
	}
	
	@Override
	public AbstractParamTableModel createTableModel() {
		String colA[] = null;
		String columns = getConfigProperty(PROP_COLUMNS);
		if (columns != null && !columns.isEmpty()) {
			// Splits on commas or semicolons with any surrounding whitespace, so "a, b;c" gives
			// [a, b, c]; an unset or empty value leaves the array null, which selects automatic
			// columns.
			colA = columns.split("\\s*[,;]\\s*"); //$NON-NLS-1$
		}
		return new ParamStructTableModel(colA);
	}
	
	private boolean selectionChecked = false;
	private Param<?> selectionParam = null;
	
	@Override
	public Param<?> getRowSelectionParam() {
		//Slightly lazy create
		if (!selectionChecked) {
			// The flag is set before the lookup, so an oid that resolves to nothing is not looked
			// up again.
			selectionChecked = true;
			String selectionParamOid = getConfigProperty("w.selectionparam"); //$NON-NLS-1$
			if (selectionParamOid != null) {
				selectionParam = DefaultParamSource.getParamSource().getParam(getContext(), OIDUtils.getFrom(selectionParamOid));
				if (selectionParam != null) {
					// The view listens to the selection param itself, and removing before adding
					// keeps only one registration.
					selectionParam.removeParamListener(this);
					selectionParam.addParamListener(this);
				}
			}
		}
		return selectionParam;
	}
		
	@Override
	public void close() {
		super.close();
		if (selectionParam != null)
			selectionParam.removeParamListener(this);
	}
}
