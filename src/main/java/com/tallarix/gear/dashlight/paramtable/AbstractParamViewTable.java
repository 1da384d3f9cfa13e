/*
 * Shows a parameter as a Swing JXTable, usually wrapped in a JScrollPane, and keeps the table's
 * row selection, column selection and vertical scroll position in step with parameters named in
 * the view's configuration. createAndInitTable builds the table, scroll pane and listeners once.
 * Later calls to it, from notifyParamSet, swap in a new model from the subclass's createTableModel
 * and save and restore the selection around the swap. Table selection changes reach the parameters
 * through runnables posted to the event thread, and parameter changes come back through
 * displayParamValue. The "DO-NOT-UPDATE" client property and the awaiting-update flags keep those
 * two directions from feeding each other.
 */
package com.tallarix.gear.dashlight.paramtable;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.selection.ISelectionInfo;
import com.tallarix.common.oglml.selection.SelectionInfoFactory;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.gear.dashlight.ParamView;
import com.tallarix.gear.dashlight.ParamViewException;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintIntRange;
import com.tallarix.gear.param.ConstraintNumberRange;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.swingbean.table.RowNumberTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.sort.TableSortController;

/**
 * Subclasses supply the table model and the row selection parameter. Every other setting is read
 * from configuration strings, which are compared with "true", "false", "multi" or "hidden", so an
 * absent key gets the default.
 */
public abstract class AbstractParamViewTable extends ParamView
{
	/**
	 * Any value except "false" stores MultiEditEnabled=true as a client property on the table.
	 */
	public static final String PROP_MULTI_EDIT = "w.multiedit";
	/**
	 * "true" allows a single local row selection and "multi" allows multiple intervals. With
	 * "true", column selection is also never pushed to a parameter.
	 */
	public static final String PROP_LOCAL_SELECTION = "w.localselection";
	/**
	 * Only the value "false" turns scrolling to the selection off; this is read into
	 * scrollToSelection on every createAndInitTable.
	 */
	public static final String PROP_SCROLL_SELECTION = "w.scrollselection";
	/**
	 * "true" installs the drag handler that swaps rows, but only when the row selection parameter
	 * is absent or is not an array.
	 */
	public static final String PROP_REORDER = "w.reorder";
	public static final String PROP_ROW_STYLE_PARAM = "w.rowstyleparam";
	public static final String PROP_ROW_HEIGHT_PARAM = "w.rowheightparam";
	public static final String PROP_SELECTION_PARAM = "w.selectionparam";
	/**
	 * OID of the column selection parameter. getColumnSelectionParam resolves it once and
	 * registers this view as its listener.
	 */
	public static final String PROP_COLUMN_SELECTION_PARAM = "w.colselectionparam";
	public static final String PROP_ROW_ACCESS_PARAM = "w.rowaccessparam";
	public static final String PROP_ROW_HEADER_PARAM = "w.rowheaderparam";
	/**
	 * true if horizontal scrolling is enabled.  Default false.  Valid settings are:
	 * <ul>
	 *   <li><code>true</code>: horizontal scrolling is enabled.  If the table is in a scroller (using
	 *                          {@link #PROP_ALWAYS_SCROLL})then the horizontal scroll bar will be
	 *                          be shown.
	 *   <li><code>false</code>: horizontal scrolling is disabled.  If the table is in a scroller, then
	 *                          the table will be scaled horizontally to fit in the visible area.
	 * </ul>
	 */
	public static final String PROP_HORIZONTAL_SCROLL = "w.hscroll";
	/**
	 * true if scrolling is enabled, no scrollbar if disabled.  Default true.
	 * Valid values are:
	 * <ul>
	 *  <li><code>true</code>: the table will always be placed inside a {@link JScrollPane},
	 *                       and always have scrolling enabled.  If there is room,
	 *                       the scroll bar will be hidden unless needed.
	 *  <li><code>false</code>: scrolling will only occur if the table is contained inside a
	 *                      {@link JScrollPane}.
	 *  <li><code>hidden</code>: the table will always be placed in a scroller, and scrolling
	 *                      will always be enabled.  If there is room the scroll bar will be
	 *                      invisible and not reserved any space.</li>
	 *                      
	 */
	public static final String PROP_ALWAYS_SCROLL = "w.alwaysscroll";
	/**
	 * Only "false" hides vertical grid lines, and it also sets the column margin to zero so no gap
	 * remains.
	 */
	public static final String PROP_V_GRID = "w.vgrid";
	/**
	 * "true" stops the user from dragging header columns into a new order.
	 */
	public static final String PROP_COLUMN_LOCK = "w.columnlock";
	/**
	 * "false" removes the table header entirely.
	 */
	public static final String PROP_SHOW_HEADER = "w.showheader";
	/**
	 * Same key that isSortable reads as a literal; only "true" creates a row sorter.
	 */
	public static final String PROP_SORTABLE = "w.sortable";
	/** The OID of a parameter to use for the scrollbar.  If not
	 * present, then not used.
	 */
	public static final String PROP_SCROLL_PARAM = "w.scrollparam";

	/**
	 * "true" makes every change of the vertical scroll bar's model run checkScrollParamConstraint,
	 * which reshapes the scroll parameter's range to match the bar.
	 */
	public static final String PROP_SCROLL_MASTER = "w.scrollmaster";
	
	/**
	 * Property of a table view that indicates whether cells are editable.
	 * Valid settings:
	 * <ul>
	 *   <li><code>true</code>: the cells are editable</li>
	 *   <li><code>false</code>: cells are not editable.</li>
	 * </ul>
	 * Note that when cells are editable, they can still be read-only in a temporary
	 * fashion (though {@link JXTable} methods).
	 */
	public static final String PROP_CELL_EDITING = "w.cellediting";
	/**
	 * Replaced on each createAndInitTable; the previous one is closed first by cleanUpTable when
	 * it is IMustBeClosed.
	 */
	private AbstractParamTableModel model;
	/**
	 * Created only on the first createAndInitTable and reused afterwards, so listeners hooked on
	 * it stay in place across model swaps.
	 */
	private RememberSelectionJXTable theTable;
	/**
	 * Either the constructor's override or the parameter's own constraint. replaceConstraint and
	 * internalSetConstraint can change it later.
	 */
	private Constraint constraint;
	// True if scrolling to selection is enabled.  Set "w.scrollselection" to "false" in the view's config
	// to prevent scrolling.
	private boolean scrollToSelection;
	
	// if non-null the table is placed inside this JScrollPane and always has scrolling
	// enabled, though the scrollbar will not be shown unless needed.
	private JScrollPane alwaysScroll = null;
	private Integer rowHeight;

	/**
	 * True from the moment a row-selection runnable is posted until it runs. Meanwhile isBusy is
	 * true, so further selection events are dropped, and displayParamValue ignores incoming
	 * values.
	 */
	private boolean awaitingRowUpdate = false;
	/**
	 * Column counterpart of awaitingRowUpdate. setColParameterValue uses it so that at most one
	 * column update waits on the event queue at a time.
	 */
	private boolean awaitingColUpdate = false;
	/**
	 * The checked flags make the configuration lookup and listener registration happen once, even
	 * when the lookup yields null.
	 */
	private boolean colSelectionChecked = false;
	private Param<?> colSelectionParam = null;
	private boolean scrollParamChecked = false;
	private Param<?> scrollParam = null;
	// null indicates uninitialized.  This is a cache for the Boolean result of
	// isCellEditingDisabled(); access that method rather than referencing this field directly.
	private Boolean cellEditingDisabled = null;
	/**
	 * Set while setViewportToScrollParam moves the viewport, so that the change event it triggers
	 * does not call it again.
	 */
	private boolean isAdjustingViewport = false;

	/**
	 * Construct a new Gear table view
	 * @param context
	 * @param dvOwner
	 * @param param
	 * @param index
	 * @param constraintOverride if non-null, overrides the parameter's constraint.
	 * @param uiConfig
	 */
	@SuppressWarnings("unchecked")
	public AbstractParamViewTable(final IStyledElementContext context, final IParamViewManager dvOwner, final Param<?> param,
																final int index, final Constraint constraintOverride,
																final Map<String, String> uiConfig)
																throws ParamViewException
	{
		// The superclass constructor runs first, so the configuration properties that
		// createAndInitTable reads are already available.
		super(context, dvOwner, param, index, uiConfig);
		constraint = constraintOverride;
		if (constraint == null)
		{
			constraint = param.getConstraint();
		}
		// The constraint field is already set here. Passing it lets createAndInitTable reassign
		// the same value, because it only overwrites the field when its argument is non-null.
		createAndInitTable(constraint);
		// The scroll pane gets the same client properties only when it exists, that is when
		// w.alwaysscroll is not "false".
		installClientProperties(new JComponent[] {theTable}, null);
		if (alwaysScroll != null)
		{
			installClientProperties(new JComponent[] {alwaysScroll}, null);
		}
		// Applies the parameter's current value right away, instead of waiting for its first
		// change notification.
		displayParamValue(getParam());
	}
	
	@Override
	public boolean isMultiElementView()
	{
		return true;
	}

	@Override
	public void close()
	{
		// Unregisters only the parameters this class registered through its lazy getters; both
		// fields stay null if those getters were never called.
		if (colSelectionParam != null)
			{
			colSelectionParam.removeParamListener(this);
			}
		if (scrollParam != null)
			{
			scrollParam.removeParamListener(this);
			}
		super.close();
		// Runs after super.close, so isClosed is true by then and no later createAndInitTable call
		// will build a new model.
		cleanUpTable();
	}
	
	/**
	 * Closes only the current model. The table keeps a reference to it until createAndInitTable
	 * sets a new one.
	 */
	protected void cleanUpTable()
	{
		if (theTable != null && getModel() instanceof IMustBeClosed)
		{
			((IMustBeClosed) getModel()).close();
		}
	}

	/**
	 * Decides whether rows can be selected and how many at once. A row selection listener, which
	 * pushes the selection to the parameter, is added only when a row selection parameter exists
	 * and neither local mode is configured.
	 */
	protected void hookRowListeners()
	{
		theTable.putClientProperty("MultiEditEnabled", !"false".equals(getConfigProperty(PROP_MULTI_EDIT)));
		Param<?> selectionParam = getRowSelectionParam();
		// Row selection is allowed when there is a parameter to write to or a local mode ("true"
		// or "multi") is set.
		theTable.setRowSelectionAllowed(selectionParam!=null||"true".equals(getConfigProperty(PROP_LOCAL_SELECTION))
		                                                    ||"multi".equals(getConfigProperty(PROP_LOCAL_SELECTION)));
		if (selectionParam==null||"true".equals(getConfigProperty(PROP_LOCAL_SELECTION))
		                    ||"multi".equals(getConfigProperty(PROP_LOCAL_SELECTION)))
			if ("true".equals(getConfigProperty(PROP_LOCAL_SELECTION)))
				{
				// a local selection only allows a single row selection
				theTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				}
			else
				{
				// a multi-local selection
				theTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
				}
		else
		{
			// An array parameter can hold several row indices, so multiple intervals are allowed;
			// a scalar parameter holds one row.
			if (selectionParam.isArrayParameter())
				{
					theTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
				}
				else
				theTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			theTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
			{
				@Override
				public void valueChanged(final ListSelectionEvent e)
				{
					// Selecting more than one row ends any edit in progress, so that a pending
					// edit is not left tied to one of several selected rows.
					if (theTable.getSelectedRowCount()>1)
					{
						TableCellEditor currentEditor = theTable.getCellEditor();
						if (currentEditor != null)
						{
							currentEditor.stopCellEditing();
						}
					}
					// Ignores intermediate events during a mouse drag, so the parameter is written
					// once when the selection settles.
					if (e.getValueIsAdjusting()) return;
					setRowSelectionParamValue();
				}
			});
		}
	}

	/**
	 * Column counterpart of hookRowListeners. Column selection is enabled only for a column
	 * selection parameter, and local mode "true" disables it; "multi" does not.
	 */
	protected void hookColListeners()
	{
		Param<?> colSelectionParam = getColumnSelectionParam();
		theTable.setColumnSelectionAllowed(colSelectionParam!=null && !"true".equals(getConfigProperty(PROP_LOCAL_SELECTION)));
		if (colSelectionParam!=null && !"true".equals(getConfigProperty(PROP_LOCAL_SELECTION)))
			{
			if (colSelectionParam.isArrayParameter())
				{
				theTable.getColumnModel().getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
				}
			else
				{
				theTable.getColumnModel().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				}
			theTable.getColumnModel().getSelectionModel().addListSelectionListener(new ListSelectionListener()
				{
				@Override
				public void valueChanged(final ListSelectionEvent e)
					{
					if (theTable.getSelectedColumnCount()>1)
					{
						TableCellEditor currentEditor = theTable.getCellEditor();
						if (currentEditor != null)
						{
							currentEditor.stopCellEditing();
						}
					}
					if (e.getValueIsAdjusting()) return;
					setColParameterValue();
					}
				});
			}
	}
	
	/**
	 * Lets the user drag the selected row up or down, with the model swapping rows as the
	 * selection moves. It is only installed when w.reorder is "true".
	 */
	protected void installDragHandle()
	{
		if (("true".equals(getConfigProperty(PROP_REORDER))))
		{
			// Does not support parameter which is an array
			Param<?> selectionParam = getRowSelectionParam();
			if (selectionParam == null || !selectionParam.isArrayParameter())
			{
				MouseAdapter mouse = new MouseAdapter()
				{
					// State of the current drag: dragRow is the view row being carried, and drag
					// becomes true on the first drag event after a release.
					int dragRow = -1;
					boolean drag = false;
					
					@Override
					public void mouseDragged(final MouseEvent e)
					{
						// The first drag event records the row that was selected when the drag
						// began.
						if (!drag)
						{
							dragRow = theTable.getSelectedRow();
							drag = true;
						}
						// When the selection has moved onto another row, the two model rows are
						// swapped and the selection is put back on the moved row. For example,
						// dragging from view row 2 onto row 3 swaps the model rows behind 2 and 3,
						// and dragRow becomes 3.
						if (dragRow != theTable.getSelectedRow())
						{
							int newSelection = theTable.getSelectedRow();
							getModel().swapRows(theTable.convertRowIndexToModel(dragRow),theTable.convertRowIndexToModel(newSelection));
							dragRow = newSelection;
							theTable.getSelectionModel().setSelectionInterval(newSelection, newSelection);
						}
					}
	
					@Override
					public void mouseReleased(final MouseEvent e)
					{
						drag = false;
						dragRow = -1;
					}
	
					@Override
					public void mousePressed(final MouseEvent e)
					{
						// Shows the move cursor only over column 0 of the selected row, which is
						// where a drag starts a reorder.
						if (theTable.columnAtPoint(e.getPoint())==0 && theTable.rowAtPoint(e.getPoint())==theTable.getSelectedRow())
						{
							theTable.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
						}
						else
							theTable.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}
		
					@Override
					public void mouseMoved(final MouseEvent e)
					{
						if (theTable.columnAtPoint(e.getPoint())==0 && theTable.rowAtPoint(e.getPoint())==theTable.getSelectedRow())
						{
							theTable.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
						}
						else
							theTable.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}
				};
				theTable.addMouseMotionListener(mouse);
				theTable.addMouseListener(mouse);
			}
		}
	}
	
	/**
	 * Sets up the table on the first call; each later call swaps in a new model. In both cases it
	 * ends by wiring the model listener and either restoring the saved selection or packing the
	 * columns.
	 */
	protected void createAndInitTable(final Constraint updatedConstraint)
	{
		// A closed view only releases its model; no new model is created.
		if (isClosed())
		{
			cleanUpTable();
			// nothing else to do
			return;
		}
		if (updatedConstraint != null)
			{
			constraint = updatedConstraint;
			}
		ISelectionInfo oldInfo = null;
		// Scroll settings are read again on every call, so configuration changes take effect on
		// the next rebuild.
		scrollToSelection = !"false".equals(getConfigProperty(PROP_SCROLL_SELECTION));
		boolean horizontalScroll = "true".equals(getConfigProperty(PROP_HORIZONTAL_SCROLL));
		if (theTable == null)
			{
			// isCellEditable is overridden so that w.cellediting="false" blocks all editing,
			// whatever the model reports.
			theTable = new RememberSelectionJXTable(getID()+".table", getContext())
				{
				private static final long serialVersionUID = -4813094948105597118L;

				@Override
				public boolean isCellEditable(final int viewRow, final int viewColumn)
					{
					if (isCellEditingDisabled())
						{
						return false;
						}
					return super.isCellEditable(viewRow,viewColumn);
					}
				};
			String padding = getConfigProperty("w.padding");
			if (padding!=null&&!padding.isEmpty())
				{
					// The padding string may contain IDs, which BasicIDFixer.fix resolves against
					// the context before the text is parsed as insets. Unparsable padding leaves
					// the default.
					Insets paddingInsets = StringParseUtils.parseInsets(BasicIDFixer.fix(padding, getContext()));
					if (paddingInsets !=null)
					{
						theTable.setCellPadding(paddingInsets);
					}
				}
			theTable.setImmediate("true".equals(getConfigProperty("w.immediate")));
			theTable.putClientProperty("DataView", this);
			theTable.putClientProperty("ViewContext", getContext());
			theTable.setShowHorizontalLines(!"false".equals(getConfigProperty("w.hgrid")));
			theTable.setShowVerticalLines(!"false".equals(getConfigProperty(PROP_V_GRID)));
			theTable.getTableHeader().setReorderingAllowed(!"true".equals(getConfigProperty(PROP_COLUMN_LOCK)));
			// With horizontal grid lines off, the row margin is also zeroed so no blank line
			// remains between rows.
			if ("false".equals(getConfigProperty("w.hgrid")))
			{
				theTable.setRowMargin(0);
			}
			if ("false".equals(getConfigProperty(PROP_V_GRID)))
			{
				theTable.setColumnMargin(0);
			}
			if ("false".equals(getConfigProperty(PROP_SHOW_HEADER)))
			{
				theTable.setTableHeader(null);
			}
			String alwaysScrollConfig = getConfigProperty(PROP_ALWAYS_SCROLL);
			// Any value except "false", absent included, wraps the table in a scroll pane;
			// "hidden" also suppresses the vertical scroll bar.
			if (!"false".equals(alwaysScrollConfig))
				{
				alwaysScroll = new JScrollPane(theTable)
				{
					private static final long serialVersionUID = 1315905731699806701L;

					@Override
					protected JViewport createViewport()
						{
						// Uses TableViewport, so the setSkipUpdate and isSkipUpdate casts later in
						// this class hold for this pane's viewport.
						return new TableViewport();
						}
					
					// Without an explicit preferred size, the pane asks for the table's full
					// preferred height plus both borders' top and bottom insets and the header
					// height. If there is room, the whole table fits and no scroll bar appears.
					@Override
					public Dimension getPreferredSize()
					{
						if (isPreferredSizeSet())
						{
							return super.getPreferredSize();
						}
						Component view = getViewport().getView();
						if (view != null)
						{
							Dimension d = new Dimension(view.getPreferredSize());
							Component c = getColumnHeader();
							Border b = getViewportBorder();
							if (b != null)
							{
								Insets i = b.getBorderInsets(getViewport());
								d.height += i.top + i.bottom;
							}
							b = getBorder();
							if (b != null)
							{
								Insets i = b.getBorderInsets(this);
								d.height += i.top + i.bottom;
							}
							if (c != null) { d.height += c.getPreferredSize().height; }
							return d;
						}
						else return super.getPreferredSize();
					}

					@Override
					public void setVerticalScrollBarPolicy(int policy)
					{
						// In "hidden" mode any later policy request is turned into
						// VERTICAL_SCROLLBAR_NEVER, so the bar can never be switched back on.
						if ("hidden".equals(alwaysScrollConfig))
						{
							super.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
						}
						else super.setVerticalScrollBarPolicy(policy);
					}
					};
					if (("hidden".equals(alwaysScrollConfig)))
					{
						alwaysScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
						}
					alwaysScroll.putClientProperty("ScrollWhenHidden", Boolean.TRUE);
					// A 1-pixel line border is drawn only when the look and feel defines
					// Color.tableborder.
					Color borderColor = UIManager.getColor("Color.tableborder");
					if (borderColor!=null)
					{
						alwaysScroll.setBorder(BorderFactory.createLineBorder(borderColor, 1));
					}	
					
				}
			theTable.setColumnControlVisible(true);
			theTable.setFillsViewportHeight(true);
			theTable.setHorizontalScrollEnabled(horizontalScroll);
			hookRowListeners();
			hookColListeners();
			installDragHandle();
			}
		else
			{
			// Saves the selection before the old model is closed and replaced, so it can be
			// restored onto the new model at the end.
			oldInfo = SelectionInfoFactory.getDefault().persistSelectionInfo(theTable,null);
			cleanUpTable();
			}
		model = createTableModel();
		theTable.setAutoCreateRowSorter(isSortable());
		// Turning auto-create off does not remove a sorter that already exists, so it is cleared
		// explicitly when sorting is disabled.
		if (!theTable.getAutoCreateRowSorter())
		{
			theTable.setRowSorter(null);
		}
		theTable.setModel(model);
		// Row headers need a scroll pane to hold them. They show the model's header for each view
		// row, using the model index so sorting does not mismatch labels.
		if (model.isRowHeaderVisible() && alwaysScroll!=null)
			{
			RowNumberTable rowTable = new RowNumberTable(theTable)
			{
				public int getHeaderWidth()
				{
					return AbstractParamViewTable.this.getModel().getHeaderWidth();
				}
				public Object getValueAt(int row, int column)
				{
					row = theTable.convertRowIndexToModel(row);
					return AbstractParamViewTable.this.getModel().getRowHeader(row);
				}
			};
			alwaysScroll.setRowHeaderView(rowTable);
			}
		String rowHeight = getConfigProperty("w.rowheight");
		// w.rowheight is resolved and parsed; without it the table's current height is kept. For
		// example, a configured 24 against a current 16 sets 24 and turns off fixed row heights.
		int retHeight = rowHeight!=null?
				StringParseUtils.parseInt(BasicIDFixer.fix(rowHeight, getContext())):theTable.getRowHeight();
		if (retHeight!=theTable.getRowHeight())
			{
			if (rowHeight!=null)
				{
				theTable.setFixRowHeights(false);
				}
			theTable.setRowHeight(retHeight);
			}
		initColumns(theTable);
		model.addTableModelListener(new TableModelListener()
			{
				@Override
				public void tableChanged(final TableModelEvent e)
					{
					// A HEADER_ROW event means the model's structure changed. Column widths and
					// comparators are applied again, and the selection is restored, on a later
					// event-thread turn after this event has finished dispatching.
					if (e.getFirstRow()==TableModelEvent.HEADER_ROW&&!isClosed())
						{
						final ISelectionInfo info = SelectionInfoFactory.getDefault().persistSelectionInfo(theTable,null);
						Runnable r = new Runnable()
							{
							@Override
							public void run()
								{
								if (!isClosed())
									{
									// Re-apply the column settings after a structure change
									initColumns(theTable);
									if (info!=null)
										{
										theTable.setIgnoreRepaint(false);
										SelectionInfoFactory.getDefault().restoreSelectionInfo(theTable,info);
										}
									}
								}
							};
						SwingUtilities.invokeLater(r);
						}
					else if (e.getLastRow()==Integer.MAX_VALUE)
					{
						// Synchronize the selection state
						SwingUtilities.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								Param<?> p = getRowSelectionParam();
								if (p!=null)
								{
									displayParamValue(p);
								}
							}
						});
					}
					}
			});
		// On a rebuild the old selection is restored. Only the first build packs all columns to
		// their content.
		if (oldInfo!=null)
			{
			SelectionInfoFactory.getDefault().restoreSelectionInfo(theTable, oldInfo);
			}
		else
			{
			theTable.packAll();
			}
	}
	
	protected JXTable getTable()
	{
		return theTable;
	}
	
	/**
	 * Reads w.cellediting on the first call and caches the answer; only "false" disables editing.
	 */
	protected boolean isCellEditingDisabled()
	{
		if (cellEditingDisabled == null)
		{
			cellEditingDisabled = "false".equals(getConfigProperty(PROP_CELL_EDITING));
		}
		return cellEditingDisabled.booleanValue();
	}
	
	/**
	 * setRowSelectionParamValue refuses to post while this is true. The already-posted runnable
	 * reads the table's selection when it runs, so the latest selection is still written.
	 */
	protected boolean isBusy()
		{
		boolean ret;
		// Busy while a row selection update is pending or the model is busy
		if (awaitingRowUpdate||getModel().isBusy()) { ret = true; }
		else { ret = false; }
		return ret;
		}

	/**
	 * Posts at most one pending update. When it runs, it writes the selected columns, converted to
	 * model indices, to the column parameter, either as column IDs or as numbers. A value equal to
	 * the current one is not sent.
	 */
	private void setColParameterValue()
		{
		if (awaitingColUpdate)
			{
			// Another set request is already pending - ignore any request until the
			// pending one has run.
			return;
			}
		// Set while displayParamValue or a rebuild changes the selection, so that those changes
		// are not written back to the parameter that caused them.
		if (Boolean.TRUE.equals(theTable.getClientProperty("DO-NOT-UPDATE")))
			{
			return;
			}
		awaitingColUpdate = true;
		SwingUtilities.invokeLater(new Runnable()
			{
			@Override
			public void run()
				{
				try
					{
					// Cleared first, so that selection events raised while this runnable works can
					// post a fresh update.
					awaitingColUpdate = false;
					StringBuilder sb = new StringBuilder();
					for (int column : theTable.getSelectedColumns())
						{
						sb.append(column);
						sb.append(", ");
						}
					Param<?> colSelectionParam = getColumnSelectionParam();
					if (colSelectionParam==null)
					{
						return;
					}
					if (colSelectionParam!=null)
						{
						Collection<Number> selectionValues = new LinkedList<Number>();
						int []cols = null;
						// A scalar parameter takes only the lead selected column, which may be -1
						// when nothing is selected.
						if (colSelectionParam.isArrayParameter())
							{
							cols = theTable.getSelectedColumns();
							}
						else
							{
							cols = new int[] {theTable.getSelectedColumn()};
							}
						// Convert to model indices
						for (int i=0;i<cols.length;i++)
							{
							cols[i] = theTable.convertColumnIndexToModel(cols[i]);
							}
						// String parameters hold column IDs from the model. An empty selection is
						// sent as one empty string rather than an empty array.
						if (colSelectionParam instanceof ParamString)
						{
							String[] ids = getModel().getColumnIDs(cols);
							// Use a single empty string element when there are no ids
							if (ids==null||ids.length==0)
							{
								ids = new String[] {""};
							}
							if (!Arrays.equals(ids,colSelectionParam.getValue()))
							{
								colSelectionParam.requestChange(ids);
					}
				}
						else
							{
							// For numeric parameters an empty selection is sent as [-1], the same
							// "no selection" value displayParamValue treats as clearing.
							if (cols.length!=0)
								{
								for (int col : cols)
									{
									selectionValues.add(col);
									}
								}
							else
								{
								selectionValues.add(-1);
								}
							Number[] newValue = selectionValues.toArray(new Number[selectionValues.size()]);
							if (!Arrays.equals(newValue,colSelectionParam.getValue()))
								{
								colSelectionParam.requestChange(newValue);
								}
							}
						if (scrollToSelection)
							{
							theTable.scrollColumnToVisible(theTable.getSelectedColumn());
							}
						}
					}
				catch (ParameterEncodingException e)
					{
					e.printStackTrace();
					}
				}
			});
		}

	/**
	 * Row counterpart of setColParameterValue. Array parameters get all selected model rows, or
	 * [-1] when there are none. Scalar parameters get element 0 set to the model row of the lead
	 * selection.
	 */
	private void setRowSelectionParamValue()
	{
		if (isBusy())
			{
			return;
			}
		if (Boolean.TRUE.equals(theTable.getClientProperty("DO-NOT-UPDATE")))
			{
			return;
			}
		// Set before posting so isBusy rejects further requests until the runnable clears it.
		awaitingRowUpdate = true;
		SwingUtilities.invokeLater(new Runnable()
			{
			@Override
			public void run()
				{
				try
					{
					awaitingRowUpdate = false;
					Param<?> selectionParam = getRowSelectionParam();
					if (selectionParam==null)
					{
						return;
					}
					if (selectionParam!=null)
						{
						if (selectionParam.isArrayParameter())
							{
							Collection<Number> selectionValues = new LinkedList<Number>();
							// Rows are converted to model indices, so the parameter names the same
							// data rows under any sort order.
							int[] rows = theTable.getSelectedRows();
							// Convert to model rows
							for (int i=0;i<rows.length;i++)
								{
								rows[i] = theTable.convertRowIndexToModel(rows[i]);
								}
							if (rows.length!=0)
								{
								for (int row : rows)
									{
									selectionValues.add(row);
									}
								}
							else
								{
								selectionValues.add(-1);
								}
							Number[] newValue = selectionValues.toArray(new Number[selectionValues.size()]);
							if (!Arrays.equals(newValue,selectionParam.getValue()))
							{
								selectionParam.requestChange(newValue);
								}
							if (scrollToSelection)
								{
								theTable.scrollRowToVisible(theTable.getSelectedRow());
								}
							}
						else {
							int modelRow = theTable.convertRowIndexToModel(theTable.getSelectedRow());
							// Compares with element 0 before requesting, so re-selecting the same
							// row does not send a change.
							if (!Integer.valueOf(modelRow).equals(selectionParam.getValue(0)))
							{
								selectionParam.
									requestChange(Integer.valueOf(modelRow),0);
							}
							if (scrollToSelection)
							{
								theTable.scrollRowToVisible(theTable.getSelectedRow());
							}
						}
					}
					}
				catch (ParameterEncodingException e)
					{
					e.printStackTrace();
					}
				}
			});
		}

	protected boolean isSortable()
	{
		return "true".equals(getConfigProperty("w.sortable"));
	}
	
	/**
	 * Fixes the width of the drag-handle column and applies per-column width settings. When the
	 * sorter is a TableSortController, it also installs the model's comparators.
	 */
	@SuppressWarnings("unchecked")
	protected void initColumns(final JXTable table) { 
		if (isClosed())
		{
			return;
		}
		table.setSortable(isSortable());
		int start = 0;
		AbstractParamTableModel model = getModel();
			// The drag-handle column 0 is made a square as wide as a row is high and cannot be
			// resized; the configured widths and comparators then start at column 1.
			if (model.hasDragHandle())
			{
				table.getCellRenderer(0,0);
				TableColumn col = table.getColumnModel().getColumn(0);
				col.setResizable(false);
				col.setMaxWidth(table.getRowHeight());
				col.setMinWidth(table.getRowHeight());
				col.setPreferredWidth(table.getRowHeight());
				col.setWidth(table.getRowHeight());
				start++;
			}
		for (int i=start;i<getModel().getColumnCount();i++)
			{
			int colMax = -1, colMin = -1;
			// w.colwidth.N sets both maximum and preferred width. w.colminwidth.N sets the
			// minimum. Values of zero or less are ignored.
			String colWidth = getConfigProperty("w.colwidth."+i);
			if (colWidth!=null)
			{
				colMax = StringParseUtils.parseInt(BasicIDFixer.fix(colWidth, getContext()));
				if (colMax > 0)
				{
					table.getColumnModel().getColumn(i).setMaxWidth(colMax);
					table.getColumnModel().getColumn(i).setPreferredWidth(colMax);
				}
			}
			colWidth = getConfigProperty("w.colminwidth."+i);
			if (colWidth!=null)
			{
				colMin = StringParseUtils.parseInt(BasicIDFixer.fix(colWidth, getContext()));
				if (colMin > 0)
				{
					table.getColumnModel().getColumn(i).setMinWidth(colMin);
				}
			}
			// Equal positive maximum and minimum mean a fixed width. For example, colwidth.2=80
			// and colminwidth.2=80 make column 2 exactly 80 pixels and not resizable.
			if (colMax==colMin&&colMax>0)
				{
				table.getColumnModel().getColumn(i).setResizable(false);
				}
			}
		RowSorter<?> rs = table.getRowSorter();
		if (rs instanceof TableSortController<?>)
			{
			@SuppressWarnings("rawtypes")
			TableSortController tsc = (TableSortController<?>) rs;
			for (int i=start;i<getModel().getColumnCount();i++)
				{
				// Columns whose comparator is null keep the sorter's default ordering.
				Comparator<?> c = (Comparator<?>)model.getColumnComparator(i);
				if (c!=null)
					{
					tsc.setComparator(i, c);
					}
				}
			}
		}

	@Override
	public void setEditable(final boolean editable)
	{
	}

	@Override
	public int getFillHint()
	{
		return 15;
	}

	@Override
	public JComponent getControl()
	{
		// The scroll pane is returned when it exists, so the table is added to layouts together
		// with its scroll bars and row header.
		if (alwaysScroll != null) {
			return alwaysScroll;
		}
		return theTable;
	}
	
	public abstract Param<?> getRowSelectionParam();

	/**
	 * Resolves w.colselectionparam once through the default parameter source. It removes this view
	 * as a listener before adding it, so repeated registration cannot leave duplicates.
	 */
	public Param<?> getColumnSelectionParam()
		{
		if (!colSelectionChecked)
			{
			colSelectionChecked = true;
			String selectionParamOid = getConfigProperty(PROP_COLUMN_SELECTION_PARAM);
			if (selectionParamOid!=null)
				{
				colSelectionParam = DefaultParamSource.getParamSource().getParam(getContext(),OIDUtils.getFrom(selectionParamOid));
				if (colSelectionParam!=null)
					{
					colSelectionParam.removeParamListener(this);
					colSelectionParam.addParamListener(this);
					}
				}
			}
		return colSelectionParam;
		}
	
	/**
	 * Resolves w.scrollparam once. On success it registers this view as a listener, makes each
	 * viewport change update the parameter, and in scroll-master mode makes each scroll bar change
	 * reshape the parameter's constraint.
	 */
	protected Param<?> getScrollParam()
	{
		if (!scrollParamChecked)
		{
			scrollParamChecked = true;
			String selectionParamOid = getConfigProperty(PROP_SCROLL_PARAM);
			if (selectionParamOid!=null)
			{
				scrollParam = DefaultParamSource.getParamSource().getParam(getContext(),OIDUtils.getFrom(selectionParamOid));
				if (scrollParam!=null)
				{
					scrollParam.removeParamListener(this);
					scrollParam.addParamListener(this);
					JViewport viewport = getViewport();
					if (viewport != null)
					{
						viewport.addChangeListener(new ChangeListener(){
							@Override
							public void stateChanged(final ChangeEvent e) {
								setScrollParamToViewport();
							}});
					}
					if ("true".equals(getConfigProperty(PROP_SCROLL_MASTER)))
					{
						alwaysScroll.getVerticalScrollBar().getModel().addChangeListener(new ChangeListener(){
							@Override
							public void stateChanged(final ChangeEvent e)
							{
								checkScrollParamConstraint();
							}});
					}
				}
			}
		}
		return scrollParam;
	}

	/**
	 * Rebuilds the model when the displayed parameter is set. DO-NOT-UPDATE suppresses write-backs
	 * from selection events raised during the rebuild, and finally clears it even if the rebuild
	 * throws.
	 */
	@Override
	protected void notifyParamSet()
		{
		try
			{
			theTable.putClientProperty("DO-NOT-UPDATE", Boolean.TRUE);
			createAndInitTable(null);
			}
		finally
			{
			theTable.putClientProperty("DO-NOT-UPDATE", Boolean.FALSE);
			}
		}
	
	/**
	 * Gives the scroll parameter an integer range that matches the vertical scroll bar, with a
	 * step of one page. Its value is moved to the same relative position in the new range.
	 */
	protected void checkScrollParamConstraint()
	{
		Param<?> p = getScrollParam();
		if (p instanceof ParamNumber && p.getConstraint() instanceof ConstraintIntRange && alwaysScroll!=null)
		{
			JScrollBar jsb = alwaysScroll.getVerticalScrollBar();
			if (jsb!=null&&!jsb.getValueIsAdjusting())
			{
				ConstraintIntRange c = (ConstraintIntRange) p.getConstraint();
				int extent = jsb.getModel().getExtent();
				// A zero extent is treated as 1, so the modulus and step below never divide by
				// zero.
				if (extent<=0)
				{
					extent = 1;
				}
				int min = jsb.getModel().getMinimum();
				int max = jsb.getModel().getMaximum()-extent;
				// Rounds max up to a whole number of pages. For example, extent 20, minimum 0 and
				// maximum 150 give 130, rounded to 140, with step 20.
				while (max%extent!=0)
				{
					max++;
				}
				int step = extent;
				// Step size must be a divisor of max-min
				if (c.getMinval().intValue()==min&&c.getMaxval().intValue()==max&&c.getStepSize().intValue()==step)
				{
					return;
				}
				// The skip flag and ParamUpdating stop the constraint and value changes below from
				// bouncing back through setScrollParamToViewport.
				boolean changed = setSkipUpdate(true);
				p.putClientProperty("ParamUpdating", Boolean.TRUE);
				double cMin = c.getMinval().doubleValue();
				double cMax = c.getMaxval().doubleValue();
				double cRange = (cMax-cMin);
				double pValue = ((Number)p.getValue(0)).doubleValue();
				// The value is divided by the old range width and scaled to the new one. For
				// example, 50 in 0..100 with a new range of 0..140 becomes 70.
				double positionInRange = pValue/cRange;
				int newValue = (int) Math.round(positionInRange*(max-min));
				p.replaceConstraint(c, new ConstraintIntRange(Integer.valueOf(min),Integer.valueOf(max),Integer.valueOf(step)));
				try {
					p.requestChange(Integer.valueOf(newValue), 0);
				} catch (ParameterEncodingException e) {
					e.printStackTrace();
				}
				if (changed)
				{
					setSkipUpdate(false);
				}
				displayParamValue(getScrollParam());
				p.putClientProperty("ParamUpdating", Boolean.FALSE);
			}
		}
	}

	/**
	 * Turns the viewport's vertical offset into a value in the parameter's range, proportional to
	 * how far the view is scrolled. For example, view height 1000, extent 200, y 400 and range 100
	 * give 50.
	 */
	private int viewportToParam(JViewport jvp, Param<?> p)
	{
		if (jvp!=null&&p!=null)
		{
			if (p instanceof ParamNumber && p.getConstraint() instanceof ConstraintNumberRange)
			{
				ConstraintNumberRange c = (ConstraintNumberRange) p.getConstraint();
				double min = c.getMinval().doubleValue();
				double max = c.getMaxval().doubleValue();
				double range = max - min;
				Dimension extentSize = jvp.getExtentSize();
				Point position = jvp.getViewPosition();
				Dimension viewSize = jvp.getViewSize();
				double positionInRange =  position.getY()/(viewSize.getHeight()-extentSize.getHeight());
				return (int) Math.round(range*positionInRange);
			}
		}
		// Also returned when either argument is null or the parameter is not a number with a
		// numeric range.
		return 0; // Scrolled all the way to the top
	}

	/**
	 * Inverse of viewportToParam: it moves the viewport to the offset proportional to the
	 * parameter's value. It is skipped when the range is empty or the whole view is already
	 * visible.
	 */
	private void setViewportToScrollParam() {
		isAdjustingViewport = true;
		try {
				Param<?> p = getScrollParam();
				if (!(p instanceof ParamNumber) || !(p.getConstraint() instanceof ConstraintNumberRange))
				{
					return;
				}
				ConstraintNumberRange c = (ConstraintNumberRange) p.getConstraint();
				double min = c.getMinval().doubleValue();
				double max = c.getMaxval().doubleValue();
				double range = max - min;
				if (range<=0)
				{
					return;
				}
				JViewport viewport = getViewport();
				if (viewport == null)
				{
					return;
				}
				Dimension extentSize = viewport.getExtentSize();
				Point position = viewport.getViewPosition();
				Dimension viewSize = viewport.getViewSize();
				double percentVisible = extentSize.getHeight()/viewSize.getHeight();
				if (percentVisible >= 1.0)
				{
					return;
				}
				double paramValue = ((ParamNumber)p).getValue(0).doubleValue();
				double positionInRange = paramValue/range;
				// For example, value 25 in a range of 100 with a view of 1000 and an extent of 200
				// gives y = 800 × 0.25 = 200.
				int newY = (int) Math.round((viewSize.getHeight()-extentSize.getHeight())*positionInRange);
				if (newY != position.y)
				{
					position.setLocation(position.getX(), newY);
					// The viewport's skip flag marks this move as coming from the parameter. Only
					// when the call reports a change is the flag cleared again, so a flag that was
					// already set stays set.
					boolean changed = setSkipUpdate(true);
					viewport.setViewPosition(position);
					if (changed)
					{
						setSkipUpdate(false);
					}
				}
		} finally {
			isAdjustingViewport = false;
		}
	}
	private JViewport getViewport()
	{
		if (alwaysScroll !=null)
		{
			return alwaysScroll.getViewport();
		}
		return null;
	}

	/**
	 * Requires the scroll pane, whose viewport is the TableViewport created in createAndInitTable.
	 */
	private boolean setSkipUpdate(boolean skip)
	{
		JViewport viewport = getViewport();
		return ((TableViewport) viewport).setSkipUpdate(skip);
	}

	private boolean isSkipUpdate()
	{
		JViewport viewport = getViewport();
		return ((TableViewport) viewport).isSkipUpdate();
	}

	/**
	 * Writes the viewport's scroll position to the scroll parameter as an integer.
	 */
	private void setScrollParamToViewport()
	{
		Param<?> p = getScrollParam();
		if (p instanceof ParamNumber && p.getConstraint() instanceof ConstraintNumberRange)
		{
			// While checkScrollParamConstraint is rewriting the parameter, viewport events must
			// not write a stale value back.
			if (Boolean.TRUE.equals(p.getClientProperty("ParamUpdating")))
			{
				return;
			}
			JViewport viewport = getViewport();
			if (viewport !=null)
			{
				// When the move came from the parameter, the viewport is synced to it instead of
				// being written back, unless that sync is already in progress.
				if (isSkipUpdate())
				{
					if (!isAdjustingViewport)
					{
						setViewportToScrollParam();
					}
					return;
				}
				Dimension extentSize = viewport.getExtentSize();
				Dimension viewSize = viewport.getViewSize();
				double percentVisible = extentSize.getHeight()/viewSize.getHeight();
				// A fully visible view has no scroll range, and the proportion in viewportToParam
				// would divide by zero.
				if (percentVisible >= 1.0)
				{
					return;
				}
				int updatedParamValue = viewportToParam(viewport,p);
				// Only a differing value is requested. An encoding failure is dropped here, so the
				// parameter keeps its old value.
				if (((Number)p.getValue(0)).intValue() !=updatedParamValue)
				{
					try {
						p.requestChange(Integer.valueOf(updatedParamValue), 0);
					} catch (ParameterEncodingException e) {}
				}
			}
		}
	}

	/**
	 * Applies a parameter's value to the table on the event thread, re-posting itself when called
	 * from another thread. The scroll parameter moves the viewport. The row or column selection
	 * parameter sets the selection under DO-NOT-UPDATE, and any other parameter is ignored.
	 */
	@Override
	protected void displayParamValue(final Param<?> p)
		{
		if (p==null)
		{
			return;
		}
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run() {
					AbstractParamViewTable.this.displayParamValue(p);
				}		
			});
			return;
		}
		if (p == getScrollParam())
		{
			setViewportToScrollParam();
			return;
		}
		// Ignore value displays while a selection update is pending
		if (awaitingColUpdate||awaitingRowUpdate) { return; }
		theTable.putClientProperty("DO-NOT-UPDATE", Boolean.TRUE);
		try
			{
			Param<?> colSelectionParam = getColumnSelectionParam();
			Param<?> rowSelectionParam = getRowSelectionParam();
			if (colSelectionParam!=p) { colSelectionParam = null; }
			if (rowSelectionParam!=p) { rowSelectionParam = null; }
			// If we don't have a relevant parameter to edit, then we have nothing to do
			if (rowSelectionParam==null&&colSelectionParam==null)
			{
				return;
			}
			// setValueIsAdjusting(true) makes the row listener return early on the interim events,
			// and DO-NOT-UPDATE blocks the final one.
			theTable.getSelectionModel().setValueIsAdjusting(true);
			// This branch covers array row parameters and the case where only the column parameter
			// matched. Only ParamInt values are applied, so a null row parameter changes nothing
			// here.
			if (rowSelectionParam==null||rowSelectionParam.isArrayParameter())
				{
				if (rowSelectionParam instanceof ParamInt)
					{
					Number[] selections = ((ParamInt) rowSelectionParam).getValue();
					// A first entry below zero, or an empty array, clears the selection. For
					// example, [3, 7] selects the view rows of model rows 3 and 7, while [-1]
					// clears.
					if (selections!=null&&selections.length>0&&selections[0].intValue()>=0)
						{
						int rowCt = theTable.getRowCount();
						// Convert selections (which are in model space) to
						// view space
						int paramValue = theTable.convertRowIndexToView(selections[0].intValue());
						if (paramValue>=0)
						{
							theTable.setRowSelectionInterval(paramValue,paramValue);
							for (int i=1;i<selections.length;i++)
								{
								Number n = selections[i];
								if (n!=null)
									{
									paramValue = theTable.convertRowIndexToView(n.intValue());
									// Later entries are skipped when they are null, or when their
									// view row is negative or beyond the row count.
									if (paramValue>=0&&paramValue<rowCt)
										{
										theTable.addRowSelectionInterval(paramValue,paramValue);
										}
									}
								}
							}
						}
					else
						{
						theTable.clearSelection();
						}
					}
				}
			else
				{
				if (((Number) rowSelectionParam.getValue(0)).intValue()<0)
					{
					theTable.clearSelection();
					}
				else
					{
					// Convert selection (which is in model rows) to view rows
					int paramValue = theTable.convertRowIndexToView(((Number) rowSelectionParam.getValue(0)).intValue());
					// A model row that maps past the last view row clears the selection instead of
					// selecting a row that does not exist.
					if (paramValue<theTable.getRowCount())
						{
						theTable.getSelectionModel().setSelectionInterval(paramValue, paramValue);
						}
					else
						{
						theTable.clearSelection();
						}
					}
				}
			theTable.getSelectionModel().setValueIsAdjusting(false);
			if (scrollToSelection&&theTable.getSelectedRow()>=0)
				{
				theTable.scrollRowToVisible(theTable.getSelectedRow());
				}
			theTable.getColumnModel().getSelectionModel().setValueIsAdjusting(true);
			if (colSelectionParam!=null)
				{
				Number[] selections = null;
				// Numeric column values are model indices and are converted to view indices one by
				// one; null entries are left as they are.
				if (colSelectionParam instanceof ParamInt)
					{
					selections = ((ParamInt) colSelectionParam).getValue();
					if (selections!=null)
					{
						for (int i=0;i<selections.length;i++)
						{
							if (selections[i] != null)
							{
								// Convert from model-space to view-space
								selections[i] = theTable.convertColumnIndexToView(selections[i].intValue());
							}
						}
					}
					}
				else if (colSelectionParam instanceof ParamString)
				{
					String[] ids = ((ParamString)colSelectionParam).getValue();
					// String values are column IDs, which the model maps back to indices. When no
					// indices come back, selections stays null and the selection is cleared below.
					int [] cols = getModel().getColumnIndices(ids);
					if (cols!=null&&cols.length>0)
					{
						selections = new Number[cols.length];
						for (int i=0;i<cols.length;i++)
						{
							// Convert from model-space to view-space
							selections[i] = theTable.convertColumnIndexToView(cols[i]);
						}
					}
				}
				// The first column must be non-negative to start a selection; later columns are
				// added only when inside the current column count.
				if (selections!=null&&selections.length>0&&selections[0].intValue()>=0)
					{
					theTable.setColumnSelectionInterval(selections[0].intValue(),selections[0].intValue());
					int colCt = theTable.getColumnCount();
					for (int i=1;i<selections.length;i++)
						{
						Number n = selections[i];
						if (n!=null&&n.intValue()>=0&&n.intValue()<colCt)
							{
							theTable.addColumnSelectionInterval(n.intValue(), n.intValue());
							}
						}
					}
				else
					{
					theTable.clearSelection();
					}
				}
			theTable.getColumnModel().getSelectionModel().setValueIsAdjusting(false);
			}
		finally
			{
			theTable.putClientProperty("DO-NOT-UPDATE", Boolean.FALSE);
			}
		}

	/**
	 * A null constraint is ignored, so the current one is kept.
	 */
	protected void internalSetConstraint(final Constraint c)
		{
		if (c!=null)
			{
			constraint = c;
			}
		}

	@Override
	public Constraint getConstraint() {
		return constraint;
	}

	/**
	 * The old constraint is not checked; the new one always replaces the current one, and the
	 * result is always 0.
	 */
	@Override
	public int replaceConstraint(final Constraint oldConstraint, final Constraint newConstraint) {
		constraint = newConstraint;
		return 0;
	}

	@Override
	public int getWidgetHint() {
		return 36;
	}

	protected abstract AbstractParamTableModel createTableModel();

	protected AbstractParamTableModel getModel()
	{
		return model;
	}
}
