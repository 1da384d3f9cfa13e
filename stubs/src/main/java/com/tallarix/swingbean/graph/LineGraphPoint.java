// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean.graph;

/**
 * A point of a line graph with parameter values 0 (x) and 1 (y), placed on the panel's linear
 * axes. Dragging sets whole numbers and fires "X" and "Y".
 */
public class LineGraphPoint extends AbstractGraphPoint
{
	private static final long serialVersionUID = 1L;

	public LineGraphPoint(GraphPanelConfig config, int left, int top, int index)
	{
		super(config, left, top, index, new double[] { 0, 0 });
	}

	@Override
	protected int locationX(AbstractGraphPanel panel)
	{
		return panel.valueToLocationX(values[0]);
	}

	@Override
	protected int locationY(AbstractGraphPanel panel)
	{
		return panel.valueToLocationY(values[1]);
	}

	@Override
	protected void dragTo(AbstractGraphPanel panel, int x, int y)
	{
		setDraggedValue(0, "X", Math.round(panel.locationToValueX(x)));
		setDraggedValue(1, "Y", Math.round(panel.locationToValueY(y)));
	}
}
