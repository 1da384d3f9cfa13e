// Plain stand-in for the layout editor's number attribute editor: written from this project's callers.
package com.tallarix.common.graphnav.ui.editor.attributes;

import java.awt.BorderLayout;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Edits one whole-number attribute with a spinner, optionally switched on and off by a check box.
 * The value is written into the given attribute map (removed while switched off), and a property
 * change named after the attribute is fired on every change.
 */
public class SimpleSpinnerEditor extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final String attribute;
	private final String label;
	private final Map<String, String> attributes;
	private final JCheckBox enable;
	private final JSpinner spinner;
	private boolean updating = false;

	/**
	 * @param attribute the attribute name (map key and property name)
	 * @param label the row label
	 * @param description tool tip
	 * @param checkText text of the on/off check box
	 * @param hasCheck whether the check box is shown
	 * @param min smallest value
	 * @param max largest value
	 * @param allowEmpty whether an empty value may be kept while switched on (not used by this stand-in)
	 * @param attributes the map that receives the value
	 */
	public SimpleSpinnerEditor(String attribute, String label, String description, String checkText, boolean hasCheck, int min, int max, boolean allowEmpty, Map<String, String> attributes)
	{
		super(new BorderLayout(5, 0));
		this.attribute = attribute;
		this.label = label;
		this.attributes = attributes;
		setToolTipText(description);
		setOpaque(false);
		spinner = new JSpinner(new SpinnerNumberModel(min, min, Math.max(min, max), 1));
		enable = new JCheckBox(checkText != null ? checkText : "");
		enable.setOpaque(false);
		String current = attributes != null ? attributes.get(attribute) : null;
		Integer value = parse(current);
		if (value != null && value.intValue() >= min && value.intValue() <= max)
		{
			spinner.setValue(value);
		}
		enable.setSelected(!hasCheck || current != null);
		spinner.setEnabled(enable.isSelected());
		if (hasCheck)
		{
			add(enable, BorderLayout.WEST);
		}
		add(spinner, BorderLayout.CENTER);
		enable.addActionListener(e -> {
			spinner.setEnabled(enable.isSelected());
			store();
		});
		spinner.addChangeListener(e -> store());
	}

	private static Integer parse(String s)
	{
		if (s == null)
		{
			return null;
		}
		try
		{
			return Integer.valueOf(s.trim());
		}
		catch (NumberFormatException ex)
		{
			return null;
		}
	}

	private void store()
	{
		if (updating)
		{
			return;
		}
		String old = attributes != null ? attributes.get(attribute) : null;
		String value = getValue();
		if (attributes != null)
		{
			if (value == null)
			{
				attributes.remove(attribute);
			}
			else
			{
				attributes.put(attribute, value);
			}
		}
		firePropertyChange(attribute, old, value);
	}

	public String getLabel()
	{
		return label;
	}

	public String getAttribute()
	{
		return attribute;
	}

	/** The value, or null while switched off. */
	public String getValue()
	{
		return enable.isSelected() ? String.valueOf(spinner.getValue()) : null;
	}

	/** Switches on and shows the value (ignored unless it is a whole number). */
	public void setValue(String value)
	{
		Integer v = parse(value);
		updating = true;
		try
		{
			if (v != null)
			{
				spinner.setValue(v);
			}
			enable.setSelected(true);
			spinner.setEnabled(true);
		}
		catch (IllegalArgumentException ex)
		{
			// out of range: keep the old value
		}
		finally
		{
			updating = false;
		}
		store();
	}

	/** Switches off; the spinner keeps its value as a suggestion. */
	public void clear()
	{
		updating = true;
		enable.setSelected(false);
		spinner.setEnabled(false);
		updating = false;
		store();
	}
}
