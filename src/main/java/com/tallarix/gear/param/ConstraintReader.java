/*
 * Declares one read method per constraint kind, each building that constraint from an input and
 * able to throw IOException. Flag and count arguments select variant formats.
 */
package com.tallarix.gear.param;

import java.io.IOException;

public interface ConstraintReader {

	public ConstraintFloatNull readFloatNull() 
	throws IOException;
        
        public ConstraintFloatRange readFloatRange(int maxCount) 
        throws IOException; 

	public ConstraintIntChoice readIntChoice(final boolean longFormat) 
	throws IOException; 
	
	public ConstraintIntChoice readIntLongChoice( boolean expanded) 
	throws IOException;
        
	public ConstraintIntNull readIntNull(boolean extended) 
	throws IOException; 
	
	public ConstraintIntRange readIntRange(boolean extended) 
	throws IOException; 
	
	public AlarmTable     readAlarmTable () 
       	throws IOException; 
	
	public ConstraintStringChoice readStringChoice()
	throws IOException;
	
	public ConstraintStringStringChoice readStringStringChoice()
	throws IOException;
	
}
