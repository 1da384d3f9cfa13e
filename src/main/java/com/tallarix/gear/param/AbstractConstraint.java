package com.tallarix.gear.param;

import com.tallarix.gear.device.ExternalObject;

/**
 * Base class for constraints. It holds the ExternalObject the constraint was read from, if any,
 * so that the constraint can be reloaded when that object changes.
 * 
 * @param <T> the type of value the constraint applies to.
 */
public abstract class AbstractConstraint<T> implements Constraint
{
	private ExternalObject externalObject;

	@Override
	public ExternalObject getExternalObject()
	{
		return externalObject;
	}

	public void setExternalObject(ExternalObject externalObject)
	{
		this.externalObject = externalObject;
	}

	/**
	 * Constraints are equal when they are of the same class and backed by the same external
	 * object (or both by none). Subclasses add their own values.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return externalObject == ((AbstractConstraint<?>) obj).externalObject;
	}

	@Override
	public int hashCode()
	{
		return getClass().hashCode() * 31 + (externalObject == null ? 0 : System.identityHashCode(externalObject));
	}
}
