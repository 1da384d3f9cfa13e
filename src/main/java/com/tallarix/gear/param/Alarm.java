package com.tallarix.gear.param;

/**
 * Class representing one of the values in an <tt>AlarmTable</tt> constraint.
 * An Alarm has an "enum" value, an associated string, and a "severity"
 * value - though the latter is not generally available as a Java
 * enum - the <tt>getSeverityChar()</tt> method is useful for getting 
 * printable representations of this value.
 */
public class Alarm {
	/**
	 * Severity codes. GREEN to ORANGE reuse the same numbers 0 to 4 as colour names for the same
	 * levels.
	 */
	public static final int INFO = 0;
	public static final int WARNING = 1;
	public static final int SEVERE = 2;
	public static final int UNKNOWN = 3;
	public static final int REFUSED = 4;
	public static final int GREEN = 0;
	public static final int YELLOW = 1;
	public static final int RED = 2;
	public static final int GRAY = 3;
	public static final int ORANGE = 4;
	
	int bitno;
	int severity;
	String message;
	
	public Alarm(int bitno, int severity, String message) {
		this.bitno = bitno;
		this.severity = severity;
		this.message = message;
	}
	/**
	 * The default alarm is bit 0, INFO, "OK". AlarmTable uses it when built with no entries.
	 */
	public Alarm() {
		bitno = 0;
		severity = INFO;
		message = "OK";
	}
	public int getBitno() { return bitno; }
	/**
	 * For bitno 3 the value is 8. Java masks the shift count to five bits, so bitno 32 gives 1
	 * again.
	 */
	public int getValue() { return 1 << bitno; }
	
	/**
	 * Compares the bit position, not the bit value returned by getValue().
	 */
	public boolean equals(int val){
		if(val == bitno)
			return true;
		else
			return false;
	}
	
	/**
	 * The test is "!= 0", so bitno 31 matches even though the masked result is negative.
	 */
	public boolean matches(int alarmBits) {
		if((alarmBits & 1<<bitno) != 0)
			return true;
		else
			return false;
	}
	public boolean equals(String txt){
		return message.equals(txt);
	}
	public int getSeverity() { return severity; }
	public char getSeverityChar() {
		switch(severity) {
		case(INFO):
			return 'I';
		case(WARNING):
			return 'W';
		case(SEVERE):
			return 'E';
		case(UNKNOWN):
			return 'U';
		case(REFUSED):
			return 'R';
		default:
		return '?';
		}
	}
	public String getMessage() { 
		return message;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(bitno);
		sb.append("("+getSeverityChar()+")");
		sb.append(" "+message);
		return sb.toString();
	}
	/**
	 * A higher number is worse, following INFO < WARNING < SEVERE.
	 */
	public static boolean worseThan (int value1, int value2) {
		if (value1 > value2) 	return true;
		return false;
	}
	@Override
	public int hashCode() {
		int result = 17;
		result = 31 * result + bitno;
		result = 31 * result + severity;
		result = 31 * result + (message != null ? message.hashCode() : 0);
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		
		if (obj instanceof Alarm) {
			Alarm alarmObj = (Alarm) obj;
			if ((alarmObj.bitno == bitno) &&
			 alarmObj.message.equals(message) && (alarmObj.severity == severity))
			    {return true;}
			else
				return false;
		}
		return false;
	
	}
}
