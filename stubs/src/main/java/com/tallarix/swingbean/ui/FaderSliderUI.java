// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

/** A mixing-desk fader: a narrow slot and a wide cap with a centre line as the thumb. */
public class FaderSliderUI extends BasicSliderUI
{
	private static final int CAP_LONG = 30;
	private static final int CAP_SHORT = 14;
	private static final int SLOT = 4;

	public FaderSliderUI(JSlider slider)
	{
		super(slider);
	}

	private boolean isVertical()
	{
		return slider.getOrientation() == JSlider.VERTICAL;
	}

	@Override
	protected Dimension getThumbSize()
	{
		return isVertical() ? new Dimension(CAP_LONG, CAP_SHORT) : new Dimension(CAP_SHORT, CAP_LONG);
	}

	@Override
	public void paintFocus(Graphics g)
	{
		// the cap's outline shows focus
	}

	@Override
	public void paintTrack(Graphics g)
	{
		Rectangle t = trackRect;
		g.setColor(new Color(40, 40, 40));
		if (isVertical())
			g.fillRoundRect(t.x + (t.width - SLOT) / 2, t.y, SLOT, t.height, SLOT, SLOT);
		else
			g.fillRoundRect(t.x, t.y + (t.height - SLOT) / 2, t.width, SLOT, SLOT, SLOT);
	}

	@Override
	public void paintThumb(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Rectangle r = thumbRect;
		Color light = slider.isEnabled() ? new Color(235, 235, 235) : new Color(220, 220, 220);
		Color dark = slider.isEnabled() ? new Color(130, 130, 130) : new Color(190, 190, 190);
		if (isVertical())
			g2.setPaint(new GradientPaint(r.x, r.y, light, r.x, r.y + r.height, dark));
		else
			g2.setPaint(new GradientPaint(r.x, r.y, light, r.x + r.width, r.y, dark));
		g2.fillRoundRect(r.x, r.y, r.width - 1, r.height - 1, 4, 4);
		g2.setColor(slider.hasFocus() ? new Color(60, 100, 160) : new Color(70, 70, 70));
		g2.drawRoundRect(r.x, r.y, r.width - 1, r.height - 1, 4, 4);
		g2.setColor(Color.BLACK);
		if (isVertical())
			g2.drawLine(r.x + 2, r.y + r.height / 2, r.x + r.width - 3, r.y + r.height / 2);
		else
			g2.drawLine(r.x + r.width / 2, r.y + 2, r.x + r.width / 2, r.y + r.height - 3);
	}
}
