/*
 * Holds a list of alarms and reads an int bitfield against it, where each alarm owns the bit 1 <<
 * bitno. Lookups report the worst matching alarm's message or severity, or every matching message.
 * Text and bit numbers convert to that alarm's bit value, and every value counts as valid.
 */
package com.tallarix.gear.param;

import java.util.Arrays;

/**
 * Class representing a list of named alarms.
 * This class specifies methods for retrieving the <tt>Alarm</tt>s contained
 * in the constraint.
 */
public class AlarmTable extends AbstractConstraint implements ConstraintNumber {
	public static final String PROP_STATUS = "p.status";
	
	public @Override int getType() { return Constraint.ALARM_TABLE; }
	private Alarm [] alarms;
	
	/**
	 * The array is copied, so later writes to the caller's array leave the table unchanged. A null
	 * array gives one default alarm: bit 0, INFO, "OK".
	 */
	public AlarmTable(Alarm [] entries) {
		if (entries != null) {
			int len = entries.length;
			alarms = new Alarm[len];
			System.arraycopy(entries, 0, alarms, 0, len);
		} else {
			alarms = new Alarm [1];
			alarms[0] = new Alarm();
		}
    }
	/**
	 * Returns the internal array, not a copy, so writes through it change the table.
	 */
	public Alarm [] getEntries() {
		return alarms;
	}
	public int getAlarmCount() {
		return alarms.length;
	}
	public @Override String getDescription(){
		StringBuffer sb = new StringBuffer("alarm values: ");
		for (int ix = 0; ix < alarms.length; ix++){
			if(ix > 0)sb.append(", ");
			sb.append(alarms[ix]);
		}
		return sb.toString();
	}

	public @Override boolean isValid(Number valObj) {
		//return boolean indicating whether value is valid
		//Alarms do not  have the concept of valid/invalid
		return true;
		}
	/**
	 * Matches on the message text and returns the bit value, not the bit number. An alarm with
	 * bitno 3 and message "Low" maps "Low" to 8; unmatched text gives 0.
	 */
	public @Override Number numberValue(String choice) {
		int len = alarms.length;
		for(int ix = 0; ix < len; ix++) {
			if( alarms[ix].equals(choice)) {
				return Integer.valueOf(alarms[ix].getValue());
			}
		}
		return Integer.valueOf(0);
	
	}
	/**
	 * Returns the index of the first matching alarm with the highest severity, since a later alarm
	 * replaces it only on a strictly greater severity. Returns alarms.length when nothing matches.
	 * For bits 0b101, with bit 0 at INFO and bit 2 at SEVERE, the bit 2 alarm wins.
	 */
	private int getMostSevereMatch(int alarmBits) {
		int numAlarms = alarms.length;
		int severity = Alarm.INFO;
		boolean set = false;
		int worst = numAlarms;
		for(int ix = 0; ix < numAlarms; ix++){
			Alarm alarm = alarms[ix];
			if(alarm.matches(alarmBits)) {
				if(!set) {
					set = true;
					severity = alarm.getSeverity();
					worst = ix;
				} else {
					if(alarm.getSeverity() > severity){
						severity = alarm.getSeverity();
						worst = ix;
					}
				}
			}
		}
		return worst;
	}
	/**
	 * The length sentinel from getMostSevereMatch becomes "OK" when no bit matches.
	 */
	public @Override String getStringOf(Number alarmBitsObj) {
		//return string representation of bitfield of alarms
		int alarmBits = alarmBitsObj.intValue();
		int worst = getMostSevereMatch(alarmBits);
		if(worst < alarms.length) {
			return alarms[worst].getMessage();
		} else {
			return "OK";
		}
	}
	/**
	 * Messages of every matching alarm are joined in table order with ", ".
	 */
	public String getFullStringOf(int alarmBits) {
		StringBuffer sb = new StringBuffer("");
		int count = 0;
		for(int ix = 0; ix < alarms.length; ix++) {
			if(alarms[ix].matches(alarmBits)) {
				if(count > 0) {
					sb.append(", ");
				}
				sb.append(alarms[ix].getMessage());
				count++;
			}
		}
		if(count > 0) {
			return sb.toString();
		} else {
			return "OK";
		}
	}
	/**
	 * Returns INFO when no bit matches.
	 */
	public int getSeverityOf(int alarmBits) {
		//return worst severity in bitfield of alarms
		int worst =  getMostSevereMatch(alarmBits);
		if(worst < alarms.length) {
			return alarms[worst].severity;
		} else {
			return  Alarm.INFO;
		}
	}
	/**
	 * The input is compared with bitno, and that alarm's bit value is returned, so 2 gives 4. When
	 * nothing matches, the first alarm's value is used, or 0 for an empty table.
	 */
	public @Override Number getClosestValue(Number valObj) {
		int val = valObj.intValue();
		int len = alarms.length;
		for(int ix = 0; ix < len; ix++) {
			if( alarms[ix].equals(val)) {
				return Integer.valueOf(alarms[ix].getValue());
			}
		}
		if(alarms.length > 0) {
			return Integer.valueOf(alarms[0].getValue());
		} else {
			return Integer.valueOf(0);
		}
	}
	@Override
	public int hashCode() {
		int result = 1;
		result = 31 * result + Arrays.hashCode(getEntries());
		return result;
	}
	/**
	 * Also requires superclass equality and the same entries in the same order.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AlarmTable)) return false;
		if (!super.equals(obj)) return false;
		return Arrays.equals(((AlarmTable) obj).getEntries(), getEntries());
	}
}
