// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * Slider used throughout the program. With jump-to-click on, a press on the track moves the thumb
 * straight to the pressed point instead of paging towards it.
 */
public class RossSlider extends JSlider
{
	private static final long serialVersionUID = 1L;

	private boolean jumpToClick = false;

	public RossSlider()
	{
		super();
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				if (!jumpToClick || !isEnabled() || !SwingUtilities.isLeftMouseButton(e) || !(getUI() instanceof BasicSliderUI))
				{
					return;
				}
				BasicSliderUI ui = (BasicSliderUI) getUI();
				int value = getOrientation() == VERTICAL ? ui.valueForYPosition(e.getY()) : ui.valueForXPosition(e.getX());
				setValue(value);
			}
		});
	}

	public boolean isJumpToClick()
	{
		return jumpToClick;
	}

	public void setJumpToClick(boolean jumpToClick)
	{
		this.jumpToClick = jumpToClick;
	}
}
