// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean;

import javax.swing.JLabel;

/**
 * Label used throughout the program so that its look can be styled in one place.
 */
public class RossLabel extends JLabel
{
	private static final long serialVersionUID = 1L;

	public RossLabel()
	{
		super();
	}

	public RossLabel(String text)
	{
		super(text);
	}
}
