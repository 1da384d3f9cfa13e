/*
 * Holds the raw bytes of an unrecognized constraint, returning the same array it was given, with a
 * fixed description and type code.
 */
package com.tallarix.gear.param;

/**
 * Captures constraint bytes that the framework does not understand.
 * 
 */
public class ConstraintUnknownBytes 
extends AbstractConstraint
implements Constraint 
{
	private byte[] constraintBytes;

	public ConstraintUnknownBytes(byte[] bytes) {
		this.constraintBytes = bytes;
	}
	
	public String getDescription() {
		return "Unknown Constraint";
	}

	public int getType() {
		return Constraint.CONSTRAINT_UNKNOWN;
	}
	
	public byte[] getConstraintBytes() {
		return this.constraintBytes;
	}
}
