package com.tallarix.gear.param.structs;

import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;

/**
 * Wrapper for one entry of a struct. It either holds its own Param, or is a reference that
 * resolves the Param through the struct owner by oid. Implementations remove themselves from their
 * parent when closed, and only non-reference Params get closed with them.
 */
public interface ISubParam {

	/**
	 * @return The sub oid of the sub parameter.
	 */
	public abstract String getSubOid();

	/**
	 * 
	 * @return The full oid of the sub parameter if it is known or
	 *         can be constructed. If the concrete param is an
	 *         array and this is a sub parameter of it with in
	 *         the array index will be returned.
	 */
	public abstract ObjectID getFullOid();

	/**
	 * Closes the sub parameter. If the sub parameter refers to a concrete Param
	 * that is not a template, does not represent base information, the Param
	 * will also be closed.
	 */
	public abstract void close();

	/**
	 * @return Returns the Param associated with the sub parameter or null.
	 *         If the sub parameter is contained in a StructParam, the owner
	 *         of the StructParam must be available to find the associated Param.
	 *         If the sub parameter was created by supplying a
	 *         concrete Param it will be returned.
	 */
	public abstract Param<?> getParam();

	/**
	 * Determines whether the sub parameter is a reference to a Param
	 * to represent an entry in a struct as opposed to a Param
	 * representing a resolved value at run-time that does
	 * not actually exist in the system.
	 * @return Returns <code>true</code> if this is a reference to 
	 * a concrete Param, <code>false</code> otherwise. 
	 */
	public abstract boolean isReference();

	/**
	 * @return Returns the ISubParamParent.
	 */
	public abstract ISubParamParent getParent();

}
