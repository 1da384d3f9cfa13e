// Replacement for the maker's lnf library, which cannot be had: written from this project's callers.
package com.tallarix.common.lnf.util;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/** Paints an overlay icon centred over a base icon. */
public class LayeredIcon implements Icon
{
	private final ImageIcon base;
	private final ImageIcon overlay;

	public LayeredIcon(ImageIcon base, ImageIcon overlay)
	{
		this.base = base;
		this.overlay = overlay;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		int w = getIconWidth();
		int h = getIconHeight();
		base.paintIcon(c, g, x + (w - base.getIconWidth()) / 2, y + (h - base.getIconHeight()) / 2);
		overlay.paintIcon(c, g, x + (w - overlay.getIconWidth()) / 2, y + (h - overlay.getIconHeight()) / 2);
	}

	@Override
	public int getIconWidth()
	{
		return Math.max(base.getIconWidth(), overlay.getIconWidth());
	}

	@Override
	public int getIconHeight()
	{
		return Math.max(base.getIconHeight(), overlay.getIconHeight());
	}
}
