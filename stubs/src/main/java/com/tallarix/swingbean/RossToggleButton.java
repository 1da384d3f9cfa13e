// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean;

import javax.swing.JToggleButton;

/**
 * Toggle button used throughout the program so that its look can be styled in one place.
 */
public class RossToggleButton extends JToggleButton
{
	private static final long serialVersionUID = 1L;

	public RossToggleButton(String text)
	{
		super(text);
	}

	public RossToggleButton(String text, boolean selected)
	{
		super(text, selected);
	}
}
