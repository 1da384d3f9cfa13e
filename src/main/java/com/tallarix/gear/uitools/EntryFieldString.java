/*
 * Wraps a plain or password Swing text field as a string-valued entry field, keeping the shown
 * text and the stored value in step in both directions. Text reaches the value through the field's
 * "value" property, the Enter key and focus loss, or on every key when instant update is on. The
 * value reaches the text through updateControls. The delayUpdate flag, set in delaySetValue, makes
 * updateControls postpone its write-back to a later event. The format chooses between a plain
 * document with a UTF-8 byte filter and a FormattedDocument.
 */
package com.tallarix.gear.uitools;

import com.tallarix.swingbean.RossTextField;
import com.tallarix.swingbean.formatdoc.FormattedDocument;

import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.PlainDocument;

public class EntryFieldString extends EntryField<String> {

	/**
	 * Upper bound in pixels on the computed preferred width; EntryFieldTextNumber uses it as well.
	 */
	public static final int MAX_PREFERRED_WIDTH = 250;
	/**
	 * Length sentinel; the code only tests length > 0, so this value and zero both give no limit.
	 */
	public static final int MAX_LENGTH_UNLIMITED = -1;
	private JTextField textField;
	/**
	 * Used by adjustValue for truncation and handed to the byte filter.
	 */
	private int maxLength;
	/**
	 * Set before each user-driven setValue so that updateControls, if called during it, defers its
	 * write-back to a later event instead of rewriting the text the user just entered.
	 */
	private boolean delayUpdate = false;
	
	/*!
	 * if set to true, then the text will update on
	 * the fly instead of depending on times like losing focus,
	 * or enter
	 */
	private boolean instantUpdate = false;
	/*!
	 * True if keys typed since last focus gain
	 */
	private boolean keysTyped = false;
	/**
	 * Non-null only while a non-empty, non-color format is active; setFormat and getFormat both
	 * branch on it.
	 */
	private FormattedDocument doc;
	/**
	 * Construct a new field to enter text.
	 * 
	 * @param length
	 *            The maximum number of characters allowed in the field. If the
	 *            value is not greater than zero, it is interpreted as unlimited
	 */
	public EntryFieldString(int length, String value) {
		this(length, value, false, null);
	}

	/**
	 * password selects a JPasswordField, whose content delaySetValue and updateControls read
	 * through getPassword.
	 */
	public EntryFieldString(int length, String value, boolean password, String format) {
		this.maxLength = length;
		
		if (password) {
			textField = new JPasswordField(value);
		} else {
			textField = new RossTextField(value);
		}
		// Runs before sizing and before the listeners are added, so the document and filter are in
		// place when setValue first writes text.
		setFormat(format,value);		
		if (length > 0) {
			// Width is one underscore per allowed character plus one, plus the side insets. With a
			// 7 px underscore, 2 px insets and length 20 it is 7*21+4 = 151; with length 40 it is
			// 291, capped to 250.
			int wantedWidth = textField.getFontMetrics(textField.getFont())
			.stringWidth("_")* (length+1) + textField.getInsets().left
			+ textField.getInsets().right;
			if (wantedWidth > MAX_PREFERRED_WIDTH) {
				wantedWidth = MAX_PREFERRED_WIDTH;
			}
			textField.setPreferredSize(new Dimension(wantedWidth,
					(int)textField.getPreferredSize().getHeight()));
		}

		setEditable(true);
		setValue(value);
		// The isUpdatingControls guard keeps programmatic writes from feeding back into the stored
		// value.
		textField.addPropertyChangeListener("value",
				new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						if(!isUpdatingControls())
						{
							delaySetValue();
						}
					}
				});
		textField.addKeyListener(new KeyAdapter() {
	
				@Override
			public void keyPressed(KeyEvent e) {
				if(e.getKeyCode()==KeyEvent.VK_ENTER)
				{
					delaySetValue();
				}
				else if(e.getKeyCode()==KeyEvent.VK_ESCAPE)
				{
					// Escape throws away the edit and shows the stored value again.
					textField.setText(getValue());
				}
				else if(isInstantUpdate())
				{
					// keyPressed comes before Swing inserts the character, so the commit is queued
					// with invokeLater so that it reads the text after the key has taken effect.
					if ( (e.getKeyCode() == KeyEvent.VK_DELETE)
							|| (e.getKeyCode() == KeyEvent.VK_BACK_SPACE)
							|| (e.getKeyChar() != KeyEvent.CHAR_UNDEFINED) ) {
						keysTyped = true;
						SwingUtilities.invokeLater(new Runnable(){public void run(){commitEdit();}});
					}
				}
			}
			
		});

		textField.addFocusListener(new FocusAdapter() {

			public void focusGained(FocusEvent e) {
				// A new focus session starts with no typed keys, so updateControls may write to
				// the field again.
				keysTyped = false;
			}

			public void focusLost(FocusEvent e) {
				String value = getValue();

				// Acts only when the shown text differs from the stored value (null counts as empty).
				if(value==null ? textField.getText().length()>0 : !value.equals(textField.getText()))
				{
					// Without instant update the text becomes the value now; with it the text was
					// already committed key by key, so the field is refreshed from the stored
					// value.
					if(!isInstantUpdate()) {
						delaySetValue();
					} else {
						updateControls();
					}
				}
			}
		});
	}
	
	/**
	 * Reads the password characters when the field is a JPasswordField, and otherwise the plain
	 * text. It raises delayUpdate before setValue so that the write-back waits.
	 */
	private void delaySetValue()
	{
		delayUpdate = true;
		
		if(textField instanceof JPasswordField) {
			setValue(String.valueOf(((JPasswordField)textField).getPassword()), true);		
		} else {
			setValue(textField.getText(), true);
		}
	}

	public boolean isInstantUpdate() {
		return instantUpdate;
	}

	public void setInstantUpdate(boolean instantUpdate) {
		this.instantUpdate = instantUpdate;
	}

	public void setEditable(boolean editable)
	{
		textField.setEditable(editable);
		super.setEditable(editable);
	}
	
	/**
	 * Truncates to maxLength characters, e.g. limit 5 turns "abcdefg" into "abcde". Null values,
	 * and any value when the limit is not positive, pass through unchanged.
	 */
	public String adjustValue(String newValue) 
	{
		if (maxLength > 0 && newValue != null && newValue.length() > maxLength) {
			return newValue.substring(0,maxLength);
		}
		return newValue;
	}

	public void updateControls() {
		// While the user is typing in instant mode, the stored value is not pushed back, so the
		// text and caret are left alone.
		if (isInstantUpdate() && textField.hasFocus() && keysTyped) return;
		
		if(delayUpdate)
		{
			// Clears the flag one event later and retries, so the deferred run does its normal
			// comparison and write.
			SwingUtilities.invokeLater(new Runnable(){public void run(){ delayUpdate=false; updateControls();}});
			return;
		}
		
		if (textField instanceof JPasswordField) {
			// Writes only when the password content differs, which avoids needless document
			// events.
			if(!String.valueOf(((JPasswordField)textField).getPassword()).equals(getValue()))
			{
				textField.setText(getValue());
			}
		} else   if (!textField.getText().equals(getValue())) 
        {
			textField.setText(getValue());
			if (!textField.isEditable()) {
				textField.setCaretPosition(0); // show most interesting part of string
			}
        }
	}

	public JComponent getControl() {
		return textField;
	}
	
	public String getSetting()
	{
		return getValue();
	}
	
	@Override
	public JComponent getEditingControl() {
		return textField;
	}
	
	@Override
	public void commitEdit() {
		// Pushes the current text as the value, flagged true like the other user-driven sets.
		if (textField.getText()!=getValue())
		{
			setValue(textField.getText(),true);
		}
	}

	/**
	 * Installs a DocumentUTF8ByteFilter on the current document, sized by maxLength, and binds the
	 * "copy-to-clipboard" action to the default CopyAction.
	 */
	private void turnOnDocFilter()
	{
		((AbstractDocument) textField.getDocument()).setDocumentFilter(new DocumentUTF8ByteFilter(maxLength,textField));
		textField.getActionMap().put("copy-to-clipboard", new DefaultEditorKit.CopyAction());
	}
	
	/**
	 * Undoes both parts of turnOnDocFilter: it clears the document's filter and drops the copy
	 * action binding.
	 */
	private void turnOffDocFilter()
	{
		((AbstractDocument) textField.getDocument()).setDocumentFilter(null);
		textField.getActionMap().remove("copy-to-clipboard");
	}
	public String getFormat()
	{
		if(doc!=null)
		{
			return doc.getFormat();
		}
		return null;
	}
	
	public void setFormat(String format) {
		
		setFormat(format, null);
	}
	
/**
 * Matches exactly "argb" or "rgba", case-sensitively; it needs a non-null format, which setFormat
 * checks first.
 */
private boolean isColorFormat(String format)
	{
		if(!format.equals("argb")&&!format.equals("rgba"))
		{
			return false;
		}
		return true;
	}
	/**
	 * There are three cases: no format or a color format returns to plain text; a new format with
	 * an existing FormattedDocument reformats it in place; otherwise a FormattedDocument replaces
	 * the plain document.
	 */
	public void setFormat(String format, String value) {
		
		//no format or a color format: plain text with the byte length filter
		if(format == null || format.equals("")|| isColorFormat(format))
		{
			if(doc!=null)
			{
				// When leaving a formatted document, the current text is carried over into a fresh
				// PlainDocument.
				String text = textField.getText();
				textField.setDocument(new PlainDocument());
				textField.setText(text);
			}
			// The filter goes onto whatever document is current, either the fresh PlainDocument or
			// the existing plain one.
			this.turnOnDocFilter();
			doc = null;
		}
		else if(doc!=null)
		{
			doc.setFormat(format, value);
		}
		else
		{
			doc = new FormattedDocument(format,textField, value);
			textField.setDocument(doc);
			// This runs after setDocument, so it clears the filter on the new FormattedDocument.
			this.turnOffDocFilter();
		}
	}
}
