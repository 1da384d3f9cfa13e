/*
 * Adds param lookup by object ID, per-param rights and edit checks, a menu builder and running of
 * onload actions to a data view context.
 */
package com.tallarix.gear.dashlight.contexts;

import com.tallarix.gear.dashlight.IMenuBuilder;
import com.tallarix.gear.param.Param;

public interface IParamViewContext extends IDataViewContext {
    // --------------------------------
    // METHODS
    // --------------------------------
    public Param<?> getParam(int oid);
    public boolean isRightsLocked(Param<?> p);
    public boolean isParamViewEditable(Param<?> p);
    public IMenuBuilder getMenuBuilder();
	public void runOnLoads();
}
