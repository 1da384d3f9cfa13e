// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean;

import javax.swing.JFormattedTextField;

/**
 * Formatted text field used throughout the program so that its look can be styled in one place.
 */
public class RossFormattedTextField extends JFormattedTextField
{
	private static final long serialVersionUID = 1L;

	public RossFormattedTextField()
	{
		super();
	}
}
