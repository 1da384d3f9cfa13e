/*
 * Declares how callers register and remove two kinds of listener: param value listeners and param
 * structure listeners.
 */
package com.tallarix.gear.param.util;

import com.tallarix.gear.param.ParamListener;
import com.tallarix.gear.param.ParamStructureListener;

public interface IParamListenerOwner {

	void addParamListener(ParamListener pl);
	void removeParamListener(ParamListener pl);
	void addParamStructureListener(ParamStructureListener psl);
	void removeParamStructureListener(ParamStructureListener psl);

}
