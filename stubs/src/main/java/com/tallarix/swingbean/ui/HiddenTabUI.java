// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean.ui;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.plaf.basic.BasicTabbedPaneUI;

/** A tabbed pane look with no tab strip and no content border: only the selected page shows. */
public class HiddenTabUI extends BasicTabbedPaneUI
{
	@Override
	protected int calculateTabAreaHeight(int tabPlacement, int horizRunCount, int maxTabHeight)
	{
		return 0;
	}

	@Override
	protected int calculateTabAreaWidth(int tabPlacement, int vertRunCount, int maxTabWidth)
	{
		return 0;
	}

	@Override
	protected Insets getContentBorderInsets(int tabPlacement)
	{
		return new Insets(0, 0, 0, 0);
	}

	@Override
	protected void paintTabArea(Graphics g, int tabPlacement, int selectedIndex)
	{
	}

	@Override
	protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex)
	{
	}
}
