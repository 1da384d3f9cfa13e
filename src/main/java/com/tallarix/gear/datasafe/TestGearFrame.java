/*
 * Provides a frame whose devices are built from XML elements and whose online state comes from an
 * initialization flag rather than from device polling. Subclasses call setInitialized once loading
 * succeeds or fails; that flag sets every device online or offline and drives isOnline, getStatus
 * and getStatusText. addDevice places a device from an XML element into the device table. It
 * reinitializes an XMLDevice already in that slot, or closes any other occupant and builds a fresh
 * device through the overridable createXMLDevice.
 */
package com.tallarix.gear.datasafe;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceTable;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.param.Alarm;

import java.util.Iterator;

import org.w3c.dom.Element;

public abstract class TestGearFrame extends GearFrame
{
	public static final String		TAG_FRAME			= "frame";														//$NON-NLS-1$
	public static final String		TAG_NAME			= "name";															//$NON-NLS-1$
	public static final String		TAG_CARDS			= "cards";														//$NON-NLS-1$
	public static final String		TAG_CARD			= "card";															//$NON-NLS-1$
	public static final String		SETTING_SOURCE_ID   = "sourceid";												//$NON-NLS-1$

	private boolean					initialized			= false;
	private String					initMessage			= null;

	public TestGearFrame(ConnectionSettings connectionSettings)
	{
		super(connectionSettings);
		setURMState(GearFrame.URM_UNAVAILABLE);
	}

	public String getHardwareIdentifier()
	{
		return null;
	}

	public String getPrimaryIdentifier()
	{
		return null;
	}

	public String getSourceID()
	{
		String source = getConnectionSettings().getSetting(SETTING_SOURCE_ID);
		// A missing or blank "sourceid" setting falls back to getPrimaryIdentifier, which returns
		// null here unless a subclass overrides it.
		if (source == null || source.trim().length() == 0)
			return getPrimaryIdentifier();
		else
			return source;
	}

	public abstract void reload(int slot);

	/**
	 * Scans upward from start until it finds a slot with no device, so with slots 1 and 2 filled,
	 * start 1 gives 3; without a device table it returns start unchanged.
	 */
	protected int getFirstEmptySlot(int start)
	{
		int newSlot = start;
		DeviceTable dTable = getDevices();
		if (dTable != null)
		{
			while (dTable.get(newSlot) != null)
				newSlot++;
		}
		return newSlot;
	}

	public Device addDevice(int slot, Element deviceElement)
	{
		DeviceTable dTable = getDevices();
		if (dTable != null)
		{

			// A negative slot means the slot is read from the element's "slot" attribute; if that
			// slot is taken, the first free slot from 1 is used instead, so the code below always
			// creates a new device in that case.
			if (slot < 0)
			{
				slot = Integer.parseInt(deviceElement.getAttribute("slot")); //$NON-NLS-1$
				if (dTable.get(slot) != null)
				{

					slot = getFirstEmptySlot(1);
				}
			}
			Device device = dTable.get(slot);
			// An XMLDevice already in the slot keeps its identity and is only reinitialized from
			// the element; any other device is closed before its slot is refilled.
			if (device != null)
			{
				if (device instanceof XMLDevice)
				{
					((XMLDevice) device).initDevice(deviceElement);
					return device;
				} else
				{
					device.close();
				}
			}
			device = createXMLDevice(slot, deviceElement);
			addDevice(device);
			return device;
		}
		// Returns null when the frame has no device table yet.
		return null;
	}

	protected XMLDevice createXMLDevice(int slot, Element deviceElement)
	{
		return new XMLDevice(slot, this, deviceElement);
	}

	/**
	 * Because it is an inner class, an instance can only be created with an enclosing
	 * TestGearFrame.
	 */
	public class TestFrameInitException extends Exception
	{

		private static final long serialVersionUID = -4680353212671585408L;

		public TestFrameInitException(String message, Throwable cause)
		{
			super(message, cause);
		}
	}

	protected void setInitialized(boolean initialized, String initMessage)
	{
		this.initialized = initialized;
		this.initMessage = initMessage;
		// Every device follows the frame's initialized flag, which matters because
		// updateDeviceOnlineStatus below does nothing.
		for (Device d : this.getDevices())
		{
			d.setOnline(initialized);
		}
		updateStatus();
	}

	@Override
	protected void updateDeviceOnlineStatus()
	{
		/*
		 * Intentionally empty: the online state of the devices is driven by
		 * setInitialized instead.
		 */
	}

	@Override
	public String getStatusText()
	{
		if (!initialized)
		{
			if (initMessage != null)
				return initMessage;
			else
				return "Unable to initialize frame.  No reason given"; //$NON-NLS-1$
		} else
		{
			String statusMessage = "Online";
			int status = Alarm.INFO;
			Iterator<Device> iter = getDevices().iterator();
			while (iter.hasNext())
			{
				Device device = iter.next();
				// Keeps the message of the device that Alarm.worseThan ranks worst; on a tie the
				// earlier device wins, and "Online" stays when no device is worse than INFO.
				if (Alarm.worseThan(device.getStatus(), status))
				{
					status = device.getStatus();
					statusMessage = (device.isSlotNumberVisible() ? device.getSlotName() + " - " : "") + device.getDeviceName() + ": " + device.getStatusText();
				}
			}
			return statusMessage;
		}
	}

	@Override
	public int getStatus()
	{

		if (!initialized)
			return Alarm.UNKNOWN;
		else
		{
			// Starts at INFO and keeps the numerically largest device status, so an empty frame
			// reports INFO.
			int status = Alarm.INFO;
			Iterator<Device> iter = getDevices().iterator();
			while (iter.hasNext())
			{
				Device device = iter.next();
				status = Math.max(status, device.getStatus());
			}
			return status;
		}
	}

	@Override
	public String[] getSecondaryIdentifiers()
	{
		return null;
	}

	@Override
	public boolean isOnline()
	{
		return this.initialized;
	}

}
