// Plain stand-in for the layout editor's script area: written from this project's callers.
package com.tallarix.common.graphnav.ui;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.scripts.ScriptType;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text area for an ogscript. Typed edits call markDirty; setScript does not.
 */
public class OGScriptTextAreaContainer extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final transient IStyledElementContext context;
	private final JTextArea textArea = new JTextArea(8, 40);
	private ScriptType scriptType = ScriptType.TASK;
	private transient Object childWindowParent;
	private boolean settingScript = false;

	public OGScriptTextAreaContainer(IStyledElementContext context)
	{
		super(new BorderLayout());
		this.context = context;
		textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, textArea.getFont().getSize()));
		textArea.setTabSize(4);
		add(new JScrollPane(textArea), BorderLayout.CENTER);
		textArea.getDocument().addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e)
			{
				changed();
			}

			public void removeUpdate(DocumentEvent e)
			{
				changed();
			}

			public void changedUpdate(DocumentEvent e)
			{
				changed();
			}
		});
	}

	private void changed()
	{
		if (!settingScript)
		{
			markDirty();
		}
	}

	public IStyledElementContext getContext()
	{
		return context;
	}

	/** Called on every typed edit. */
	public void markDirty()
	{
	}

	/**
	 * Shows a script.
	 *
	 * @param childWindowParent the owner for dialogs opened from the area; may be null
	 */
	public void setScript(ScriptType type, String script, Object childWindowParent)
	{
		this.scriptType = type != null ? type : ScriptType.TASK;
		if (childWindowParent != null)
		{
			this.childWindowParent = childWindowParent;
		}
		settingScript = true;
		try
		{
			textArea.setText(script != null ? script : "");
			textArea.setCaretPosition(0);
		}
		finally
		{
			settingScript = false;
		}
	}

	public String getScript()
	{
		return textArea.getText();
	}

	public ScriptType getScriptType()
	{
		return scriptType;
	}

	/** The owner for dialogs: the one given to setScript, else this panel. */
	public Object getChildWindowParent()
	{
		return childWindowParent != null ? childWindowParent : this;
	}

	public void setEditable(boolean editable)
	{
		textArea.setEditable(editable);
	}
}
