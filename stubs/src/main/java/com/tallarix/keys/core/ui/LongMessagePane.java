// Replacement for the maker's keys library, which cannot be had: written from this project's callers.
// Part of the refusing licence stand-in; this class only shows a message.
package com.tallarix.keys.core.ui;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** A message dialog whose text sits in a scrolling, read-only text area. */
public class LongMessagePane
{
	/**
	 * @param type a JOptionPane message type; any other value (the licence widget passes 4) shows
	 *        an error message
	 */
	public static void showMessageDialog(Component parent, String message, String title, int type)
	{
		JTextArea text = new JTextArea(message);
		text.setEditable(false);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		text.setColumns(40);
		text.setRows(Math.min(12, Math.max(3, message.split("\n", -1).length + 1)));
		text.setOpaque(false);
		JScrollPane scroll = new JScrollPane(text);
		scroll.setBorder(null);
		scroll.getViewport().setOpaque(false);
		scroll.setOpaque(false);
		boolean known = type == JOptionPane.ERROR_MESSAGE || type == JOptionPane.INFORMATION_MESSAGE || type == JOptionPane.WARNING_MESSAGE
				|| type == JOptionPane.QUESTION_MESSAGE || type == JOptionPane.PLAIN_MESSAGE;
		JOptionPane.showMessageDialog(parent, scroll, title, known ? type : JOptionPane.ERROR_MESSAGE);
	}
}
