package com.tallarix.gear.dashlight.paramtable;

import com.tallarix.gear.param.Param;

/**
 * A table cell renderer or editor that is shared between cells and is rebound to the current
 * cell's param and element index before each use.
 */
public interface IUpdateEditorOrRender
{
	public void update(Param<?> p, int index);
}
