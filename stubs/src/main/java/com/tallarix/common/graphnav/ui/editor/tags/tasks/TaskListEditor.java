// Plain stand-in for the layout editor's task list editor: written from this project's callers.
package com.tallarix.common.graphnav.ui.editor.tags.tasks;

import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IReplacementFixer;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Edits the task children (e.g. "task" elements with a "tasktype" and a script) of an element:
 * a list of tasks, the script of the selected one, and buttons to add (as plain ogscript or
 * through a registered task editor) and remove tasks. As a fixer it writes the list back.
 */
public class TaskListEditor implements IReplacementFixer
{
	private static final String OGSCRIPT_TYPE = "ogscript";

	private static class Task
	{
		String type;
		String script;
		String description;

		Task(String type, String script, String description)
		{
			this.type = type;
			this.script = script;
			this.description = description;
		}

		@Override
		public String toString()
		{
			if (description != null && !description.isEmpty())
			{
				return description;
			}
			String s = script != null ? script.trim() : "";
			int nl = s.indexOf('\n');
			return nl >= 0 ? s.substring(0, nl) + " ..." : (s.isEmpty() ? "(empty task)" : s);
		}
	}

	private final String tagName;
	private final CommandComboOption[] options;
	private final boolean showOptions;
	private final DefaultListModel<Task> model = new DefaultListModel<Task>();
	private final List<IReplacementFixer> additionalFixers = new ArrayList<IReplacementFixer>();
	private IStyledElementContext context;
	private JPanel panel;
	private JList<Task> list;
	private JTextArea scriptArea;
	private boolean updating = false;

	/**
	 * @param tagName the tag of the task elements
	 * @param options values the tasks can use
	 * @param showOptions whether the values are offered for insertion into the script
	 */
	public TaskListEditor(String tagName, CommandComboOption[] options, boolean showOptions) throws OGLMLException
	{
		if (tagName == null || tagName.isEmpty())
		{
			throw new OGLMLException("No task tag name");
		}
		this.tagName = tagName;
		this.options = options != null ? options : new CommandComboOption[0];
		this.showOptions = showOptions;
	}

	public String getFixerID()
	{
		return TaskListEditor.class.getName() + ":" + tagName;
	}

	/** Loads the task children of the element. */
	public void init(IStyledElementContext context, Element element) throws OGLMLException
	{
		this.context = context;
		model.clear();
		if (element == null)
		{
			return;
		}
		NodeList nl = element.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			if (n instanceof Element && tagName.equals(((Element) n).getTagName()))
			{
				Element e = (Element) n;
				String type = e.hasAttribute("tasktype") ? e.getAttribute("tasktype") : OGSCRIPT_TYPE;
				String script = e.getTextContent();
				model.addElement(new Task(type, script, describe(type, script)));
			}
		}
	}

	private String describe(String type, String script)
	{
		ITaskEditorProvider p = TaskEditorRegistry.getDefault().getTaskEditor(type);
		if (p != null)
		{
			try
			{
				return p.getDescription(context, script, options);
			}
			catch (RuntimeException ex)
			{
				return null;
			}
		}
		return null;
	}

	public Component getComponent() throws OGLMLException
	{
		if (panel != null)
		{
			return panel;
		}
		panel = new JPanel(new BorderLayout(2, 2));
		list = new JList<Task>(model);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		scriptArea = new JTextArea(6, 40);
		scriptArea.setEnabled(false);
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(list), new JScrollPane(scriptArea));
		split.setResizeWeight(0.4);
		panel.add(split, BorderLayout.CENTER);
		list.addListSelectionListener(e -> showSelected());
		scriptArea.getDocument().addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e)
			{
				storeScript();
			}

			public void removeUpdate(DocumentEvent e)
			{
				storeScript();
			}

			public void changedUpdate(DocumentEvent e)
			{
				storeScript();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton add = new JButton("Add Task");
		add.addActionListener(e -> addTask(new Task(OGSCRIPT_TYPE, "", null)));
		buttons.add(add);
		final List<ITaskEditorProvider> providers = new ArrayList<ITaskEditorProvider>();
		for (ITaskEditorProvider p : TaskEditorRegistry.getDefault().getTaskEditors())
		{
			if (p.isAvailable(context))
			{
				providers.add(p);
			}
		}
		for (ITaskEditorProvider p : providers)
		{
			JButton b = new JButton("Add " + p.getTypeName());
			b.addActionListener(e -> addWithProvider(p));
			buttons.add(b);
		}
		JButton remove = new JButton("Remove");
		remove.addActionListener(e -> {
			int idx = list.getSelectedIndex();
			if (idx >= 0)
			{
				model.remove(idx);
			}
		});
		buttons.add(remove);
		if (showOptions && options.length > 0)
		{
			final JComboBox<CommandComboOption> combo = new JComboBox<CommandComboOption>(options);
			JButton insert = new JButton("Insert");
			insert.addActionListener(e -> {
				Object sel = combo.getSelectedItem();
				if (sel instanceof CommandComboOption && scriptArea.isEnabled())
				{
					scriptArea.insert(((CommandComboOption) sel).getRealCmd(), scriptArea.getCaretPosition());
				}
			});
			buttons.add(combo);
			buttons.add(insert);
		}
		panel.add(buttons, BorderLayout.SOUTH);
		return panel;
	}

	private void addTask(Task t)
	{
		model.addElement(t);
		if (list != null)
		{
			list.setSelectedIndex(model.size() - 1);
		}
	}

	private void addWithProvider(ITaskEditorProvider p)
	{
		ITaskEditor ed = p.getTaskEditor(context, null, options);
		if (ed == null)
		{
			return;
		}
		int answer = JOptionPane.showConfirmDialog(panel, ed.getComponent(), p.getTypeName(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (answer != JOptionPane.OK_OPTION)
		{
			return;
		}
		TaskResult result = ed.getScriptResult();
		if (result == null)
		{
			return;
		}
		additionalFixers.addAll(result.getAdditionalFixers());
		addTask(new Task(result.getTypeID() != null ? result.getTypeID() : p.getTypeID(), result.getScript(), result.getDescription()));
	}

	private void showSelected()
	{
		Task t = list.getSelectedValue();
		updating = true;
		try
		{
			scriptArea.setEnabled(t != null);
			scriptArea.setText(t != null && t.script != null ? t.script : "");
			scriptArea.setCaretPosition(0);
		}
		finally
		{
			updating = false;
		}
	}

	private void storeScript()
	{
		if (updating || list == null)
		{
			return;
		}
		Task t = list.getSelectedValue();
		if (t != null)
		{
			t.script = scriptArea.getText();
			t.description = null;
			list.repaint();
		}
	}

	/** Replaces the task children of the replacement with the edited list, then runs the fixers the task editors added. */
	public Element fixReplacement(IOGLMLEditor editor, Element replacement) throws OGLMLException
	{
		if (replacement == null)
		{
			return null;
		}
		Collection<Node> old = new ArrayList<Node>();
		NodeList nl = replacement.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			if (n instanceof Element && tagName.equals(((Element) n).getTagName()))
			{
				old.add(n);
			}
		}
		for (Node n : old)
		{
			replacement.removeChild(n);
		}
		for (int i = 0; i < model.size(); i++)
		{
			Task t = model.get(i);
			Element e = replacement.getOwnerDocument().createElement(tagName);
			e.setAttribute("tasktype", t.type != null ? t.type : OGSCRIPT_TYPE);
			e.setTextContent(t.script != null ? t.script : "");
			replacement.appendChild(e);
		}
		Element result = replacement;
		for (IReplacementFixer f : additionalFixers)
		{
			result = f.fixReplacement(editor, result);
			if (result == null)
			{
				return null;
			}
		}
		return result;
	}
}
