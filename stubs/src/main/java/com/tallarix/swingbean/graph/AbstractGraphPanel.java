// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean.graph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

/**
 * A graph with a title, axis names, grid lines, curves and draggable points (graphPoints, child
 * components that subclasses create in createGraphPoints and listen to). The plot area runs from
 * getLeft() to getRight() and getTop() to getBottom(); graphWidth and graphHeight are its size.
 * <p>
 * Curves: update(double[]) sets one curve sampled evenly across the plot width (interpolate
 * stretches it to graphWidth values; the y mapping comes from the points, see
 * AbstractGraphPoint.curveLocationY); update(xs, ys) sets lines in axis values. The default axes
 * are linear over the smallest to the largest x and y axis entry (a single entry e spans e..e+100).
 * <p>
 * In a SEQUENTIAL graph a dragged point cannot pass its neighbours along x.
 */
public abstract class AbstractGraphPanel extends JPanel implements PropertyChangeListener
{
	private static final long serialVersionUID = 1L;

	public enum GRAPH_TYPE
	{
		SEQUENTIAL, NON_SEQUENTIAL
	}

	protected GRAPH_TYPE graphType = GRAPH_TYPE.NON_SEQUENTIAL;
	protected final GraphPanelConfig graphPanelConfig;
	protected AbstractGraphPoint[] graphPoints = new AbstractGraphPoint[0];
	public LineEquation[] lineEquations = new LineEquation[0];
	protected Font font;
	protected FontMetrics fontMetrics;
	protected int graphWidth;
	protected int graphHeight;
	protected int maxYAxisWidth;

	private double[] curve = null;
	private double[][] lineXs = null;
	private double[][] lineYs = null;

	public AbstractGraphPanel(GraphPanelConfig graphPanelConfig)
	{
		super(null);
		this.graphPanelConfig = graphPanelConfig;
		font = new Font(Font.SANS_SERIF, Font.PLAIN, graphPanelConfig.getGraphFontSize());
		fontMetrics = getFontMetrics(font);
		maxYAxisWidth = fontMetrics.stringWidth("-00");
		for (int entry : entries(graphPanelConfig.getyAxisEntries()))
		{
			maxYAxisWidth = Math.max(maxYAxisWidth, fontMetrics.stringWidth(Integer.toString(entry)));
		}
		setOpaque(true);
		setBackground(new Color(32, 32, 32));
		computeLayout();
	}

	/** Creates graphPoints, adds them to the panel and listens to them. */
	protected abstract void createGraphPoints();

	/** Stretches the data of update(double[]) to graphWidth values. */
	protected abstract double[] interpolate(double[] data);

	@Override
	public Dimension getPreferredSize()
	{
		return isPreferredSizeSet() ? super.getPreferredSize() : new Dimension(400, 250);
	}

	public int getLeft()
	{
		return fontMetrics.getHeight() + 4 + 2 * maxYAxisWidth + graphPanelConfig.getPointWidth() / 2;
	}

	public int getRight()
	{
		int lastLabel = 0;
		for (int entry : entries(graphPanelConfig.getxAxisEntries()))
		{
			lastLabel = Math.max(lastLabel, fontMetrics.stringWidth(Integer.toString(entry)) / 2);
		}
		return getWidth() - Math.max(graphPanelConfig.getPointWidth() / 2, lastLabel) - 4;
	}

	public int getTop()
	{
		return fontMetrics.getHeight() + 4 + graphPanelConfig.getPointHeight() / 2;
	}

	public int getBottom()
	{
		return getHeight() - 2 * (fontMetrics.getHeight() + 2) - graphPanelConfig.getPointHeight() / 2;
	}

	/** Sets the single curve (see the class comment) and repaints. */
	public void update(double[] data)
	{
		curve = data;
		repaint();
	}

	/** Sets the lines: line i joins the points (xs[i][k], ys[i][k]) in axis values. */
	public void update(double[][] xs, double[][] ys)
	{
		lineXs = xs;
		lineYs = ys;
		repaint();
	}

	/** Sets parameter param of point point (no events). */
	public void updatePoint(int point, int param, double value)
	{
		graphPoints[point].updatePoint(param, value);
	}

	/** One LineEquation per type, in order. */
	public void createLineEquations(String[] types)
	{
		LineEquation[] equations = new LineEquation[types.length];
		for (int i = 0; i < types.length; i++)
		{
			equations[i] = new LineEquation(types[i], this);
		}
		lineEquations = equations;
	}

	private void computeLayout()
	{
		graphWidth = Math.max(0, getRight() - getLeft());
		graphHeight = Math.max(0, getBottom() - getTop());
	}

	@Override
	public void doLayout()
	{
		computeLayout();
		for (AbstractGraphPoint point : graphPoints)
		{
			point.relocate();
		}
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		int oldWidth = graphWidth;
		int oldHeight = graphHeight;
		computeLayout();
		if (oldWidth != graphWidth || oldHeight != graphHeight)
		{
			for (AbstractGraphPoint point : graphPoints)
			{
				point.relocate();
			}
		}
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setFont(font);
		drawGridLines(g2);
		drawLabels(g2);
		g2.clipRect(getLeft(), getTop(), graphWidth + 1, graphHeight + 1);
		g2.setColor(graphPanelConfig.getLineColor());
		g2.setStroke(new BasicStroke(graphPanelConfig.getLineThickness(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		drawCurve(g2);
		drawLines(g2);
		g2.dispose();
	}

	/** Default grid: linear lines at the x and y axis entries, labelled below and left of the plot, and the plot border. */
	public void drawGridLines(Graphics g)
	{
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics();
		for (int entry : entries(graphPanelConfig.getxAxisEntries()))
		{
			int x = valueToLocationX(entry);
			g.setColor(graphPanelConfig.getGridColor());
			g.drawLine(x, getTop(), x, getBottom());
			String label = Integer.toString(entry);
			g.setColor(graphPanelConfig.getFontColor());
			g.drawString(label, x - fm.stringWidth(label) / 2, getBottom() + graphPanelConfig.getPointHeight() / 2 + fm.getAscent());
		}
		for (int entry : entries(graphPanelConfig.getyAxisEntries()))
		{
			int y = valueToLocationY(entry);
			g.setColor(graphPanelConfig.getGridColor());
			g.drawLine(getLeft(), y, getRight(), y);
			String label = Integer.toString(entry);
			g.setColor(graphPanelConfig.getFontColor());
			g.drawString(label, getLeft() - graphPanelConfig.getPointWidth() / 2 - 2 - fm.stringWidth(label), y + fm.getAscent() / 2);
		}
		g.setColor(graphPanelConfig.getAxisColor());
		g.drawRect(getLeft(), getTop(), graphWidth, graphHeight);
	}

	/** Title centred at the top, x axis name centred at the bottom, y axis name upright at the left. */
	private void drawLabels(Graphics2D g2)
	{
		g2.setColor(graphPanelConfig.getFontColor());
		String title = graphPanelConfig.getTitle();
		if (title != null && !title.isEmpty())
			g2.drawString(title, getLeft() + (graphWidth - fontMetrics.stringWidth(title)) / 2, 2 + fontMetrics.getAscent());
		String xName = graphPanelConfig.getxAxisName();
		if (xName != null && !xName.isEmpty())
			g2.drawString(xName, getLeft() + (graphWidth - fontMetrics.stringWidth(xName)) / 2, getHeight() - 2 - fontMetrics.getDescent());
		String yName = graphPanelConfig.getyAxisName();
		if (yName != null && !yName.isEmpty())
		{
			AffineTransform old = g2.getTransform();
			g2.translate(2 + fontMetrics.getAscent(), getTop() + (graphHeight + fontMetrics.stringWidth(yName)) / 2);
			g2.rotate(-Math.PI / 2);
			g2.drawString(yName, 0, 0);
			g2.setTransform(old);
		}
	}

	private void drawCurve(Graphics2D g2)
	{
		if (curve == null || curve.length == 0 || graphWidth < 2)
			return;
		double[] data = interpolate(curve);
		Path2D.Double path = new Path2D.Double();
		boolean open = false;
		for (int i = 0; i < data.length; i++)
		{
			if (Double.isNaN(data[i]) || Double.isInfinite(data[i]))
			{
				open = false;
				continue;
			}
			int y = curveToLocationY(data[i]);
			if (open)
				path.lineTo(getLeft() + i, y);
			else
				path.moveTo(getLeft() + i, y);
			open = true;
		}
		g2.draw(path);
	}

	private void drawLines(Graphics2D g2)
	{
		if (lineXs == null || lineYs == null)
			return;
		for (int i = 0; i < Math.min(lineXs.length, lineYs.length); i++)
		{
			double[] xs = lineXs[i];
			double[] ys = lineYs[i];
			if (xs == null || ys == null)
				continue;
			Path2D.Double path = new Path2D.Double();
			for (int k = 0; k < Math.min(xs.length, ys.length); k++)
			{
				if (k == 0)
					path.moveTo(valueToLocationX(xs[k]), valueToLocationY(ys[k]));
				else
					path.lineTo(valueToLocationX(xs[k]), valueToLocationY(ys[k]));
			}
			g2.draw(path);
		}
	}

	private int curveToLocationY(double value)
	{
		return graphPoints.length > 0 ? graphPoints[0].curveLocationY(this, value) : valueToLocationY(value);
	}

	/** Keeps a dragged point of a SEQUENTIAL graph between its neighbours along x. */
	int limitSequentialX(AbstractGraphPoint point, int x)
	{
		if (graphType != GRAPH_TYPE.SEQUENTIAL)
			return x;
		int i = point.getIndex();
		int current = point.getX() + point.getWidth() / 2;
		if (i > 0 && i - 1 < graphPoints.length)
		{
			int before = graphPoints[i - 1].getX() + graphPoints[i - 1].getWidth() / 2;
			if (before <= current)
				x = Math.max(x, before);
		}
		if (i + 1 < graphPoints.length)
		{
			int after = graphPoints[i + 1].getX() + graphPoints[i + 1].getWidth() / 2;
			if (after >= current)
				x = Math.min(x, after);
		}
		return x;
	}

	private static int[] entries(int[] entries)
	{
		return entries == null ? new int[0] : entries;
	}

	private double[] range(int[] entries)
	{
		int[] e = entries(entries);
		if (e.length == 0)
			return new double[] { 0, 100 };
		int min = e[0];
		int max = e[0];
		for (int v : e)
		{
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
		return new double[] { min, max > min ? max : min + 100 };
	}

	/** Panel x of an x axis value on the default linear axis. */
	public int valueToLocationX(double value)
	{
		double[] r = range(graphPanelConfig.getxAxisEntries());
		return getLeft() + (int) Math.round((value - r[0]) / (r[1] - r[0]) * graphWidth);
	}

	/** Panel y of a y axis value on the default linear axis. */
	public int valueToLocationY(double value)
	{
		double[] r = range(graphPanelConfig.getyAxisEntries());
		return getBottom() - (int) Math.round((value - r[0]) / (r[1] - r[0]) * graphHeight);
	}

	public double locationToValueX(int x)
	{
		double[] r = range(graphPanelConfig.getxAxisEntries());
		return graphWidth > 0 ? r[0] + (x - getLeft()) * (r[1] - r[0]) / graphWidth : r[0];
	}

	public double locationToValueY(int y)
	{
		double[] r = range(graphPanelConfig.getyAxisEntries());
		return graphHeight > 0 ? r[0] + (getBottom() - y) * (r[1] - r[0]) / graphHeight : r[0];
	}
}
