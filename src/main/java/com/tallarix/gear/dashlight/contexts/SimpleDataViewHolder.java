package com.tallarix.gear.dashlight.contexts;

import com.tallarix.gear.dashlight.DataView;
import com.tallarix.gear.device.debug.DebugInfoFactory;
import com.tallarix.gear.device.debug.IDebugInfo;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Holds views in insertion order; the set ignores duplicate registrations.
 */
public class SimpleDataViewHolder
{
    protected Collection<DataView> views = new LinkedHashSet<DataView>();

    /** Add a view to the holder.  Null views are ignored.
     */
    public void registerDataView(DataView dv)
    {
        if(dv != null)
            views.add(dv);
    }

    /** Remove a view from the holder.  Null views are ignored.
     */
    public void unregisterDataView(DataView dv)
    {
        if(dv != null)
            views.remove(dv);
    }

    /** Get the current list of data views
     *
     * @return the list, as an iterable
     */
    public Collection<DataView> getAllDataViews()
    {
        return views;
    }

    /** Close all views that are currently part of this holder.  The
     *  holder will be left empty.
     */
    public void closeAllViews()
    {
        // Swapping in a new set before closing means views that register or unregister during
        // close touch the new set, not the one being iterated.
        Collection<DataView> oldViews = views;
        views = new LinkedHashSet<DataView>();
        for(DataView view : oldViews)
        {
            try
            {
                view.close();
            }
            catch(Exception ex)
            {
                IDebugInfo dbgInfo = DebugInfoFactory.getDebugInfo();
                if(dbgInfo != null)
                    dbgInfo.reportException(null, null, ex.getMessage(), ex);
            }
        }
    }
}
