/*
 * Interface for tracking data views per styled element context: it reports whether a context is
 * read-only or status-only, and registers or unregisters DataView instances against a context.
 */
package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.DataView;

public interface IDataViewManager {

	public boolean isReadOnly(IStyledElementContext ctx);
	public boolean isStatus(IStyledElementContext ctx);
	public void registerDataView(IStyledElementContext ctx, DataView dv);
	public void unregisterDataView(IStyledElementContext ctx, DataView dv);

}
