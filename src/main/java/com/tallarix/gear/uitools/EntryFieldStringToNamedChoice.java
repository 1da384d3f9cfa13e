/*
 * Keeps a string value on the outside and a NamedChoice inside a wrapped entry field. A change in
 * the inner field stores the choice's value string. updateControls rebuilds a NamedChoice from the
 * string when the two differ. Controls, settings and choice updates are delegated to the inner
 * field when it supports them.
 */
package com.tallarix.gear.uitools;

import com.tallarix.common.oglml.utils.NamedChoice;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An entry field returning a NamedChoice in a string wrapper
 *
 */
public class EntryFieldStringToNamedChoice extends EntryField<String> implements ICanUpdateChoices, IControlArrayEntryField {

	/**
	 * setEditable checks this for null before forwarding to it.
	 */
	private EntryField<NamedChoice> internal = null;
	
	public EntryFieldStringToNamedChoice(String theValue, EntryField<NamedChoice> entryField) {
		internal = entryField;
		setEditable(true);
		setValue(theValue, false);
		
		internal.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				// A null choice is ignored, so clearing the inner field leaves the stored string
				// unchanged.
				NamedChoice nc = internal.getValue();
				if(nc!=null)
				{
					String value = getValue();
					// The string is set only when it differs, which keeps change events from going
					// back and forth.
					if(!nc.getValueString().equals(value))
					{
						//bubble up value change (as a string)
						setValue(nc.getValueString(), true);
					}
					
				}
			}
		});
		
	}
	
	public void setEditable(boolean editable)
	{
		super.setEditable(editable);
		if(internal!=null)
		{
			internal.setEditable(editable);
		}
	}
	
	public JComponent getEditingControl() {
		return internal.getEditingControl();
	}
	
	public JComponent getControl() {
		return internal.getControl();
	}

	public void updateControls() {
		NamedChoice nc = internal.getValue();
		//bubble the value down
		if(nc==null || !nc.getValueString().equals(getValue()))
		{
			// The stored string is used as both arguments of the new NamedChoice.
			internal.setValue(new NamedChoice(getValue(),getValue().toString()));
		}
	}

	@Override
	public String getSetting() {
		return internal.getSetting();
	}

	@Override
	public JComponent[] getControls() {
		// Returns the inner field's control array if it has one, and otherwise a one-element array
		// with its single control.
		if(internal instanceof IControlArrayEntryField)
		{
			return ((IControlArrayEntryField) internal).getControls();
		}
		return new JComponent[] {internal.getControl()};
	}

	@Override
	public boolean updateChoices(NamedChoice[] newChoices, int indexHint) {
		//bubble down the new choices
		if(internal instanceof ICanUpdateChoices)
		{
			// Returns false when the inner field cannot take new choices.
			return ((ICanUpdateChoices)internal).updateChoices(newChoices,indexHint);
		}
		return false;
	}
}
