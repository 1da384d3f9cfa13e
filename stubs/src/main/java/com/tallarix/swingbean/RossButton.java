// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean;

import javax.swing.JButton;

/**
 * Button used throughout the program so that its look can be styled in one place.
 */
public class RossButton extends JButton
{
	private static final long serialVersionUID = 1L;

	public RossButton(String text)
	{
		super(text);
	}
}
