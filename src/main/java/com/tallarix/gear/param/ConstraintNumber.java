package com.tallarix.gear.param;

/**
 * Defines a constraint for number parameters.
 */
public interface ConstraintNumber extends Constraint
{
    /**
     * Int & Real (double) Constraints both implement this
     * in various ways.
     */
    public int getType();

    /**
     * Returns true if the specified value is valid for this control,
     * and false otherwise.
     */
    public boolean isValid(Number value);
    
    /**
     * Returns an internal representation of the given constraint string. The
     * kind of Number will depend on the type of parameter the constraint
     * relates to.
     */
    public Number numberValue(String representation);

    /**
     * Returns a string representation of the specified value. if the specified
     * value is invalid, may return <code>null</code> to indicate that.
     */
    public String getStringOf(Number value);

    /**
     * Return the closest valid representation of a value for this constraint.
     * For "real" (floating-point value) constraints, that is a value that should
     * be truncated to the precision that the constraint uses, and limited to the
     * range the constraint specifies.
     */
    public Number getClosestValue(Number value);
}
