package com.tallarix.gear.param;

/**
 * Defines a constraint for parameters that accept any integer value.
 * An instance of this class is used for integer-valued
 * Number parameters that have no specified ranges.
 */
public class ConstraintIntNull extends ConstraintNumberNull
{
    public ConstraintIntNull()
    {
        super();
    }

    /**
     * Any text Integer.valueOf rejects, including null or "1.5", yields 0.
     */
    public Number numberValue(String text)
    {
        try
        {
            return Integer.valueOf(text);
        }
        catch (Exception ex)
        {
            return 0;
        }
    }

    /**
     * Every value passes through unchanged, whatever its Number type.
     */
    public Number getClosestValue(Number value)
    {
        return value ;
    }
}
