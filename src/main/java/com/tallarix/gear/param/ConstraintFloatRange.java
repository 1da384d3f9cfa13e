/*
 * A float range constraint: text parses to Float, with 0.0 when parsing fails, and values are
 * snapped using the converter and step size. The constructors pass limits, optional display
 * bounds, step and precision to ConstraintNumberRange. The four-bound constructor passes a null
 * step.
 */
package com.tallarix.gear.param;

public class ConstraintFloatRange extends ConstraintNumberRange {

	public ConstraintFloatRange(Float pmin, Float pmax) {
		super(pmin, pmax);
	}

	public ConstraintFloatRange(Float pmin, Float pmax, Float stepSize) {
		super(pmin, pmax, stepSize);
	}

	public ConstraintFloatRange(Float pmin, Float pmax, Float displayMin,
			Float displayMax, Float stepSize, int precision) {
		super(pmin, pmax, displayMin, displayMax, stepSize, precision);
	}

	public ConstraintFloatRange(Float pmin, Float pmax, Float displayMin,
			Float displayMax) {
		super(pmin, pmax, displayMin, displayMax, null);
	}

	public @Override
	Number numberValue(String text) {
		try{return Float.valueOf(text);}
		catch(Exception e) { 
			return Float.valueOf(0.0f);
		}
	}
	
	/**
	 * Rounds the value with getConverter().getFixedRealValue using the step size, then casts the
	 * result to float.
	 */
	public @Override Number getClosestValue(Number value) {
		float newValue = (float) this.getConverter().getFixedRealValue(value.floatValue(),getStepSize().floatValue());
		return new Float(newValue);
	}
}
