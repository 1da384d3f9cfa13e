/*
 * A tree node for one frame, with one leaf child for each open device in that frame that the user
 * may read. The constructor walks the frame's device table and uses insertDevice to place each
 * device node. insertDevice keeps device children in ascending slot order. setUserObject accepts
 * only GearFrame values, so getGearFrame can cast the stored object.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceTable;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.GearFrameListener;

import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.tree.DefaultMutableTreeNode;

public class FrameTreeNode extends DefaultMutableTreeNode
{

	private static final long serialVersionUID = 1L;

	public FrameTreeNode(GearFrame frame)
	{
		super(frame, true);
		
		DeviceTable devices = frame.getDevices();
		Iterator<Device> it = devices.iterator();
		while (it.hasNext())
		{
			Device device = it.next();
			// only insert devices that have not been disconnected, and that this user has access to read
			if(device != null && !device.isClosed() && device.isAllowed("read"))
			{
				DeviceTreeNode dev = new DeviceTreeNode(device);
				insertDevice(dev);
			}
		}
	}

	/**
	 * The insert index counts every non-device child plus every device child with a strictly lower
	 * slot. Example: existing slots 1 and 3, new slot 2, so the index is 1 and the new node goes
	 * between them. A device whose slot equals an existing one goes before that device.
	 */
	public void insertDevice(DeviceTreeNode node)
	{
		// insert after all non-device children and devices in lower slots
		int insert = 0;
		for(Enumeration<?> children = children(); children.hasMoreElements();)
		{
			Object element = children.nextElement();
			if(element instanceof DeviceTreeNode)
			{
				DeviceTreeNode compTo = (DeviceTreeNode)element;
				if(compTo.getDevice().getSlot() < node.getDevice().getSlot())
					insert++;
			}
			else
				insert++;
		}
		insert(node, insert);
	}
	
	@Override
	public void setUserObject(Object obj)
	{
		if(obj instanceof GearFrame)
			super.setUserObject(obj);
	}
	public GearFrame getGearFrame()
	{
		return (GearFrame)getUserObject();
	}
	
	public void closeGearFrame()
	{
		// Closes the frame through the frame's new-thread close call, giving the user close
		// reason.
		getGearFrame().closeGearFrameNewThread(GearFrameListener.CLOSE_REASON_USER);
	}
}
