/*
 * Checks that the applet, once given its page parameters through a stub, connects to the frame
 * those parameters name. A file-backed frame's card 1 is shared over OGP on a loopback port, and
 * then the applet's init and start run. The test polls the shared frame manager until a frame
 * named "Applet Frame" holds an initialized card in slot 1. It then checks the frame's address and
 * the card's name, and closes the frame, the share server and the file frame in that order.
 */
package com.tallarix.gear.dashlight;

import static org.junit.Assert.assertEquals;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.datasafe.FileGearFrame;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.sharecentre.OgpShareServer;

import java.applet.AppletStub;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The applet's start opens the frame its page names (frameIP, framePort, frameName): here a card of
 * test-frame.xml shared by OgpShareServer on a free loopback port. Needs a display.
 */
@SuppressWarnings("removal")
public class DashLightAppletTest
{
	@Test(timeout = 30000)
	public void startOpensTheFrameNamedByThePage() throws Exception
	{
		ConnectionSettings cs = new ConnectionSettings("MANUAL");
		cs.setPersistentSetting("file", new File(getClass().getResource("/test-frame.xml").toURI()).getPath());
		FileGearFrame source = new FileGearFrame(cs);
		int port;
		// Binding port 0 lets the system pick a free port; the socket is closed at once so the
		// share server can bind the same number.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		OgpShareServer frameServer = new OgpShareServer(port);
		frameServer.shareDevice(1, source.getDevices().get(1));

		final Map<String, String> page = new HashMap<String, String>();
		page.put("frameIP", "127.0.0.1");
		page.put("framePort", String.valueOf(port));
		page.put("frameName", "Applet Frame");
		DashLightApplet applet = new DashLightApplet();
		// The page's parameters; start asks the stub for nothing else.
		applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AppletStub.class},
			(proxy, method, args) -> page.get(args[0])));
		applet.init();
		applet.start();

		GearFrame frame = null;
		Device card = null;
		try
		{
			// Polls every 100 ms with no bound of its own; the test's 30-second timeout ends it if
			// the card never arrives.
			while (card == null || !card.isInitialized())
			{
				Thread.sleep(100);
				for (GearFrame open : DashboardSettings.getFrameConnectionManager().getFrames())
				{
					if ("Applet Frame".equals(open.getName()))
					{
						frame = open;
						card = open.getDevices().get(1);
					}
				}
			}
			assertEquals("127.0.0.1", frame.getConnectionSettings().getSetting("address"));
			assertEquals("Test Card", card.getDeviceName());
		}
		finally
		{
			if (frame != null)
			{
				DashboardSettings.getFrameConnectionManager().closeFrame(frame, 3);
			}
			frameServer.close();
			source.closeGearFrame(0);
		}
	}
}
