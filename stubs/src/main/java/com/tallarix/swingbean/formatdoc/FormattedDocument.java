// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean.formatdoc;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

/**
 * Document that keeps its text a prefix of a mask. Mask characters:
 * <ul>
 * <li># a digit</li>
 * <li>H a hex digit</li>
 * <li>A a letter or digit</li>
 * <li>? a letter</li>
 * <li>U a letter, made upper case</li>
 * <li>L a letter, made lower case</li>
 * <li>* any character</li>
 * <li>' makes the next mask character literal</li>
 * </ul>
 * Any other mask character is a literal, filled in as soon as a character after it is typed
 * ("##:##" turns typing 1234 into "12:34"). Characters that fit no slot are dropped, and text
 * beyond the mask is cut off.
 */
public class FormattedDocument extends PlainDocument
{
	private static final long serialVersionUID = 1L;

	private final JTextComponent field;
	private String format;
	/** The mask parsed into slots: a placeholder code, or a literal character. */
	private char[] slots;
	private boolean[] literal;

	public FormattedDocument(String format, JTextComponent field, String value)
	{
		this.field = field;
		setFormat(format, value);
	}

	public String getFormat()
	{
		return format;
	}

	/**
	 * Changes the mask and refits the text to it: to value when one is given, otherwise to the
	 * current text.
	 */
	public void setFormat(String format, String value)
	{
		this.format = format == null ? "" : format;
		parse();
		try
		{
			String text = value != null ? value : getText(0, getLength());
			setContent(fit(text));
		}
		catch (BadLocationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private void parse()
	{
		StringBuilder s = new StringBuilder();
		StringBuilder l = new StringBuilder();
		for (int i = 0; i < format.length(); i++)
		{
			char c = format.charAt(i);
			if (c == '\'' && i + 1 < format.length())
			{
				s.append(format.charAt(++i));
				l.append('1');
			}
			else
			{
				s.append(c);
				l.append("#HA?UL*".indexOf(c) >= 0 ? '0' : '1');
			}
		}
		slots = s.toString().toCharArray();
		literal = new boolean[slots.length];
		for (int i = 0; i < slots.length; i++)
		{
			literal[i] = l.charAt(i) == '1';
		}
	}

	/** The character c as it goes into placeholder slot, or 0 if it does not fit. */
	private char accept(char slot, char c)
	{
		switch (slot)
		{
			case '#':
				return Character.isDigit(c) ? c : 0;
			case 'H':
				return Character.digit(c, 16) >= 0 ? c : 0;
			case 'A':
				return Character.isLetterOrDigit(c) ? c : 0;
			case '?':
				return Character.isLetter(c) ? c : 0;
			case 'U':
				return Character.isLetter(c) ? Character.toUpperCase(c) : 0;
			case 'L':
				return Character.isLetter(c) ? Character.toLowerCase(c) : 0;
			default:
				return c;
		}
	}

	/** Fits raw text to the mask. */
	String fit(String raw)
	{
		if (slots.length == 0)
		{
			return raw;
		}
		StringBuilder out = new StringBuilder();
		int slot = 0;
		for (int i = 0; i < raw.length() && slot < slots.length; i++)
		{
			char c = raw.charAt(i);
			// Literals up to the next placeholder: a typed literal is consumed, others are filled in.
			int s = slot;
			while (s < slots.length && literal[s] && slots[s] != c)
			{
				s++;
			}
			if (s < slots.length && literal[s])
			{
				out.append(slots, slot, s - slot + 1);
				slot = s + 1;
				continue;
			}
			s = slot;
			while (s < slots.length && literal[s])
			{
				s++;
			}
			if (s >= slots.length)
			{
				break;
			}
			char a = accept(slots[s], c);
			if (a != 0)
			{
				out.append(slots, slot, s - slot);
				out.append(a);
				slot = s + 1;
			}
		}
		return out.toString();
	}

	private void setContent(String text) throws BadLocationException
	{
		super.remove(0, getLength());
		super.insertString(0, text, null);
	}

	private void change(int offset, int length, String insert) throws BadLocationException
	{
		String old = getText(0, getLength());
		String head = old.substring(0, offset) + (insert == null ? "" : insert);
		String text = fit(head + old.substring(offset + length));
		if (text.equals(old))
		{
			return;
		}
		setContent(text);
		if (field != null && field.getDocument() == this)
		{
			field.setCaretPosition(Math.min(text.length(), fit(head).length()));
		}
	}

	@Override
	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
	{
		if (str == null || str.isEmpty())
		{
			return;
		}
		change(offs, 0, str);
	}

	@Override
	public void remove(int offs, int len) throws BadLocationException
	{
		if (len > 0)
		{
			change(offs, len, null);
		}
	}

	@Override
	public void replace(int offset, int length, String text, AttributeSet attrs) throws BadLocationException
	{
		change(offset, length, text);
	}
}
