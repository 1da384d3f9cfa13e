// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean.graph;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * A draggable point of an AbstractGraphPanel, drawn as a dot with its name. It holds the values
 * of its parameters (index 0 is x, 1 is y); updatePoint sets them and moves the dot without any
 * event. Dragging sets them from the pointer and fires property changes "X" and "Y" (old and new
 * value as Double) for the parameters that changed.
 */
public abstract class AbstractGraphPoint extends JComponent
{
	private static final long serialVersionUID = 1L;

	protected final GraphPanelConfig config;
	protected final double[] values;
	private final int index;
	private boolean dragging = false;
	private boolean hover = false;
	private Point grab = new Point();

	protected AbstractGraphPoint(GraphPanelConfig config, int left, int top, int index, double[] initialValues)
	{
		this.config = config;
		this.index = index;
		this.values = initialValues;
		setOpaque(false);
		setBounds(left - config.getPointWidth() / 2, top - config.getPointHeight() / 2, config.getPointWidth(), config.getPointHeight());
		MouseAdapter mouse = new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				if (!SwingUtilities.isLeftMouseButton(e) || getGraphPanel() == null || !isEnabled())
					return;
				dragging = true;
				grab = new Point(e.getX() - getWidth() / 2, e.getY() - getHeight() / 2);
				repaint();
			}

			@Override
			public void mouseDragged(MouseEvent e)
			{
				AbstractGraphPanel panel = getGraphPanel();
				if (!dragging || panel == null)
					return;
				Point p = SwingUtilities.convertPoint(AbstractGraphPoint.this, e.getX() - grab.x, e.getY() - grab.y, panel);
				int x = Math.max(panel.getLeft(), Math.min(panel.getRight(), p.x));
				int y = Math.max(panel.getTop(), Math.min(panel.getBottom(), p.y));
				x = panel.limitSequentialX(AbstractGraphPoint.this, x);
				setLocation(x - getWidth() / 2, y - getHeight() / 2);
				dragTo(panel, x, y);
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				if (!dragging)
					return;
				dragging = false;
				relocate();
				repaint();
			}

			@Override
			public void mouseEntered(MouseEvent e)
			{
				hover = true;
				repaint();
			}

			@Override
			public void mouseExited(MouseEvent e)
			{
				hover = false;
				repaint();
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	public int getIndex()
	{
		return index;
	}

	/** A copy of the parameter values. */
	public double[] getParamValues()
	{
		return values.clone();
	}

	/** Sets one parameter value and moves the dot there (not while it is being dragged); fires nothing. */
	public void updatePoint(int param, double value)
	{
		if (param < 0 || param >= values.length)
			return;
		values[param] = value;
		if (!dragging)
			relocate();
		repaint();
	}

	protected AbstractGraphPanel getGraphPanel()
	{
		return getParent() instanceof AbstractGraphPanel ? (AbstractGraphPanel) getParent() : null;
	}

	/** Centres the dot on the location of its values. */
	void relocate()
	{
		AbstractGraphPanel panel = getGraphPanel();
		if (panel == null)
			return;
		setLocation(locationX(panel) - getWidth() / 2, locationY(panel) - getHeight() / 2);
	}

	/** Panel x of the current values. */
	protected abstract int locationX(AbstractGraphPanel panel);

	/** Panel y of the current values. */
	protected abstract int locationY(AbstractGraphPanel panel);

	/** Sets the values for the panel location (x, y) and fires "X"/"Y" for those that changed. */
	protected abstract void dragTo(AbstractGraphPanel panel, int x, int y);

	/** Panel y of a value of the panel's single curve (AbstractGraphPanel.update(double[])). */
	protected int curveLocationY(AbstractGraphPanel panel, double value)
	{
		return panel.valueToLocationY(value);
	}

	/** Stores a dragged value and fires the property change when it differs. */
	protected void setDraggedValue(int param, String property, double value)
	{
		double old = values[param];
		if (old == value)
			return;
		values[param] = value;
		firePropertyChange(property, Double.valueOf(old), Double.valueOf(value));
	}

	protected boolean isDragging()
	{
		return dragging;
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int w = getWidth();
		int h = getHeight();
		g2.setColor(dragging || hover ? config.getSelectedColor(index) : config.getUnselectedColor(index));
		g2.fillOval(0, 0, w - 1, h - 1);
		g2.setColor(Color.DARK_GRAY);
		g2.drawOval(0, 0, w - 1, h - 1);
		String name = config.getPointName(index).trim();
		if (!name.isEmpty())
		{
			g2.setFont(new Font(Font.SANS_SERIF, Font.BOLD, config.getPointFontSize()));
			FontMetrics fm = g2.getFontMetrics();
			g2.setColor(Color.BLACK);
			g2.drawString(name, (w - fm.stringWidth(name)) / 2, (h - fm.getHeight()) / 2 + fm.getAscent());
		}
		g2.dispose();
	}
}
