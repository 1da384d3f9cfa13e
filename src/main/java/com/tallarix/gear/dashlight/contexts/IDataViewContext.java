/*
 * Contract for a styled element context that hosts DataViews, reports read-only and status mode,
 * and supplies the factory that builds its views.
 */
package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.DataView;
import com.tallarix.gear.dashlight.DataViewFactory;

public interface IDataViewContext extends IStyledElementContext {
    public boolean isReadOnly();
    public boolean isStatus();
    public void registerDataView(DataView dv);
    public void unregisterDataView(DataView dv);
    /**
     * the view factory which makes the DataViews of this context
     */
    public DataViewFactory getViewFactory();
}
