// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean.graph;

import java.awt.Color;

/** Colours, sizes, labels and axis entries of an AbstractGraphPanel and its points. */
public class GraphPanelConfig
{
	private final Color lineColor;
	private final Color axisColor;
	private final Color gridColor;
	private final Color fontColor;
	private final int lineThickness;
	private final String[] pointNames;
	private final Color[] selectedColors;
	private final Color[] unselectedColors;
	private final int graphFontSize;
	private final int pointFontSize;
	private final int pointWidth;
	private final int pointHeight;
	private final int numGraphPoints;
	private final String title;
	private final String xAxisName;
	private final String yAxisName;
	private final int[] xAxisEntries;
	private final int[] yAxisEntries;

	public GraphPanelConfig(Color lineColor, Color axisColor, Color gridColor, Color fontColor, int lineThickness, String[] pointNames, Color[] selectedColors,
			Color[] unselectedColors, int graphFontSize, int pointFontSize, int pointWidth, int pointHeight, int numGraphPoints, String title, String xAxisName,
			String yAxisName, int[] xAxisEntries, int[] yAxisEntries)
	{
		this.lineColor = lineColor;
		this.axisColor = axisColor;
		this.gridColor = gridColor;
		this.fontColor = fontColor;
		this.lineThickness = lineThickness;
		this.pointNames = pointNames;
		this.selectedColors = selectedColors;
		this.unselectedColors = unselectedColors;
		this.graphFontSize = graphFontSize;
		this.pointFontSize = pointFontSize;
		this.pointWidth = pointWidth;
		this.pointHeight = pointHeight;
		this.numGraphPoints = numGraphPoints;
		this.title = title;
		this.xAxisName = xAxisName;
		this.yAxisName = yAxisName;
		this.xAxisEntries = xAxisEntries;
		this.yAxisEntries = yAxisEntries;
	}

	public Color getLineColor()
	{
		return lineColor;
	}

	public Color getAxisColor()
	{
		return axisColor;
	}

	public Color getGridColor()
	{
		return gridColor;
	}

	public Color getFontColor()
	{
		return fontColor;
	}

	public int getLineThickness()
	{
		return lineThickness;
	}

	/** Name of point i, or "" when there is none. */
	public String getPointName(int i)
	{
		return pointNames != null && i >= 0 && i < pointNames.length && pointNames[i] != null ? pointNames[i] : "";
	}

	/** Colour of point i while it is selected (pressed or under the pointer). */
	public Color getSelectedColor(int i)
	{
		return selectedColors != null && i >= 0 && i < selectedColors.length && selectedColors[i] != null ? selectedColors[i] : Color.PINK;
	}

	public Color getUnselectedColor(int i)
	{
		return unselectedColors != null && i >= 0 && i < unselectedColors.length && unselectedColors[i] != null ? unselectedColors[i] : Color.CYAN;
	}

	public int getGraphFontSize()
	{
		return graphFontSize;
	}

	public int getPointFontSize()
	{
		return pointFontSize;
	}

	public int getPointWidth()
	{
		return pointWidth;
	}

	public int getPointHeight()
	{
		return pointHeight;
	}

	public int getNumGraphPoints()
	{
		return numGraphPoints;
	}

	public String getTitle()
	{
		return title;
	}

	public String getxAxisName()
	{
		return xAxisName;
	}

	public String getyAxisName()
	{
		return yAxisName;
	}

	public int[] getxAxisEntries()
	{
		return xAxisEntries;
	}

	public int[] getyAxisEntries()
	{
		return yAxisEntries;
	}
}
