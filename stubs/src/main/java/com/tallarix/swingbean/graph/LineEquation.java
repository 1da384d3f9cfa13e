// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean.graph;

/**
 * One line of a graph. equationType names the script function that computes the line; the
 * function gets getPointData() and returns the line's x values and y values.
 */
public class LineEquation
{
	public String equationType;
	private final AbstractGraphPanel panel;

	public LineEquation(String equationType, AbstractGraphPanel panel)
	{
		this.equationType = equationType;
		this.panel = panel;
	}

	/** The graph's points in index order, each as {x, y} (their first two parameter values). */
	public double[][] getPointData()
	{
		AbstractGraphPoint[] points = panel.graphPoints;
		double[][] data = new double[points.length][];
		for (int i = 0; i < points.length; i++)
		{
			double[] values = points[i].getParamValues();
			data[i] = new double[] { values.length > 0 ? values[0] : 0, values.length > 1 ? values[1] : 0 };
		}
		return data;
	}
}
