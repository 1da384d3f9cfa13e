package com.tallarix.gear.param;

import com.tallarix.gear.util.DisplayVsControlUtils;

/**
 * This is a superclass for constraints defining a range of numerical
 * values, with the specified min and max values.
 */
public abstract class ConstraintNumberRange extends AbstractConstraint
implements ConstraintNumber
{

    /**
     * Type 5 marks a range built with an explicit step. Type 1 marks a range whose step was
     * derived from precision.
     */
    public int getType() { 
    	return (this.isStepRangeConstraint ? Constraint.RANGE_STEP_SIZE_CONSTRAINT : Constraint.RANGE_CONSTRAINT);
    }
	
	/**
	 * Create an real range constraint with the reals between min and max and no step.
	 * Precision defaults to 0 (no decimals).
	 * 
	 * @param min
	 * @param max
	 */
	public ConstraintNumberRange(final Number min, final Number max)
	{
		// Without display bounds, the display range equals the real range, and the step is derived
		// from precision 0.
		this(min, max, min, max, null);
	}
	
	/**
     * Create an real range constraint with the reals between min and max with a minimum step of stepSize.
     * Precision defaults to 0.
     * 
     * @param min
     * @param max
     * @param stepSize
     */
	public ConstraintNumberRange(final Number min, final Number max, final Number stepSize)
	{
		this(min, max, min, max, stepSize);
    }
	
	/**
     * Create an real range constraint with the reals between min and max and with the specified precision.
     * 
     * @param min
     * @param max
     * @param stepSize
     * @param realPrecision
     */
	public ConstraintNumberRange(final Number min,
			final Number max,
			final Number stepSize,
			final int realPrecision)
	{
		this(min, max, min, max, stepSize, realPrecision);
    }
	
	/**
	 * Create an real range constraint with the reals between min and max scaled to
	 * the displayMin and displayMax (used for float controls) and with a minimum step of stepSize.
	 * Precision defaults to 0.
	 * 
	 * @param min
	 * @param max
	 * @param displayMin
	 * @param displayMax
	 * @param stepSize
	 */
	public ConstraintNumberRange(final Number min,
                              final Number max,
                              final Number displayMin,
                              final Number displayMax,
                              final Number stepSize)
	{
		this(min, max, displayMin, displayMax, stepSize, 0);
    }
	
	/**
	 * Create an real range constraint with the reals between min and max scaled to
	 * the displayMin and displayMax (used for float controls) and with a minimum step of stepSize.
	 * The precision of the real min/max is as specified.
	 * 
	 * @param min
	 * @param max
	 * @param displayMin
	 * @param displayMax
	 * @param stepSize
	 * @param realPrecision
	 */
	public ConstraintNumberRange(final Number min,
			final Number max,
			final Number displayMin,
			final Number displayMax,
			final Number stepSize,
			final int realPrecision)
	{
		super();
		// Null display bounds fall back to the real bounds. min and max must be non-null.
		this.displayVsControlConverter = new DisplayVsControlUtils(min.doubleValue(),
				max.doubleValue(), 
				(displayMin != null ? displayMin.doubleValue() : min.doubleValue()),
				(displayMax != null ? displayMax.doubleValue() : max.doubleValue()), 
				realPrecision);
		// This must follow the converter's creation, because setStepSize reads its precision and
		// passes an explicit step to it.
		setStepSize(stepSize);
	}

	/**
	 * Return the precision of the real range (number of decimals in its values).
	 * 
	 */
	public int getRealPrecision()
	{
		return this.displayVsControlConverter.getRealPrecision();
	}

	/**
	 * Set the precision to the specified number of decimals. Negative values
	 * are ignored. If this is a continuous (not a step range)
	 * constraint, recalculate the step size to correspond to the new precision.
	 */
	public void setRealPrecision(final int precision)
	{
		// A negative precision leaves the converter and the step untouched.
		if (precision >= 0) {
			// The new converter takes its bounds from the current one, so any max already changed
			// for a step carries over.
			this.displayVsControlConverter = new DisplayVsControlUtils(getMinval().doubleValue(), getMaxval().doubleValue(), 
					getMinDisplay().doubleValue(), getMaxDisplay().doubleValue(), precision);

			// recalculate the step size as needed (if not a step range constraint)
			if (!isStepRangeConstraint) {
				// An explicit step is kept. A derived step follows the new precision, so precision
				// 2 gives 0.01.
				setStepSize(null);
			}
		}
	}

	public DisplayVsControlUtils getDisplayUtils() {
		return this.displayVsControlConverter;
	}
	
	/**
	 * These initializers run right after super() and before the constructor body, so they do not
	 * overwrite the values the constructor sets.
	 */
	private boolean isStepRangeConstraint = false;
	private DisplayVsControlUtils displayVsControlConverter = null;
	private Number stepSize;

	/**
	 * Set the step size to the specified value, and adjust the max value
	 * as needed to correspond to this step size. A null step derives the
	 * step from the real precision.
	 */
	private void setStepSize(final Number step) {
		if (step == null) {
			// For example, precision 0 gives 1.0 and precision 3 gives 0.001. The step is always a
			// Double here.
			this.stepSize = 1d / Math.pow(10, this.displayVsControlConverter.getRealPrecision());
			this.isStepRangeConstraint = false;
		} else {
			this.stepSize = step;
			this.isStepRangeConstraint = true;
			// Only an explicit step is passed to the converter's max adjustment.
			this.displayVsControlConverter.fixMaxToStepSize(this.stepSize.doubleValue());
		}
	}
	
	/**
	 * Return the DisplayVsControlUtils object for this Constraint. 
	 * @return DisplayVsControlUtils object
	 */
	protected DisplayVsControlUtils getConverter() {
	    return this.displayVsControlConverter;
	}

	/**
	 * Return the step size for this constraint.
	 */
	public Number getStepSize() {
		return this.stepSize;
	}

	/**
	 * Return 'true' if the specified value is in this range,
	 * and 'false' otherwise. If this constraint has a step size
	 * defined, does NOT return true for values that are in the
	 * min - max range but not in the set of legal values.
	 */
	public boolean isValid(Number val) {
		// Valid only when getClosestValue returns an object equal to val. Number.equals is
		// type-sensitive, so Integer 5 and Long 5 differ.
		return getClosestValue(val).equals(val);
	}

	/**
	 * Return the minimum value for this control.
	 */
	public Number getMinval()
	{
	    return displayVsControlConverter.getRealMin();
	}

	/**
	 * Return the maximum value for this control.
	 */
	public Number getMaxval()
	{
	    return displayVsControlConverter.getRealMax();
	}

	/**
	 * Return the minimum display value for this control.
	 */
	public Number getMinDisplay()
	{
	    return displayVsControlConverter.getDisplayMin();
	}

	/**
	 * Return the maximum display value for this control.
	 */
	public Number getMaxDisplay()
	{
	    return displayVsControlConverter.getDisplayMax();
	}

	/**
	 * Convert a value that represents the constrained parameter into a
	 * String. The value is a value from the constraint range, not a value
	 * from the display range.
	 * 
	 * @param value
	 * @return corresponding display value
	 */
	public String getStringOf(Number value) {
		// value must be non-null. It is taken from the real range and formatted through the
		// converter.
		return this.displayVsControlConverter.formatRealAsDisplayString(value.doubleValue());
	}

	public String getDescription()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("range: ");
		// The description shows the real bounds, not the display bounds.
		sb.append(this.displayVsControlConverter.getRealMin());
		sb.append(" <= X <= ");
		sb.append(this.displayVsControlConverter.getRealMax());
		return sb.toString();
	}

	/**
	 * Return the display precision.
	 */
	public int getDisplayPrecision() {
		return this.displayVsControlConverter.getDisplayPrecision();
	}
	
	
	/**
	 * HashCode follows equals()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash covers exactly the fields equals compares.
		result = prime * result	+ (this.displayVsControlConverter == null ? 0 : this.displayVsControlConverter.hashCode());
		result = prime * result + (this.isStepRangeConstraint ? 1231 : 1237);
		result = prime * result + (this.stepSize == null ? 0 : this.stepSize.hashCode());
		return result;
	}

	/**
	 * Two ConstraintNumberRange objects are equal if they have identical instances or they are not null and have the same values.
	 * This checks the data members of the ConstraintNumberRange object to make sure they're the same.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// The exact class is required, so ranges of different subclasses with equal bounds are
		// never equal.
		if (this.getClass() != obj.getClass()) {
			return false;
		}
	    final ConstraintNumberRange other = (ConstraintNumberRange) obj;
	    if (this.displayVsControlConverter == null) {
	        if (other.displayVsControlConverter != null) {
	            return false;
	        }
	    } else if (!this.displayVsControlConverter.equals(other.displayVsControlConverter)) {
	        return false;
	    }
	    if (this.isStepRangeConstraint != other.isStepRangeConstraint) {
	        return false;
	    }
	    if (this.stepSize == null) {
	        if (other.stepSize != null) {
	            return false;
	        }
	    } else if (!this.stepSize.equals(other.stepSize)) {
	        // A Double step 1.0 and an Integer step 1 are not equal here.
	        return false;
	    }
	    return true;
	}

}
