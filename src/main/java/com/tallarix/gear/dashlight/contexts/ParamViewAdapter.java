/*
 * Do-nothing manager: no context is read-only, status or rights-locked, and registration and
 * closing calls are ignored.
 */
package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.DataView;
import com.tallarix.gear.param.Param;

public class ParamViewAdapter implements IParamViewManager
{

    @Override
    public boolean isReadOnly(IStyledElementContext context)
    {
        return false;
    }

    @Override
    public boolean isStatus(IStyledElementContext context)
    {
        return false;
    }

    @Override
    public void registerDataView(IStyledElementContext context, DataView dv)
    {
    }

    @Override
    public void unregisterDataView(IStyledElementContext context, DataView dv)
    {
    }

    @Override
    public void closeAllViews(IStyledElementContext context)
    {
    }

    @Override
    public boolean isRightsLocked(IStyledElementContext context, Param<?> numParam) {
        return false;
    }

    @Override
    public boolean isParamViewEditable(IStyledElementContext context, Param<?> numParam) {
        // Returns false even though isReadOnly also returns false, so views relying on this
        // adapter never allow edits.
        return false;
    }
}
