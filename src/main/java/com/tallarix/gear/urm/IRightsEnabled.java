package com.tallarix.gear.urm;

import com.tallarix.gear.param.Param;

/**
 * Answers, per param, whether rights are enabled for it.
 */
public interface IRightsEnabled {
	/**
	 * Returns whether or not the given param is enabled.
	 * 
	 * @param param The param to return enabled status for.
	 * @return true if enabled, false otherwise.
	 */
	public boolean isRightsEnabled(Param<?> param);
}
