/*
 * A ParamListener that is also told which array element index changed.
 */
package com.tallarix.gear.param;

public interface ArrayParamListener extends ParamListener {
		
	public void paramChanged(Param<?> param, int updated_index);

}
