/*
 * Sub-context bound to one static menu ID of the device held in the parent's "device" attribute.
 * It derives read-only, status, rights-locked and editable states from the forced flag, the
 * device's online state, the device's OidMenu for that ID and the device lock param. Without a
 * device it is read-only, not status, not rights-locked and not editable.
 */
package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamNumber;

import java.util.Objects;

public class OidMenuContext extends SubParamViewContext
		implements IParamViewContext {

	// --------------------------------
	// MEMBERS
	// --------------------------------
	private int staticMenuID;
	private boolean forceReadOnly = false;

	public OidMenuContext(IStyledElementContext parentContext,
						  int staticMenuID, 
						  boolean forceReadOnly) {
		super(parentContext);
		this.forceReadOnly = forceReadOnly;
		this.staticMenuID = staticMenuID;
	}

	protected Device getDevice() {
		// The device is read only from the parent's attributes, not this context's own ones. Any
		// non-Device value counts as no device.
		Object objDevice = getParent().getAttribute("device");
		if (objDevice instanceof Device) 
			return (Device)objDevice;
		else 
			return null;
	}
	
	public OidMenu getOidMenu() {
		Device device = getDevice();
		if (device != null) {
			return device.getOidMenu( staticMenuID);
		}
		return null;
	}

	public int getStaticMenuID() {
		return staticMenuID;
	}
	// --------------------------------
	// METHODS IParamViewContext
	// --------------------------------
	public boolean isReadOnly() {
		// 1) If this context was forced read only
		if (forceReadOnly)
			return true;
		
		// 2) If no device
		Device device = getDevice();
		// The checks run in a fixed order: forced flag, missing device, offline device, then the
		// menu. A device with no matching menu counts as writable.
		if (device == null) return true;
		
		// 3) If device is not online
		if (device.isOnline() == false) return true;
		
		// 4) Depending on the specified Menu
		OidMenu oidMenu = device.getOidMenu(staticMenuID);
		if (oidMenu != null)
			return oidMenu.isReadOnly();
		else
			return false;
	}
	
	public boolean isStatus() {
		Device device = getDevice();
		if (device==null) return false;
		OidMenu oidMenu = device.getOidMenu(staticMenuID);
		if (oidMenu!=null)
		{
			int mid = oidMenu.getMenuID();
					
			// Menu IDs below 0x100 are status menus
			if (mid < 0x100) return true;
		}
		return false;
	}

	public boolean isRightsLocked(Param<?> p) {
		// SPECIAL: Show Rights locked "disabled" even if device is offline or we are in status mode
		Device device = getDevice();
		if (device == null) 
			return false;
		OidMenu oidMenu = device.getOidMenu(staticMenuID);
		if (oidMenu != null) {
			return oidMenu.isRightsLocked(p);
		} else {
			return false;
		}
	}
	
	public boolean isParamViewEditable(Param<?> p) {

		Device device = getDevice();
		if (device == null) 
			return false;

		// With a device but no menu for the ID, every param is editable, and this return comes
		// before the read-only and status checks.
		OidMenu oidMenu = device.getOidMenu(staticMenuID);
		if (oidMenu == null)
			return true;
		
		ParamNumber editPermissionParam = device.getDeviceLockParam();
			
		// Read-only (which includes offline) or status mode blocks editing for every param.
		if (isReadOnly()==true ||
			isStatus()==true ||
	        (oidMenu != null && oidMenu.isReadOnly()))
		{
			return false;
		} else {
			// When a lock param exists, every other param needs a lock value of 0. For example, a
			// lock value of 1 makes all other params non-editable, while the lock param itself
			// falls through to the plain read-only and rights check below.
			if (editPermissionParam != null && 
			    (p != null &&
			     !Objects.equals(editPermissionParam.getOid(), p.getOid())) && 
			     p != null) 
			{
				if (p.isReadOnly() == false && 
				    oidMenu.isRightsLocked(p) == false && 
				    editPermissionParam.getValue(0).intValue() == 0) 
				{
					return true;
				}
				return false;
			} else if (p != null) {
				if (p.isReadOnly() || oidMenu.isRightsLocked(p)) {
					return false;
				} else {
					return true;
				}
			} else {
				// A null param is editable whenever the context itself is editable.
				return true;
			}
		}
	 }
	}
