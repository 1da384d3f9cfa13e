/*
 * Decides whether a parameter passes a filter: it passes if it matches on its own or, for a
 * struct, if any sub-parameter at any depth matches.
 */
package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.structs.ISubParam;
import com.tallarix.gear.param.structs.ISubParamParent;
import com.tallarix.gear.param.structs.ParamStruct;

public abstract class AbstractParamFilter
implements IParamFilter {

	// ********************************************************************************************
	// ***** IParamFilter methods
	// ********************************************************************************************
	@Override
	public boolean includeParameter(Param<?> aParam) {
		if (includeIndividualParameter(aParam)) {
			return true;
		}
		// A struct's value is an array of sub-parameter parents; each parent's sub-parameters are
		// checked depth-first.
		if (aParam instanceof ParamStruct) 	{
			// Let's check the subparams				
			ISubParamParent[] parents =
					((ParamStruct)aParam).getValue();
			if (parents != null) {
				for (ISubParamParent parent : parents) {
					for (ISubParam subP : parent.getSubParams()) {
						// Null entries and entries with no parameter are skipped, and the first
						// matching sub-parameter ends the search.
						if (subP != null) {
							Param<?> subParam = subP.getParam();
							if (subParam != null) {
								if (includeParameter(subParam)) {
									return true;
								}
							}
						}
					}
				}
			}

		}
		return false;
	}

	
	// ********************************************************************************************
	// ***** Abstract methods
	// ********************************************************************************************	
	public abstract boolean includeIndividualParameter(Param<?> aParam);

}
