/*
 * Adapts a date picker entry field to a string value. Picker changes are formatted with the
 * picker's current format and stored as strings. updateControls parses the string back with
 * stringToDate and hands the date down with the flag false.
 */
package com.tallarix.gear.uitools;

import java.util.Date;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class EntryFieldStringToDate extends EntryField<String> {
	/**
	 * setEditable checks this for null before forwarding to it.
	 */
	private EntryFieldOtherDatePicker internal=null;
	
	public EntryFieldStringToDate(String theValue, EntryFieldOtherDatePicker entryField) {
		internal = entryField;
		setEditable(true);
		setValue(theValue, false);
		
		internal.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				// The string is stored only when it differs from the current value, which stops
				// repeated change events from re-setting the same date.
				String date = internal.getCurrentFormat().format(internal.getValue());
				if(date!=null)
				{
					String value = getValue();
					if(!date.equals(value))
					{
						//bubble up value change (as a string)
						setValue(date, true);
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

	/**
	 * Passes false, as the constructor's own setValue does, when sending the value down.
	 */
	public void updateControls() {
		//bubble info down to the control
		internal.setValue(internal.stringToDate(getValue()), false);
	}

	@Override
	public String getSetting() {
		return null;
	}
}
