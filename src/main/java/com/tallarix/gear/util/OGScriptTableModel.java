/*
 * Adapts a JavaScript object, run through Rhino, into a Swing table model: most methods look up a
 * script function by name on the ScriptableObject, call it with that object as both scope and
 * `this`, unwrap a NativeJavaObject result and convert it to the Java type Swing expects. When the
 * function is absent or returns the wrong type, a fixed fallback is used instead: 0, false, null
 * or a default comparator. The constructor wires header clicks and selection changes on the given
 * JTable to script callbacks, publishes itself to the script as "model", and then calls
 * modelOpened. close detaches those listeners and calls modelClosed. Row counts are cached and
 * compared so that a changed count becomes insert or delete events, and update notifications from
 * other threads are reposted onto the event dispatch thread.
 */
package com.tallarix.gear.util;

import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.utils.StringNumberComparator;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Comparator;
import java.util.List;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

/**
 * Holds listeners on the table it was built with, so close must be called to detach them and let
 * the script run its modelClosed hook.
 */
public class OGScriptTableModel extends AbstractTableModel implements IMustBeClosed
{
    private static final long serialVersionUID = 732561997906213095L;
    /**
     * Assigned only at the end of the constructor, after the listeners are created; every
     * call-through method reads it for the function lookup and as the call scope.
     */
    private ScriptableObject scriptable;
    /**
     * Returned by getDefaultStyle for even view rows; null until setEvenRowStyle is called.
     */
    private String evenRowStyle;
    private String oddRowStyle;
    /**
     * Source of the header, both selection models, the row sorter and all view/model index
     * conversions.
     */
    private JTable table;

    /**
     * Last known script row count, with -1 meaning unknown; refreshAll and rowsUpdated(null, null)
     * reset it, and getRowCount compares against it to detect growth or shrinkage.
     */
    private int cachedRowCount = -1;
    /**
     * Guards rowCountChanged against nesting, because firing insert/delete events makes the table
     * ask for the row count again, which can call back into rowCountChanged.
     */
    private boolean inChangeHandler = false;
    /**
     * Set when a nested rowCountChanged was dropped, so that one more recount runs after the outer
     * call finishes.
     */
    private boolean filtered = false;
    /**
     * When true and a count is cached, getRowCount returns the cache without calling the script.
     */
    private boolean useCachedRowCount = false;
    /**
     * Kept only so close can remove it; stays null when the script has no headerClicked function.
     */
    private MouseListener headerListener = null;
    /**
     * Same role as headerListener for the selectionChanged callback; one instance serves both
     * selection models.
     */
    private ListSelectionListener selListen = null;

    /**
     * Requires a non-null scriptable and, when the script defines headerClicked, a table with a
     * non-null header. Callbacks are wired only for functions present at this moment; defining
     * them later in the script has no effect.
     */
    public OGScriptTableModel(JTable table, ScriptableObject scriptable)
    {
        this.table = table;

        if (scriptable.get("headerClicked") instanceof Function)
        {
            headerListener = new MouseAdapter()
            {
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    Object src = e.getSource();
                    // The header check also runs at click time, because the table's header can be
                    // replaced or removed after the listener is attached.
                    if (src instanceof JTableHeader && OGScriptTableModel.this.table.getTableHeader() != null)
                    {
                        int colIndex = ((JTableHeader)src).columnAtPoint(e.getPoint());
                        if (colIndex >= 0)
                        {
                            // Converts the clicked view column to a model column, so dragging
                            // columns doesn't change what the script sees; if model column 0 was
                            // dragged to view position 2, a click there passes 0.
                            callHeaderClicked(OGScriptTableModel.this.table.convertColumnIndexToModel(colIndex));
                        }
                    }
                }
            };
            table.getTableHeader().addMouseListener(headerListener);
        }
        if (scriptable.get("selectionChanged") instanceof Function)
        {
            //The table may be sorted, so the selection is tracked in model indices
            //and the callback receives both the model and the view indices
            selListen = new ListSelectionListener()
            {
                // Last selection reported to the script, in model indices, so repeated events with
                // the same selection are swallowed.
                private int[] selectedRows;
                private int[] selectedCols;
                {
                    // Instance initializer seeds the baseline with the selection present at
                    // construction, so the first real event is compared against it and not against
                    // an empty selection.
                    selectedRows = convertRows(table.getSelectedRows());
                    selectedCols = convertCols(table.getSelectedColumns());
                }
    
                // Rewrites the array in place and returns the same array; a null input becomes an
                // empty array, so isSame never sees null.
                private int[] convertRows(int[] viewRows)
                {
                    if (viewRows == null)
                    {
                        return new int[0];
                    }
                    for (int i = 0; i < viewRows.length; i++)
                    {
                        viewRows[i] = table.convertRowIndexToModel(viewRows[i]);
                    }
                    return viewRows;
                }
                // Column counterpart of convertRows, mapping each entry through the table's column
                // model order.
                private int[] convertCols(int[] viewCols)
                {
                    if (viewCols == null)
                    {
                        return new int[0];
                    }
                    for (int i = 0; i < viewCols.length; i++)
                    {
                        viewCols[i] = table.convertColumnIndexToModel(viewCols[i]);
                    }
                    return viewCols;
                }
    
                // Order-sensitive element comparison: [1,2] and [2,1] count as different.
                private boolean isSame(int[] a1, int[] a2)
                {
                    if (a1.length != a2.length)
                    {
                        return false;
                    }
    
                    for (int i = 0; i < a1.length; i++)
                    {
                        if (a1[i] != a2[i])
                        {
                            return false;
                        }
                    }
                    return true;
                }
    
                @Override
                public void valueChanged(ListSelectionEvent e)
                {
                    if (e.getValueIsAdjusting())
                    { //not interested in the "Intermediate" events for dragging
                        return;
                    }
                    int[] viewRows = table.getSelectedRows();
                    int[] viewCols = table.getSelectedColumns();
                    // The clones keep viewRows and viewCols in view indices for the callback,
                    // while newRows and newCols are converted in place to model indices. In a
                    // sorted table that shows model row 5 at view row 0, selecting it gives
                    // viewRows [0] and newRows [5].
                    int[] newRows = convertRows(viewRows == null ? null : viewRows.clone());
                    int[] newCols = convertCols(viewCols == null ? null : viewCols.clone());

                    //skip the callback when the selection has not actually changed
                    if (isSame(newRows, selectedRows) && isSame(newCols, selectedCols))
                    {
                        return;
                    }
                    // The baseline is updated before the callback, so a selection change the
                    // script makes inside the callback is compared against the new state.
                    selectedRows = newRows;
                    selectedCols = newCols;
                    callSelectionChanged(selectedRows, selectedCols, viewRows, viewCols);
                }
    
            };
            // Listening to both the row and the column selection models catches either kind of
            // change; when one click fires both, the isSame check reports it once.
            table.getSelectionModel().addListSelectionListener(selListen);
            table.getColumnModel().getSelectionModel().addListSelectionListener(selListen);
        }

        this.scriptable = scriptable;
        // Exposes this model to script code as "model", so script functions can call back into
        // rowsUpdated, refreshAll and the other public methods.
        scriptable.put("model", scriptable, this);
        // Runs last, so modelOpened can already use "model" and the stored scriptable.
        callModelOpened();
    }

    /**
     * Each call-through method repeats this pattern. It reuses the thread's current Rhino context
     * when one exists, otherwise enters a new one and exits it in finally. Only a context entered
     * here is exited, so nested calls made while script code is running leave the outer context
     * intact.
     */
    protected void callModelOpened()
    {
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            // Turning primitive wrapping off makes Java strings, numbers and booleans handed to
            // the script appear as plain JavaScript values; this applies only to a context entered
            // here.
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }
        try
        {
            Object func = this.scriptable.get("modelOpened");
            if (func instanceof Function)
            {
                // Called with no arguments; the unwrapped result is not used.
                Object result = ((Function)func).call(ctx, this.scriptable, this.scriptable, new Object[] {});
                if (result instanceof NativeJavaObject)
                {
                    result = ((NativeJavaObject)result).unwrap();
                }
            }
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
    }

    /**
     * Listeners are removed before modelClosed runs, so the script's teardown cannot trigger
     * header or selection callbacks; each call of close invokes modelClosed again.
     */
    @Override
    public void close()
    {
        if (headerListener != null && table != null && table.getTableHeader() != null)
        {
            table.getTableHeader().removeMouseListener(headerListener);
        }
        if (selListen != null && table != null)
        {
            table.getSelectionModel().removeListSelectionListener(selListen);
            table.getColumnModel().getSelectionModel().removeListSelectionListener(selListen);
        }
        this.callModelClosed();
    }

    /**
     * Same context pattern as callModelOpened, calling the script's modelClosed with no arguments.
     */
    protected void callModelClosed()
    {
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }
        try
        {
            Object func = this.scriptable.get("modelClosed");
            if (func instanceof Function)
            {
                Object result = ((Function)func).call(ctx, this.scriptable, this.scriptable, new Object[] {});
                if (result instanceof NativeJavaObject)
                {
                    result = ((NativeJavaObject)result).unwrap();
                }
            }
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
    }

    /**
     * The script receives four int arrays: selected rows and columns in model indices, then the
     * same selection in view indices.
     */
    protected void callSelectionChanged(int[] selRows, int[] selCols, int[] viewRows, int[] viewCols)
    {
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }
        try
        {
            Object func = this.scriptable.get("selectionChanged");
            if (func instanceof Function)
            {
                Object result = ((Function)func).call(ctx, this.scriptable, this.scriptable, new Object[] { selRows, selCols, viewRows, viewCols });
                if (result instanceof NativeJavaObject)
                {
                    result = ((NativeJavaObject)result).unwrap();
                }
            }
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
    }

    /**
     * colIndex arrives already converted to a model column by the header listener.
     */
    protected void callHeaderClicked(int colIndex)
    {
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }
        try
        {
            Object func = this.scriptable.get("headerClicked");
            if (func instanceof Function)
            {
                Object result = ((Function)func).call(ctx, this.scriptable, this.scriptable, new Object[] { colIndex });
                if (result instanceof NativeJavaObject)
                {
                    result = ((NativeJavaObject)result).unwrap();
                }
            }
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
    }

    /**
     * True only when isSortable returns a Boolean true; a missing function or a result such as 1
     * or "true" gives false.
     */
    public boolean isSortable()
    {
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }
        try
        {
            Object func = this.scriptable.get("isSortable");
            if (!(func instanceof Function))
            {
                return false;
            }
            Object result = ((Function)func).call(ctx, this.scriptable, this.scriptable, new Object[] {});
            if (result instanceof NativeJavaObject)
            {
                result = ((NativeJavaObject)result).unwrap();
            }
            if (!(result instanceof Boolean))
            {
                return false;
            }
            return Boolean.TRUE.equals(result);
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
    }

    /**
     * Get the appropriate comparator for this column
     */
    public Comparator<?> getColumnComparator(final int colIndex)
    {
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }
        try
        {
            // Three outcomes. No getCompareFunction in the script gives the StringNumberComparator
            // default. A returned function is wrapped as a Comparator. An unwrapped result equal
            // to "DEFAULT" also gives the StringNumberComparator default, and anything else,
            // including null, returns null.
            Object func = this.scriptable.get("getCompareFunction");
            if (func instanceof Function)
            {
                Object result = ((Function)func).call(ctx, this.scriptable, this.scriptable, new Object[] { colIndex });
                // Tested before unwrapping, since a script function is not a NativeJavaObject and
                // must be kept as a Function to be called later.
                if (result instanceof Function)
                {
                    final Function finalFunc = (Function)result;
                    //asked for a specific function to be used for compare
                    //so use it
                    return new Comparator<Object>()
                    {
                        @Override
                        public int compare(Object o1, Object o2)
                        {
                            // Runs each time the sorter compares two values, possibly long after
                            // this method's context was exited, so runCompareFunction handles its
                            // own context.
                            return runCompareFunction(colIndex, o1, o2, finalFunc);
                        }

                    };
                }
                if (result instanceof NativeJavaObject)
                {
                    result = ((NativeJavaObject)result).unwrap();
                }
    
                if (result != null && "DEFAULT".equals(result))
                {
                    return StringNumberComparator.getDefault();
                }
    
                //else return null to allow default sorting
                return null;
                
            }
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
        //not implemented, so use the default comparator
        return StringNumberComparator.getDefault();
    }

    /**
     * Passes both values as strings, with null kept as null, followed by the column index. A
     * non-numeric result counts as equal. A fractional result is truncated toward zero, so -0.5
     * becomes 0 and also means equal, while -1.7 becomes -1.
     */
    private int runCompareFunction(int colIndex, Object o1, Object o2, Function func)
    {
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }
        try
        {
            // The parameter is already typed Function, so this test only turns a null function
            // into a 0 (equal) result.
            if (!(func instanceof Function))
            {
                return 0;
            }
            Object result = func.call(ctx, this.scriptable, this.scriptable, new Object[] { o1 != null ? o1.toString() : null, o2 != null ? o2.toString() : o2, colIndex });
            if (result instanceof NativeJavaObject)
            {
                result = ((NativeJavaObject)result).unwrap();
            }
            if (!(result instanceof Number))
            {
                return 0;
            }
            return Integer.valueOf(((Number)result).intValue());
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
    }

    /**
     * Returns an Integer so null can mean "no height for this row"; a numeric script result is
     * truncated by intValue.
     */
    public Integer getRowHeight(int rowIndex)
    {
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }
        try
        {
            Object func = this.scriptable.get("getRowHeight");
            if (!(func instanceof Function))
            {
                return null;
            }
            Object result = ((Function)func).call(ctx, this.scriptable, this.scriptable, new Object[] { rowIndex });
            if (result instanceof NativeJavaObject)
            {
                result = ((NativeJavaObject)result).unwrap();
            }
            if (!(result instanceof Number))
            {
                return null;
            }
            return ((Number)result).intValue();
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
    }

    /**
     * Reads the script's getDefaultRowHeight function, not getRowHeight; null when it is absent or
     * returns a non-number.
     */
    public Integer getRowHeight()
    {
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }
        try
        {
            Object func = this.scriptable.get("getDefaultRowHeight");
            if (!(func instanceof Function))
            {
                return null;
            }
            Object result = ((Function)func).call(ctx, this.scriptable, this.scriptable, new Object[] {});
            if (result instanceof NativeJavaObject)
            {
                result = ((NativeJavaObject)result).unwrap();
            }
            if (!(result instanceof Number))
            {
                return null;
            }
            return ((Number)result).intValue();
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
    }

    /**
     * The first call caches the script's count without firing anything. While caching is on, later
     * calls return the cache. Otherwise each call asks the script, and on the event dispatch
     * thread a differing count goes through rowCountChanged, which fires events and updates the
     * cache. With a cache of 10 and a script count of 12, that fires rowsInserted(10, 11) and
     * caches 12.
     */
    @Override
    public int getRowCount()
    {
        int oldRowCount = cachedRowCount;
        if (oldRowCount >= 0 && useCachedRowCount)
        {
            return oldRowCount;
        }

        int newRowCount = privateGetRowCount();

        if (oldRowCount < 0)
        {
            cachedRowCount = newRowCount;
        }
        else
        {
            // Events are fired only on the dispatch thread; calls from other threads return the
            // fresh count but leave the cache unchanged.
            if (SwingUtilities.isEventDispatchThread() && oldRowCount >= 0)
            {
                if (oldRowCount != newRowCount)
                {
                    rowCountChanged(newRowCount);
                }
            }
        }
        return newRowCount;
    }

    /**
     * With caching on, the script is asked again only after refreshAll or rowsUpdated(null, null)
     * resets the cache to -1.
     */
    public void setUseCachedRowCount(boolean use)
    {
        useCachedRowCount = use;
    }

    /**
     * Raw script call that neither reads nor writes the cache; a missing function or a non-numeric
     * result yields 0.
     */
    private int privateGetRowCount()
    {
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }
        try
        {
            Object func = this.scriptable.get("getRowCount");
            if (!(func instanceof Function))
            {
                return 0;
            }
            Object result = ((Function)func).call(ctx, this.scriptable, this.scriptable, new Object[] {});
            if (result instanceof NativeJavaObject)
            {
                result = ((NativeJavaObject)result).unwrap();
            }
            if (!(result instanceof Number))
            {
                return 0;
            }
            return ((Number)result).intValue();
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
    }

    /**
     * Not cached, so the script's getColumnCount runs on every call Swing makes; fallback 0.
     */
    @Override
    public int getColumnCount()
    {
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }
        try
        {
            Object func = this.scriptable.get("getColumnCount");
            if (!(func instanceof Function))
            {
                return 0;
            }
            Object result = ((Function)func).call(ctx, this.scriptable, this.scriptable, new Object[] {});
            if (result instanceof NativeJavaObject)
            {
                result = ((NativeJavaObject)result).unwrap();
            }
            if (!(result instanceof Number))
            {
                return 0;
            }
            return ((Number)result).intValue();
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
    }

    /**
     * Same Boolean-true-only rule as isSortable.
     */
    public boolean isRowHeaderVisible()
    {
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }
        try
        {
            Object func = this.scriptable.get("isRowHeaderVisible");
            if (!(func instanceof Function))
            {
                return false;
            }
            Object result = ((Function)func).call(ctx, this.scriptable, this.scriptable, new Object[] {});
            if (result instanceof NativeJavaObject)
            {
                result = ((NativeJavaObject)result).unwrap();
            }
            if (!(result instanceof Boolean))
            {
                return false;
            }
            return Boolean.TRUE.equals(result);
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
    }

    /**
     * Null when the script has no getHeaderWidth or returns a non-number; numbers are truncated to
     * int.
     */
    public Integer getHeaderWidth()
    {
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }
        try
        {
            Object func = this.scriptable.get("getHeaderWidth");
            if (!(func instanceof Function))
            {
                return null;
            }
            Object result = ((Function)func).call(ctx, this.scriptable, this.scriptable, new Object[] {});
            if (result instanceof NativeJavaObject)
            {
                result = ((NativeJavaObject)result).unwrap();
            }
            if (!(result instanceof Number))
            {
                return null;
            }
            return ((Number)result).intValue();
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
    }

    /**
     * Any non-null script result is turned into text with toString.
     */
    public String getRowHeader(int rowIndex)
    {
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }
        try
        {
            Object func = this.scriptable.get("getRowHeader");
            if (!(func instanceof Function))
            {
                return null;
            }
            Object result = ((Function)func).call(ctx, this.scriptable, this.scriptable, new Object[] { rowIndex });
            if (result instanceof NativeJavaObject)
            {
                result = ((NativeJavaObject)result).unwrap();
            }
            if (result == null)
            {
                return null;
            }
            return result.toString();
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
    }

    /**
     * Every non-null value leaves as a String, so renderers and the sorter see text, never the
     * script's numeric or object values.
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }
        try
        {
            Object func = this.scriptable.get("getValueAt");
            if (!(func instanceof Function))
            {
                return null;
            }
            Object result = ((Function)func).call(ctx, this.scriptable, this.scriptable, new Object[] { rowIndex, columnIndex });
            if (result instanceof NativeJavaObject)
            {
                result = ((NativeJavaObject)result).unwrap();
            }
            if (result == null)
            {
                return null;
            }
            return result.toString();
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
    }

    /**
     * Convert the SortOrder object to a JavaScript version
     * {
     *   column: col,
     *   sort: 0/1/-1
     * }
     */
    public NativeArray getSortOrder()
    {
        // Needs the table to have a row sorter. Keys come in the sorter's priority order; column
        // is the sorter's model-column index and sort is 1 for ascending, -1 for descending or 0
        // for unsorted.
        List<? extends RowSorter.SortKey> keys = this.table.getRowSorter().getSortKeys();
        NativeArray na = new NativeArray(keys.size());
        int i = 0;
        for (RowSorter.SortKey sk : keys)
        {
            NativeObject no = new NativeObject();
            no.put("column", no, sk.getColumn());
            if (sk.getSortOrder() == SortOrder.UNSORTED)
            {
                no.put("sort", no, 0);
            }
            else if (sk.getSortOrder() == SortOrder.ASCENDING)
            {
                no.put("sort", no, 1);
            }
            else if (sk.getSortOrder() == SortOrder.DESCENDING)
            {
                no.put("sort", no, -1);
            }
            // Each key is stored at the next array index, giving a script array in the same order
            // as the sorter's keys.
            na.put(i, na, no);
            i++;
        }
        return na;
    }

    /**
     * Numbers come back as Integer, truncated (2.7 gives 2), null stays null, and any other value
     * becomes its string form.
     */
    public Object getWidgetHintFor(int row, int col)
    {
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }
        try
        {
            Object func = this.scriptable.get("getWidgetHint");
            if (!(func instanceof Function))
            {
                return null;
            }
            Object result = ((Function)func).call(ctx, this.scriptable, this.scriptable, new Object[] { row, col });
            if (result instanceof NativeJavaObject)
            {
                result = ((NativeJavaObject)result).unwrap();
            }
            if (result instanceof Number)
            {
                return ((Number)result).intValue();
            }
            else if (result == null)
            {
                return null;
            }
            return result.toString();
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
    }

    /**
     * A missing function or a non-numeric result gives 0, the same as a real index 0.
     */
    public int getParamIndex(int rowIndex, int columnIndex)
    {
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }
        try
        {
            Object func = this.scriptable.get("getParamIndex");
            if (!(func instanceof Function))
            {
                return 0;
            }
            Object result = ((Function)func).call(ctx, this.scriptable, this.scriptable, new Object[] { rowIndex, columnIndex });
            if (result instanceof NativeJavaObject)
            {
                result = ((NativeJavaObject)result).unwrap();
            }
            if (!(result instanceof Number))
            {
                return 0;
            }
            return ((Number)result).intValue();
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
    }

    /**
     * Without a usable script answer it falls back to AbstractTableModel's naming, which gives
     * spreadsheet letters, for example 0 as "A" and 26 as "AA".
     */
    public String getColumnID(int column)
    {
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }
        try
        {
            Object func = this.scriptable.get("getColumnID");
            if (func instanceof Function)
            {
                Object result = ((Function)func).call(ctx, this.scriptable, this.scriptable, new Object[] { column });
                if (result instanceof NativeJavaObject)
                {
                    result = ((NativeJavaObject)result).unwrap();
                }
                if (result != null)
                {
                    return result.toString();
                }
            }
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
        // Calls super directly, so the script's getColumnName is not consulted as a fallback for
        // the ID.
        return super.getColumnName(column);
    }

    /**
     * Uses the script's getColumnName when it returns non-null, otherwise the inherited letter
     * names.
     */
    @Override
    public String getColumnName(int column)
    {
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }
        try
        {
            Object func = this.scriptable.get("getColumnName");
            if (func instanceof Function)
            {
                Object result = ((Function)func).call(ctx, this.scriptable, this.scriptable, new Object[] { column });
                if (result instanceof NativeJavaObject)
                {
                    result = ((NativeJavaObject)result).unwrap();
                }
                if (result != null)
                {
                    return result.toString();
                }
            }
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
        return super.getColumnName(column);
    }

    /**
     * Turns the script's getParamOid result into an ObjectID through OIDUtils.getFrom; a null
     * result skips the conversion. isCellEditable uses this to decide its default.
     */
    public ObjectID getOid(int rowIndex, int columnIndex)
    {
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }
        try
        {
            Object func = this.scriptable.get("getParamOid");
            if (!(func instanceof Function))
            {
                return null;
            }
            Object result = ((Function)func).call(ctx, this.scriptable, this.scriptable, new Object[] { rowIndex, columnIndex });
            if (result instanceof NativeJavaObject)
            {
                result = ((NativeJavaObject)result).unwrap();
            }
            if (result == null)
            {
                return null;
            }
            return OIDUtils.getFrom(result);
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
    }

    /**
     * Single-row form: sends the same row as both start and end.
     */
    public void rowUpdated(final Integer row)
    {
        rowsUpdated(row, row);
    }

    /**
     * When one bound is null the other is copied, so rowsUpdated(null, 7) repaints only row 7.
     * When both are null, the cache is cleared and the whole table reloads.
     */
    public void rowsUpdated(final Integer fs, final Integer fe)
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            // Reposts the same arguments to the dispatch thread and returns at once, so the event
            // fires later.
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    rowsUpdated(fs, fe);
                }
            });
        }
        else
        {
            Integer start = fs;
            Integer end = fe;
            if (start == null)
            {
                start = end;
            }
            else if (end == null)
            {
                end = start;
            }
            if (start == null && end == null)
            { //everything updated
                // Clearing the cache makes the next getRowCount re-query and re-cache silently,
                // since a -1 cache fires no insert or delete events.
                cachedRowCount = -1;
                fireTableDataChanged();
            }
            else
            {
                fireTableRowsUpdated(start, end);
            }
        }
    }

    /**
     * Fires the cell event on the dispatch thread, reposting itself when called from another
     * thread.
     */
    public void cellUpdated(final int row, final int col)
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    cellUpdated(row, col);
                }
            });
        }
        else
        {
            fireTableCellUpdated(row, col);
        }
    }

    /**
     * Asks the script for the current count on the dispatch thread and passes it to
     * rowCountChanged(int).
     */
    public void rowCountChanged()
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    rowCountChanged();
                }
            });
        }
        else
        {
            rowCountChanged(privateGetRowCount());
        }
    }

    /**
     * Off the dispatch thread the given count is not carried over; the reposted call runs the
     * no-argument form, which recounts from the script.
     */
    public void rowCountChanged(int newCount)
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    rowCountChanged();
                }
            });
        }
        else
        {
            // A nested call only sets the flag; the recount it stands for runs after the outer
            // call finishes.
            if (inChangeHandler)
            { //can only ever have one 're-entrant'
                filtered = true;
                return;
            }
            inChangeHandler = true;
            try
            {
                // The cache is updated before firing, so a getRowCount made by listeners during
                // the event compares against the new count and does not report the same change
                // again. From 10 to 7 rows this fires rowsDeleted(7, 9); from 10 to 12 it fires
                // rowsInserted(10, 11); an equal count fires nothing.
                int oldCount = cachedRowCount;
                cachedRowCount = newCount;

                if (oldCount < newCount)
                {
                    fireTableRowsInserted(oldCount, newCount - 1);
                }
                else if (oldCount > newCount)
                {
                    fireTableRowsDeleted(newCount, oldCount - 1);
                }
            }
            finally
            {
                inChangeHandler = false;
            }

            // Runs after the guard is cleared so the follow-up can proceed; it reads a fresh count
            // from the script and not the dropped value.
            if (filtered)
            {
                filtered = false;
                rowCountChanged();
            }
        }
    }

    /**
     * Clears the cached count and fires a structure change, after which the table reloads columns
     * and rows from the script.
     */
    public void refreshAll()
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    refreshAll();
                }
            });
        }
        else
        {
            cachedRowCount = -1;
            fireTableStructureChanged();
        }
    }

    public String getEvenRowStyle()
    {
        return evenRowStyle;
    }

    public void setEvenRowStyle(String evenRowStyle)
    {
        this.evenRowStyle = evenRowStyle;
    }

    public String getOddRowStyle()
    {
        return oddRowStyle;
    }

    public void setOddRowStyle(String oddRowStyle)
    {
        this.oddRowStyle = oddRowStyle;
    }

    /**
     * Treats the rowIndex as a modelIndex so it will convert to view for the default style
     */
    public String getDefaultStyle(int row)
    {
        // Stripes follow view rows, so they stay alternating after sorting; model row 4 shown at
        // view row 1 gets the odd style. A row that maps to -1 gives -1 % 2 == -1 and so also gets
        // the odd style.
        row = getViewRow(row);

        if (row % 2 == 0)
        {
            return getEvenRowStyle();
        }
        else
        {
            return getOddRowStyle();
        }
    }

    /**
     * Negative rows, or a model with no table, pass through unchanged; a row hidden by a sorter
     * filter converts to -1.
     */
    public int getViewRow(int row)
    {
        if (row >= 0 && this.table != null)
        {
            return this.table.convertRowIndexToView(row);
        }
        return row;
    }

    /**
     * Returns -1 when the model column isn't currently shown in the table.
     */
    public int getViewColumn(int modelColumnIndex)
    {
        return this.table.convertColumnIndexToView(modelColumnIndex);
    }

    /**
     * Null when the script has no getCellStyle or returns null; any other result is stringified.
     */
    public String getCellStyle(int rowIndex, int columnIndex)
    {
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }
        try
        {
            Object func = this.scriptable.get("getCellStyle");
            if (!(func instanceof Function))
            {
                return null;
            }
            Object result = ((Function)func).call(ctx, this.scriptable, this.scriptable, new Object[] { rowIndex, columnIndex });
            if (result instanceof NativeJavaObject)
            {
                result = ((NativeJavaObject)result).unwrap();
            }
            if (result == null)
            {
                return null;
            }
            return result.toString();
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        // Passing null lets the OID check decide when the script gives no answer.
        return isCellEditable(rowIndex, columnIndex, null);
    }

    /**
     * A non-null script answer wins and counts as editable only if it is Boolean true, so "yes" or
     * 1 gives false. Otherwise the given default is used, or, when that is null, the cell is
     * editable exactly when getOid finds an object ID.
     */
    public boolean isCellEditable(int rowIndex, int columnIndex, Boolean defaultState)
    {
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }
        try
        {
            Object func = this.scriptable.get("isCellEditable");
            if (func instanceof Function)
            {
                Object result = ((Function)func).call(ctx, this.scriptable, this.scriptable, new Object[] { rowIndex, columnIndex });
                if (result instanceof NativeJavaObject)
                {
                    result = ((NativeJavaObject)result).unwrap();
                }
                if (result != null)
                {
                    return Boolean.TRUE.equals(result);
                }
            }
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }

        if (defaultState == null)
        {
            // Runs after this method's context was exited; getOid enters its own if needed and
            // calls the script a second time.
            if (getOid(rowIndex, columnIndex) != null)
            {
                return true;
            }
            return false;
        }

        return defaultState;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }
        try
        {
            Object func = this.scriptable.get("setValueAt");
            if (func instanceof Function)
            {
                Object result = ((Function)func).call(ctx, this.scriptable, this.scriptable, new Object[] { aValue, rowIndex, columnIndex });
                if (result instanceof NativeJavaObject)
                {
                    result = ((NativeJavaObject)result).unwrap();
                }
                // Only a true result repaints the cell; any other result, or a missing setValueAt,
                // fires no event.
                if (Boolean.TRUE.equals(result))
                {
                    fireTableCellUpdated(rowIndex, columnIndex);
                }
            }
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
    }

    /**
     * The result is true only when the script returns Boolean true. The update then covers the
     * whole inclusive range between the rows, so swapRows(5, 2) refreshes rows 2 through 5.
     */
    public boolean swapRows(int row1, int row2)
    {
        boolean exitContext = false;
        Context ctx = Context.getCurrentContext();
        if (ctx == null)
        {
            ctx = Context.enter();
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
            exitContext = true;
        }
        try
        {
            Object func = this.scriptable.get("swapRows");
            if (!(func instanceof Function))
            {
                return false;
            }
            Object result = ((Function)func).call(ctx, this.scriptable, this.scriptable, new Object[] { row1, row2 });
            if (result instanceof NativeJavaObject)
            {
                result = ((NativeJavaObject)result).unwrap();
            }
            if (!Boolean.TRUE.equals(result))
            {
                return false;
            }
            fireTableRowsUpdated(Math.min(row1, row2), Math.max(row1, row2));
        }
        finally
        {
            if (exitContext)
            {
                Context.exit();
            }
        }
        return true;
    }
}
