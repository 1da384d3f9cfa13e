/*
 * Callback that receives the changed label and its new text.
 */
package com.tallarix.gear.dashlight;

public interface LabelUpdateListener
{
	public void labelUpdated(LabelInfo info, String updatedLabelText);
}
