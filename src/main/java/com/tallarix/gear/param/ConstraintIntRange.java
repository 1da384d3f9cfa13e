package com.tallarix.gear.param;

/**
 * Defines a constraint that defines a range of integer
 * values, with the specified min and max values.
 */
public class ConstraintIntRange 
extends ConstraintNumberRange
{
    /**
     * Create an integer range constraint with the specified minimum and maximum values.
     * 
     * @param min
     * @param max
     */
    public ConstraintIntRange(final Integer min, final Integer max)
    {
        super(min, max);
    }

    /**
     * Create an integer range constraint with the specified minimum, maximum, and step
     * size.
     *
     * @param min
     * @param max
     * @param stepSize
     */
    public ConstraintIntRange(final Integer min, final Integer max, final Integer stepSize) {
    	// The display range is the same as the real range.
    	this(min, max, min, max, stepSize);
    }
    
    /**
     * Create an integer range constraint with the specified minimum, maximum, display min/max,
     * and step size values.
     * 
     * @param min
     * @param max
     * @param displayMin
     * @param displayMax
     * @param stepSize
     */
    public ConstraintIntRange(final Integer min,
                           final Integer max,
                           final Integer displayMin,
                           final Integer displayMax,
                           final Integer stepSize) {
    	super(min, max, displayMin, displayMax, stepSize);
    }
    
    /**
     * Create an integer range constraint with the values between min and max scaled to
     * the displayMin and displayMax and no step.
     * 
     * @param min
     * @param max
     * @param displayMin
     * @param displayMax
     */
    public ConstraintIntRange(final Integer min,
                           final Integer max,
                           final Integer displayMin,
                           final Integer displayMax)
    {
        // A null step makes the superclass derive the step from precision 0, which gives 1.0, and
        // the constraint is then not a step range.
        this(min, max, displayMin, displayMax, null);
    }
    
    /**
     * Turn the string into an int value.
     */
    @Override
    public Number numberValue(final String text) {
    	// Decimal or null text such as "2.5" is rejected by Integer.valueOf and becomes 0.
    	try {
    		return Integer.valueOf(text);
    	} catch (Exception ex) {
    		return 0;
    	}
    }

    /**
     * Return the closest valid representation of a value for this constraint.
     * For "real" (floating-point value) constraints, that is a value that should
     * be truncated to the precision that the constraint uses, and limited to the
     * range the constraint specifies.
     */
    public Number getClosestValue(final Number value) {
        // The value is truncated by intValue before conversion, so 2.9 becomes 2. The derived step
        // 1.0 is passed as 1. A null value throws.
        final int newValue = (int) Math.round(getConverter().getFixedRealValue(value.intValue(), getStepSize().intValue()));
        // The result is always an Integer. The inherited isValid therefore accepts only Integer
        // arguments, because Integer.equals is false for a Long or a Double.
        return new Integer(newValue);
    }

}
