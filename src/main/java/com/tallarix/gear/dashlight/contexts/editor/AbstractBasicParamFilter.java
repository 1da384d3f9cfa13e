/*
 * Decides whether a parameter description passes a filter: it passes if it matches on its own or
 * if any member nested in it, at any depth, matches.
 */
package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.gear.param.BasicParamInfo;
import com.tallarix.gear.param.BasicParamInfoManager;

import java.util.List;

public abstract class AbstractBasicParamFilter
implements IBasicParamFilter {

	// ********************************************************************************************
	// ***** IBasicParamFilter methods
	// ********************************************************************************************
	@Override
	public boolean includeParameter(BasicParamInfo aBPI) {
		// A null description or one with no manager never passes, and this also holds for every
		// nested member checked below.
		if (aBPI == null || aBPI.getManager() == null) {
			return false;
		}
		BasicParamInfoManager infoManager = aBPI.getManager();
		
		if (includeIndividualParameter(aBPI)) {
			return true;
		}

		// Each index from 0 to length minus 1 is asked for its member list, and the search stops
		// at the first match.
		if (aBPI.isStruct()) {
			int len = aBPI.getLength();
			for (int i = 0; i < len; i++) {
				List<BasicParamInfo> subBPIs = infoManager.getSubBPI(aBPI, i);
				// A null sub-list at an index is skipped and the check moves on to later
				// indexes.
				if (subBPIs == null) {
					continue;
				}
				for (BasicParamInfo sub : subBPIs) {
					if (sub != null) {
						if (includeParameter(sub)) {
							return true;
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
	public abstract boolean includeIndividualParameter(BasicParamInfo aBPI);

}
