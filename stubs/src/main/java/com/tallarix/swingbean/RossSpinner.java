// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean;

import java.awt.Color;

import javax.swing.JSpinner;
import javax.swing.UIManager;

/**
 * Spinner used throughout the program so that its look can be styled in one place.
 */
public class RossSpinner extends JSpinner
{
	private static final long serialVersionUID = 1L;

	public RossSpinner()
	{
		super();
	}

	/**
	 * The foreground of the spinner is the colour of its text: some looks (Metal) give spinners the
	 * control colour, which subclasses pass on to the editor's text field, so the text field colour
	 * is taken instead.
	 */
	@Override
	public void updateUI()
	{
		super.updateUI();
		Color fg = UIManager.getColor("FormattedTextField.foreground");
		if (fg != null)
		{
			setForeground(fg);
		}
	}
}
