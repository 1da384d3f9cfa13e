/*
 * Holds a context's data view state: its read-only flag, the device from the "opengear" scope, and
 * a cache of per-menu managers that wrap this one. Views are kept in a list stored as a local
 * attribute of their owner context and are closed either by closeAllViews or by a cleanup hook
 * added when that list is first created. getManager is the lookup entry point and returns the
 * manager stored in the "opengear" scope, or a menu-scoped manager built on it.
 */
package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.connection.util.IPropertyMap;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.dashlight.DataView;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.debug.DebugInfoFactory;
import com.tallarix.gear.device.debug.IDebugInfo;
import com.tallarix.gear.param.Param;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Utility class to hold various attributes for DataView operation put into a context
 */
public class ParamViewManager implements IParamViewManager
{
    /**
     * Get an existing DataViewManager, possibly constrained to an oid menu
     */
    public static IParamViewManager getManager(IStyledElementContext context, Integer staticMenuID)
    {
        // No stored manager gives null, and a null menu ID returns the stored manager itself. For
        // any other manager type, the per-menu wrapper is cached in the scope under the menu ID,
        // for example "OIDMenuContext:5" for menu 5.
        IPropertyMap<String, Object> ogScope = context.getNamedScope("opengear");
        IParamViewManager dvm = (IParamViewManager)ogScope.get("com.tallarix.gear.DataViewManager");
        if(dvm == null)
            return null;
        if(staticMenuID == null)
            return dvm;
        else if(dvm instanceof ParamViewManager)
            return ((ParamViewManager)dvm).getOidMenuManager(context, staticMenuID);

        IParamViewManager menuDVM = (IParamViewManager)ogScope.get("OIDMenuContext:" + staticMenuID);
        if(menuDVM == null)
        {
            menuDVM = new OidMenuParamViewManager(staticMenuID, false, dvm);
            ogScope.put("OIDMenuContext:" + staticMenuID, menuDVM);
        }
        return menuDVM;
    }

    /**
     * Copied into each menu manager as its forced read-only flag when that manager is created; a
     * later setReadOnly does not reach managers already cached.
     */
    private boolean readOnly = false;
    /**
     * One menu manager per static menu ID, created on first request and reused afterwards.
     */
    private Map<Integer,IParamViewManager> oidMenus = new HashMap<Integer,IParamViewManager>();
    private Device device;

    public ParamViewManager(IStyledElementContext context)
    {
        // Caches the device from the "opengear" scope right away when it is present.
        getDevice(context);
    }

    public IParamViewManager getOidMenuManager(IStyledElementContext context, int staticMenuID)
    {
        IParamViewManager ret = oidMenus.get(staticMenuID);
        if(ret == null)
        {
            ret = new OidMenuParamViewManager(staticMenuID, readOnly, this);
            oidMenus.put(staticMenuID, ret);
        }
        return ret;
    }

    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    /** See if the data view is destined to be read only for any reason
     */
    @Override
    public boolean isReadOnly(IStyledElementContext context)
    {
        if(readOnly)
            return true;
        Device d = getDevice(context);
        // The device's own read-only flag also makes all views read-only.
        if(d.isReadOnly())
            return true;
        return false;
    }

    /** See if the data view is a status view, and thus updateable for the read only menu's
     */
    @Override
    public boolean isStatus(IStyledElementContext context)
    {
        return false;
    }

    @Override
    public void registerDataView(IStyledElementContext ownerContext, final DataView dv)
    {
        // The list lives only in the owner context's local scope. Creating it also adds a cleanup
        // hook that closes each view and reports any exception, so one failing view does not stop
        // the rest. A copy-on-write list iterates over a snapshot, so changes to it during closing
        // do not disturb the loop.
        @SuppressWarnings("unchecked")
        Collection<DataView> views = (Collection<DataView>)ownerContext.getAttribute(IStyledElementContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, "com.tallarix.gear.DataViews");
        if(views == null)
        {
            final Collection<DataView> finalViews = views = new CopyOnWriteArrayList<DataView>();
            ownerContext.putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, "com.tallarix.gear.DataViews", views);
            ownerContext.addElementToCleanUp(new IMustBeClosed()
            {
                @Override
                public void close()
                {
                    for(DataView dv : finalViews)
                    {
                        try
                        {
                            dv.close();
                        }
                        catch(Exception ex)
                        {
                            IDebugInfo dbgInfo = DebugInfoFactory.getDebugInfo();
                            if(dbgInfo != null)
                                dbgInfo.reportException(null, null, ex.getMessage(), ex);
                        }
                    }
                }
            });
        }
        views.add(dv);
        String id = dv.getID();
        if(id != null)
        {
            // Views with an ID are also registered by that ID so they can be found through the
            // context.
            ownerContext.putElementById(id, dv);
        }
    }

    @Override
    public void unregisterDataView(IStyledElementContext ownerContext, DataView dv)
    {
        String id = dv.getID();
        if(id != null)
        {
            ownerContext.removeElementById(id, dv);
        }
        @SuppressWarnings("unchecked")
        Collection<DataView> views = (Collection<DataView>)ownerContext.getAttribute(IStyledElementContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, "com.tallarix.gear.DataViews");
        if(views != null)
            views.remove(dv);
    }

    protected Device getDevice(IStyledElementContext context)
    {
        if(device != null)
            return device;
        Object o = context.getNamedScopeAttribute("opengear", "device");
        if (o instanceof Device)
        {
            device = (Device)o;
            return (Device)o;
        }
        return null;
    }

    @Override
    public boolean isRightsLocked(IStyledElementContext context, Param<?> numParam) {
        // The parameter is ignored; the result depends only on whether "write" is allowed at or
        // below the device's hardware identifier.
        return !DashboardSettings.getFrameConnectionManager().isAllowedAtOrBelow(getDevice(context).getHardwareIdentifier(), "write");
    }

    @Override
    public boolean isParamViewEditable(IStyledElementContext context, Param<?> numParam) {
        // A read-only parameter is never editable, whatever the manager state.
        if (numParam != null && numParam.isReadOnly())
            return false;
        return !isReadOnly(context);
    }

    @Override
    public void closeAllViews(IStyledElementContext ownerContext)
    {
        @SuppressWarnings("unchecked")
        Collection<DataView> views = (Collection<DataView>)ownerContext.getAttribute(IStyledElementContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, "com.tallarix.gear.DataViews");
        if(views != null)
        {
            // Cleared before closing, so any view registered after this call starts a new list.
            ownerContext.putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, "com.tallarix.gear.DataViews", null);
            for(DataView dv : views)
            {
                try
                {
                    dv.close();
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
}
