/*
 * Callback told when a basic param info update has finished.
 */
package com.tallarix.gear.param;

public interface IBasicParamInfoListener
{
	public void updateComplete(BasicParamInfoUpdate update);
}
