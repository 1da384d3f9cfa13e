/*
 * Shows editable points on a graph, each holding two parameter values, and keeps a table-style
 * model in step with them. createGraphPoints adds one LineGraphPoint per configured point and
 * registers the panel as its listener. Edits then arrive in propertyChange, which writes them to
 * the model at the point's row, while updatePoint pushes values the other way. setModel must be
 * called before any point fires a change.
 */
package com.tallarix.gear.dashlight.paramgraph;

import com.tallarix.swingbean.graph.AbstractGraphPanel;
import com.tallarix.swingbean.graph.GraphPanelConfig;
import com.tallarix.swingbean.graph.LineGraphPoint;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.beans.PropertyChangeEvent;

/**
 * 
 * LineGraphPanel extends AbstractGraphPanel and allows to edit configuration parameters with two params (x,y coordinates)   
 *
 */

public class LineGraphPanel extends AbstractGraphPanel {
	
	public LineGraphPanel (GraphPanelConfig graphPanelConfig) {
		super (graphPanelConfig);
		graphType = GRAPH_TYPE.NON_SEQUENTIAL;
	}

	protected void createGraphPoints()
	{
		graphPoints = new LineGraphPoint[graphPanelConfig.getNumGraphPoints()];
		for (int i = 0; i < graphPanelConfig.getNumGraphPoints(); i++)
		{
			// Each point receives the panel's left and top edges as its origin and its position in
			// the array as its index.
			graphPoints[i] = new LineGraphPoint(graphPanelConfig, getLeft(), getTop(), i);
			add(graphPoints[i]);
			// This registration routes every point edit into propertyChange below.
			graphPoints[i].addPropertyChangeListener(this);
		}
		repaint();
	}
	
	// which constant will be used below for size determination (Height or Width)
	protected int getReferenceHeight()
	{
		return graphHeight;
	}
	
	protected double[] interpolate(double[] dataArray)
	{
		// Values are passed through unchanged, with no interpolation.
		return dataArray;
	}
	
	private static final long serialVersionUID = 2704253568765694682L;
	private AbstractParamGraphModel model = null;

	public void setModel(AbstractParamGraphModel model) {
		this.model = model;
	}

	public void paintComponent(Graphics g) {

		// The font, antialiasing and gray color are set before the superclass paints, so its
		// drawing uses them.
		g.setFont(font);
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setColor(Color.gray);
		
		super.paintComponent(g);

	}
	
	public void updatePoint(int pointIndex, int paramIndex, double value) {
		// The value is truncated to an int, so 3.7 becomes 3.
		graphPoints[pointIndex].updatePoint(paramIndex, (int)value);
	}
	
	public void propertyChange(PropertyChangeEvent evt) {
		LineGraphPoint source = (LineGraphPoint) evt.getSource();
		switch (evt.getPropertyName()) {
		// An "X" change writes both columns 0 and 1 of the point's row, while a "Y" change writes
		// only column 1.
		case "X":
			model.setValueAt(source.getParamValues()[0], source.getIndex(), 0);
			model.setValueAt(source.getParamValues()[1], source.getIndex(), 1);
			break;
		case "Y":
			model.setValueAt(source.getParamValues()[1], source.getIndex(), 1);
			break;
		default:
			break;
		}
		repaint();
	}

}
