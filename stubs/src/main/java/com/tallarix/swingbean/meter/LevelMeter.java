// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean.meter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;

/**
 * An LED bar meter. The level is the number of lit LEDs (0..getTotalLEDs()). LEDs run green,
 * then yellow, then red from the start of the bar: the bottom when vertical, the left when
 * horizontal, or the other end when reversed. Unlit LEDs are drawn dark.
 */
public class LevelMeter extends JComponent
{
	private static final long serialVersionUID = 1L;
	private static final int GAP = 1;

	private int greenCount = 14;
	private int yellowCount = 4;
	private int redCount = 2;
	private Color greenColor = new Color(0, 200, 0);
	private Color yellowColor = new Color(230, 210, 0);
	private Color redColor = new Color(220, 0, 0);
	private boolean horizontal = false;
	private boolean reverse = false;
	private int level = 0;

	public LevelMeter()
	{
		setOpaque(true);
		setBackground(Color.BLACK);
	}

	public int getLevel()
	{
		return level;
	}

	/** Sets the number of lit LEDs, limited to 0..getTotalLEDs(). */
	public void setLevel(int level)
	{
		level = Math.max(0, Math.min(getTotalLEDs(), level));
		if (level != this.level)
		{
			this.level = level;
			repaint();
		}
	}

	public int getTotalLEDs()
	{
		return greenCount + yellowCount + redCount;
	}

	public void setHorizontal(boolean horizontal)
	{
		this.horizontal = horizontal;
		repaint();
	}

	public void setReverse(boolean reverse)
	{
		this.reverse = reverse;
		repaint();
	}

	public void setGreenLEDCount(int count)
	{
		greenCount = Math.max(0, count);
		setLevel(level);
		repaint();
	}

	public void setYellowLEDCount(int count)
	{
		yellowCount = Math.max(0, count);
		setLevel(level);
		repaint();
	}

	public void setRedLEDCount(int count)
	{
		redCount = Math.max(0, count);
		setLevel(level);
		repaint();
	}

	/** A null colour keeps the current one. */
	public void setGreenLevelColor(Color color)
	{
		if (color != null)
			greenColor = color;
		repaint();
	}

	public void setYellowLevelColor(Color color)
	{
		if (color != null)
			yellowColor = color;
		repaint();
	}

	public void setRedLevelColor(Color color)
	{
		if (color != null)
			redColor = color;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		Insets in = getInsets();
		int x = in.left;
		int y = in.top;
		int w = getWidth() - in.left - in.right;
		int h = getHeight() - in.top - in.bottom;
		if (isOpaque())
		{
			g.setColor(getBackground());
			g.fillRect(x, y, w, h);
		}
		int total = getTotalLEDs();
		if (total == 0 || w <= 0 || h <= 0)
			return;
		int length = horizontal ? w : h;
		for (int i = 0; i < total; i++)
		{
			// LED i covers [start, end) along the bar, counted from the bar's start
			int start = i * length / total;
			int end = (i + 1) * length / total - GAP;
			if (end <= start)
				end = start + 1;
			Color color = i < greenCount ? greenColor : (i < greenCount + yellowCount ? yellowColor : redColor);
			g.setColor(i < level ? color : dim(color));
			if (horizontal)
			{
				int px = reverse ? x + w - end : x + start;
				g.fillRect(px, y, end - start, h);
			}
			else
			{
				int py = reverse ? y + start : y + h - end;
				g.fillRect(x, py, w, end - start);
			}
		}
	}

	private static Color dim(Color c)
	{
		return new Color(c.getRed() / 4, c.getGreen() / 4, c.getBlue() / 4, c.getAlpha());
	}
}
