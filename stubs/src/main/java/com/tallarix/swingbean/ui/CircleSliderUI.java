// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * A rotary touch wheel for a JSlider. Turning the wheel by a full circle moves the value by
 * unitsPerTurn; the thumb dot shows the position within the turn. The minimum sits at zeroPoint
 * (radians, clockwise from 12 o'clock). With rollover the value wraps around between maximum and
 * minimum, otherwise it stops at the ends.
 */
public class CircleSliderUI extends BasicSliderUI
{
	private final int unitsPerTurn;
	private final double zeroPoint;
	private final boolean rollover;
	private Color focusColor = null;

	public CircleSliderUI(JSlider slider, int unitsPerTurn, double zeroPoint, boolean rollover)
	{
		super(slider);
		this.unitsPerTurn = Math.max(1, unitsPerTurn);
		this.zeroPoint = zeroPoint;
		this.rollover = rollover;
	}

	public double getZeroPoint()
	{
		return zeroPoint;
	}

	/** The thumb colour, or null for the default. */
	public Color getFocusColor()
	{
		return focusColor;
	}

	public void setFocusColor(Color focusColor)
	{
		this.focusColor = focusColor;
		if (slider != null)
			slider.repaint();
	}

	@Override
	public Dimension getPreferredSize(JComponent c)
	{
		return new Dimension(125, 125);
	}

	@Override
	public Dimension getMinimumSize(JComponent c)
	{
		return new Dimension(50, 50);
	}

	@Override
	public Dimension getMaximumSize(JComponent c)
	{
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	@Override
	protected TrackListener createTrackListener(JSlider slider)
	{
		return new WheelListener();
	}

	@Override
	public void paint(Graphics g, JComponent c)
	{
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Insets in = c.getInsets();
		int size = Math.min(c.getWidth() - in.left - in.right, c.getHeight() - in.top - in.bottom) - 4;
		if (size < 8)
		{
			g2.dispose();
			return;
		}
		int x = in.left + (c.getWidth() - in.left - in.right - size) / 2;
		int y = in.top + (c.getHeight() - in.top - in.bottom - size) / 2;
		boolean enabled = slider.isEnabled();

		// wheel body
		g2.setPaint(new GradientPaint(x, y, enabled ? new Color(245, 245, 245) : new Color(230, 230, 230), x, y + size,
				enabled ? new Color(150, 150, 150) : new Color(200, 200, 200)));
		g2.fillOval(x, y, size, size);
		g2.setColor(new Color(90, 90, 90));
		g2.setStroke(new BasicStroke(1.5f));
		g2.drawOval(x, y, size, size);
		int inner = size * 2 / 3;
		g2.setColor(new Color(0, 0, 0, 40));
		g2.drawOval(x + (size - inner) / 2, y + (size - inner) / 2, inner, inner);

		// thumb dot
		double angle = angleForValue(slider.getValue());
		double cx = x + size / 2.0;
		double cy = y + size / 2.0;
		double r = size * 0.36;
		int dot = Math.max(6, size / 7);
		int dx = (int) Math.round(cx + r * Math.sin(angle) - dot / 2.0);
		int dy = (int) Math.round(cy - r * Math.cos(angle) - dot / 2.0);
		Color thumb = focusColor != null ? focusColor : (slider.hasFocus() ? new Color(60, 110, 180) : new Color(70, 70, 70));
		g2.setColor(enabled ? thumb : thumb.brighter());
		g2.fillOval(dx, dy, dot, dot);
		g2.setColor(new Color(40, 40, 40));
		g2.setStroke(new BasicStroke(1f));
		g2.drawOval(dx, dy, dot, dot);
		g2.dispose();
	}

	private double angleForValue(int value)
	{
		return zeroPoint + 2 * Math.PI * (value - slider.getMinimum()) / unitsPerTurn;
	}

	/** Turns the pointer's circular movement around the centre into value steps. */
	private class WheelListener extends TrackListener
	{
		private double lastAngle;
		private double pending;

		private double angleAt(MouseEvent e)
		{
			double cx = slider.getWidth() / 2.0;
			double cy = slider.getHeight() / 2.0;
			return Math.atan2(e.getX() - cx, cy - e.getY());
		}

		private boolean nearCentre(MouseEvent e)
		{
			return Math.hypot(e.getX() - slider.getWidth() / 2.0, e.getY() - slider.getHeight() / 2.0) < 3;
		}

		@Override
		public void mousePressed(MouseEvent e)
		{
			if (!slider.isEnabled())
				return;
			if (slider.isRequestFocusEnabled())
				slider.requestFocus();
			lastAngle = angleAt(e);
			pending = 0;
			slider.setValueIsAdjusting(true);
		}

		@Override
		public void mouseDragged(MouseEvent e)
		{
			if (!slider.isEnabled() || !slider.getValueIsAdjusting() || nearCentre(e))
				return;
			double angle = angleAt(e);
			double delta = angle - lastAngle;
			while (delta > Math.PI)
				delta -= 2 * Math.PI;
			while (delta <= -Math.PI)
				delta += 2 * Math.PI;
			lastAngle = angle;
			pending += delta / (2 * Math.PI) * unitsPerTurn;
			int steps = (int) pending;
			if (steps == 0)
				return;
			pending -= steps;
			int min = slider.getMinimum();
			int max = slider.getMaximum();
			long value = (long) slider.getValue() + steps;
			if (rollover)
			{
				long span = (long) max - min + 1;
				value = min + Math.floorMod(value - min, span);
			}
			else
			{
				value = Math.max(min, Math.min(max, value));
			}
			slider.setValue((int) value);
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			if (slider.getValueIsAdjusting())
				slider.setValueIsAdjusting(false);
		}

		@Override
		public void mouseMoved(MouseEvent e)
		{
		}
	}
}
