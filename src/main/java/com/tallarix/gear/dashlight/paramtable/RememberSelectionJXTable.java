/*
 * Extends the SwingX table so it can save and restore its column layout: horizontal scrolling, and
 * each column's visibility, width and view position, keyed by model index. When the model is an
 * AbstractParamTableModel, each cell's renderer and editor is chosen from the parameter behind
 * that cell. The choice depends on the parameter's type, its constraint type and the model's
 * widget hint, and the result is cached under those three values. Row heights can come from the
 * model or grow to fit the controls and labels that are built. The preferred height is the sum of
 * the row heights, cached until the model changes, the table is invalidated or it is laid out.
 */
package com.tallarix.gear.dashlight.paramtable;

import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.format.ControlFormatter;
import com.tallarix.common.oglml.selection.ISelectionInfo;
import com.tallarix.common.oglml.selection.ISelectionPersists;
import com.tallarix.common.oglml.selection.SimpleSelectionInfo;
import com.tallarix.gear.dashlight.IDataViewFactoryContribution;
import com.tallarix.gear.dashlight.ITableDataViewFactory;
import com.tallarix.gear.dashlight.ParamViewException;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.param.AlarmTable;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintFloatRange;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.ConstraintIntRange;
import com.tallarix.gear.param.ConstraintNumberRange;
import com.tallarix.gear.param.ConstraintStringChoice;
import com.tallarix.gear.param.ConstraintStringStringChoice;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.uitools.EntryField;
import com.tallarix.gear.uitools.EntryFieldAlarm;
import com.tallarix.gear.uitools.EntryFieldChoice;
import com.tallarix.gear.uitools.EntryFieldColorChooser;
import com.tallarix.gear.uitools.EntryFieldIPAddressText;
import com.tallarix.gear.uitools.EntryFieldIconDisplay;
import com.tallarix.gear.uitools.EntryFieldIntToNamedChoice;
import com.tallarix.gear.uitools.EntryFieldMultiLineTextField;
import com.tallarix.gear.uitools.EntryFieldSlider;
import com.tallarix.gear.uitools.EntryFieldString;
import com.tallarix.gear.uitools.EntryFieldStringCombo;
import com.tallarix.gear.uitools.EntryFieldStringToNamedChoice;
import com.tallarix.gear.uitools.EntryFieldTextNumber;
import com.tallarix.gear.uitools.EntryFieldToggleButton;
import com.tallarix.gear.uitools.EntryFieldTree;
import com.tallarix.gear.util.ExcelAdapter;
import com.tallarix.swingbean.table.ReorderTableCellRenderer;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowSorter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.BorderHighlighter;
import org.jdesktop.swingx.sort.TableSortController;
import org.jdesktop.swingx.table.TableColumnExt;

public class RememberSelectionJXTable extends JXTable implements ISelectionPersists {

	private static final long serialVersionUID = -2188768922709314469L;
	private String id;
	/**
	 * Height summed by getPreferredSize; -1 means it must be recomputed on the next call.
	 */
	private int cachedHeight = -1;
	/**
	 * Stays true until a non-null preferred size is set explicitly, which switches off the
	 * computed height.
	 */
	private boolean shouldCalculateHeight = true;
	/**
	 * When true, heights supplied by the model or needed by default-rendered labels are written
	 * back into the table's row heights. When false, the model's heights are only reported and not
	 * stored.
	 */
	private boolean fixRowHeights = true;
	private IStyledElementContext context;

	public RememberSelectionJXTable(String id, IStyledElementContext context) {
		this.id = id;
		this.context = context;
		// No reference to the adapter is kept by this class.
		new ExcelAdapter(this);
		// Popup triggers are reported on press on some platforms and on release on others, so
		// mouseReleased forwards to the same handling.
		addMouseListener(new MouseAdapter(){
			public void mousePressed(MouseEvent e) {
				if(e.isPopupTrigger()){
					int row = rowAtPoint(e.getPoint());
					int col = columnAtPoint(e.getPoint());
					// rowAtPoint and columnAtPoint return -1 outside the cells, so a click on
					// empty table area changes nothing.
					if(row >= 0 && col >= 0){
						// A right-click inside an existing multi-row selection keeps that
						// selection. A click on an unselected row replaces it with just that row,
						// so the popup acts on what was clicked.
						if(!isRowSelected(row)){
							getSelectionModel().setSelectionInterval(row, row);
						}
						// The column selection is only touched when column selection is allowed,
						// so row-only tables keep their full-row behaviour.
						if(!isColumnSelected(col) && getColumnSelectionAllowed()){
							getColumnModel().getSelectionModel().setSelectionInterval(col, col);
						}
					}
				}
			};
			public void mouseReleased(MouseEvent e) {
				mousePressed(e);
			};
		});
	}

	/**
	 * Created on the first non-null padding and never removed. Passing null afterwards only
	 * shrinks it to zero insets.
	 */
	private BorderHighlighter paddingBorder = null;

	/**
	 * Adds empty space inside every cell through a highlighter. A null padding before any padding
	 * was set is a no-op.
	 */
	public void setCellPadding(Insets padding){
		if(paddingBorder == null && padding == null)
			return;
		if(paddingBorder == null){
			paddingBorder = new BorderHighlighter();
			// Inner mode places the empty border inside the renderer's own border instead of
			// replacing it.
			paddingBorder.setInner(true);
			addHighlighter(paddingBorder);
		}
		if(padding == null)
			padding = new Insets(0,0,0,0);
		paddingBorder.setBorder(BorderFactory.createEmptyBorder(padding.top, padding.left, padding.bottom, padding.right));
		repaint();
	}

	public boolean isFixRowHeights() {
		return fixRowHeights;
	}

	public void setFixRowHeights(boolean fixRowHeights) {
		this.fixRowHeights = fixRowHeights;
	}

	private void clearCachedHeight(){
		cachedHeight = -1;
	}
	
	/**
	 * A null size returns to the computed height and drops the cache. Any other size fixes the
	 * preferred size and disables the computed height.
	 */
	@Override
	public void setPreferredSize(Dimension d) {
		if(d == null){
			shouldCalculateHeight = true;
			clearCachedHeight();
		}else{
			shouldCalculateHeight = false;
		}
		super.setPreferredSize(d);
	}
	
	/**
	 * Width always comes from the superclass. Height is the sum of getRowHeight(i) for each model
	 * row: for example, three rows of 16, 16 and 24 give 56. It is computed once and reused until
	 * clearCachedHeight runs.
	 */
	@Override
	public Dimension getPreferredSize() {
		if(shouldCalculateHeight){
			int width = super.getPreferredSize().width;
			if(cachedHeight == -1){
				// Reset to 0 before summing, so a model with no rows yields a height of 0.
				cachedHeight = 0;
				TableModel model = getModel();
				if(model == null){
					return super.getPreferredSize();
				}
				int rows = model.getRowCount();
				for(int i = 0; i < rows; i++){
					// Goes through the overridden getRowHeight(int), so heights supplied by the
					// model are included, and may be stored when fixRowHeights is on.
					cachedHeight += getRowHeight(i);
				}
			}
			return new Dimension(width, cachedHeight);
		}else{
			return super.getPreferredSize();
		}
	}

	/**
	 * One listener instance is created on the first call and then moved from the old model to the
	 * new one on each later call, so a model never receives it twice from this table.
	 */
	@Override
	public void setModel(TableModel dataModel) {
		TableModel model = getModel();
		if (tml != null && model != null) {
			model.removeTableModelListener(tml);
		}
		super.setModel(dataModel);
		if (tml == null) {
			tml = new TableModelListener() {
				// Any model change invalidates the summed height and refreshes an editor open on a
				// changed cell.
				public void tableChanged(TableModelEvent e) {
					clearCachedHeight();
					checkEditor(e);
				}
			};
		}
		getModel().addTableModelListener(tml);
	}

	/**
	 * Row heights may have changed, so the summed height is recomputed on the next
	 * getPreferredSize.
	 */
	@Override
	public void invalidate() {
		clearCachedHeight();
		super.invalidate();
	}

	@Override
	public void doLayout() {
		clearCachedHeight();
		super.doLayout();
	}

	/**
	 * Read only when a new entry field is built. Editors already in the cache keep the
	 * instant-update setting they were created with.
	 */
	public boolean isImmediate() {
		return immediate;
	}

	/**
	 * Refreshes the entry field editor when the cell being edited is changed in the model.
	 *
	 * @param e 
	 */
	public void checkEditor(TableModelEvent e) {
		int editRow = getEditingRow();
		int editCol = getEditingColumn();
		if (editRow >= e.getFirstRow() && editRow <= e.getLastRow() &&
				(editCol == e.getColumn() || e.getColumn() == -1) && e.getType() != TableModelEvent.DELETE) {
			TableCellEditor editor = getCellEditor();
			if (editor instanceof EntryFieldTableEditor<?>) {
				editor.getTableCellEditorComponent(this, getValueAt(editRow, editCol), true, editRow, editCol);
			}
		}
	}

	public void setImmediate(boolean immediate) {
		this.immediate = immediate;
	}

	/**
	 * Overrides the SwingX find hook with an empty body, so no find action runs from this table.
	 */
	protected void doFind() {
		
	}
	
	/**
	 * @return the id
	 */
	public String getID() {
		return id;
	}

	/**
	 * Default for entry fields created before setImmediate is called.
	 */
	private boolean immediate = false;
	private Rectangle repaintRect = new Rectangle();
	/**
	 * Shared renderer for the drag-handle column, created lazily on first use.
	 */
	private TableCellRenderer dragHandle;
	/**
	 * Shared left-aligned label renderer for cells whose parameter is not used to render them.
	 */
	private TableCellRenderer defaultRenderer = null;
	/**
	 * The single model listener that setModel moves between models.
	 */
	private TableModelListener tml = null;

	/**
	 * Repaints through the root pane's content pane when the table is attached to one.
	 */
	@Override
	public void repaint(long tm, int x, int y, int width, int height) {
		if (SwingUtilities.getRootPane(this) != null) {
			repaintRect.setBounds(x, y, width, height);
			repaintRect = SwingUtilities.convertRectangle(this, repaintRect, SwingUtilities.getRootPane(this));
			SwingUtilities.getRootPane(this).getContentPane().repaint(tm, repaintRect.x, repaintRect.y, repaintRect.width, repaintRect.height);
		} else {
			super.repaint(0, x, y, width, height);
		}
	}

	/**
	 * Stores one entry set per column that has an identifier, including hidden columns. For
	 * example, the column with model index 3 produces ColVisible3, ColWidth3, ColModelIndex3 and
	 * ColViewIndex3. ColCount holds the total column count, and restoreSelectionInfo checks it
	 * before using the rest.
	 */
	public ISelectionInfo persistSelectionInfo(Collection<IMustBeClosed> collectionToClose) {
		SimpleSelectionInfo selInfo = new SimpleSelectionInfo();
		selInfo.putValue("HorizontalScroll", isHorizontalScrollEnabled());
		// The true argument counts hidden columns too, matching the loop below.
		selInfo.putValue("ColCount", getColumnCount(true));
		for (TableColumn col : getColumns(true)) {
			TableColumnExt extCol = (TableColumnExt)col;
			if (extCol.getIdentifier() != null) {
				int modelIndex = extCol.getModelIndex();
				selInfo.putValue("ColVisible" + modelIndex, extCol.isVisible());
				selInfo.putValue("ColWidth" + modelIndex, extCol.getPreferredWidth());
				selInfo.putValue("ColModelIndex" + modelIndex, extCol.getModelIndex());
				// JXTable's getColumnIndex only searches visible columns and throws
				// IllegalArgumentException for a hidden one, so the column is shown before its
				// view index is read. Its previous visibility is set back once the index is read.
				boolean wasVisible = extCol.isVisible();
				extCol.setVisible(true);
				selInfo.putValue("ColViewIndex" + modelIndex, getColumnModel().getColumnIndex(extCol.getIdentifier()));
				extCol.setVisible(wasVisible);
			}
		}
		return selInfo;
	}

	/**
	 * Returns false when this method fails
	 */
	public boolean restoreSelectionInfo(ISelectionInfo info) {
		if (info == null)
			return false;
		// A missing value turns horizontal scrolling off.
		setHorizontalScrollEnabled(Boolean.TRUE.equals(info.getValue("HorizontalScroll")));
		Integer colCount = getColumnCount(true);
		// Layouts saved from a table with a different number of columns are rejected, because the
		// stored view indices would not fit the identifier array.
		if (!colCount.equals(info.getValue("ColCount")))
			return false;
		TableModel m = getModel();
		if (m instanceof AbstractParamTableModel) {
			AbstractParamTableModel model = (AbstractParamTableModel)m;
		}

		// Each column's comparator is read from the sort controller by model index before the
		// columns are reordered, and set back once the widths are restored.
		Map<Integer, Comparator<?>> colCompares = new HashMap<>();
		RowSorter<?> rs = getRowSorter();
		TableSortController<?> tsc = null;
		if (rs instanceof TableSortController<?>)
			tsc = (TableSortController<?>)rs;

		// Indexed by the saved view position. A stored position outside 0 to count-1 throws
		// ArrayIndexOutOfBoundsException.
		Object[] columnIdentifiers = new Object[getColumnCount(true)];
		Map<Object, Integer> columnWidths = new HashMap<>();
		for (TableColumn col : getColumns(true)) {
			TableColumnExt extCol = (TableColumnExt)col;
			int modelIndex = extCol.getModelIndex();
			if (isSortable() && tsc != null && modelIndex >= 0) {
				Comparator<?> c = tsc.getComparator(modelIndex);
				if (c != null) {
					colCompares.put(modelIndex, c);
				}
			}
			Object oldViewIndex = info.getValue("ColViewIndex" + modelIndex);
			Object oldWidth = info.getValue("ColWidth" + modelIndex);
			Object oldVisible = info.getValue("ColVisible" + modelIndex);
			if (oldVisible == null || oldWidth == null || oldViewIndex == null)
				return false;
			// For example, ColViewIndex3 = 0 puts the column with model index 3 first in the
			// sequence.
			columnIdentifiers[((Number)oldViewIndex).intValue()] = extCol.getIdentifier();
			// Any stored value other than Boolean.FALSE shows the column.
			extCol.setVisible(!Boolean.FALSE.equals(oldVisible));
			columnWidths.put(extCol.getIdentifier(), ((Number)oldWidth).intValue());
		}
		// Reorders all columns in one step from the identifiers gathered by saved position.
		setColumnSequence(columnIdentifiers);
		synchronized (getTreeLock()) {
			for (Map.Entry<Object, Integer> entry: columnWidths.entrySet()) {
				TableColumnExt col = getColumnExt(entry.getKey());
				// Both the current and the preferred width are set, so the restored width holds
				// through the next layout pass.
				col.setWidth(entry.getValue().intValue());
				col.setPreferredWidth(entry.getValue().intValue());
				// restore the column comparators as well
				if (isSortable() && tsc != null) {
					Comparator<?> c = colCompares.get(col.getModelIndex());
					if (c != null)
						tsc.setComparator(col.getModelIndex(), c);
				}
			}
			return true;
		}
	}

	@Override
	public int convertColumnIndexToModel(int viewColumnIndex) {
		// Out-of-range view indices give -1 instead of an exception. The range is the visible
		// column count.
		if (viewColumnIndex < 0 || viewColumnIndex >= super.getColumnCount(false))
			return -1;
		return super.convertColumnIndexToModel(viewColumnIndex);
	}

	@Override
	public int convertColumnIndexToView(int modelColumnIndex) {
		// The valid range here is the total column count, hidden columns included.
		if (modelColumnIndex < 0 || modelColumnIndex >= super.getColumnCount(true))
			return -1;
		return super.convertColumnIndexToView(modelColumnIndex);
	}

	@Override
	public int convertRowIndexToView(int modelRowIndex) {
		// Model rows are bound-checked against the model row count, view rows against the view
		// row count.
		if (modelRowIndex < 0 || modelRowIndex >= getModel().getRowCount())
			return -1;
		return super.convertRowIndexToView(modelRowIndex);
	}

	@Override
	public int convertRowIndexToModel(int viewRowIndex) {
		// For example, with 5 rows in view, view row 5 gives -1. Callers such as getCellRenderer
		// pass this -1 on to the model lookups.
		if (viewRowIndex < 0 || viewRowIndex >= getRowCount())
			return -1;
		return super.convertRowIndexToModel(viewRowIndex);
	}

	/**
	 * Cache of editors keyed by "paramType,constraintType,widget". For example, type 5, constraint
	 * 2 and widget 7 give the key "5,2,7". Every cell with the same key shares one editor
	 * instance, and cell-specific data is pushed in through IUpdateEditorOrRender.update before it
	 * is returned.
	 */
	private Map<String, TableCellEditor> entryFields = new HashMap<String, TableCellEditor>();
	/**
	 * Cache of renderers with the same key format as entryFields, kept apart so a cell's renderer
	 * and editor are different instances.
	 */
	private Map<String, TableCellRenderer> renderers = new HashMap<String, TableCellRenderer>();

	/**
	 * The drag handle column is never editable.
	 *
	 * {@inheritDoc}
	 */
	@Override
	public boolean isCellEditable(int viewRow, int viewColumn) {
		TableModel model = getModel();
		if (model instanceof AbstractParamTableModel) {
			int modColumn = convertColumnIndexToModel(viewColumn);
			final AbstractParamTableModel tModel = (AbstractParamTableModel) model;
			if (modColumn == 0 && tModel.hasDragHandle()) {
				return false;
			}
		}
		return super.isCellEditable(viewRow, viewColumn);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TableCellRenderer getCellRenderer(int viewRow, int viewColumn) {
		TableModel model = getModel();
		if (model instanceof AbstractParamTableModel) {
			int modRow = convertRowIndexToModel(viewRow);
			int modColumn = convertColumnIndexToModel(viewColumn);
			final AbstractParamTableModel tModel = (AbstractParamTableModel) model;
			if (modColumn == 0 && tModel.hasDragHandle()) {
				// Built once and shown with a move cursor, so column 0 reads as the row drag grip.
				if (dragHandle == null) {
					dragHandle = ReorderTableCellRenderer.createRenderer();
					((DefaultTableCellRenderer)dragHandle).setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
				}
				return dragHandle;
			}
			Param<?> p = tModel.getColumnParam(modRow, modColumn);
			if (!tModel.isParamUsedToRender(modRow, modColumn)) {
				if (defaultRenderer == null)
					defaultRenderer = createDefaultRenderer(SwingConstants.LEFT);
				return defaultRenderer;
			} else if (p != null) {
				int index = tModel.getParamIndexForCell(modRow, modColumn);
				Constraint c = p.getConstraint();
				int paramType = p.getType();
				int widget = ((AbstractParamTableModel)model).getWidgetHintFor(modRow,  modColumn, p);
				int constraintType = (c == null ? Constraint.UNCONSTRAINED : c.getType());
				// Renderers are shared across all cells whose parameter type, constraint type and
				// widget hint match, not per cell.
				String mapKey = paramType + "," + constraintType + "," + widget;
				TableCellRenderer renderer = renderers.get(mapKey);
				if (renderer != null) {
					// Loads this cell's parameter and element index into the shared instance
					// before it paints.
					if (renderer instanceof IUpdateEditorOrRender) {
						((IUpdateEditorOrRender)renderer).update(p, index);
					}
					return renderer;
				}
				// Widget hints above 0xff are looked up as contributions in the default view
				// factory. Only an ITableDataViewFactory result for a string or number parameter
				// is used. Otherwise, or after a ParamViewException, the built-in choices below
				// are tried.
				if (widget > 0xff) {
					@SuppressWarnings("rawtypes")
					IDataViewFactoryContribution fact = DefaultParamSource.getParamSource().getDefaultViewFactory().getContribution(p, widget);
					if (fact instanceof ITableDataViewFactory) {
						try {
							if (p instanceof ParamString) {
								@SuppressWarnings("unchecked")
								EntryField<String> efc = (EntryField<String>)((ITableDataViewFactory) fact).getEntryField(context, p, index, widget, null, null, ITableDataViewFactory.ViewType.Renderer);
								EntryFieldTableEditor<String> editor = new EntryFieldTableEditor<String>(this, context, efc);
								// Assigns JTable's default row-height field directly, unlike
								// setRowHeight, so the default grows to fit the tallest control
								// without a property change or resize here.
								if (efc.getControl().getPreferredSize().height > rowHeight) {
									rowHeight = efc.getControl().getPreferredSize().height;
								}
								renderers.put(mapKey, editor);
								return editor;
							} else if (p instanceof ParamNumber) {
								@SuppressWarnings("unchecked")
								EntryField<Double> efc = (EntryField<Double>)((ITableDataViewFactory) fact).getEntryField(context, p, index, widget, null, null, ITableDataViewFactory.ViewType.Renderer);
								EntryFieldTableEditor<Double> editor = new EntryFieldTableEditor<Double>(this, context, efc);
								if (efc.getControl().getPreferredSize().height > rowHeight) {
									rowHeight = efc.getControl().getPreferredSize().height;
								}
								renderers.put(mapKey, editor);
								return editor;
							}
						} catch (ParamViewException e) {
							e.printStackTrace();
						}
					}
				}

				// The first matching branch wins. Colour choosers and alarm tables are checked
				// before the generic numeric range, so those constraints never render as plain
				// right-aligned numbers.
				if (p instanceof ParamNumber && (widget == ParamNumber.WIDGET_COLOR_CHOOSER || widget == ParamNumber.WIDGET_COLOR_CHOOSER_POPUP)) {
					renderer = createColorEditor(p, false);
				} else if (p instanceof ParamString && (widget == ParamString.WIDGET_COLOR_CHOOSER || widget == ParamString.WIDGET_COLOR_CHOOSER_POPUP)) {
					renderer = createColorEditor(p, false);
				} else if (p instanceof ParamString && widget == ParamString.WIDGET_COLOUR_DOT) {
					// Starts empty. The actual colour comes from the cell value when the renderer
					// is used.
					String colorValue = "";
					EntryFieldIconDisplay efc = new EntryFieldIconDisplay(context.getControlFormatter(), 0, colorValue, true);
					EntryFieldTableEditor<String> editor = new EntryFieldTableEditor<String>(this, context, efc);
					efc.getControl().setOpaque(true);
					if (efc.getControl().getPreferredSize().height > rowHeight) {
						rowHeight = efc.getControl().getPreferredSize().height;
					}
					renderer = editor;
				} else if (p instanceof ParamNumber && constraintType == Constraint.ALARM_TABLE) {
					EntryFieldAlarm efc = new EntryFieldAlarm(context.getControlFormatter(), 0, (AlarmTable)p.getConstraint(), true);
					EntryFieldTableEditor<Integer> editor = new EntryFieldTableEditor<Integer>(this, context, efc);
					efc.getControl().setOpaque(true);
					if (efc.getControl().getPreferredSize().height > rowHeight) {
						rowHeight = efc.getControl().getPreferredSize().height;
					}
					renderer = editor;
				} else if (p instanceof ParamNumber && (widget == ParamNumber.WIDGET_IP_ADDRESS)) {
					// IP addresses are shown as centred plain text, while other unconstrained or
					// ranged numbers are right-aligned.
					renderer = createDefaultRenderer(SwingConstants.CENTER);
				} else if( p instanceof ParamNumber && ( constraintType == Constraint.RANGE_CONSTRAINT || constraintType == Constraint.RANGE_STEP_SIZE_CONSTRAINT || constraintType == Constraint.UNCONSTRAINED ) ) {
					renderer = createDefaultRenderer(SwingConstants.RIGHT);
				} else if (constraintType == Constraint.CHOICE_CONSTRAINT || constraintType == Constraint.CHOICE_LONG_CONSTRAINT || constraintType == Constraint.STRING_CHOICE) {
					// With the renderer flag set, string choices become plain labels. Integer
					// choices with checkbox, button, toggle or tree widgets still get live
					// controls. Two-string choices are not listed and fall to the left-aligned
					// label.
					renderer = createChoiceEditor(widget, c, true);
				} else {
					renderer = createDefaultRenderer(SwingConstants.LEFT);
				}
				// Null only when no builder matched. Nothing is cached then, so the superclass
				// renderer is used on every call for that key.
				if (renderer != null) {
					renderers.put(mapKey, renderer);
					if (renderer instanceof IUpdateEditorOrRender) {
						((IUpdateEditorOrRender)renderer).update(p, index);
					}
					return renderer;
				}
			}
		}
		return super.getCellRenderer(viewRow, viewColumn);
	}

	/**
	 * With the MultiEditEnabled client property true, a plain mouse click (no Alt, toggle or
	 * extend) on an already selected editable cell starts editing instead of changing the
	 * selection, so a multi-cell selection survives for editing. Keyboard-driven calls always take
	 * the normal selection path.
	 */
	@Override
	public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
		AWTEvent currentEvent = EventQueue.getCurrentEvent();
		boolean doCheck = false;
		if (currentEvent instanceof MouseEvent) {
			doCheck = !((MouseEvent)currentEvent).isAltDown();
		}
		if (doCheck && Boolean.TRUE.equals(getClientProperty("MultiEditEnabled")) && isCellSelected(rowIndex, columnIndex) && !toggle && !extend && isCellEditable(rowIndex, columnIndex)) {
			editCellAt(rowIndex, columnIndex);
		} else {
			super.changeSelection(rowIndex, columnIndex, toggle, extend);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TableCellEditor getCellEditor(int viewRow, int viewColumn) {
		TableModel model = getModel();
		if (model instanceof AbstractParamTableModel) {
			int modRow = convertRowIndexToModel(viewRow);
			int modColumn = convertColumnIndexToModel(viewColumn);
			final AbstractParamTableModel tModel = (AbstractParamTableModel) model;
			if (modColumn == 0 && tModel.hasDragHandle()) {
				return null;
			}
			Param<?> p = tModel.getColumnParam(modRow, modColumn);
			if (p != null) {
				int index = tModel.getParamIndexForCell(modRow, modColumn);
				Constraint c = p.getConstraint();
				int paramType = p.getType();
				int widget = ((AbstractParamTableModel)model).getWidgetHintFor(modRow,  modColumn, p);
				if (widget == Param.WIDGET_LABEL) {
					return null;
				}
				int constraintType = (c == null ? Constraint.UNCONSTRAINED : c.getType());
				String mapKey = paramType + "," + constraintType + "," + widget;
				TableCellEditor ef = entryFields.get(mapKey);
				if (ef != null) {
					if (ef instanceof IUpdateEditorOrRender) {
						((IUpdateEditorOrRender)ef).update(p, index);
					}
					return ef;
				}
				if (widget > 0xff) {
					@SuppressWarnings("rawtypes")
					IDataViewFactoryContribution fact = DefaultParamSource.getParamSource().getDefaultViewFactory().getContribution(p, widget);
					if (fact instanceof ITableDataViewFactory) {
						try {
							if (p instanceof ParamString) {
								@SuppressWarnings("unchecked")
								EntryField<String> efc = (EntryField<String>)((ITableDataViewFactory) fact).getEntryField(context, p, index, widget, null, null, ITableDataViewFactory.ViewType.Editor);
								EntryFieldTableEditor<String> editor = new EntryFieldTableEditor<String>(this, context, efc);
								if (efc.getControl().getPreferredSize().height > rowHeight) {
									rowHeight = efc.getControl().getPreferredSize().height;
								}
								entryFields.put(mapKey, editor);
								return editor;
							} else if (p instanceof ParamNumber) {
								@SuppressWarnings("unchecked")
								EntryField<Double> efc = (EntryField<Double>)((ITableDataViewFactory) fact).getEntryField(context, p, index, widget, null, null, ITableDataViewFactory.ViewType.Editor);
								EntryFieldTableEditor<Double> editor = new EntryFieldTableEditor<Double>(this, context, efc);
								if (efc.getControl().getPreferredSize().height > rowHeight) {
									rowHeight = efc.getControl().getPreferredSize().height;
								}
								entryFields.put(mapKey, editor);
								return editor;
							}
						} catch (ParamViewException e) {
							e.printStackTrace();
						}
					}
				}
				TableCellRenderer renderer = null;

				// Free text is used for the text-entry widget, or for the default widget unless
				// the constraint is a string choice, which falls through to the combo branch.
				if (p instanceof ParamString && (widget == ParamString.WIDGET_TEXT_ENTRY || (widget == Param.WIDGET_DEFAULT && (!(c instanceof ConstraintStringChoice) && !(c instanceof ConstraintStringStringChoice))))) {
					EntryFieldString efc = new EntryFieldString(0, "");
					efc.setInstantUpdate(isImmediate());
					EntryFieldTableEditor<String> editor = new EntryFieldTableEditor<String>(this, context, efc);
					if (efc.getControl().getPreferredSize().height > rowHeight) {
						rowHeight = efc.getControl().getPreferredSize().height;
					}
					renderer = editor;
				} else if (p instanceof ParamString && (widget == ParamString.WIDGET_MULTILINE_TEXT_ENTRY)) {
					EntryFieldMultiLineTextField efc = new EntryFieldMultiLineTextField(0, "", 2, 60);
					efc.setInstantUpdate(isImmediate());
					EntryFieldTableEditor<String> editor = new EntryFieldTableEditor<String>(this, context, efc);
					if (efc.getControl().getPreferredSize().height > rowHeight) {
						rowHeight = efc.getControl().getPreferredSize().height;
					}
					renderer = editor;
				} else if (p instanceof ParamNumber && (widget == ParamNumber.WIDGET_TEXTBOX)) {
					// Without a range constraint, the text box is bounded by the storage type:
					// 16-bit ints give -32768 to 32767, 32-bit ints the full int range, and 32-bit
					// floats plus or minus Float.MAX_VALUE. Any other type leaves the range null.
					ConstraintNumberRange cnr = null;
					if (c instanceof ConstraintNumberRange) {
						cnr = (ConstraintNumberRange) c;
					} else if (p.getType() == Param.INT16_ARRAY_PARAM || p.getType() == Param.INT16_PARAM) {
						cnr = new ConstraintIntRange(Integer.valueOf(Short.MIN_VALUE), Integer.valueOf(Short.MAX_VALUE));
					} else if (p.getType() == Param.INT32_ARRAY_PARAM || p.getType() == Param.INT32_PARAM) {
						cnr = new ConstraintIntRange(Integer.MIN_VALUE, Integer.MAX_VALUE);
					} else if (p.getType() == Param.FLOAT32_ARRAY_PARAM || p.getType() == Param.FLOAT32_PARAM) {
						cnr = new ConstraintFloatRange(-Float.MAX_VALUE, Float.MAX_VALUE);
					}
					// The control starts from the parameter's first element. The edited cell's
					// value is loaded later through the editor.
					EntryFieldTextNumber efc = new EntryFieldTextNumber(cnr, ((ParamNumber)p).getValue(0).doubleValue());
					efc.setInstantUpdate(isImmediate());
					EntryFieldTableEditor<Double> editor = new EntryFieldTableEditor<Double>(this, context, efc);
					if (efc.getControl().getPreferredSize().height > rowHeight) {
						rowHeight = efc.getControl().getPreferredSize().height;
					}
					renderer = editor;
				} else if (p instanceof ParamNumber && (widget == ParamNumber.WIDGET_COLOR_CHOOSER || widget == ParamNumber.WIDGET_COLOR_CHOOSER_POPUP)) {
					renderer = createColorEditor(p, false);
				} else if (p instanceof ParamString && (widget == ParamString.WIDGET_COLOR_CHOOSER || widget == ParamString.WIDGET_COLOR_CHOOSER_POPUP)) {
					renderer = createColorEditor(p, false);
				} else if (p instanceof ParamNumber && widget == ParamNumber.WIDGET_IP_ADDRESS) {
					EntryFieldIPAddressText efc = new EntryFieldIPAddressText(((ParamNumber)p).getValue(0).intValue());
					EntryFieldTableEditor<Integer> editor = new EntryFieldTableEditor<Integer>(this, context, efc);
					if(efc.getControl().getPreferredSize().height > rowHeight)
						rowHeight = efc.getControl().getPreferredSize().height;
					renderer = editor;
				} else if( p instanceof ParamNumber && ( constraintType == Constraint.RANGE_CONSTRAINT || constraintType == Constraint.RANGE_STEP_SIZE_CONSTRAINT || constraintType == Constraint.UNCONSTRAINED ) ) {
					// An unconstrained number gets a synthetic range from its storage type and the
					// parameter's precision, so the slider or text box has bounds to work with.
					if (constraintType == Constraint.UNCONSTRAINED) {
							if (p.getType() == Param.INT16_PARAM || p.getType() == Param.INT16_ARRAY_PARAM) {
								c = new ConstraintIntRange(Integer.valueOf(Short.MIN_VALUE), Integer.valueOf(Short.MAX_VALUE), Integer.valueOf(Short.MIN_VALUE), Integer.valueOf(Short.MAX_VALUE), 1);
							} else if (p.getType() == Param.INT32_PARAM || p.getType() == Param.INT32_ARRAY_PARAM) {
								c = new ConstraintIntRange(Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, 1);
							}

							if (p.getType() == Param.FLOAT32_PARAM || p.getType() == Param.FLOAT32_ARRAY_PARAM) {
								c = new ConstraintFloatRange(Float.MIN_VALUE, Float.MAX_VALUE, Float.MIN_VALUE, Float.MAX_VALUE);
								((ConstraintFloatRange)c).setRealPrecision(((ParamNumber)p).getPrecisionFieldValue());
							}
							((ConstraintNumberRange)c).setRealPrecision(((ParamNumber)p).getPrecisionFieldValue());
					}
					// Called with the renderer flag false, so the result is always an editor here.
					renderer = createRangeEditor(widget, (ConstraintNumberRange)c, false);
				} else if (constraintType == Constraint.CHOICE_CONSTRAINT || constraintType == Constraint.CHOICE_LONG_CONSTRAINT || constraintType == Constraint.STRING_CHOICE || constraintType == Constraint.STRING_STRING_CHOICE) {
					renderer = createChoiceEditor(widget, c, false);
				} else if (constraintType == Constraint.ALARM_TABLE) {
					EntryFieldAlarm efc = new EntryFieldAlarm(context.getControlFormatter(), 0, (AlarmTable)p.getConstraint(), true);
					EntryFieldTableEditor<Integer> editor = new EntryFieldTableEditor<Integer>(this, context, efc);
					efc.getControl().setOpaque(true);
					if (efc.getControl().getPreferredSize().height > rowHeight) {
						rowHeight = efc.getControl().getPreferredSize().height;
					}
					renderer = editor;
				}
				else {
					renderer = createDefaultRenderer(SwingConstants.LEFT);
				}
				// Anything that can edit is cached and returned. A plain renderer or a null result
				// is replaced by a fallback that still edits. Strings get a text field, ints a
				// full int range text box and other numbers a full float range text box. The
				// fallback is cached under the same key and reused.
				if (renderer instanceof TableCellEditor) {
					entryFields.put(mapKey, (TableCellEditor) renderer);
					if (renderer instanceof IUpdateEditorOrRender) {
						((IUpdateEditorOrRender)renderer).update(p, index);
					}
					return (TableCellEditor)renderer;
				} else if (p instanceof ParamString) {
					EntryFieldString efr = new EntryFieldString(0, "", false, null);
					EntryFieldTableEditor<String> editor = new EntryFieldTableEditor<String>(this, context, efr);
					if (efr.getControl().getPreferredSize().height > rowHeight) {
						rowHeight = efr.getControl().getPreferredSize().height;
					}
					entryFields.put(mapKey, editor);
					return editor;
				} else if (p instanceof ParamNumber) {
					ConstraintNumberRange cnr = null;
					if (p instanceof ParamInt) {
						cnr = new ConstraintIntRange(Integer.MIN_VALUE, Integer.MAX_VALUE);
					} else {
						cnr = new ConstraintFloatRange(-Float.MAX_VALUE, Float.MAX_VALUE);
					}
					EntryFieldTextNumber efr = new EntryFieldTextNumber(cnr, 0.0);
					EntryFieldTableEditor<Double> editor = new EntryFieldTableEditor<Double>(this, context, efr);
					if (efr.getControl().getPreferredSize().height > rowHeight) {
						rowHeight = efr.getControl().getPreferredSize().height;
					}
					entryFields.put(mapKey, editor);
					return editor;
				} else {
					DefaultCellEditor editor = new DefaultCellEditor(new JTextField());
					// A JTextField editor normally needs two clicks to start. One click makes it
					// match the entry-field editors.
					editor.setClickCountToStart(1);
					entryFields.put(mapKey, editor);
					return editor;
				}
			}
		}
		return super.getCellEditor(viewRow, viewColumn);
	}

	/**
	 * With the renderer flag, the result is a right-aligned label. Otherwise the text-box widget
	 * gives a numeric text field and every other widget a slider that starts at the range minimum.
	 */
	protected TableCellRenderer createRangeEditor(int widget, ConstraintNumberRange range, boolean renderer) {
		if(renderer) {
			return createDefaultRenderer(SwingConstants.RIGHT);
		}
		switch (widget) {
			case ParamNumber.WIDGET_TEXTBOX:
			{
				EntryFieldTextNumber efr = new EntryFieldTextNumber(range, 0.0);
				EntryFieldTableEditor<Double> editor = new EntryFieldTableEditor<Double>(this, context, efr);
				if (efr.getControl().getPreferredSize().height > rowHeight) {
					rowHeight = efr.getControl().getPreferredSize().height;
				}
				return editor;
			}
			default:
			{
				EntryFieldSlider efr = new EntryFieldSlider(range, range.getMinval().doubleValue(), 2, EntryFieldSlider.SpinnerType.Normal, null, true);
				EntryFieldTableEditor<Double> editor = new EntryFieldTableEditor<Double>(this, context, efr);
				if (efr.getControl().getPreferredSize().height > rowHeight) {
					rowHeight = efr.getControl().getPreferredSize().height;
				}
				return editor;
			}
		}
	}

	/**
	 * The colour chooser is configured from the parameter's w.format property. For string
	 * parameters, the colour text is shown unless w.showstring is exactly "false", so a missing
	 * property shows it. Parameters that are neither ParamInt nor ParamString get null.
	 */
	protected TableCellRenderer createColorEditor(Param<?> p, boolean renderer) {
		if (p instanceof ParamInt) {
			int colorValue = 0;
			String format = p.getConfigProperty("w.format");
			EntryFieldColorChooser efc = new EntryFieldColorChooser(colorValue, 0, true, true, false, isImmediate(), format);
			EntryFieldTableEditor<Object> editor = new EntryFieldTableEditor<Object>(this, context, efc);
			if (efc.getControl().getPreferredSize().height > rowHeight) {
				rowHeight = efc.getControl().getPreferredSize().height;
			}
			return editor;
		} else if (p instanceof ParamString) {
			boolean showStr = !"false".equals(p.getConfigProperty("w.showstring"));
			String format = p.getConfigProperty("w.format");
			String colorValue = "";
			EntryFieldColorChooser efc = new EntryFieldColorChooser(colorValue, 0, true, showStr, true, isImmediate(), format);
			EntryFieldTableEditor<Object> editor = new EntryFieldTableEditor<Object>(this, context, efc);
			if (efc.getControl().getPreferredSize().height > rowHeight) {
				rowHeight = efc.getControl().getPreferredSize().height;
			}
			return editor;
		}
		return null;
	}

	/**
	 * Picks a control from the constraint class and widget hint, and returns null for any other
	 * constraint. The toggle builders read choices 0 and 1, passing index 1 first, so a constraint
	 * with fewer than two choices throws ArrayIndexOutOfBoundsException.
	 */
	protected TableCellRenderer createChoiceEditor(int widget, Constraint constraint, boolean renderer) {
		if (constraint instanceof ConstraintStringChoice) {
			// Use the default JLabel for choices
			if (renderer || widget == Param.WIDGET_LABEL) {
				return createDefaultRenderer(SwingConstants.LEFT);
			} else {
				ConstraintStringChoice choice = (ConstraintStringChoice)constraint;
				EntryFieldStringCombo efc = new EntryFieldStringCombo(choice.getChoices(), 0, "", false);
				EntryFieldTableEditor<String> editor = new EntryFieldTableEditor<String>(this, context, efc);
				if (efc.getControl().getPreferredSize().height > rowHeight) {
					rowHeight = efc.getControl().getPreferredSize().height;
				}
				return editor;
			}
		} else if (constraint instanceof ConstraintStringStringChoice) {
			// Use the default JLabel for choices
			if (renderer || widget == Param.WIDGET_LABEL) {
				return createDefaultRenderer(SwingConstants.LEFT);
			} else {
				ConstraintStringStringChoice choice = (ConstraintStringStringChoice)constraint;
				switch (widget) {
					case 13: {
						EntryFieldStringToNamedChoice efc = EntryFieldToggleButton.createStringToggle(choice.getChoices()[1].getValueString(),
								choice.getChoices()[1], choice.getChoices()[0], context.getControlFormatter(), false, false);
						EntryFieldTableEditor<String> editor = new EntryFieldTableEditor<String>(this, context, efc);
						if (efc.getControl().getPreferredSize().height > rowHeight) {
							rowHeight = efc.getControl().getPreferredSize().height;
						}

						return editor;
					}
					case ParamString.WIDGET_CHECKBOX_STR: {
						EntryFieldStringToNamedChoice efc = EntryFieldToggleButton.createStringToggle(choice.getChoices()[1].getValueString(),
								choice.getChoices()[1], choice.getChoices()[0], context.getControlFormatter(), true, false);
						EntryFieldTableEditor<String> editor = new EntryFieldTableEditor<String>(this, context, efc);
						efc.getControl().putClientProperty("ForceBackground", Boolean.TRUE);
						efc.getControl().setBorder(BorderFactory.createEmptyBorder());
						if (efc.getControl().getPreferredSize().height > rowHeight) {
							rowHeight = efc.getControl().getPreferredSize().height;
						}
						return editor;
					}
					default : {
						EntryFieldStringCombo efc = new EntryFieldStringCombo(choice.getChoices(), 0, "", false);
						EntryFieldTableEditor<String> editor = new EntryFieldTableEditor<String>(this, context, efc);
						if (efc.getControl().getPreferredSize().height > rowHeight) {
							rowHeight = efc.getControl().getPreferredSize().height;
						}
						return editor;
					}
				}
			}
		} else if (constraint instanceof ConstraintIntChoice) {
			ConstraintIntChoice choice = (ConstraintIntChoice)constraint;
			switch (widget) {
				case ParamNumber.WIDGET_CHECKBOX: {
					EntryFieldIntToNamedChoice efc = EntryFieldToggleButton.createIntToggle(choice.getChoices()[1].getValue(),
							choice.getChoices()[1], choice.getChoices()[0], context.getControlFormatter(), true, false);
					EntryFieldTableEditor<Integer> editor = new EntryFieldTableEditor<Integer>(this, context, efc);
					efc.getControl().putClientProperty("ForceBackground", Boolean.TRUE);
					efc.getControl().setBorder(BorderFactory.createEmptyBorder());
					if (efc.getControl().getPreferredSize().height > rowHeight) {
						rowHeight = efc.getControl().getPreferredSize().height;
					}
					return editor;
				}
				case ParamNumber.WIDGET_BUTTON_PROMPT:
				case ParamNumber.WIDGET_BUTTON_NO_PROMPT: {
					// The button is labelled with the first choice's name.
					ButtonTableEditor col = new ButtonTableEditor(choice.getChoices()[0].getName(), null, context);
					// The button is sized directly, not through an entry field control, but still
					// raises the default row height.
					if (col.getPreferredSize().height > rowHeight) {
						rowHeight = col.getPreferredSize().height;
					}
					return col;
				}
				case ParamNumber.WIDGET_BUTTON_TOGGLE: {
					EntryFieldIntToNamedChoice efc = EntryFieldToggleButton.createIntToggle(choice.getChoices()[1].getValue(),
							choice.getChoices()[1], choice.getChoices()[0], context.getControlFormatter(), false, false);
					EntryFieldTableEditor<Integer> editor = new EntryFieldTableEditor<Integer>(this, context, efc);
					if (efc.getControl().getPreferredSize().height > rowHeight) {
						rowHeight = efc.getControl().getPreferredSize().height;
					}
					return editor;
				}
				case ParamNumber.WIDGET_TREE:
				case ParamNumber.WIDGET_TREE_POPUP: {
					EntryFieldIntToNamedChoice efc = EntryFieldTree.createIntTree(null, choice.getChoices(), 0, context.getControlFormatter(), true);
					EntryFieldTableEditor<?> editor = new EntryFieldTableEditor<>(this, context, efc);
					if (efc.getControl().getPreferredSize().height > rowHeight) {
						rowHeight = efc.getControl().getPreferredSize().height;
					}
					return editor;
				}
				default : {
					if (renderer) {
						return createDefaultRenderer(SwingConstants.LEFT);
					} else {
						EntryFieldChoice efc = new EntryFieldChoice(choice.getChoices(), 0, context.getControlFormatter());
						EntryFieldTableEditor<?> editor = new EntryFieldTableEditor<>(this, context, efc);
						if (efc.getControl().getPreferredSize().height > rowHeight) {
							rowHeight = efc.getControl().getPreferredSize().height;
						}
						return editor;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Each call makes a new renderer that stamps every cell with one shared JLabel. That is why
	 * every visual property is reset on each call, so nothing from the previous cell leaks into
	 * the next.
	 */
	protected TableCellRenderer createDefaultRenderer(final int txtAlign) {
		return new TableCellRenderer() {
			private Border defaultBorder;
			private JLabel comp = new JLabel();
			{
				comp.putClientProperty("Icon.waitAndCancel", Boolean.TRUE);
				comp.setOpaque(true);
			};
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				comp.putClientProperty("tableRow", row);
				ControlFormatter fmt = context.getControlFormatter();
				String strValue = null;
				// A null value shows as empty text and is formatted as an empty string.
				if (value == null) {
					comp.setText("");
					strValue = "";
				} else {
					strValue = value.toString();
				}

				// The label's original border is captured once. It is then replaced by an empty
				// border whenever the table's InsetsHint client property holds insets that differ
				// from it.
				if (defaultBorder == null) {
					defaultBorder = comp.getBorder();
				}
				Object insets = table.getClientProperty("InsetsHint");
				if (insets instanceof Insets) {
					if (!(defaultBorder instanceof EmptyBorder) || !((EmptyBorder)defaultBorder).getBorderInsets().equals(insets)) {
						Insets i = (Insets)insets;
						defaultBorder = BorderFactory.createEmptyBorder(i.top, i.left, i.bottom, i.right);
					}
				}

				comp.setHorizontalAlignment(txtAlign);
				comp.setVerticalAlignment(SwingConstants.CENTER);
				// These client properties may have been set while formatting an earlier cell, so
				// they are cleared before this cell is styled.
				comp.putClientProperty("bgImage", null);
				comp.putClientProperty("bgFill", null);
				comp.putClientProperty("bgAlign", null);
				comp.setFont(table.getFont());
				comp.setIcon(null);
				comp.setBorder(defaultBorder);
				// The label shows the value with its format information removed, while the raw
				// value is later passed to formatControl.
				comp.setText(fmt.removeFormatInfo(strValue));
				if (isSelected) {
					comp.setBackground(table.getSelectionBackground());
					comp.setForeground(table.getSelectionForeground());
				} else {
					comp.setBackground(table.getBackground());
					comp.setForeground(table.getForeground());
				}
				TableModel model = getModel();
				if (model instanceof AbstractParamTableModel) {
					// The model's fixed cell style is applied first and the value's own formatting
					// second, so the value's formatting is applied last. overrideTableRowBG
					// records whether a model style was present.
					String cellStyle = ((AbstractParamTableModel)model).getFixedViewCellStyle(table, row, column);
					comp.putClientProperty("overrideTableRowBG", cellStyle != null);
					fmt.formatControl(cellStyle, comp, isSelected);
				}
				fmt.formatControl(strValue, comp, isSelected);
				// Height fitting runs only when fixRowHeights is on and the model gives no
				// explicit height for this row.
				boolean checkRowHeight = isFixRowHeights();
				Integer rowHeight = null;
				if (checkRowHeight && model instanceof AbstractParamTableModel) {
					rowHeight = ((AbstractParamTableModel)model).getRowHeight(row);
					if (rowHeight != null)
						checkRowHeight = false;
				}
				if (checkRowHeight) {
					// The row grows to the label's preferred height, and the column that forced it
					// is recorded. It shrinks back to the default only when that same column later
					// needs less. For example, with a default of 16, column 2 needing 24 on row 5
					// sets the row to 24. Column 2 needing 16 again resets it, while column 1
					// needing 16 leaves it at 24.
					if (comp.getPreferredSize().getHeight() > table.getRowHeight(row)) {
						table.putClientProperty("rowHeightOverrideCol" + row, column);
						table.setRowHeight(row, (int) comp.getPreferredSize().getHeight());
					} else if (comp.getPreferredSize().getHeight() < table.getRowHeight(row) && table.getRowHeight(row) > table.getRowHeight()) {
						Object col = table.getClientProperty("rowHeightOverrideCol" + row);
						if (col instanceof Number && ((Number)col).intValue() == column) {
							table.putClientProperty("rowHeightOverrideCol" + row, null);
							table.setRowHeight(row, table.getRowHeight());
						}
					}
				}
				return comp;
			}
		};
	}

	/**
	 * A table-wide height from the model wins over the stored one. For example, a stored 16 and a
	 * model value of 20 return 20, and with fixRowHeights on it is also saved through
	 * setRowHeight. A null from the model keeps the stored value.
	 */
	@Override
	public int getRowHeight() {
		int superHeight = super.getRowHeight();
		TableModel model = getModel();
		if (model instanceof AbstractParamTableModel) {
			Integer rowHeight = ((AbstractParamTableModel)model).getRowHeight();
			if (rowHeight != null && superHeight != rowHeight.intValue()) {
				superHeight = rowHeight.intValue();
				if (isFixRowHeights()) {
					setRowHeight(superHeight);
				}
			}
		}
		return superHeight;
	}

	/**
	 * Same rule per row: the view row is converted to a model row before asking the model, and an
	 * out-of-range row reaches the model as -1. The model's value replaces the stored one and is
	 * saved for that view row when fixRowHeights is on.
	 */
	@Override
	public int getRowHeight(int row) {
		int superHeight = super.getRowHeight(row);
		int modelRow = convertRowIndexToModel(row);
		TableModel model = getModel();
		if (model instanceof AbstractParamTableModel) {
			Integer rowHeight = ((AbstractParamTableModel)model).getRowHeight(modelRow);
			if (rowHeight != null && superHeight != rowHeight.intValue()) {
				superHeight = rowHeight.intValue();
				if (isFixRowHeights()) {
					setRowHeight(row, superHeight);
				}
			}
		}
		return superHeight;
	}
}
