/*
 * A leaf tree node that wraps one device.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.gear.device.Device;

import javax.swing.tree.DefaultMutableTreeNode;

public class DeviceTreeNode extends DefaultMutableTreeNode
{

	private static final long serialVersionUID = 1L;

	public DeviceTreeNode(Device device)
	{
		// Passing false makes the node refuse children.
		super(device, false);
	}
	
	@Override
	public void setUserObject(Object obj)
	{
		// Any object that is not a Device, null included, is ignored, so getDevice's cast holds
		// for any value set through this method.
		if(obj instanceof Device)
			super.setUserObject(obj);
	}
	public Device getDevice()
	{
		return (Device)getUserObject();
	}
}
