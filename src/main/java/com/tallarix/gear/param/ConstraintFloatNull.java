/*
 * A float constraint with no limits: text that fails to parse gives 0.0, and any value is its own
 * closest value.
 */
package com.tallarix.gear.param;

public class ConstraintFloatNull extends ConstraintNumberNull {

	public @Override Number numberValue(String text) {
		try{return Float.valueOf(text);}
		catch(Exception e) {return Float.valueOf(0.0f);}
	}
	public @Override Number getClosestValue(Number value) {
		return value;
	}
}
