// Example client of the OGP proxy server (proxy.OgpProxyServer): opens a frame through the proxy with the program's
// proxy client classes (OgpProxyConnection, OgpProxyPort) and lists the frame's cards.
// Usage: ProxyClientExample proxyHost proxyPort frameHost framePort [seconds to wait, default 10]
package com.tallarix.standin;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrameListener;
import com.tallarix.gear.device.OgpGearFrame;
import com.tallarix.gear.proxy.OgpProxyConnection;
import com.tallarix.gear.proxy.OgpProxyPort;

public class ProxyClientExample
{
	public static void main(String[] args) throws Exception
	{
		if (args.length < 4)
		{
			System.err.println("usage: ProxyClientExample proxyHost proxyPort frameHost framePort [seconds]");
			System.exit(2);
		}
		long wait = 1000L * (args.length > 4 ? Integer.parseInt(args[4]) : 10);

		OgpProxyConnection connection = new OgpProxyConnection(args[0], Integer.parseInt(args[1]));
		OgpProxyPort port = connection.open(args[2], Integer.parseInt(args[3]));

		ConnectionSettings cs = new ConnectionSettings("MANUAL");
		cs.setPersistentSetting("node-name", "proxy:" + args[2] + ":" + args[3]);
		OgpGearFrame frame = new OgpGearFrame(cs)
		{
			@Override
			public void reconnect()
			{
			}
		};
		frame.setPort(port);

		// The frame reports its cards by itself (the first heartbeat); wait until they are all read in.
		long end = System.currentTimeMillis() + wait;
		while (System.currentTimeMillis() < end && !allInitialized(frame))
		{
			Thread.sleep(200);
		}
		System.out.println("Cards of " + args[2] + ":" + args[3] + " through the proxy at " + args[0] + ":" + args[1] + ":");
		for (Device device : frame.getDevices())
		{
			System.out.println("  slot " + device.getSlot() + ": " + device.getDeviceName()
				+ (device.isInitialized() ? "" : " (not read in)"));
		}
		if (frame.getDevices().size() == 0)
		{
			System.out.println("  none");
		}
		frame.closeGearFrame(GearFrameListener.CLOSE_REASON_UNKNOWN);
		port.close();
		System.exit(0);
	}

	private static boolean allInitialized(OgpGearFrame frame)
	{
		if (frame.getDevices().size() == 0)
		{
			return false;
		}
		for (Device device : frame.getDevices())
		{
			if (!device.isInitialized())
			{
				return false;
			}
		}
		return true;
	}
}
