/*
 * Adds param-level checks for rights locking and editability within a context to data view
 * tracking, and can close all views of a context.
 */
package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.param.Param;

public interface IParamViewManager extends IDataViewManager {
	
	public boolean isRightsLocked(IStyledElementContext localContext, Param<?> p);
	public boolean isParamViewEditable(IStyledElementContext localContext, Param<?> p);
	public void closeAllViews(IStyledElementContext localContext);

}
