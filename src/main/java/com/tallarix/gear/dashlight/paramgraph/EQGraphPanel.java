package com.tallarix.gear.dashlight.paramgraph;

import com.tallarix.gear.param.ConstraintIntRange;
import com.tallarix.swingbean.graph.AbstractGraphPanel;
import com.tallarix.swingbean.graph.EQBand;
import com.tallarix.swingbean.graph.GraphPanelConfig;

import java.awt.BasicStroke;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.beans.PropertyChangeEvent;

/**
 * Graph panel of EQBand points on a logarithmic frequency axis (x) and a decibel axis (y),
 * forwarding point drags to the model.
 */
public class EQGraphPanel extends AbstractGraphPanel {
	
	private static final long serialVersionUID = 5622918524111745451L;
	
	/** Constraint for band width */
	private ConstraintIntRange bandwidth;
	/** Constraint for decibel range */
	private ConstraintIntRange dbRange;
	/** Frequency shift for the graph */
	private int frequencyShift;
	/** The model the graph is to display */
	private AbstractParamGraphModel model = null;

	/**
	 * 
	 * @param bandwidth The bandwidth of the filter for the EQBands that make up this graph.
	 * @param dbRange The range of the decibels for the EQBands that make up this graph.
	 * @param graphPanelConfig The configuration specifications of the AbstractGraphPanel.
	 * @param frequencyShift The frequency shift for the graph.
	 */
	public EQGraphPanel(final ConstraintIntRange bandwidth, final ConstraintIntRange dbRange, final GraphPanelConfig graphPanelConfig, final int frequencyShift) {
		super(graphPanelConfig);
		graphType = GRAPH_TYPE.SEQUENTIAL;
		this.bandwidth = bandwidth;
		this.dbRange = dbRange;
		this.frequencyShift = frequencyShift;
	}
	


	/**
	 * Set the model of graph
	 * @param model model set for graph
	 */
	public void setModel(final AbstractParamGraphModel model) {
		// This must be called before any point is dragged, because propertyChange writes through
		// model.
		this.model = model;
	}
	
	/**
	 * This function is called every time the repaint(); is called
	 */
	@Override
	public void paintComponent(final Graphics graphics) {
		super.paintComponent(graphics);
	}
	
	public void drawGridLines(final Graphics g) {
		g.setFont(font);
		final Graphics2D graphics2D = (Graphics2D)g;
		graphics2D.setStroke(new BasicStroke(1f));
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Draw the logarithmic x-axis
		for(int entry : graphPanelConfig.getxAxisEntries()) {
			// Only entries strictly between frequencyShift and the bandwidth maximum get a grid
			// line; the maximum's label is drawn separately below. With a shift of 20 and a
			// maximum of 20000, entries 20 and 20000 are skipped here.
			if(entry < bandwidth.getMaxval().intValue() && entry > frequencyShift) {
				final String logNum = getDisplayNum(entry);
				// Draw line
				final int entryXLocation = EQBand.logXToLocation(entry, frequencyShift, bandwidth.getMaxval().intValue(), graphWidth, getLeft());
				graphics2D.setColor(graphPanelConfig.getGridColor());
				graphics2D.drawLine(entryXLocation, getTop(), entryXLocation, getBottom());
				// Draw number
				final FontMetrics fontMetrics = graphics2D.getFontMetrics();
				graphics2D.setColor(graphPanelConfig.getFontColor());
				// The label is centred on the line, just below the reference line.
				graphics2D.drawString(logNum, (entryXLocation - fontMetrics.stringWidth(logNum) / 2), (getReferenceHeight() + fontMetrics.getAscent()));
			}
		}
		
		// Draw the logarithmic y-axis
		for(int entry : graphPanelConfig.getyAxisEntries()) {
			final String logNum = getDisplayNum(entry);
			// Draw line
			final int entryYLocation = EQBand.logYToLocation(entry, dbRange.getMaxval().intValue(), graphHeight, getTop(), entry >= 0);
			graphics2D.setColor(graphPanelConfig.getGridColor());
			graphics2D.drawLine(getLeft(), entryYLocation, getRight(), entryYLocation);
			// Draw number
			graphics2D.setColor(graphPanelConfig.getFontColor());
			// Each y label is centred in a column maxYAxisWidth wide that starts 1.5 column widths
			// left of the plot.
			graphics2D.drawString(logNum, (getLeft() - (maxYAxisWidth * 3 / 2)) + ((maxYAxisWidth - fontMetrics.stringWidth(logNum)) / 2), entryYLocation + fontMetrics.getAscent() / 2);
		}
		
		// Draw border and the reference line
		graphics2D.setColor(graphPanelConfig.getAxisColor());
		graphics2D.drawLine(getLeft(), getReferenceHeight(), getRight(), getReferenceHeight());	// Horizontal
		graphics2D.drawLine(getLeft(), getBottom(), getLeft(), getTop());						// Vertical
		graphics2D.drawLine(getRight(), getBottom(), getRight(), getTop());						// Vertical
		
		// Draw lines on the bounds of the y axis 
		// Lower y-axis
		int entryLocation =  EQBand.logYToLocation(dbRange.getMinval().doubleValue(), dbRange.getMaxval().intValue(), graphHeight, this.getTop(), dbRange.getMinval().doubleValue() >= 0);
		graphics2D.drawLine(getLeft(), entryLocation, getRight(), entryLocation);
		// Upper y-axis
		entryLocation =  EQBand.logYToLocation(dbRange.getMaxval().doubleValue(), dbRange.getMaxval().intValue(), graphHeight, this.getTop(), dbRange.getMaxval().doubleValue() >= 0);
		graphics2D.drawLine(getLeft(), entryLocation, getRight(), entryLocation);
		
		// Draw bound tick labels
		graphics2D.setColor(graphPanelConfig.getFontColor());
		// Upper x-axis
		int tempNum = bandwidth.getMaxval().intValue();
		entryLocation = EQBand.logXToLocation(tempNum, frequencyShift, bandwidth.getMaxval().intValue(), graphWidth, this.getLeft());
		graphics2D.drawString(getDisplayNum(tempNum), entryLocation - fontMetrics.stringWidth(getDisplayNum(tempNum)) / 2, getReferenceHeight() + fontMetrics.getAscent());
		// Lower y-axis
		tempNum = dbRange.getMinval().intValue();
		entryLocation = EQBand.logYToLocation(tempNum, dbRange.getMaxval().intValue(), graphHeight, this.getTop(), tempNum >= 0);
		graphics2D.drawString(getDisplayNum(tempNum), getLeft() - (maxYAxisWidth * 3 / 2) + ((maxYAxisWidth - fontMetrics.stringWidth(getDisplayNum(tempNum))) / 2), entryLocation + fontMetrics.getAscent() / 2);
		// Upper y-axis
		tempNum = dbRange.getMaxval().intValue();
		entryLocation = EQBand.logYToLocation(tempNum, dbRange.getMaxval().intValue(), graphHeight, this.getTop(), tempNum >= 0);
		graphics2D.drawString(getDisplayNum(tempNum), getLeft() - (maxYAxisWidth * 3 / 2) + ((maxYAxisWidth - fontMetrics.stringWidth(getDisplayNum(tempNum))) / 2), entryLocation + fontMetrics.getAscent() / 2);
	}
	
	/**
	 * Update a graph point
	 * @param pointIndex index of the point to update
	 * @param paramIndex index of the param to update
	 * @param value value to update the point to
	 */
	@Override
	public void updatePoint(final int pointIndex, final int paramIndex, final double value) {
		// pointIndex must be below the number of created points, or the array access throws.
		graphPoints[pointIndex].updatePoint(paramIndex, value);
	}
	
	/**
	 * Create all the graph points for the graph 
	 */
	protected void createGraphPoints() {
		graphPoints = new EQBand[graphPanelConfig.getNumGraphPoints()];
		for(int i = 0; i < graphPanelConfig.getNumGraphPoints(); i++) {
			// Each band's index i becomes the model row it writes in propertyChange.
			graphPoints[i] = new EQBand(graphPanelConfig, getLeft(), getTop(), i, bandwidth.getMaxval().intValue(), dbRange.getMaxval().intValue(), frequencyShift);
			this.add(graphPoints[i]);
			graphPoints[i].addPropertyChangeListener(this);
		}
		repaint();
	}
	
	protected int getReferenceHeight() {
		// The reference line sits halfway down the plot: with a top of 10 and a height of 200 it
		// is at 110.
		return ((graphHeight / 2) + getTop());
	}
	
	/**
	 * Interpolate the data points to the graph width.
	 *
	 * @param data the data to interpolate
	 *
	 * @return the interpolated data
	 */
	protected double[] interpolate(final double[] data) {
		final double[] interpolatedData = new double[graphWidth];
		// The loop stops one short so that data[dataElement + 1] stays in range; the last value is
		// copied as is. With 3 data values and a width of 5, i = 3 maps to 1.5, mixing data[1] and
		// data[2] equally. More than one pixel needs at least two data values.
		for (int i = 0; i < interpolatedData.length - 1; i++) {
			double dataPos = (double)i * (data.length - 1) / (interpolatedData.length - 1);
			final int dataElement = (int)dataPos;
			dataPos -= dataElement;
			interpolatedData[i] = data[dataElement] * (1 - dataPos) + data[dataElement + 1] * dataPos;
		}
		if (interpolatedData.length > 0) {
			interpolatedData[interpolatedData.length - 1] = data[data.length - 1];
		}
		return interpolatedData;
	}

	/**
	 * Listen for points being dragged, and update parameters
	 * 
	 * Called when a property of an EQBand this panel listens to changes. Updates the model value based on the property event.
	 * 
	 * @param evt the event description
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		
		// Only EQBand sources are expected; any other source throws ClassCastException.
		final EQBand eqBand = (EQBand) evt.getSource();
		// X - and Y-axis change
		switch(evt.getPropertyName()) {
		case "X":
			model.setValueAt(eqBand.getParamValues()[0], eqBand.getIndex(), 0);
			break;
		case "Y":
			model.setValueAt(eqBand.getParamValues()[1], eqBand.getIndex(), 1);
			break;
		case "Q":
			if (eqBand.getParamValues()[2] != -1.0) {
				model.setValueAt(eqBand.getParamValues()[2], eqBand.getIndex(), 2);
			}
			break;
		default:
			break;
		}
		// The panel repaints after every event, including names it does not handle.
		this.repaint();
	}


	@Override
	public int getBottom() {
		// The bottom is kept at least twice the point height, for example 30 for a point height of
		// 15.
		return ((super.getBottom() > graphPanelConfig.getPointHeight() * 2) ? super.getBottom() : graphPanelConfig.getPointHeight() * 2);
	}



	private String getDisplayNum(final int num) {
		// Integer division truncates: 1500 shows as "1k" and 20000 as "20k"; negative values are
		// always below 1000, so -12 shows as "-12".
		return ((num < 1000) ? Integer.toString(num) : Integer.toString(num / 1000) + "k");
	}
}
