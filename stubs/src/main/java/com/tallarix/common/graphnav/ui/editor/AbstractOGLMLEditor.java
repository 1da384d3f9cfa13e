// Plain stand-in for the layout editor's element editor base: written from this project's callers.
package com.tallarix.common.graphnav.ui.editor;

import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.attributes.SimpleSpinnerEditor;
import com.tallarix.common.oglml.OGLMLException;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

/**
 * Element editor base: section panels per category, the registered fixers and sub editors, and a
 * clean-up list. The static helpers lay out fields in a section panel, one row each.
 */
public abstract class AbstractOGLMLEditor implements IOGLMLEditor
{
	private static final String ROW_PROPERTY = "com.tallarix.common.graphnav.ui.editor.row";

	private final ISelectionAcceptor acceptor;
	private final Map<String, Map<String, JPanel>> categories = new LinkedHashMap<String, Map<String, JPanel>>();
	private final List<IReplacementFixer> fixers = new ArrayList<IReplacementFixer>();
	private final List<ISubOGLMLEditor> subEditors = new ArrayList<ISubOGLMLEditor>();
	private final List<Object> cleanUp = new ArrayList<Object>();

	protected AbstractOGLMLEditor(ISelectionAcceptor acceptor)
	{
		this.acceptor = acceptor;
	}

	public ISelectionAcceptor getAcceptor()
	{
		return acceptor;
	}

	public synchronized JPanel getComponentForCategory(String category, String section)
	{
		Map<String, JPanel> sections = categories.get(category);
		if (sections == null)
		{
			sections = new LinkedHashMap<String, JPanel>();
			categories.put(category, sections);
		}
		JPanel panel = sections.get(section);
		if (panel == null)
		{
			panel = new JPanel(new GridBagLayout());
			if (section != null)
			{
				panel.setBorder(BorderFactory.createTitledBorder(section));
			}
			sections.put(section, panel);
		}
		return panel;
	}

	/** The category names, in the order they were first asked for. */
	public synchronized String[] getCategories()
	{
		return categories.keySet().toArray(new String[0]);
	}

	/** The section panels of a category, in order. */
	public synchronized JPanel[] getSections(String category)
	{
		Map<String, JPanel> sections = categories.get(category);
		return sections == null ? new JPanel[0] : sections.values().toArray(new JPanel[0]);
	}

	public synchronized void addReplacementFixer(IReplacementFixer fixer)
	{
		if (fixer != null && !fixers.contains(fixer))
		{
			fixers.add(fixer);
		}
	}

	public synchronized boolean isFixerRegistered(String fixerID)
	{
		if (fixerID == null)
		{
			return false;
		}
		for (IReplacementFixer f : fixers)
		{
			if (fixerID.equals(f.getFixerID()))
			{
				return true;
			}
		}
		return false;
	}

	/** The sub editor is also registered as a fixer. */
	public synchronized void addSubEditor(ISubOGLMLEditor subEditor)
	{
		if (subEditor != null && !subEditors.contains(subEditor))
		{
			subEditors.add(subEditor);
			addReplacementFixer(subEditor);
		}
	}

	public synchronized ISubOGLMLEditor[] getSubEditors()
	{
		return subEditors.toArray(new ISubOGLMLEditor[0]);
	}

	public synchronized void addElementToCleanUp(Object obj)
	{
		if (obj != null)
		{
			cleanUp.add(obj);
		}
	}

	/** The first message of a validating fixer whose input is incomplete, or null. */
	public String getStateMessage()
	{
		for (IReplacementFixer f : getFixers())
		{
			if (f instanceof IValidatingReplacementFixer)
			{
				String msg = ((IValidatingReplacementFixer) f).getStateMessage();
				if (msg != null)
				{
					return msg;
				}
			}
		}
		return null;
	}

	private synchronized IReplacementFixer[] getFixers()
	{
		return fixers.toArray(new IReplacementFixer[0]);
	}

	/** Runs the fixers in order on the replacement; null as soon as one cancels. */
	public Element applyFixers(Element replacement) throws OGLMLException
	{
		Element result = replacement;
		for (IReplacementFixer f : getFixers())
		{
			result = f.fixReplacement(this, result);
			if (result == null)
			{
				return null;
			}
		}
		return result;
	}

	/** Closes the clean-up list (either kind of IMustBeClosed, or AutoCloseable). */
	public void close()
	{
		Object[] toClose;
		synchronized (this)
		{
			toClose = cleanUp.toArray();
			cleanUp.clear();
		}
		for (Object obj : toClose)
		{
			try
			{
				if (obj instanceof com.tallarix.common.util.IMustBeClosed)
				{
					((com.tallarix.common.util.IMustBeClosed) obj).close();
				}
				else if (obj instanceof com.tallarix.common.oglml.context.IStyledElementContext)
				{
					((com.tallarix.common.oglml.context.IStyledElementContext) obj).close();
				}
				else if (obj instanceof AutoCloseable)
				{
					((AutoCloseable) obj).close();
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	// ------------------------------------------------------------------ layout helpers

	private static int nextRow(JPanel panel)
	{
		if (!(panel.getLayout() instanceof GridBagLayout))
		{
			panel.setLayout(new GridBagLayout());
		}
		Object row = panel.getClientProperty(ROW_PROPERTY);
		int r = row instanceof Integer ? ((Integer) row).intValue() : 0;
		panel.putClientProperty(ROW_PROPERTY, Integer.valueOf(r + 1));
		return r;
	}

	/**
	 * Adds a row: the label (if not null) on the left and the component on the right; with no label
	 * the component takes the whole row.
	 *
	 * @param fillHorizontal whether the component is stretched to the width of the panel
	 * @param fillVertical whether the component takes extra height
	 */
	public static void addParameter(JPanel panel, String label, Component comp, boolean fillHorizontal, boolean fillVertical)
	{
		if (panel == null || comp == null)
		{
			return;
		}
		int row = nextRow(panel);
		int fill = fillHorizontal ? (fillVertical ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL)
				: (fillVertical ? GridBagConstraints.VERTICAL : GridBagConstraints.NONE);
		double weighty = fillVertical ? 1.0 : 0.0;
		if (label != null)
		{
			JLabel l = new JLabel(label);
			if (comp instanceof JComponent && ((JComponent) comp).getToolTipText() != null)
			{
				l.setToolTipText(((JComponent) comp).getToolTipText());
			}
			panel.add(l, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 5), 0, 0));
			panel.add(comp, new GridBagConstraints(1, row, 1, 1, 1.0, weighty, GridBagConstraints.WEST, fill, new Insets(2, 2, 2, 2), 0, 0));
		}
		else
		{
			panel.add(comp, new GridBagConstraints(0, row, 2, 1, 1.0, weighty, GridBagConstraints.WEST, fill, new Insets(2, 2, 2, 2), 0, 0));
		}
		panel.revalidate();
	}

	/** Adds a spinner editor row with its own label. */
	public static void addParameter(JPanel panel, SimpleSpinnerEditor editor)
	{
		if (editor != null)
		{
			addParameter(panel, editor.getLabel(), editor, true, false);
		}
	}

	/** Adds a line of text; a header is shown bold. */
	public static void addText(JPanel panel, String text, boolean header)
	{
		if (panel == null)
		{
			return;
		}
		JLabel l = new JLabel(text);
		if (header)
		{
			l.setFont(l.getFont().deriveFont(Font.BOLD));
		}
		int row = nextRow(panel);
		panel.add(l, new GridBagConstraints(0, row, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(header ? 6 : 2, 2, 2, 2), 0, 0));
		panel.revalidate();
	}
}
