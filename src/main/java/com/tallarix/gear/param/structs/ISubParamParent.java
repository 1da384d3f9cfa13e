package com.tallarix.gear.param.structs;

import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;

/**
 * Holds the sub parameters of one struct value, or of one element of an array struct, keyed by sub
 * oid.
 */
public interface ISubParamParent {

	/**
	 * 
	 * @return Returns true if the sub parameters contained
	 * in this ISubParamParent are the same as the values
	 * provided by the base properties, structure and value.
	 * <code>false</code> otherwise.
	 */
	boolean isFromBase();

	/**
	 * Returns the sub oids in insertion order. The array may be shared between calls.
	 */
	String[] getSubOids();

	/**
	 * @see ISubParam
	 * 
	 * @param paramNameInStruct
	 *            The mapping of the parameter.
	 * @return An ISubParam that has the specified mapping, or null if no
	 *         such mapping exists.
	 */
	ISubParam getSubParam(String paramNameInStruct);

	/**
	 * @see #getSubParam(String)
	 * @return An array of the sub parameters.
	 */
	ISubParam[] getSubParams();

	/**
	 * 
	 * @return The owner Param.
	 */
	Param<?> getOwnerParam();

	/**
	 * Resets the values to either match those of the base parameter
	 * or the template if the base doesn't contain a sub parameter the system contains.
	 * @param base The base parameter from configuration.
	 */
	void resetValue(ISubParamParent base) throws ParameterEncodingException;

	/**
	 * Closes every sub parameter and empties this parent.
	 */
	void close();

	/**
	 * For StructParameters that are array parameters, this method
	 * will return the index in the value array.
	 * 
	 * @return the index in the value array, or -1 if it can't be found.
	 */
	int getElementNumber();

}
