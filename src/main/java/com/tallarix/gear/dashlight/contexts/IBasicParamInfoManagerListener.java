/*
 * Callback that receives a finished BasicParamInfoUpdate along with a BasicParamInfoManager passed
 * beside it.
 */
package com.tallarix.gear.dashlight.contexts;

import com.tallarix.gear.dashlight.contexts.editor.BasicParamInfoUpdate;
import com.tallarix.gear.param.BasicParamInfoManager;

public interface IBasicParamInfoManagerListener {
	
	public void updateComplete(BasicParamInfoUpdate basicParamInfoUpdate, BasicParamInfoManager manager);
	
}
