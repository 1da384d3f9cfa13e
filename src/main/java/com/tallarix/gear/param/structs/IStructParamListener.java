package com.tallarix.gear.param.structs;

import com.tallarix.gear.param.Param;

/**
 * @see ISubParamParent
 */
public interface IStructParamListener {

	/**
	 * Called when a sub parameter of a struct parameter has changed.
	 * 
	 * @param param
	 *            The sub parameter that sent the event.
	 * @param rowIndex
	 *            The logical row index.
	 * @param paramNameInStruct
	 *            The sub parameters sub oid, i.e the key in
	 *            subParams or the center portion of a full (5 tier) oid
	 * @param changedParam
	 *            The concrete Param that changes.
	 * @param index
	 *            The index where the change has occured, -1 if not an array
	 *            param.
	 */
	public void subParamChanged(ISubParam param, int rowIndex,
			String paramNameInStruct, Param<?> changedParam, int index);

}
