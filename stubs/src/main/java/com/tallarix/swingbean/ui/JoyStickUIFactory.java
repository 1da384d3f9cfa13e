// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean.ui;

import com.tallarix.swingbean.JoyStick;
import com.tallarix.swingbean.JoyStickUI;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/**
 * Looks for a JoyStick: a square pad moved by dragging (relative) or by pointing (absolute), and a
 * round stick that springs back to the centre on release unless it is absolute.
 */
public class JoyStickUIFactory
{
	/** Square pad with a crosshair; dragging moves the position by the pointer's movement. */
	public static JoyStickUI createJoyStickSquareUI(JoyStick joy)
	{
		return new SquareUI(false);
	}

	/** Square pad with a crosshair; the position jumps to the pointer. */
	public static JoyStickUI createJoyAbsoluteSquareUI(JoyStick joy)
	{
		return new SquareUI(true);
	}

	/**
	 * Round stick. It follows the pointer and springs back to the centre of both ranges on release,
	 * unless absolute[0] is true, in which case it stays where it was let go.
	 */
	public static JoyStickUI createJoyStickUI(JoyStick joy, boolean[] absolute)
	{
		return new StickUI(absolute != null && absolute.length > 0 && absolute[0]);
	}

	private static int centre(int min, int max)
	{
		return (int) (((long) min + max) / 2);
	}

	private static class SquareUI extends JoyStickUI
	{
		private final boolean absolute;
		private Point last;
		private double pendingX, pendingY;

		SquareUI(boolean absolute)
		{
			this.absolute = absolute;
		}

		@Override
		protected Rectangle getPadBounds()
		{
			Insets in = joyStick.getInsets();
			int w = joyStick.getWidth() - in.left - in.right - 8;
			int h = joyStick.getHeight() - in.top - in.bottom - 8;
			int s = Math.max(1, Math.min(w, h));
			return new Rectangle(in.left + 4 + (w - s) / 2, in.top + 4 + (h - s) / 2, s, s);
		}

		@Override
		protected void pointerPressed(Point p)
		{
			last = p;
			pendingX = 0;
			pendingY = 0;
			if (absolute)
				super.pointerPressed(p);
		}

		@Override
		protected void pointerDragged(Point p)
		{
			if (absolute)
			{
				super.pointerDragged(p);
				return;
			}
			Rectangle r = getPadBounds();
			pendingX += (p.x - last.x) * (double) (joyStick.getMaxX() - joyStick.getMinX()) / r.width;
			pendingY += (last.y - p.y) * (double) (joyStick.getMaxY() - joyStick.getMinY()) / r.height;
			last = p;
			int stepX = (int) pendingX;
			int stepY = (int) pendingY;
			pendingX -= stepX;
			pendingY -= stepY;
			joyStick.setValue(joyStick.getxValue() + stepX, joyStick.getyValue() + stepY);
		}
	}

	private static class StickUI extends JoyStickUI
	{
		private final boolean absolute;

		StickUI(boolean absolute)
		{
			this.absolute = absolute;
		}

		@Override
		protected Rectangle getPadBounds()
		{
			Rectangle r = super.getPadBounds();
			int knob = knobSize(r);
			return new Rectangle(r.x + knob / 2, r.y + knob / 2, Math.max(1, r.width - knob), Math.max(1, r.height - knob));
		}

		private int knobSize(Rectangle r)
		{
			return Math.max(10, Math.min(r.width, r.height) / 4);
		}

		@Override
		protected void pointerReleased(Point p)
		{
			if (!absolute)
				joyStick.setValue(centre(joyStick.getMinX(), joyStick.getMaxX()), centre(joyStick.getMinY(), joyStick.getMaxY()));
		}

		@Override
		public void paint(Graphics g, JComponent c)
		{
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			Rectangle r = getPadBounds();
			int knob = knobSize(super.getPadBounds());
			boolean enabled = c.isEnabled();
			// base
			g2.setColor(enabled ? new Color(210, 210, 210) : new Color(230, 230, 230));
			g2.fillOval(r.x - knob / 2, r.y - knob / 2, r.width + knob, r.height + knob);
			g2.setColor(new Color(120, 120, 120));
			g2.drawOval(r.x - knob / 2, r.y - knob / 2, r.width + knob, r.height + knob);
			int cx = r.x + r.width / 2;
			int cy = r.y + r.height / 2;
			int kx = locationForX(joyStick.getxValue());
			int ky = locationForY(joyStick.getyValue());
			// shaft
			g2.setStroke(new BasicStroke(Math.max(3f, knob / 3f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g2.setColor(new Color(80, 80, 80));
			g2.drawLine(cx, cy, kx, ky);
			// knob
			g2.setPaint(new GradientPaint(kx - knob / 2, ky - knob / 2, enabled ? new Color(250, 250, 250) : new Color(235, 235, 235), kx + knob / 2, ky + knob / 2,
					enabled ? new Color(110, 110, 110) : new Color(190, 190, 190)));
			g2.fillOval(kx - knob / 2, ky - knob / 2, knob, knob);
			g2.setStroke(new BasicStroke(1f));
			g2.setColor(joyStick.hasFocus() ? new Color(60, 100, 160) : new Color(60, 60, 60));
			g2.drawOval(kx - knob / 2, ky - knob / 2, knob, knob);
			g2.dispose();
		}
	}

	private JoyStickUIFactory()
	{
	}
}
