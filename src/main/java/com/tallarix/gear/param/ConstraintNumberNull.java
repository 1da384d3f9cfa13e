package com.tallarix.gear.param;

import com.tallarix.gear.util.FixedFormat;

/**
 * Constraint for number parameters without limits: every value is valid. Values are shown with
 * the display precision when one has been set, and as they are otherwise.
 */
public abstract class ConstraintNumberNull extends AbstractConstraint<Number> implements ConstraintNumber
{
	/** Number of fraction digits shown; negative means not set. */
	private int displayPrecision = -1;

	private FixedFormat format;

	public ConstraintNumberNull()
	{
		super();
	}

	public void setDisplayPrecision(int displayPrecision)
	{
		this.displayPrecision = displayPrecision;
		this.format = displayPrecision >= 0 ? new FixedFormat(displayPrecision) : null;
	}

	@Override
	public int getType()
	{
		return Constraint.UNCONSTRAINED;
	}

	@Override
	public String getDescription()
	{
		return "unconstrained";
	}

	@Override
	public boolean isValid(Number value)
	{
		return true;
	}

	@Override
	public String getStringOf(Number value)
	{
		if (value == null)
			return null;
		FixedFormat f = format;
		if (f == null)
			return value.toString();
		return f.format(value.doubleValue());
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!super.equals(obj))
			return false;
		return displayPrecision == ((ConstraintNumberNull) obj).displayPrecision;
	}

	@Override
	public int hashCode()
	{
		return super.hashCode() * 31 + displayPrecision;
	}
}
