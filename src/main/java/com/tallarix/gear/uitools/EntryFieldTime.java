package com.tallarix.gear.uitools;

import com.tallarix.common.oglml.widgets.ComboTimePicker;
import com.tallarix.swingbean.RossTextField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * String time field shown through a ComboTimePicker; getSetting is always null.
 */
public class EntryFieldTime extends EntryField<String> {

	private ComboTimePicker tp;
	
	public EntryFieldTime() {
		// Empty time, no format, no frame rate.
		this("", null);
	}
	public EntryFieldTime(String s, String format) {
		this(s,format,null);
	}
	
	public EntryFieldTime(String s, String format, String frameRate) {
		this(s, format, frameRate, false);
	}
	
	/**
	 * Create a time field
	 * 
	 * @param s the initial time
	 * @param format the time format
	 * @param frameRate the frame rate, "0" if null or empty
	 * @param restricted whether the picker is restricted
	 */
	public EntryFieldTime(String s, String format, String frameRate, boolean restricted) {
		JTextField popup = new RossTextField();
		// A null or empty frame rate becomes "0" before it reaches the picker.
		if ((frameRate == null) || frameRate.equals("")) frameRate = "0";
		tp = new ComboTimePicker(popup, s, format, frameRate);
		tp.setIsRestricted(restricted);
		setEditable(true);
		setValue(s);
		tp.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Each picker action pushes the picker's value up as a change.
				setValue(tp.getValue(),true);
			}
		});
	}
	
	public JComponent getEditingControl() {
		return tp.getLabelComponent();
	}

	public JComponent getControl() {
		return tp.getComboControl();
	}

	public void updateControls() {
		tp.setValue(getValue());
	}

	@Override
	public String getSetting() {
		return null;
	}
}
