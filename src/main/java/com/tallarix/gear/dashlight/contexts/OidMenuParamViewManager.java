/*
 * Scopes data view decisions to one OID menu of a device. It finds the menu through a per-context
 * map or the device, derives read-only, status, rights-lock and editability from the device, the
 * menu and the parameter, and passes view registration and closing to the parent manager. The
 * device comes from the "opengear" named scope and is cached in a field after the first successful
 * lookup, so later calls reuse it whatever context they pass.
 */
package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.DataView;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.urm.IRightsEnabled;

import java.util.Map;

public class OidMenuParamViewManager implements IParamViewManager
{
    /**
     * Null until a lookup finds a Device; while it stays null, every call looks it up again.
     */
    private Device device;
    private int staticMenuID;
    private IParamViewManager parent;
    private boolean forceReadOnly;

    public OidMenuParamViewManager(int staticMenuID, boolean forceReadOnly, IParamViewManager parent)
    {
        this.forceReadOnly = forceReadOnly;
        this.parent = parent;
        this.staticMenuID = staticMenuID;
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

    /**
     * A "ContextOIDMenus" map on the context wins when it holds an entry for this menu ID; a
     * missing map or entry falls back to the device's menu. The other checks below read the
     * device's menu directly and do not consult this map.
     */
    public OidMenu getOidMenu(IStyledElementContext context)
    {
        Object o = context.getAttribute("ContextOIDMenus");
        if(o instanceof Map)
        {
            OidMenu ret = ((Map<Integer,OidMenu>)o).get(getStaticMenuID());
            if(ret != null) return ret;
        }
        Device d = getDevice(context);
        if(d == null)
            return null;
        return d.getOidMenu(staticMenuID);
    }

    /** Get the static menu ID
     */
    public int getStaticMenuID()
    {
        return staticMenuID;
    }


    /** See if the data view is destined to be read only for any reason
     */
    @Override
    public boolean isReadOnly(IStyledElementContext context)
    {
        // Forced read-only, no device, an offline device or a read-only menu each make views
        // read-only; a missing menu does not.
        if(forceReadOnly)
            return true;
        Device d = getDevice(context);
        if(d == null)
            return true;
        if(!d.isOnline())
            return true;
        OidMenu oidMenu = d.getOidMenu(staticMenuID);
        if (oidMenu != null && oidMenu.isReadOnly())
            return true;
        return false;
    }


    /** See if the data view is a status view, and thus updateable for the read only menu's
     */
    @Override
    public boolean isStatus(IStyledElementContext context)
    {
        Device d = getDevice(context);
        if(d == null)
            return false;
        OidMenu oidMenu = d.getOidMenu(staticMenuID);
        if(oidMenu != null)
        {
            // Only the menu ID decides status: ID 255 gives true and ID 256 gives false.
            if(oidMenu.getMenuID() < 256)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        return false;
    }

    @Override
    public void registerDataView(IStyledElementContext ownerContext, DataView dv)
    {
        parent.registerDataView(ownerContext, dv);
    }

    @Override
    public void unregisterDataView(IStyledElementContext ownerContext, DataView dv)
    {
        parent.unregisterDataView(ownerContext, dv);
    }

    @Override
    public boolean isRightsLocked(IStyledElementContext context, Param<?> numParam) {
        Device d = getDevice(context);
        if (d == null)
            return false;
        OidMenu oidMenu = d.getOidMenu(staticMenuID);
        if (oidMenu != null) {
            // A rights-enabled owner that reports rights disabled for this parameter wins over the
            // menu's own rights lock.
            if (numParam.getParamOwner() instanceof IRightsEnabled){
                if (!(((IRightsEnabled) numParam.getParamOwner()).isRightsEnabled(numParam))){
                    return false;
                }
            }
            return oidMenu.isRightsLocked(numParam);
        }
        return false;
    }

    @Override
    public boolean isParamViewEditable(IStyledElementContext context, Param<?> numParam) {
        Device d = getDevice(context);
        if(d == null)
            return false;
        OidMenu oidMenu = d.getOidMenu(staticMenuID);
        // With a device but no menu, every parameter counts as editable.
        if(oidMenu == null)
            return true;

        boolean ret = true;

        // False only when the owner is rights-enabled and reports rights disabled; then the
        // manager's and the menu's read-only flags are skipped, but the status check still
        // applies.
        boolean applyUrm = shouldApplyURM(numParam);

        ParamNumber devLock = d.getDeviceLockParam();


        if (!(applyUrm && isReadOnly(context)) && !isStatus(context) && oidMenu != null && !(applyUrm && oidMenu.isReadOnly())) {
            // When a device lock parameter exists, any other parameter is editable only if it is
            // writable and the lock value is 0, so a lock value of 1 blocks every other parameter.
            // The lock parameter itself, or any parameter when there is no lock, depends only on
            // its own read-only flag. A null parameter leaves ret true.
            if (devLock != null && numParam != null && devLock.getOid().compareTo(numParam.getOid()) != 0){
                if (numParam != null){
                    ret =  !numParam.isReadOnly() &&
                            (devLock.getValue(0)).intValue() == 0;
                }
            } else if (numParam != null) {
                ret =  !numParam.isReadOnly();
            }
        } else {
            ret = false;
        }

        // A rights lock can still revoke editability after all the checks above passed.
        if (ret && applyUrm){
            ret = !oidMenu.isRightsLocked(numParam);
        }

        return ret;
    }

    /**
     * A null parameter, or an owner that is not rights-enabled, counts as rights applying.
     */
    private boolean shouldApplyURM(Param<?> numParam) {
        if (numParam != null &&numParam.getParamOwner() instanceof IRightsEnabled) {
            IRightsEnabled urmEnabled = (IRightsEnabled) numParam.getParamOwner();
            if (!urmEnabled.isRightsEnabled(numParam)) {
                return false;
            }
        }
        return true;
    }


    @Override
    public void closeAllViews(IStyledElementContext context)
    {
        parent.closeAllViews(context);
    }
}
