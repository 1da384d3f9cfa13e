// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

/**
 * Base UI of a {@link JoyStick} and its default look: a pad with a crosshair at the current
 * position; pressing or dragging moves the position to the pointer (absolute positioning), with
 * the stick "adjusting" while the button is held. x grows to the right, y grows upward.
 * Subclasses (see swingbean.ui.JoyStickUIFactory) change the drawing through paint and the
 * behaviour through the press/drag/release hooks.
 */
public class JoyStickUI extends ComponentUI
{
	protected JoyStick joyStick;
	private MouseAdapter mouseHandler;

	public static ComponentUI createUI(JComponent c)
	{
		return new JoyStickUI();
	}

	@Override
	public void installUI(JComponent c)
	{
		joyStick = (JoyStick) c;
		c.setOpaque(true);
		mouseHandler = new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				if (joyStick.isEnabled() && SwingUtilities.isLeftMouseButton(e))
				{
					joyStick.setValueAdjusting(true);
					pointerPressed(e.getPoint());
				}
			}

			@Override
			public void mouseDragged(MouseEvent e)
			{
				if (joyStick.isEnabled() && joyStick.isValueAdjusting())
				{
					pointerDragged(e.getPoint());
				}
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				if (joyStick.isValueAdjusting())
				{
					pointerReleased(e.getPoint());
					joyStick.setValueAdjusting(false);
				}
			}
		};
		c.addMouseListener(mouseHandler);
		c.addMouseMotionListener(mouseHandler);
	}

	@Override
	public void uninstallUI(JComponent c)
	{
		c.removeMouseListener(mouseHandler);
		c.removeMouseMotionListener(mouseHandler);
		mouseHandler = null;
		joyStick = null;
	}

	/** Press with the button down: the default moves the position to the pointer. */
	protected void pointerPressed(Point p)
	{
		joyStick.setValue(xForLocation(p.x), yForLocation(p.y));
	}

	protected void pointerDragged(Point p)
	{
		joyStick.setValue(xForLocation(p.x), yForLocation(p.y));
	}

	protected void pointerReleased(Point p)
	{
	}

	/** The area the value range maps onto: the component less its insets and a small margin. */
	protected Rectangle getPadBounds()
	{
		Insets in = joyStick.getInsets();
		int m = 4;
		return new Rectangle(in.left + m, in.top + m, Math.max(1, joyStick.getWidth() - in.left - in.right - 2 * m),
				Math.max(1, joyStick.getHeight() - in.top - in.bottom - 2 * m));
	}

	protected int xForLocation(int px)
	{
		Rectangle r = getPadBounds();
		double f = (px - r.x) / (double) r.width;
		return (int) Math.round(joyStick.getMinX() + f * (joyStick.getMaxX() - joyStick.getMinX()));
	}

	protected int yForLocation(int py)
	{
		Rectangle r = getPadBounds();
		double f = (r.y + r.height - py) / (double) r.height;
		return (int) Math.round(joyStick.getMinY() + f * (joyStick.getMaxY() - joyStick.getMinY()));
	}

	protected int locationForX(int x)
	{
		Rectangle r = getPadBounds();
		int range = Math.max(1, joyStick.getMaxX() - joyStick.getMinX());
		return r.x + (int) Math.round((x - joyStick.getMinX()) * (double) r.width / range);
	}

	protected int locationForY(int y)
	{
		Rectangle r = getPadBounds();
		int range = Math.max(1, joyStick.getMaxY() - joyStick.getMinY());
		return r.y + r.height - (int) Math.round((y - joyStick.getMinY()) * (double) r.height / range);
	}

	@Override
	public void paint(Graphics g, JComponent c)
	{
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Rectangle r = getPadBounds();
		Color fg = c.isEnabled() ? c.getForeground() : UIManager.getColor("Label.disabledForeground");
		if (fg == null)
		{
			fg = Color.GRAY;
		}
		g2.setColor(fg);
		g2.drawRect(r.x, r.y, r.width, r.height);
		int cx = locationForX(joyStick.getxValue());
		int cy = locationForY(joyStick.getyValue());
		g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 3f, 3f }, 0f));
		g2.drawLine(r.x, cy, r.x + r.width, cy);
		g2.drawLine(cx, r.y, cx, r.y + r.height);
		g2.setStroke(new BasicStroke(2f));
		g2.drawOval(cx - 6, cy - 6, 12, 12);
		g2.dispose();
	}

	@Override
	public void update(Graphics g, JComponent c)
	{
		if (c.isOpaque())
		{
			g.setColor(c.getBackground());
			g.fillRect(0, 0, c.getWidth(), c.getHeight());
		}
		paint(g, c);
	}
}
