// Plain stand-in for the layout editor's style field: written from this project's callers.
package com.tallarix.common.graphnav.ui.editor.tags;

import com.tallarix.common.oglml.context.IStyledElementContext;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text field for a style string. Each edit tells the change listeners, with this panel as the
 * event source.
 */
public class StyleDialogPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final transient IStyledElementContext context;
	private final String prefix;
	private final JTextField textField = new JTextField();
	private final List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();

	/**
	 * @param context the context the style is used in
	 * @param value the style to show
	 * @param compact not used by this stand-in
	 * @param prefix text kept for the caller (e.g. a style prefix); may be null
	 * @param listener told of every edit; may be null
	 */
	public StyleDialogPanel(IStyledElementContext context, String value, boolean compact, Object prefix, ChangeListener listener)
	{
		super(new BorderLayout());
		this.context = context;
		this.prefix = prefix != null ? prefix.toString() : null;
		textField.setText(value != null ? value : "");
		add(textField, BorderLayout.CENTER);
		if (listener != null)
		{
			changeListeners.add(listener);
		}
		textField.getDocument().addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e)
			{
				fireChange();
			}

			public void removeUpdate(DocumentEvent e)
			{
				fireChange();
			}

			public void changedUpdate(DocumentEvent e)
			{
				fireChange();
			}
		});
	}

	public IStyledElementContext getContext()
	{
		return context;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public void addChangeListener(ChangeListener l)
	{
		if (l != null)
		{
			changeListeners.add(l);
		}
	}

	public void removeChangeListener(ChangeListener l)
	{
		changeListeners.remove(l);
	}

	private void fireChange()
	{
		ChangeEvent evt = new ChangeEvent(this);
		for (ChangeListener l : new ArrayList<ChangeListener>(changeListeners))
		{
			l.stateChanged(evt);
		}
	}

	public JComponent getTextField()
	{
		return textField;
	}

	public String getTextValue()
	{
		return textField.getText();
	}

	public void setTextValue(String value)
	{
		textField.setText(value != null ? value : "");
	}

	public void setEditable(boolean editable)
	{
		textField.setEditable(editable);
	}
}
