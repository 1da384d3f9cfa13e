package com.tallarix.gear.param;

import com.tallarix.gear.device.ExternalObject;

/**
 * Root interface for all other Constraint types. A Constraint is a 
 * description of any limits, sets of possible values etc. that apply to a value parameter. 
 */
public interface Constraint {
	/**
	 * Type codes returned by getType(). Values 7 to 9 are unused, so the codes are not contiguous,
	 * and code 10 is the alarm table.
	 */
	public static final int UNCONSTRAINED = 0;
	public static final int RANGE_CONSTRAINT = 1;
	public static final int CHOICE_CONSTRAINT = 2;
	public static final int CHOICE_LONG_CONSTRAINT = 3;
	public static final int STRING_CHOICE = 4;
	public static final int RANGE_STEP_SIZE_CONSTRAINT = 5;
	public static final int STRING_STRING_CHOICE = 6;
	public static final int ALARM_TABLE = 10;
	public static final int CONSTRAINT_EXTERNAL = 11;
	public static final int CONSTRAINT_UNKNOWN = 12;
	public static final int CONSTRAINT_PARAM_OPTIONS = 13;
	public static final int CONSTRAINT_ID_REFERENCE = 14;
	public static final int CONSTRAINT_STRUCT = 15;
	public static final int CONSTRAINT_PARAM_MAP= 16;
	
	public int getType();
	public ExternalObject getExternalObject();
	public String getDescription();
}
