package com.tallarix.gear.dashlight.paramgraph;

import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.ParamView;
import com.tallarix.gear.dashlight.ParamViewException;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.Param;
import com.tallarix.swingbean.graph.AbstractGraphPanel;
import com.tallarix.swingbean.graph.GraphPanelConfig;

import java.awt.Color;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Implement a ParameterView with Graph constraints that contains a GraphPanel. Methods are provided to implement a typical panel that reacts to parameter changes, displays the
 * data, and allows for changing the parameter data.
 * 
 */
public abstract class AbstractParamViewGraph extends ParamView {

	/** "w.pointamount" -- amount of points. */
	public static final String PROP_POINT_AMOUNT = "w.pointamount";

	/** "w.linecolor" -- maps to color of graph lines. */
	public static final String PROP_LINE_COLOR = "w.linecolor";

	/** "w.axiscolor" -- maps to color of graph axises. */
	public static final String PROP_AXIS_COLOR = "w.axiscolor";

	/** "w.gridcolor" -- maps to color of graph grid. */
	public static final String PROP_GIRD_COLOR = "w.gridcolor";

	/** "w.fontcolor" -- maps to color of graph font. */
	public static final String PROP_FONT_COLOR = "w.fontcolor";

	/** "w.linethickness" -- maps to the thickness of the graph lines. */
	public static final String PROP_LINE_THICKNESS = "w.linethickness";

	/** "w.pointnames" -- comma-separated names of the points. */
	public static final String PROP_POINT_NAMES = "w.pointnames";

	/** "w.colorselected" -- maps to color of points when selected. */
	public static final String PROP_COLOR_SELECTED = "w.colorselected";

	/** "w.colorunselected" -- maps to color of points when unselected. */
	public static final String PROP_COLOR_UNSELECTED = "w.colorunselected";

	/** "w.graphfontsize" -- If set, the graph label font size is set to this size. */
	public static final String PROP_GRAPH_FONT_SIZE = "w.graphfontsize";

	/** "w.pointfontsize" -- If set, the point label font size is set to this size. */
	public static final String PROP_POINT_FONT_SIZE = "w.pointfontsize";

	/** "w.pointwidth" -- Set the width of a point */
	public static final String PROP_POINT_WIDTH = "w.pointwidth";

	/** "w.pointheight" -- Set the height of a point */
	public static final String PROP_POINT_HEIGHT = "w.pointheight";

	/** "w.title" -- Set title of graph */
	public static final String PROP_GRAPH_TITLE = "w.title";

	/** "w.xaxis" -- Sets the name of the X axis */
	public static final String PROP_X_AXIS = "w.xaxis";

	/** "w.yaxis" -- Sets the name of the Y axis */
	public static final String PROP_Y_AXIS = "w.yaxis";

	/** "w.xaxisentries" -- Sets the comma-separated entry values along the X axis */
	public static final String PROP_X_AXIS_ENTRIES = "w.xaxisentries";

	/** "w.yaxisentries" -- Sets the comma-separated entry values along the Y axis */
	public static final String PROP_Y_AXIS_ENTRIES = "w.yaxisentries";

	/** Separator of list entries in config properties */
	public static final String ENTRY_SEPERATOR = "\\s*,\\s*";
	/**
	 * How many points does the graph consist of?
	 */
	protected int numGraphPoints;

	protected IStyledElementContext context;

	protected final int DEFAULT_POINT_AMOUNT = 0;
	private final Color DEFAULT_LINE_COLOR = Color.cyan;
	private final Color DEFAULT_AXIS_COLOR = Color.white;
	private final Color DEFAULT_GIRD_COLOR = Color.gray;
	private final Color DEFAULT_FONT_COLOR = Color.white;
	private final int DEFAULT_LINE_THICKNESS = 2;
	private final String DEFAULT_POINT_NAME = " ";
	private final Color DEFAULT_COLOR_SELECTED = Color.pink;
	private final Color DEFAULT_COLOR_UNSELECTED = Color.cyan;
	private final int DEFAULT_GRAPH_FONT_SIZE = 10;
	private final int DEFAULT_POINT_FONT_SIZE = 10;
	private final int DEFAULT_POINT_WIDTH = 15;
	private final int DEFAULT_POINT_HEIGHT = 15;

	private final String DEFAULT_GRAPH_TITLE = "Graph";
	private final String DEFAULT_X_AXIS = "X";
	private final String DEFAULT_Y_AXIS = "Y";

	/** The model holding the graph data */
	private AbstractParamGraphModel model;

	private AbstractGraphPanel theGraph;

	private Constraint constraint;

	/**
	 * Each implementation creates the correct derived model
	 */
	protected abstract AbstractParamGraphModel createGraphModel();

	/**
	 * Each implementation creates the graph with the correct derived model
	 * 
	 * @param graphPanelConfig
	 *        configuration specifications for new graph
	 * 
	 * @return created AbstractGraphPanel with configuration specifications as graphPanelConfig
	 */
	protected abstract AbstractGraphPanel createGraphControl(final GraphPanelConfig graphPanelConfig);

	/**
	 * Return the amount of graph points depending on the constraint the implementation.
	 * 
	 * @param constraint
	 *        - given Constraint by owning context after creation, or null if none was given.
	 */
	protected abstract int getNumPoints(final Constraint constraint);

	/**
	 * @param context
	 *        - the owning context
	 * @param dvOwner
	 *        - the manager that owns the view
	 * @param param
	 *        - the main parameter associated with this view
	 * @param index
	 *        - what element number from the main parameter is this view displaying
	 * @param constraintOverride
	 *        - constraint to use instead of the param's own, or null to use the param's constraint
	 * @param configOverrides
	 *        - configuration properties that override the param itself for this view.
	 */
	public AbstractParamViewGraph(final IStyledElementContext context, final IParamViewManager dvOwner, final Param<?> param, final int index, final Constraint constraintOverride, final Map<String, String> configOverrides) throws ParamViewException {

		// The superclass must be set up first, because createAndInitGraph reads config properties
		// through it.
		super(context, dvOwner, param, index, configOverrides);

		constraint = constraintOverride;
		this.context = context;
		// The override constraint wins; the param's own constraint is used only when none was
		// given.
		if (constraint == null) {
			constraint = param.getConstraint();
		}
		// The graph must exist before the next two calls, since both reach theGraph.
		createAndInitGraph(constraint);
		installClientProperties(new JComponent[] { theGraph }, null);

		// This may only schedule the display on the event dispatch thread and return before it
		// runs.
		displayParamValue(getParam());
	}

	/** View architecture currently designed for one param, but multiple param elements. */
	@Override
	public boolean isMultiElementView() {
		return true;
	}

	@Override
	public void close() {
		super.close();
		this.cleanUpGraph();
	}

	/** Editing state is not changed by this view. */
	@Override
	public void setEditable(boolean editable) {
	}

	@Override
	public int getFillHint() {
		return 15;
	}

	/**
	 * Return the graph control.
	 */
	@Override
	public JComponent getControl() {
		return theGraph;
	}

	/**
	 * Return the constraint used for the graph
	 */
	@Override
	public Constraint getConstraint() {
		return constraint;
	}

	/**
	 * Replace the constraint used for the graph with the new one.
	 * 
	 * @return always 0
	 */

	@Override
	public int replaceConstraint(final Constraint oldConstraint, final Constraint newConstraint) {
		// oldConstraint is not compared, and the graph is not rebuilt here; the new constraint is
		// only stored.
		this.constraint = newConstraint;
		return 0;
	}

	@Override
	public int getWidgetHint() {
		return 36;
	}

	/**
	 * Clean up the graph by closing the model, if it must be closed
	 */
	protected void cleanUpGraph() {
		// The model is closed only if a graph was created; neither field is cleared afterwards.
		if (theGraph != null && getModel() instanceof IMustBeClosed) {
			((IMustBeClosed) getModel()).close();
		}
	}

	/**
	 * (Re)create the graph with the a constraint and properties of the graph model.
	 * 
	 * @param updatedConstraint
	 *        the constraint for the new graph
	 */
	protected void createAndInitGraph(final Constraint updatedConstraint) {
		// Once the view is closed, a late re-init only cleans up and never rebuilds the graph.
		if (isClosed()) {
			this.cleanUpGraph();
			return;
		}

		// This must run before the point names and point colors are built, because both size their
		// arrays from numGraphPoints.
		numGraphPoints = getNumPoints(updatedConstraint);

		// If the model is not set, create the model.
		if (model == null) {
			// The model is created once and reused on every later re-init.
			model = createGraphModel();
		}

		// Grab the data from the properties, falling back to defaults for missing or invalid values.

		Color lineColor = getValidColor(PROP_LINE_COLOR, DEFAULT_LINE_COLOR);
		Color axisColor = getValidColor(PROP_AXIS_COLOR, DEFAULT_AXIS_COLOR);
		Color gridColor = getValidColor(PROP_GIRD_COLOR, DEFAULT_GIRD_COLOR);
		Color fontColor = getValidColor(PROP_FONT_COLOR, DEFAULT_FONT_COLOR);

		int lineThickness;
		try {
			// A missing property also falls back to the default, since parsing null throws
			// NumberFormatException; zero or negative values fall back too, so "0" or "-3" gives a
			// thickness of 2.
			lineThickness = Integer.parseInt(getConfigProperty(PROP_LINE_THICKNESS));
			lineThickness = (lineThickness > 0) ? lineThickness : DEFAULT_LINE_THICKNESS;
		} catch (NumberFormatException nfe) {
			lineThickness = DEFAULT_LINE_THICKNESS;
		}

		// Missing or empty names become a single space; with 4 points, "Low, , High" gives "Low",
		// " ", "High", " ". Spaces around the commas are stripped by ENTRY_SEPERATOR.
		String[] pointNames = new String[numGraphPoints];
		if (getConfigProperty(PROP_POINT_NAMES) != null) {
			String[] tempPointNames = getConfigProperty(PROP_POINT_NAMES).split(ENTRY_SEPERATOR);
			for (int i = 0; i < numGraphPoints; i++) {
				if (tempPointNames.length > i && tempPointNames[i].length() > 0) {
					pointNames[i] = tempPointNames[i];
				} else {
					pointNames[i] = DEFAULT_POINT_NAME;
				}
			}
		} else {
			for (int i = 0; i < numGraphPoints; i++) {
				pointNames[i] = DEFAULT_POINT_NAME;
			}
		}

		Color pointColorsSelected[] = setPointColor(PROP_COLOR_SELECTED, DEFAULT_COLOR_SELECTED);
		Color pointColorsUnselected[] = setPointColor(PROP_COLOR_UNSELECTED, DEFAULT_COLOR_UNSELECTED);

		int graphFontSize;
		try {
			graphFontSize = Integer.parseInt(getConfigProperty(PROP_GRAPH_FONT_SIZE));
			graphFontSize = (graphFontSize > 0) ? graphFontSize : DEFAULT_GRAPH_FONT_SIZE;
		} catch (NumberFormatException nfe) {
			graphFontSize = DEFAULT_GRAPH_FONT_SIZE;
		}

		int pointFontSize;
		try {
			pointFontSize = Integer.parseInt(getConfigProperty(PROP_POINT_FONT_SIZE));
			pointFontSize = (pointFontSize > 0) ? pointFontSize : DEFAULT_POINT_FONT_SIZE;
		} catch (NumberFormatException nfe) {
			pointFontSize = DEFAULT_POINT_FONT_SIZE;
		}

		int pointWidth;
		try {
			pointWidth = Integer.parseInt(getConfigProperty(PROP_POINT_WIDTH));
			pointWidth = (pointWidth > 0) ? pointWidth : DEFAULT_POINT_WIDTH;
		} catch (NumberFormatException nfe) {
			pointWidth = DEFAULT_POINT_WIDTH;
		}

		int pointHeight;
		try {
			pointHeight = Integer.parseInt(getConfigProperty(PROP_POINT_HEIGHT));
			pointHeight = (pointHeight > 0) ? pointHeight : DEFAULT_POINT_HEIGHT;
		} catch (NumberFormatException nfe) {
			pointHeight = DEFAULT_POINT_HEIGHT;
		}

		// Only a missing title falls back to the default; an empty string is kept as the title.
		String graphTitle = getConfigProperty(PROP_GRAPH_TITLE);
		if (graphTitle == null) {
			graphTitle = DEFAULT_GRAPH_TITLE;
		}

		String xAxis = getConfigProperty(PROP_X_AXIS);
		if (xAxis == null) {
			xAxis = DEFAULT_X_AXIS;
		}

		String yAxis = getConfigProperty(PROP_Y_AXIS);
		if (yAxis == null) {
			yAxis = DEFAULT_Y_AXIS;
		}

		int[] xAxisEntries;
		// A single entry that is not an integer discards the whole list: "100, 1k" yields one
		// entry of 0, the same as when the property is missing.
		if (getConfigProperty(PROP_X_AXIS_ENTRIES) != null) {
			String[] xAxisEntryNames = getConfigProperty(PROP_X_AXIS_ENTRIES).split(ENTRY_SEPERATOR);
			xAxisEntries = new int[xAxisEntryNames.length];

			for (int i = 0; i < xAxisEntryNames.length; i++) {
				try {
					xAxisEntries[i] = Integer.parseInt(xAxisEntryNames[i]);
				} catch (NumberFormatException nfe) {
					xAxisEntries = new int[1];
					break;
				}
			}

		} else {
			xAxisEntries = new int[1];
		}

		int[] yAxisEntries;
		if (getConfigProperty(PROP_Y_AXIS_ENTRIES) != null) {
			String[] yAxisEntryNames = getConfigProperty(PROP_Y_AXIS_ENTRIES).split(ENTRY_SEPERATOR);
			yAxisEntries = new int[yAxisEntryNames.length];

			for (int i = 0; i < yAxisEntryNames.length; i++) {
				try {
					yAxisEntries[i] = Integer.parseInt(yAxisEntryNames[i]);
				} catch (NumberFormatException nfe) {
					yAxisEntries = new int[1];
					break;
				}
			}

		} else {
			yAxisEntries = new int[1];
		}

		// The graph is only created when it does not exist yet, so on a re-init this config is
		// built but not passed to the existing graph.
		final GraphPanelConfig graphPanelConfig = new GraphPanelConfig(lineColor, axisColor, gridColor, fontColor, lineThickness, pointNames, pointColorsSelected, pointColorsUnselected,
				graphFontSize, pointFontSize, pointWidth, pointHeight, numGraphPoints, graphTitle, xAxis, yAxis, xAxisEntries, yAxisEntries);

		// Re-assign the constraint, if updatedConstraint is not null
		if (updatedConstraint != null) {
			constraint = updatedConstraint;
		}

		if (theGraph == null) {
			theGraph = createGraphControl(graphPanelConfig);
		}

		// Model has the data for everything of the graph. The graph is a view on the model.
		getModel().updateLineData();
	}

	/**
	 * Re-initialize the graph while the graph is flagged not to update.
	 */
	@Override
	protected void notifyParamSet() {
		// The flag is cleared in finally, so a failing re-init cannot leave the graph blocked from
		// updating; theGraph must already exist.
		try {
			theGraph.putClientProperty("DO-NOT-UPDATE", Boolean.TRUE);
			createAndInitGraph(null);
		} finally {
			theGraph.putClientProperty("DO-NOT-UPDATE", Boolean.FALSE);
		}
	}

	/**
	 * Display the value of p; runs on the event dispatch thread, rescheduling itself there if called from another thread.
	 */
	@Override
	protected void displayParamValue(final Param<?> p) {
		if (p == null) {
			return;
		}

		// Off the event dispatch thread this reschedules itself and returns at once, so the effect
		// happens later.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					displayParamValue(p);
				}
			});
			return;
		}

		try {
			theGraph.putClientProperty("DO-NOT-UPDATE", Boolean.TRUE);
			getModel().updateLineData();
		} finally {
			theGraph.putClientProperty("DO-NOT-UPDATE", Boolean.FALSE);
		}
	}

	/**
	 * Internal method to set the constraint.
	 */
	protected void internalSetConstraint(final Constraint c) {
		// A null constraint is ignored and the current one kept.
		if (c != null) {
			constraint = c;
		}
	}

	/**
	 * @return null if called too early in a derived implementation
	 */
	protected AbstractParamGraphModel getModel() {
		return model;
	}

	protected AbstractGraphPanel getGraph() {
		return theGraph;
	}

	/**
	 * Build the point color map from the config property. In cases where there is only one config property value for many points, this value is stored in
	 * "firstColor" and used for the remaining points.
	 * 
	 * @param configProperty
	 *        config property name
	 * 
	 * @param defaultColor
	 *        default for color
	 * 
	 * @return array of color values
	 */
	private Color[] setPointColor(final String configProperty, final Color defaultColor) {
		final Color[] pointColors = new Color[numGraphPoints];
		// With exactly one entry, that color fills every point: "one color, 3 points" gives it 3
		// times. With two entries and 3 points, the third point gets the default.
		final String[] pointColorsStrings = (getConfigProperty(configProperty) != null) ? getConfigProperty(configProperty).split(AbstractParamViewGraph.ENTRY_SEPERATOR) : null;
		Color firstColor = null;
		for (int i = 0; i < numGraphPoints; i++) {
			if (pointColorsStrings != null && pointColorsStrings.length > i && pointColorsStrings[i].trim().length() > 0) {
				try {
					// A parse failure, or a null result, gives the default color for that point.
					Color color = getContext().getControlFormatter().parseColor(pointColorsStrings[i]);
					color = (color != null) ? color : defaultColor;
					// firstColor is captured only when the list has exactly one entry, so it never
					// repeats the last of several entries.
					if (pointColorsStrings.length == 1 && firstColor == null) {
						firstColor = color;
					}
					pointColors[i] = color;
				} catch (NumberFormatException nfe) {
					pointColors[i] = defaultColor;
				}

			} else {
				pointColors[i] = (firstColor != null) ? firstColor : defaultColor;
			}
		}

		return pointColors;
	}

	/**
	 * Get and validate color for the given configuration property
	 * 
	 * @param configProperty
	 *        configuration property name
	 * @param defaultColor
	 *        default color for property
	 * 
	 * @return default color for property, otherwise, color for configuration if it is valid
	 */
	private Color getValidColor(final String configProperty, final Color defaultColor) {
		final Color color;
		if (getConfigProperty(configProperty) != null) {
			try {
				color = getContext().getControlFormatter().parseColor(getConfigProperty(configProperty));
				return (color != null) ? color : defaultColor;
			} catch (NumberFormatException nfe) {
				return defaultColor;
			}
		} else {
			return defaultColor;
		}
	}
}
