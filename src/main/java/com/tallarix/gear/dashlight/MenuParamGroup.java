/*
 * Gathers the data views for a run of params into a grid of rows and columns that callers read
 * back row by row through getRow. In horizontal orientation each param fills one new row across
 * its elements and is labelled by its first view. In vertical orientation the first param only
 * supplies one row label per element, and each later param fills a new column downward, headed by
 * its first view's label. Once any header label is non-empty, a header row is put in front of the
 * grid. insertData grows rows on demand and tracks the widest column, and close closes every
 * registered view and row label.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.contexts.IParamSource;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.dashlight.contexts.SimpleDataViewHolder;
import com.tallarix.gear.param.Param;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Vector;

public class MenuParamGroup {

    public class AddParamException extends Exception {

	private static final long serialVersionUID = 8636343107713676197L;

	public AddParamException(Exception source) {
	    super(source);
	}

	public AddParamException(String message, Exception source) {
	    super(message, source);
	}

	public AddParamException(String message) {
	    super(message);
	}
    }

    /**
     * One display row: its label plus views in column order; getParamViews copies them into a new
     * array.
     */
    public class RowData {
	private LabelInfo rowLabel;
	private Collection<DataView> rowParams = new LinkedList<DataView>();

	public LabelInfo getRowLabel() {
	    return rowLabel;
	}

	public void setLabel(LabelInfo label) {
	    rowLabel = label;
	}

	/**
	 * A null collection is ignored, which getRow relies on for rows past the end of the grid.
	 */
	public void addParamViews(Collection<DataView> views) {
	    if (views != null) {
		rowParams.addAll(views);
	    }
	}

	public void addParamView(DataView view) {
	    rowParams.add(view);
	}


	public DataView[] getParamViews() {
	    return rowParams.toArray(new DataView[rowParams.size()]);
	}

	public int getNumElements() {
	    return rowParams.size();
	}
    }

    public static final int OR_HORIZONTAL 	= 0;
    public static final int OR_VERTICAL	  	= 1;

    /**
     * In vertical orientation the first param added becomes the label source and gets no views.
     */
    private boolean firstParam = true;
    private Param<?> headerParam;
    /**
     * Once true, getNumRows counts one extra row and getRow serves index 0 as the header row.
     */
    private boolean headersSet = false;
    private Collection<DataView> headers;

    private boolean isEmpty = true;
    private Vector<LabelInfo> rowLabels;


    private int orientation;
    private int maxCols	= -1; //Number of columns is one more this value. 0 means one column.
    /**
     * Largest element count of any param that got views.
     */
    private int maxParamLength;

    /**
     * Every inserted view and header label is registered here so close can close them together.
     */
    private SimpleDataViewHolder dataViews = new SimpleDataViewHolder();
    /**
     * Rows of columns; cells can hold null where a row was padded.
     */
    private Vector<Vector<DataView>> allData;

    private IStyledElementContext context;
    private IParamViewManager dvOwner;
    private IParamSource paramSource;

    public MenuParamGroup(int orientation, IStyledElementContext context, IParamViewManager owner, IParamSource paramSource) {
	this.context = context;
	this.dvOwner = owner;
	this.paramSource = paramSource;

	allData = new Vector<Vector<DataView>>();
	setOrientation(orientation);
	if (getOrientation() == OR_VERTICAL) {
	    headers = new LinkedList<DataView>();
	}
	rowLabels = new Vector<LabelInfo>();

    }

    public synchronized void close() {
	dataViews.closeAllViews();

	if (rowLabels != null) {
	    for (LabelInfo info : rowLabels) {
		if (info != null) {
		    info.close();
		}
	    }
	}
    }

    /**
     * Pads rows and columns as needed. For example, on an empty grid insertData(v, 2, 1) adds rows
     * 0 to 2, pads row 2 to [null, v] and sets maxCols to 1, so getNumColumns returns 2; a null
     * view is stored but not registered.
     */
    protected synchronized void insertData(DataView view, int row, int column) {
	if (column > maxCols) {
	    maxCols = column;
	}

	if (view != null) {
	    dataViews.registerDataView(view);
	}

	Vector<DataView> rowVector = null;
	if (row >= allData.size()) {
	    for (int i=allData.size();i<=row;i++) {
		rowVector = new Vector<DataView>();
		allData.add(rowVector);
	    }
	}
	else {
	    // A null row slot is replaced by an empty row before use.
	    rowVector = allData.elementAt(row);
	    if (rowVector == null)
	    {
		rowVector = new Vector<DataView>();
		allData.setElementAt(rowVector, row);
	    }
	}

	if (column >= rowVector.size()) {
	    for (int i=rowVector.size();i<=column;i++) {
		rowVector.add(null);
	    }
	}

	rowVector.setElementAt(view, column);
    }

    protected Collection<DataView> getDataRow(int row) {
	if (row >= allData.size()) {
	    return null;
	}
	return allData.elementAt(row);
    }

    protected synchronized DataView getData(int row, int column) {
	if (row >= allData.size()) {
	    return null;
	}

	Vector<DataView> rowVector = allData.elementAt(row);
	if (rowVector == null) {
	    return null;
	}
	if (column >= rowVector.size()) {
	    return null;
	}

	return rowVector.elementAt(column);
    }


    /**
     * Adds the views for the given parameter. Runtime exceptions are turned into
     * a bad parameter view and rethrown as AddParamException.
     * 
     * @return true if param group contains at least one param
     * @throws AddParamException
     */
    public synchronized boolean addParam(Param<?> param) throws AddParamException {
	boolean anythingAdded = false;
	// Start positions are taken before the try so the catch block can place an error view where
	// the param would have gone: vertical starts at row 0 of the next column, horizontal at column
	// 0 of the next row.
	int startRow = (getOrientation() == OR_VERTICAL) ? 0 : getNumRows();
	int startCol = (getOrientation() == OR_VERTICAL) ? getNumColumns() : 0;
	try {
	    if (param != null) {
		int elementCount = param.getElementCount();

		// The first vertical param yields one LabelInfoParam per element as row labels and returns
		// true without creating views.
		if (orientation == OR_VERTICAL && firstParam) {
		    firstParam = false;
		    headerParam = param;
		    for (int i=0; i<elementCount; i++)
		    {
			rowLabels.add(new LabelInfoParam(param, i));
		    }
		    anythingAdded = true;
		    return anythingAdded;
		}
		firstParam = false;


		if (getOrientation() == OR_VERTICAL) {
		    startCol = getNumColumns();
		}
		else {
		    startRow = getNumRows();
		}

		// One view per element, moving down rows when vertical or across columns when horizontal;
		// a horizontal group with two rows and a three-element param fills row 2, columns 0 to 2.
		for (int i=0; i<elementCount; i++) {
		    DataView dv = paramSource.getViewFactory(context).getDataView(context, dvOwner, paramSource, param.getOid(), i, getOrientation(), DataView.USE_PARAM_WIDGET, null);
		    // A null view stops this param; elements already inserted stay, and the result tells
		    // whether any were.
		    if (dv == null) {
			return anythingAdded;
		    }


		    // Editable only when the manager allows it, not in status mode, and access is above
		    // read-only.
		    dv.setEditable(dvOwner.isParamViewEditable(context,param) && !dvOwner.isStatus(context) && param.getAccess() > Param.ACCESS_READ_ONLY);
		    // Only the first element's label is used: as a column header when vertical, as the row
		    // label when horizontal.
		    if (!anythingAdded) {	//insert has to happen below.
			if (getOrientation() == OR_VERTICAL) {
			    DataViewLabel label = new DataViewLabel(context,dvOwner,dv.getLabelText());
			    this.headers.add(label);
			    dataViews.registerDataView(label);
			    if (!label.isEmpty()) {
				headersSet = true;
			    }
			}
			else {
			    rowLabels.add(dv.getLabelText());
			}
		    }
		    anythingAdded = true;
		    isEmpty = false;

		    insertData(dv, startRow, startCol);
		    if (getOrientation() == OR_VERTICAL) {
			startRow++;
		    }
		    else {
			startCol++;
		    }

		    if (param.getElementCount() > this.maxParamLength) {
			this.maxParamLength = param.getElementCount();
		    }
		}
	    }
	} catch(Exception e) {
	    AddParamException throwException = null;

	    if (param != null && e.getLocalizedMessage() != null) {	//Include the exception message when there is one
		throwException = new AddParamException("Unable to add parameter " + param.getName() + "\n" + e.getLocalizedMessage(),e);
	    } else if(param != null) {
		throwException = new AddParamException("Unable to add parameter " + param.getName(),e);
	    } else {
		throwException = new AddParamException("Unable to add parameter [null parameter]",e);
	    }

	    try {
		String name = "unknown";

		if (param!=null && param.getName()!=null && param.getName().trim().length()>0) {
		    name = param.getName();
		}

		DataView dv = new DataViewBadParam("ERROR ("+ name +")", null,
			throwException);
		
		if (!anythingAdded) {	//insert has to happen below.
		    if (getOrientation() == OR_VERTICAL) {
			DataViewLabel label = new DataViewLabel(context,dvOwner,dv.getLabelText());
			this.headers.add(label);
			dataViews.registerDataView(label);
			if (!label.isEmpty()) {
			    headersSet = true;
			}

		    }
		    else {
			rowLabels.add(dv.getLabelText());
		    }
		}

		insertData(dv, startRow, startCol);
	    } catch(Exception f) {
		// If building the error view fails too, that second failure becomes the cause instead of
		// the first.
		throwException = new AddParamException("Unable to add exception info for parameter " + param.getName(),f);
	    }
	    throw throwException;
	}
	return anythingAdded;
    }

    public boolean isEmpty() {
	return isEmpty;
    }

    public int getNumRows() {
	if (headersSet) {
	    return allData.size()+1;
	}
	return allData.size();
    }

    public int getNumColumns() {
	return maxCols+1;
    }

    /**
     * With headers set, index 0 builds the header row from the label param's name, and the other
     * indexes shift down by one; a row without a label gets an empty one.
     */
    public RowData getRow(int index) {
	if (headersSet) {
	    if (index == 0) {
		RowData rowData = new RowData();
		rowData.setLabel(new LabelInfo(headerParam.getName()));
		rowData.addParamViews(headers);
		return rowData;
	    }
	    index--;
	}

	RowData retData = new RowData();
	if (index < rowLabels.size() &&
		rowLabels.elementAt(index) != null) {
	    retData.setLabel(rowLabels.elementAt(index));
	}
	else {
	    retData.setLabel(new LabelInfo(""));
	}

	retData.addParamViews(getDataRow(index));


	return retData;
    }

    public int getOrientation() {
	return orientation;
    }

    private void setOrientation(int orientation) {
        this.orientation = orientation;
    }
}
