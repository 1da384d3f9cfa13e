// Replacement for the maker's lnf library, which cannot be had: written from this project's callers.
package com.tallarix.common.lnf.zaplax;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * A slider with a rounded groove and a round thumb. With a fill colour set, the groove is filled
 * from the anchor to the thumb. Anchors: "min" (also "left", "bottom", "low", the default),
 * "max" ("right", "top", "high"), "center" ("middle", "mid"), or a slider model value as a number.
 */
public class ZaplaxThumbSliderUI extends BasicSliderUI
{
	private static final int GROOVE = 6;
	private static final int THUMB = 16;

	private String anchor = null;
	private Color fillColor = null;

	public ZaplaxThumbSliderUI(JSlider slider)
	{
		super(slider);
	}

	public void setAnchor(String anchor)
	{
		this.anchor = anchor;
		if (slider != null)
			slider.repaint();
	}

	public void setFillColor(Color fillColor)
	{
		this.fillColor = fillColor;
		if (slider != null)
			slider.repaint();
	}

	@Override
	protected Dimension getThumbSize()
	{
		return new Dimension(THUMB, THUMB);
	}

	@Override
	public void paint(Graphics g, JComponent c)
	{
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		super.paint(g, c);
	}

	@Override
	public void paintFocus(Graphics g)
	{
		// the thumb's outline shows focus
	}

	@Override
	public void paintTrack(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g;
		Rectangle groove = grooveBounds();
		Color bg = UIManager.getColor("Slider.background");
		g2.setColor(bg == null ? new Color(220, 220, 220) : bg.darker());
		g2.fillRoundRect(groove.x, groove.y, groove.width, groove.height, GROOVE, GROOVE);
		if (fillColor != null)
		{
			int from = anchorPosition();
			int to = isHorizontal() ? thumbRect.x + thumbRect.width / 2 : thumbRect.y + thumbRect.height / 2;
			g2.setColor(fillColor);
			if (isHorizontal())
				g2.fillRoundRect(Math.min(from, to), groove.y, Math.abs(to - from), groove.height, GROOVE, GROOVE);
			else
				g2.fillRoundRect(groove.x, Math.min(from, to), groove.width, Math.abs(to - from), GROOVE, GROOVE);
		}
		g2.setColor(new Color(120, 120, 120));
		g2.drawRoundRect(groove.x, groove.y, groove.width - 1, groove.height - 1, GROOVE, GROOVE);
	}

	@Override
	public void paintThumb(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g;
		Rectangle r = thumbRect;
		Color light = slider.isEnabled() ? Color.WHITE : new Color(230, 230, 230);
		Color dark = slider.isEnabled() ? new Color(170, 170, 170) : new Color(200, 200, 200);
		g2.setPaint(new GradientPaint(r.x, r.y, light, r.x, r.y + r.height, dark));
		g2.fillOval(r.x, r.y, r.width - 1, r.height - 1);
		g2.setColor(slider.hasFocus() ? new Color(60, 100, 160) : new Color(100, 100, 100));
		g2.drawOval(r.x, r.y, r.width - 1, r.height - 1);
	}

	private boolean isHorizontal()
	{
		return slider.getOrientation() == JSlider.HORIZONTAL;
	}

	private Rectangle grooveBounds()
	{
		if (isHorizontal())
		{
			int y = trackRect.y + (trackRect.height - GROOVE) / 2;
			return new Rectangle(trackRect.x, y, trackRect.width, GROOVE);
		}
		int x = trackRect.x + (trackRect.width - GROOVE) / 2;
		return new Rectangle(x, trackRect.y, GROOVE, trackRect.height);
	}

	private int anchorPosition()
	{
		int value = slider.getMinimum();
		String a = anchor == null ? "min" : anchor.trim().toLowerCase();
		switch (a)
		{
			case "min":
			case "left":
			case "bottom":
			case "low":
				value = slider.getMinimum();
				break;
			case "max":
			case "right":
			case "top":
			case "high":
				value = slider.getMaximum();
				break;
			case "center":
			case "centre":
			case "middle":
			case "mid":
				value = (slider.getMinimum() + slider.getMaximum()) / 2;
				break;
			default:
				try
				{
					value = Math.max(slider.getMinimum(), Math.min(slider.getMaximum(), (int) Math.round(Double.parseDouble(a))));
				}
				catch (NumberFormatException e)
				{
					value = slider.getMinimum();
				}
		}
		return isHorizontal() ? xPositionForValue(value) : yPositionForValue(value);
	}
}
