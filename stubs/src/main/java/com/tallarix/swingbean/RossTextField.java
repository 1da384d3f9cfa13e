// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean;

import javax.swing.JTextField;

/**
 * Text field used throughout the program so that its look can be styled in one place.
 */
public class RossTextField extends JTextField
{
	private static final long serialVersionUID = 1L;

	public RossTextField()
	{
		super();
	}

	public RossTextField(String text)
	{
		super(text);
	}
}
