package com.tallarix.gear.uitools;

import com.tallarix.common.oglml.format.IControlFormatter;
import com.tallarix.gear.param.Alarm;
import com.tallarix.gear.param.AlarmTable;

import javax.swing.JComponent;

public class EntryFieldAlarm extends EntryField<Integer> implements IUpdatableAlarmUI {

	private AlarmTable alarms;
	
	private EntryFieldIconDisplay internal = null; 
	
	
	public EntryFieldAlarm(IControlFormatter format, int length, AlarmTable constraint, boolean useLabel) {
		//we need an internal field so we can ad the color tags
		// the alarm table is taken from the constructor and may be replaced through updateAlarmData
		alarms = constraint;
		internal = new EntryFieldIconDisplay(format, length, "", useLabel);
	}
	

	@Override
	public JComponent getEditingControl() {
		return internal.getEditingControl();
	}

	@Override
	public JComponent getControl() {
		return internal.getControl();
	}

	@Override
	public void updateControls() {

		int value = getValue();
		
		// alarms is set by the constructor and by updateAlarmData.
		String str = alarms.getStringOf(value); 
		
		int severity = alarms.getSeverityOf(value);
		String color = null;
		
		// Maps severity to a colour tag appended to the text. For example, severity 2 with text
		// "Fault" gives "Fault<#FF0000>". Severity 3 and unknown values get grey.
		switch(severity) {
		case Alarm.GREEN:
			color = "00FF00";
			break;
		case Alarm.YELLOW:
			color = "FFFF00";
			break;
		case Alarm.RED:
			color = "FF0000";
			break;
		case Alarm.ORANGE:
			color = "FFA500";
			break;
		default:
			color = "888888";
		}

		//force the update of the internal field
		internal.setValue(str+"<#"+color+">", true, false);
		
	}

	@Override
	public String getSetting() {
		return internal.getSetting();
	}


	@Override
	public boolean updateAlarmData(AlarmTable constraint, Number value) {
		alarms = constraint;
		// The table is stored before setValue so that the redraw it triggers uses the new table.
		setValue(value.intValue(), true, false);
		return true;
	}


	
}
