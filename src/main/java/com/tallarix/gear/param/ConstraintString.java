package com.tallarix.gear.param;

/**
 * This is the base class for all Constraint types that are applied to string
 * parameters.
 * 
 */
abstract public class ConstraintString 
extends AbstractConstraint
implements Constraint
{
}
