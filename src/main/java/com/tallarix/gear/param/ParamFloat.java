/*
 * Models a 32-bit float parameter on top of ParamNumber. doSingleCast turns raw inputs into Float
 * values. The constructors chain into one protected constructor, which runs the superclass setup,
 * passes the real precision into any range constraint, optionally links a base parameter and
 * finally calls initComplete. getConstraint falls back to a shared null constraint, and
 * replaceConstraint handles float-range swaps itself before it defers to the superclass.
 */
package com.tallarix.gear.param;

import com.tallarix.gear.device.Device;

/**
 * Parameter implementation for Float (32-bit).
 */
public class ParamFloat extends ParamNumber 
{

    /**
     * One shared instance that getConstraint returns for every float parameter with no constraint
     * of its own.
     */
    public static final ConstraintNumber DEFAULT_CONSTRAINT = new ConstraintFloatNull();
    
    /**
     * Any other Number is narrowed with floatValue, so a Double of 0.1 becomes the nearest float
     * and a Double of 1e40 becomes Infinity. A null input yields 0.0f, and any other type is
     * rejected with the parameter's oid in the message.
     */
    @Override
	public Number doSingleCast(Object value) throws ParameterEncodingException 
	{
		if (value instanceof Float) {
			return (Float)value;
		} else if (value instanceof Number) {
		    // down-convert to Float
			return ((Number)value).floatValue();
		} else if (value instanceof String) {
			// This allows strings such as "+0.345E-13".
			return Float.parseFloat(value.toString());
		} else if( value == null) {
			return 0.0f;
		}
		throw new ParameterEncodingException(value + " is not a float" + " (" + getOid() + ")");
	}
    
	protected ParamFloat(ParamOwner device, String pname, ObjectID poid, Integer paccess, 
			int dataType, Integer widgetHint, Number[] pval, Integer precision, ConstraintNumber pcon,
			ParamFloat base) {
		super(device, pname, poid, paccess, dataType, widgetHint, pval, precision, pcon);
		// This runs after super so that getRealPrecision sees the fully initialised state;
		// setConstraint applies the same step to later constraints.
		if( pcon instanceof ConstraintNumberRange) {
            ((ConstraintNumberRange)pcon).setRealPrecision(this.getRealPrecision());
        }
		if( base != null) {
			setBase( base);
		}
		// Called last so that any base link is already in place when initialisation completes.
		this.initComplete();
	}
    
	public ParamFloat(ParamOwner device, String pname, ObjectID poid, Integer paccess, 
			int dataType, Integer widgetHint, Number[] pval, Integer precision, ConstraintNumber pcon) {
		this( device, pname, poid, paccess, dataType, widgetHint, pval, precision, pcon, null);
	}

	/**
	 * In this overload precision comes before dataType, and it gets its own new
	 * ConstraintFloatNull rather than the shared DEFAULT_CONSTRAINT.
	 */
	public ParamFloat(Device device, String pname, ObjectID poid, Integer paccess, 
			Integer precision, int dataType, Integer widgetHint, Number[] pval) {
		this( device, pname, poid, paccess, dataType, widgetHint, pval, precision, new ConstraintFloatNull());
	}

    @Override
    protected void setConstraint(ConstraintNumber constraint) {
        if( constraint instanceof ConstraintNumberRange) {
            ((ConstraintNumberRange)constraint).setRealPrecision(getRealPrecision());
        }
        super.setConstraint(constraint);

    }

    /**
     * Returns <code>true</code> if this Parameter is an array, 
     * or has more than one value.
     * 
     * @return <code>true</code> if an array parameter 
     */
    @Override
    public boolean isArrayParameter() {
        // A FLOAT32_ARRAY_PARAM counts as an array even when it holds one element.
        return (getElementCount() > 1 || getType() == Param.FLOAT32_ARRAY_PARAM);
    }

    @Override
	public ConstraintNumber getConstraint()
	{
		ConstraintNumber c = super.getConstraint();
		if( c==null) {
		    c = DEFAULT_CONSTRAINT;
		}
		return c;
	}
	
	/**
	 * Only a swap from one float range to another is handled here. The new constraint is set
	 * before listeners are told, and it stays in place even when 2 (not handled) is returned.
	 */
	@Override
	public int replaceConstraint(Constraint oldConstraint, Constraint newConstraint)
	{
	    if( (oldConstraint instanceof ConstraintFloatRange) && (newConstraint instanceof ConstraintFloatRange)) {
	        this.setConstraint((ConstraintFloatRange)newConstraint);
	        if( this.getListenerManager().fireParamStructureChanged(this, "Descriptor", oldConstraint, newConstraint)) {
                return 0;
            }
            return 2;   // not handled
	
        }
	    return super.replaceConstraint(oldConstraint, newConstraint);
	}

    @Override
    public Param<Number> createLinkedCopy(ParamOwner owner, ObjectID newID,
            Integer updatedType, boolean linkBaseValue) {
        // The copy takes the name and type from this parameter, leaves access, widget hint,
        // precision and constraint null, and uses this parameter as its base. With linkBaseValue
        // set, no value array is passed.
        try {
            ParamFloat copy = new ParamFloat(owner, this.getName(), newID, null,
                    updatedType != null ? updatedType.intValue() : this.getType(), null,
                    linkBaseValue ? null : this.doArrayCast(this.getValue()), null, null, this);
            return copy;
        } catch (ParameterEncodingException e) {
        }
        return null;
    }

}
