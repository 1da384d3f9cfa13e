/*
 * Presents a string value through an EditableStringComboBox shown inside a ComboTextPanel.
 * Selection changes in the combo become the stored value. updateControls pushes the stored value
 * into both the combo's selection and the panel's text. Both choice-list updates move themselves
 * onto the event dispatch thread, replace the combo's items and then reapply the current value.
 */
package com.tallarix.gear.uitools;

import com.tallarix.common.oglml.utils.NamedChoice;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class EntryFieldStringCombo extends EntryField<String> implements
		ICanUpdateChoices {
	
	private ComboTextPanel editingControl;
	
	private EditableStringComboBox comboBox;

	/**
	 * Create a string field that is a combo box 
	 * 
	 * @param choices the choices offered by the combo box
	 * @param desiredMax the desired length of the field
	 * @param intialValue the initial value
	 * @param strict whether the combo box is strict
	 */
	public EntryFieldStringCombo(Object choices, int desiredMax, String intialValue, boolean strict) {
		// desiredMax and strict are passed straight to the combo box.
		comboBox = new EditableStringComboBox(choices,desiredMax, strict);
		editingControl = new ComboTextPanel(comboBox);
		
		
		// editingControl must already exist here, because setEditable forwards to it.
		setEditable(true);
		setValue(intialValue);
		
		comboBox.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Reacts only to events from this field's own combo box.
				if(comboBox==e.getSource())
				{
					EntryFieldStringCombo.this.setValue(comboBox.getSelectedItem(), true);
				}
			}
		});
	}

	/**
	 * Records the flag in the base class first, then applies it to the panel.
	 */
	public void setEditable(boolean editable)
	{
		super.setEditable(editable);
		editingControl.setEditable(editable);
	}
	
	public JComponent getControl() {
		return editingControl;
	}
	
	public JComponent getEditingControl() {
		return editingControl;
	}
	
	public String getSetting()
	{
		return getValue();
	}

	public void updateControls() {
		comboBox.setSelectedItem(getValue());
		editingControl.setText(getValue());
	}
	
	public boolean updateChoices(final String[] newChoices)
	{
		// When called off the event thread this returns true at once and the update runs later, so
		// the result does not report the outcome.
		if(!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(new Runnable(){public void run(){updateChoices(newChoices);}});
			return true;
		}
		comboBox.updateChoices(newChoices);
		// Reapplies the stored value so that the selection and text match the new list.
		updateControls();
		return true;
	}
	
	public void commitEdit() {
		comboBox.commitEdit();
	}

	@Override
	public boolean updateChoices(final NamedChoice[] newChoices, final int indexHint) {
		if(!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(new Runnable(){public void run(){updateChoices(newChoices,indexHint);}});
			return true;
		}
		// indexHint is not passed to the combo box; only the choices are.
		comboBox.updateChoices(newChoices);
		updateControls();
		return true;
	}          
}
