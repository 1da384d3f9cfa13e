// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml.format;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;

/**
 * Reads the format info a text may carry in angle brackets, e.g. "Name&lt;fg#FF0000;font:bold&gt;",
 * and styles components with it. Commands are separated by ';'.
 */
public interface IControlFormatter
{
	/** Styles the component with the format commands in fmt; a text without format info does nothing. */
	public void formatControl(String fmt, Component c);

	/**
	 * Styles the component for a selected or unselected state: commands prefixed "t:" apply only
	 * when selected, "f:" only when not.
	 */
	public void formatControl(String fmt, JComponent c, boolean selected);

	/** True if the text carries format info. */
	public boolean containsFormatting(String text);

	/** The format commands in the text, or null if it has none. */
	public String[] getFormatCommands(String text);

	/** The format info (between the brackets, without them), or null if there is none. */
	public String getFormatInfo(String text);

	/** The text without its format info. */
	public String removeFormatInfo(String text);

	/** The text with every tag (format info and HTML tags) removed. */
	public String removeAllTags(String text);

	/**
	 * Reads a colour: "#RRGGBB", "#AARRGGBB", "#RGB", a command such as "fg#RRGGBB", "rgb(r,g,b)",
	 * "rgba(r,g,b,a)", or a colour name. Returns null if the text is no colour.
	 */
	public Color parseColor(String color);
}
