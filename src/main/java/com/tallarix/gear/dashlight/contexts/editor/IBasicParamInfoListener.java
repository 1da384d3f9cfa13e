/*
 * Callback a BasicParamInfoUpdate invokes on each registered listener once it completes.
 */
package com.tallarix.gear.dashlight.contexts.editor;

public interface IBasicParamInfoListener {
	
	public void updateComplete(BasicParamInfoUpdate basicParamInfoUpdate);
}
