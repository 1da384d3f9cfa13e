package com.tallarix.gear.dashlight.paramtable;

import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.DataView;
import com.tallarix.gear.dashlight.DataViewFactory;
import com.tallarix.gear.dashlight.ParamViewException;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.param.ArrayParamListener;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.util.OGScriptTableModel;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.apache.commons.collections4.Factory;
import org.apache.commons.collections4.map.MultiValueMap;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptableObject;

/**
 * Dashlight renderer that uses JavaScript to display the parameters in a table.<br>
 * The following config properties are read by this renderer:<br>
 * <ul>
 * <li>w.model=The JavaScript that gets evaluated when the table model is created.
 * It must return a scriptable object that acts as the table model, otherwise no
 * model is created.</li>
 * <li>w.sortable=If set to "true" the table is always sortable, if set to "false"
 * it never is. Otherwise the script model decides.</li>
 * <li>w.selectionparam=The integer parameter that represents the selected row.
 * If this is not defined and the parameter of this view is an integer parameter,
 * that parameter is used instead.</li>
 * </ul>
 */
public class ParamViewScriptTable extends AbstractParamViewTable
{
    /**
     * Table model that when bound to a param can manage all the details for rendering his object.
     */
    public class ScriptModel extends AbstractParamTableModel implements IMustBeClosed
    {
        private ObjectID emptyOid = OIDUtils.getFrom("");
        /**
         * Common identifier used to make sure that objects can be serialized safely.
         */
        private static final long serialVersionUID = 5356083448302290755L;
        /**
         * Actual model that manages all of the details about the renderer.
         */
        private OGScriptTableModel internalModel;
        /**
         * Class that manages the change of when changes have happened and allows us to avoid excessive change events.
         */
        private ChangeLoadTracker changeTracker = new ChangeLoadTracker();
        /**
         * Row height for all rows, or null for target table's default.
         */
        private Integer cachedRowHeight = null;
        /**
         * Row heights for specific rows, or -1 if we've already checked and got none.
         */
        private Map<Integer, Integer> cachedRowHeights = new HashMap<>();
        /**
         * If this table has been closed.
         */
        private boolean closed = false;
        /**
         * Maps cache IDs to their parameter, if any. Setup so that the param view can meet its
         * responsibility to close all of the parameters.
         */
        private Map<String, Param<?>> cellsToParam = new HashMap<>();
        /**
         * Widget hint cache.
         */
        private Map<String, Integer> cachedWidgetHints = new HashMap<>();
        /**
         * Cache of internal values.
         */
        private Map<String, Object> cachedInternalValues = new HashMap<>();
        /**
         * Cache of parameter indices.
         */
        private Map<String, Integer> cachedIndices = new HashMap<>();
        /**
         * Column IDs to their place in the model.
         */
        private Map<String, Integer> columnIDToIndex = null;
        /**
         * Column indexes to their column ID.
         */
        private Map<Integer, String> indexToColumnID = null;
        /**
         * Cache of the OIDs that are assigned to the cells in this table.
         */
        private Map<String, ObjectID> cachedOids = new HashMap<>();
        /**
         * Map from parameter OIDs to the cells they are assigned to in this table.
         */
        private MultiValueMap<ObjectID, String> paramsToCells = MultiValueMap.multiValueMap(new HashMap<ObjectID, Collection<String>>(), new Factory<Collection<String>>()
        {
            @Override
            public Collection<String> create()
            {
                // A set per OID keeps each cell from being listed twice and keeps cells in the
                // order they were bound.
                return new LinkedHashSet<>(); // We want to avoid duplicate cells.
            }
        });
        /**
         * Column names.
         */
        private String[] columnNames = null;
        /**
         * Boolean indicating that we are currently getting events from the internal model.
         */
        private boolean busy = false;
        /**
         * Current cached value of row count. Handy for debugging as well.
         */
        private int cachedRowCount = 0;

        /*
         * Table model listener for the internal table model that keeps this one up to date.
         */
        private TableModelListener internalListener = new TableModelListener()
        {
            public void tableChanged(TableModelEvent e)
            {
                cachedRowHeight = null;
                // An event whose first row is -1 (header or structure change) or whose last row is
                // Integer.MAX_VALUE (all rows) invalidates every cache. Listeners are detached
                // from all cached params, which are fetched and listened to again on the next cell
                // lookup.
                if (e.getFirstRow() == -1 || e.getLastRow() == Integer.MAX_VALUE)
                {
                    // Nuke all of our data based on the level of the change.
                    cachedRowHeights.clear();
                    columnIDToIndex = null;
                    indexToColumnID = null;
                    cachedWidgetHints.clear();
                    cachedInternalValues.clear();
                    cachedOids.clear();
                    cachedIndices.clear();
                    paramsToCells.clear();
                    for (Param<?> p : cellsToParam.values())
                        p.removeParamListener(listener);
                    cellsToParam.clear();
                    return;
                }
                // This is caching so we can check for changes on rows and columns.
                int[] changedColumns = null;
                if (e.getColumn() == -1)
                {
                    // Column -1 means every column changed, so all indices from 0 to
                    // getColumnCount() - 1 are checked.
                    changedColumns = new int[getColumnCount()];
                    for (int i = 0; i < changedColumns.length; i++)
                        changedColumns[i] = i;
                }
                else
                {
                    changedColumns = new int[] { e.getColumn() };
                }

                // The whole row-height map is cleared, not just this row's entry.
                for (int row = e.getFirstRow(); row <= e.getLastRow(); row++)
                {
                    cachedRowHeights.clear();
                    for (int col : changedColumns)
                    {
                        // Cache IDs have the form "row,col", for example "3,7", and rowColFromStr
                        // parses them back.
                        String cacheId = new String(row + "," + col);
                        cachedWidgetHints.remove(cacheId);
                        cachedInternalValues.remove(cacheId);
                        // We are now going to check to see if we have the OID cached. This is the same for both cases.
                        ObjectID cachedOid = cachedOids.get(cacheId);
                        ObjectID newOid = internalModel.getOid(row, col);
                        // When the script now assigns a different OID to the cell, the old binding
                        // is dropped. The listener stays on the param as long as any other cell
                        // still maps to its OID, because one listener serves every cell of that
                        // param.
                        if (cachedOid != null && !cachedOid.equals(newOid))
                        {
                            cachedOids.remove(cacheId);
                            Param<?> p = cellsToParam.remove(cacheId);
                            if (p != null)
                            {
                                paramsToCells.removeMapping(p.getOid(), cacheId);
                                if (!paramsToCells.containsKey(p.getOid()))
                                    p.removeParamListener(listener);                                    
                            }
                        }
                        else if (cachedOid != null && cachedOid.equals(newOid))
                        {
                            // This call will synch up our cache if it hasn't been loaded.
                            getColumnParam(row, col);
                        }
                    }
                }
            }
        };
        private ArrayParamListener listener = new ArrayParamListener()
        {
            public void paramChanged(final Param<?> param)
            {
                // As we are usually called in the parameter thread, we will register a task in the Swing thread that does all the changes.
                // This  is potentially a bad idea as the display update rate is much faster then the parameter update rate, so we are 
                // going to track what rows are being changed, and then change the entire data. This can be fired at the same time that it is closed.
                if (changeTracker.isFullRefresh() ) return; // We are going to do a full refresh anyway, so none of these must be bad information.
                if (!SwingUtilities.isEventDispatchThread())
                {
                    // This runs off the Swing thread. A Swing task is queued only when changeStart
                    // allows it, so a burst of parameter updates does not put one task per update
                    // on the display queue.
                    if ( !changeTracker.changeStart() ) return; // Do this before anything else, make sure we return, otherwise we are going down a long path.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            paramChangedSwing(param);
                        }
                    });
                }
                else
                {
                    paramChangedSwing(param);
                }
            }

            public void paramChangedSwing(Param<?> param)
            {
                if ( changeTracker.isClosed() ) return;
                // The tracker asked for a full refresh, so the individual change is ignored. A
                // full-table event sent to internalListener clears all caches. It is not fired to
                // this model's own listeners here.
                if ( changeTracker.isFullRefresh())
                {
                    changeTracker.reset();
                    internalListener.tableChanged(new TableModelEvent(ScriptModel.this,-1,Integer.MAX_VALUE,getColumnCount()));
                    return;
                }
                changeTracker.changeEnd();
                Collection<String> cacheIDs = paramsToCells.getCollection(param.getOid());
                if (cacheIDs != null)
                {
                    // The cache IDs are copied first because internalListener.tableChanged can
                    // call removeMapping on this same collection while the loop runs. Iterating
                    // the live set could then fail partway.
                    for (Object cacheId : cacheIDs.toArray())
                    {
                        int[] rowCol = rowColFromStr(cacheId.toString());
                        internalListener.tableChanged(new TableModelEvent(ScriptModel.this, rowCol[0], rowCol[0], rowCol[1]));
                        fireTableCellUpdated(rowCol[0], rowCol[1]);
                    }
                }
            }

            public void paramChanged(final Param<?> param, final int index)
            {
                if ( changeTracker.isFullRefresh() ) return; // We are going to do a full refresh anyway, so none of these must be bad information.
                if (!SwingUtilities.isEventDispatchThread())
                {
                    if ( !changeTracker.changeStart() ) return; // Do this before anything else, make sure we return, otherwise we are going down a long path.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            paramChangedSwing(param, index);
                        }
                    });
                }
                else
                {
                    paramChangedSwing(param, index);
                }
            }

            public void paramChangedSwing(Param<?> param, final int index)
            {
                if ( changeTracker.isClosed() ) return;
                if ( changeTracker.isFullRefresh())
                {
                    changeTracker.reset();
                    internalListener.tableChanged(new TableModelEvent(ScriptModel.this,-1,Integer.MAX_VALUE,getColumnCount()));
                    return;
                }        
                changeTracker.changeEnd();
                Collection<String> cacheIDs = paramsToCells.getCollection(param.getOid());
                if (cacheIDs != null)
                {
                    for (Object cacheId : cacheIDs.toArray())
                    {
                        int[] rowCol = rowColFromStr(cacheId.toString());
                        int cellIndex = getParamIndexForCell(rowCol[0], rowCol[1]);
                        // Only cells bound to the changed array element are refreshed. Cells
                        // showing other indices of the same param keep their cached values.
                        if (cellIndex == index)
                        {
                            // A value change can change row height, so the uniform height and this
                            // row's cached height are dropped.
                            cachedRowHeight = null;
                            cachedRowHeights.remove(rowCol[0]);
                            internalListener.tableChanged(new TableModelEvent(ScriptModel.this, rowCol[0], rowCol[0], rowCol[1]));
                            fireTableCellUpdated(rowCol[0], rowCol[1]);
                        }
                    }
                }
            }
        };

        @Override
        public Integer getRowHeight(int row)
        {
            // A stored -1 means the script gave no height for this row. Any value that is not
            // positive falls back to the table default.
            Integer cachedRowHeight = cachedRowHeights.get(row);
            if (cachedRowHeight == null)
            {
                cachedRowHeight = internalModel.getRowHeight(row);
                if (cachedRowHeight == null) cachedRowHeight = -1;
                cachedRowHeights.put(row,cachedRowHeight);
            }
            if (cachedRowHeight > 0) return cachedRowHeight;
            return super.getRowHeight(row);
        }

        @Override
        public Integer getRowHeight()
        {
            // The uniform height is cached until the next internal table event or param change
            // clears it. -1 means the script gave none.
            if (cachedRowHeight == null)
            {
                cachedRowHeight = internalModel.getRowHeight();
                if (cachedRowHeight == null) cachedRowHeight = -1;
            }
            if (cachedRowHeight > 0) return cachedRowHeight;
            return super.getRowHeight();
        }
        
        /**
         * Splits at the first comma: "3,7" gives {3, 7}. A string without a comma or with
         * non-numeric parts throws.
         */
        private int[] rowColFromStr(String cacheId)
        {
            int comma = cacheId.indexOf(',');
            return new int[]{Integer.parseInt(cacheId.substring(0,comma)),Integer.parseInt(cacheId.substring(comma+1))}; 
        }
        
        /**
         * Creates a new ScriptModel.
         * 
         * @param table
         *            Table we are wrapping.
         * @param scriptableModel
         *            Model document we are reading values from.
         */
        public ScriptModel(JTable table, ScriptableObject scriptableModel)
        {
            internalModel = new OGScriptTableModel(table,scriptableModel);
            internalModel.addTableModelListener(new TableModelListener()
            {
                public void tableChanged(TableModelEvent e)
                {
                    // The script model's event is re-issued with this model as source. busy is
                    // true only while it is forwarded, so isBusy can tell script-driven events
                    // apart.
                    busy = true;
                    TableModelEvent newE = new TableModelEvent(ScriptModel.this,e.getFirstRow(),e.getLastRow(),e.getColumn(),e.getType());
                    internalListener.tableChanged(newE);
                    fireTableChanged(newE);
                    busy = false;
                }
            });
        }

        public void fireTableDataChanged()
        {
            changeTracker.reset();
            super.fireTableDataChanged();
        }
        
        public void fireTableStructureChanged()
        {
            changeTracker.reset();
            super.fireTableStructureChanged();
        }

        public void fireTableChanged(TableModelEvent e)
        {
            // Events that cover the whole table also reset the change tracker, as the data and
            // structure variants above do.
            if (e != null && (e.getFirstRow() == -1 || e.getLastRow() == Integer.MAX_VALUE))
                changeTracker.reset();
            super.fireTableChanged(e);
        }
        
        public boolean isListening()
        {
            return true;
        }

        public Param<?> getColumnParam(int row, int col)
        {
            if (closed) return null;
            // When a drag handle is shown, view column 0 is the handle. Cache IDs and script calls
            // use the script model's column, which is the view column minus one.
            if (hasDragHandle()) col--;
            String cacheId = new String(row + "," + col);
            ObjectID oid = cachedOids.get(cacheId);
            if (oid == null)
            {
                oid = internalModel.getOid(row, col);
                // emptyOid is checked by identity below. Caching this instance records that the
                // script has no OID for the cell, so the model is not asked again.
                if (oid == null) oid = emptyOid; // The model has no OID for this cell, so we cache an empty one to remember that.
                cachedOids.put(cacheId,oid);
            }
            if (oid == emptyOid) return null; // We've verified that we aren't going to get a value back, so this isn't going to go anywhere. 
            if (oid != null)
            {
                Param<?> p = cellsToParam.get(cacheId);
                // A closed param, or one whose OID no longer matches the cell, is discarded and
                // fetched again from the param source.
                if (p != null && !p.isClosed())
                {
                    if (p.getOid().equals(oid))
                        return p;
                    else
                    {
                        if (isListening()) p.removeParamListener(listener);
                        cellsToParam.remove(cacheId);
                        paramsToCells.removeMapping(p.getOid(), cacheId);
                        p = null;
                    }
                }
                p = DefaultParamSource.getParamSource().getParam(ParamViewScriptTable.this.getContext(), oid);

                if (p != null)
                {
                    // The listener is removed before it is added so that a param shared by several
                    // cells carries one registration. Every cell of that OID is then reached
                    // through paramsToCells.
                    p.removeParamListener(listener);
                    p.addParamListener(listener);
                    cellsToParam.put(cacheId, p);
                    paramsToCells.put(oid, cacheId);
                }
                return p;
            }
            return null;
        }

        public int getParamIndexForCell(int row, int col)
        {
            if (hasDragHandle()) col--;
            String cacheId = new String(row + "," + col);
            Integer internal = cachedIndices.get(cacheId);
            if (internal == null)
            {
                internal = internalModel.getParamIndex(row, col);
                cachedIndices.put(cacheId, internal);
            }
            return internal;
        }

        public Object getValueAt(int row, int column)
        {
            if (row < 0) return null;
            // A value from the script takes priority. The bound param supplies the text only when
            // the script returns null for the cell, and a negative element index yields null.
            Object val = getInternalValue(row, column);
            if (val == null)
            {
                Param<?> p = getColumnParam(row, column);
                if (p != null)
                {
                    int index = getParamIndexForCell(row, column);
                    if (index < 0) return null;
                    return p.getValueAsString(index);
                }
            }
            return val;
        }

        public int getWidgetHintFor(int row, int col, Param<?> p)
        {
            if (hasDragHandle()) col--;
            String cacheId = new String(row + "," + col);
            Integer widgetHint = cachedWidgetHints.get(cacheId);
            if (widgetHint == null)
            {
                Object widgetHintObj = internalModel.getWidgetHintFor(row, col);
                // An Integer hint is used as is. A String is looked up through getHintOverride,
                // where -1 means no override. Otherwise the param's own hint applies, so p must
                // not be null in that case.
                if (widgetHintObj instanceof Integer)
                    widgetHint = (Integer) widgetHintObj;
                else if (widgetHintObj instanceof String)
                {
                    int hintOverride = DataViewFactory.getHintOverride(p, (String) widgetHintObj);
                    if (hintOverride != DataView.USE_PARAM_WIDGET) widgetHint = hintOverride;
                }
                if (widgetHint == null) widgetHint = p.getWidgetHint();
                cachedWidgetHints.put(cacheId, widgetHint);
            }
            return widgetHint;
        }

        /**
         * Sentinel cached in place of a null script value, so cells backed by a param do not query
         * the script on every paint.
         */
        private Object placeholder = new Object();

        private Object getInternalValue(int row, int column)
        {
            if (hasDragHandle()) column--;
            String cacheId = new String(row + "," + column);
            Object internal = cachedInternalValues.get(cacheId);
            if (internal == null)
            {
                internal = internalModel.getValueAt(row, column);
                if (internal == null) internal = placeholder;
                cachedInternalValues.put(cacheId, internal);
            }
            if (internal == placeholder) return null;
            return internal;
        }

        public boolean isParamUsedToRender(int rowIndex, int columnIndex)
        {
            // A cell is drawn from its param exactly when the script provides no value for it.
            if (getInternalValue(rowIndex, columnIndex) == null) return true;
            return false;
        }

        public int getHeaderWidth()
        {
            Integer hw = internalModel.getHeaderWidth();
            if (hw != null) return hw;
            return super.getHeaderWidth();
        }

        public boolean isRowHeaderVisible()
        {
            return internalModel.isRowHeaderVisible();
        }

        public String getRowHeader(int modelRow)
        {
            return internalModel.getRowHeader(modelRow);
        }

        public Object getRealValueAt(int row, int col)
        {
            Param<?> p = getColumnParam(row, col);
            if (p != null)
            {
                int index = getParamIndexForCell(row, col);
                return p.getValue(index);
            }
            return null;
        }

        private void cacheColumnIDs()
        {
            // Built lazily and rebuilt after a full-table event sets the maps to null. Columns
            // with a null or empty ID are left out, so getColumnIDs returns null for them and
            // getColumnIndices returns -1.
            if (columnIDToIndex != null) return;
            columnIDToIndex = new HashMap<String, Integer>();
            indexToColumnID = new HashMap<Integer, String>();
            int colCount = internalModel.getColumnCount();
            columnNames = new String[colCount];
            for (int i = 0; i < colCount; i++)
            {
                columnNames[i] = internalModel.getColumnName(i);
                String columnID = internalModel.getColumnID(i);
                if (columnID != null && !columnID.isEmpty())
                {
                    columnIDToIndex.put(columnID, i);
                    indexToColumnID.put(i, columnID);
                }
            }
        }

        public String[] getColumnIDs(int[] columns)
        {
            cacheColumnIDs();
            if (columns != null)
            {
                String[] ret = new String[columns.length];
                for (int i = 0; i < columns.length; i++)
                {
                    ret[i] = indexToColumnID.get(columns[i]);
                }
                return ret;
            }
            return null;
        }

        public int[] getColumnIndices(String[] columnIDs)
        {
            cacheColumnIDs();
            if (columnIDs != null)
            {
                int[] ret = new int[columnIDs.length];
                for (int i = 0; i < columnIDs.length; i++)
                {
                    if (columnIDs[i] == null)
                        ret[i] = -1;
                    else
                    {
                        Integer index = columnIDToIndex.get(columnIDs[i]);
                        if (index == null)
                            ret[i] = -1;
                        else
                            ret[i] = index;
                    }
                }
                return ret;
            }
            return null;
        }

        public String getColumnName(int column)
        {
            // The drag-handle column has a single-space header.
            if ( hasDragHandle() && column == 0 ) return " ";
            if ( hasDragHandle()) column--;
            cacheColumnIDs();
            if (column >= 0 && column < columnNames.length && columnNames[column] != null) return columnNames[column];
            return super.getColumnName(column);
        }
        
        public boolean isSortable()
        {
            return internalModel.isSortable();
        }

        public Comparator<?> getColumnComparator(int columnIndex)
        {
            if ( hasDragHandle())
            {
                if ( columnIndex == 0 ) return null;
                columnIndex--;
            }
            return internalModel.getColumnComparator(columnIndex);
        }

        public boolean isBusy()
        {
            return busy;
        }        

        public void swapRows(int row1, int row2)
        {
            internalModel.swapRows(row1,row2);
        }
        
        @Override
        public String getConfigProperty(String configID)
        {
            return ParamViewScriptTable.this.getConfigProperty(configID);
        }

        @Override
        public Param<?> getRowSelectionParam()
        {
            return ParamViewScriptTable.this.getRowSelectionParam();
        }

        @Override
        public String getModelCellStyle(JTable table, int row, int col)
        {
            int offset = hasDragHandle()?1:0;
            String ret = internalModel.getCellStyle(row,col-offset);
            if ( ret == null )
                return super.getModelCellStyle(table, row, col);
            return ret;
        }
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            Param<?> p = getColumnParam(rowIndex, columnIndex);
            if (p == null || p.isReadOnly()) return false;
            // A cell is editable only when it has a param that is not read-only and the script
            // also allows the edit.
            return internalModel.isCellEditable(rowIndex,hasDragHandle()?columnIndex-1:columnIndex,true);
        }
        
        public int getRowCount()
        {
            // Read from the script model on every call. The field is only a record of the last
            // answer.
            cachedRowCount = internalModel.getRowCount();
            return cachedRowCount;
        }       
        
        @Override
        public int getColumnCount()
        {
            // One extra column for the drag handle.
            int columnCount = internalModel.getColumnCount();
            if ( hasDragHandle() )
                columnCount++;
            return columnCount;
        }

        @Override
        public void close()
        {
            if (!closed)
                closed = true;
            // Closing the tracker makes Swing tasks that are already queued return without
            // touching the caches. Detaching listeners stops further param callbacks into this
            // model.
            changeTracker.close();
            internalModel.close();
            for (Param<?> p : cellsToParam.values())
                p.removeParamListener(listener);
            cellsToParam.clear();
            paramsToCells.clear();
        }

        public void setValueAt(Object aValue, int rowIndex, int columnIndex)
        {
            // A null value is ignored and nothing is written.
            if ( aValue == null ) return;
            Param<?> p = getColumnParam(rowIndex, columnIndex);
            if ( p != null )
            {
                // Normal parameter case, we are going to attempt to update the parameter.
                int index = getParamIndexForCell(rowIndex, columnIndex);
                try
                {
                    // An encoding failure is printed and the requested change is not sent.
                    p.requestChange(aValue,index);
                } catch (ParameterEncodingException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                // If this is a column offset due to drag drop row sorting then we are going to need to change this.
                if ( hasDragHandle() )
                    columnIndex--;
                // Cells without a param are written to the script model with the drag-handle
                // offset removed.
                internalModel.setValueAt(aValue,rowIndex,columnIndex);
            }
        }
    }

    private boolean selectionChecked = false;
    private Param<?> selectionParam = null;

    /**
     * Constructs a new script table view.
     * 
     * @param context
     *            The context for this data view.
     * @param dvOwner
     *            Manager that owns this view.
     * @param param
     *            Parameter that is to be handled by this data view.
     * @param index
     *            If the parameter passed in represents an array parameter, the
     *            index of the sub parameter that this data view is handling.
     * @param constraintOverride
     *            Constraint to use instead of the parameter's own constraint.
     * @param configOverrides
     *            Config properties that override those of the parameter.
     * @throws ParamViewException
     *             If the view could not be created.
     */
    public ParamViewScriptTable(IStyledElementContext context, IParamViewManager dvOwner, Param<?> param, int index,
            Constraint constraintOverride, Map<String, String> configOverrides) throws ParamViewException
    {
        super(context, dvOwner, param, index, constraintOverride, configOverrides);
    }

    public Param<?> getRowSelectionParam()
    {
        // The lookup runs once. After that the cached param is returned, or null if none
        // qualified.
        if (selectionParam != null) return selectionParam;
        if (selectionChecked) return null;
        selectionChecked = true;
        String rowParam = getConfigProperty("w.selectionparam");
        if (rowParam != null)
        {
            Param<?> p = DefaultParamSource.getParamSource().getParam(getContext(), OIDUtils.getFrom(rowParam));
            // A configured param is used only if it is an integer param other than this view's own
            // param. Otherwise null is returned, with no fallback to the view's param.
            if (p instanceof ParamInt && p != getParam())
            {
                selectionParam = p;
                // The view listens to the configured selection param. The view's own param is
                // returned below without adding a listener here.
                selectionParam.removeParamListener(this);
                selectionParam.addParamListener(this);
            }
            return selectionParam;
        }
        Param<?> p = getParam();
        if (p instanceof ParamInt)
        {
            selectionParam = p;
            return p;
        }
        return null;
    }

    /**
     * Returns true if this table is allowed to handle sorting, false if
     * otherwise.
     * 
     * @return True if this table is allowed to handle sorting, false if
     *         otherwise.
     */
    protected boolean isSortable()
    {
        String configSort = getConfigProperty("w.sortable");
        // Only the exact strings "true" and "false" override the script. Any other value, or none,
        // defers to the script model.
        if ("true".equals(configSort)) return true;
        if ("false".equals(configSort)) return false;
        AbstractParamTableModel tm = getModel();
        if (tm instanceof ScriptModel)
            return ((ScriptModel) tm).isSortable();
        return false;
    }

    @Override
    public void close()
    {
        super.close();
        if (selectionParam != null)
            selectionParam.removeParamListener(this);
    }

    @Override
    protected AbstractParamTableModel createTableModel()
    {
        String tableModel = getConfigProperty("w.model");
        Context ctx = Context.getCurrentContext();
        boolean exit = false;
        // A Rhino context is entered only if this thread has none, and only that context is exited
        // in the finally block. With primitive wrapping off, Java strings and numbers reach the
        // script as script primitives.
        if (ctx == null)
        {
            exit = true;
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
        }
        try
        {
            // The param OID in the script name identifies which table's script a compile or
            // runtime error came from.
            Script s = ctx.compileString(tableModel, "Script Table Model: " + getParam().getOid(), 1, null);
            Object result = s.exec(ctx, getContext().getContextScope());
            // The script must evaluate to a scriptable object. Anything else yields no table
            // model.
            if (!(result instanceof ScriptableObject))
            {
                return null;
            }
            return new ScriptModel(this.getTable(), (ScriptableObject) result);
        } finally
        {
            if (exit)
                Context.exit();
        }
    }
}
