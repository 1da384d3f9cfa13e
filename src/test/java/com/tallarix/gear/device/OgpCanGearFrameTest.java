/*
 * Checks that a frame chosen with the Add Frame dialog's "use local connection" option can read a
 * card that an OgpShareServer shares on a loopback port, going through OgpPcanPort and the native
 * pcan_jni library built under stubs/pcan. The test sets system properties that point the library
 * and the dialog's frame discovery at that port. It then drives the dialog by clicking its
 * components, opens the ConnectionSettings the dialog produced, and polls until the card's Product
 * param appears. The finally block releases the frame, the port, the server and the properties.
 */
package com.tallarix.gear.device;

import static org.junit.Assert.assertEquals;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.dashlight.AddFrameDialog;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.datasafe.DummyGearFrame;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.ogp.OgpPcanPort;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.sharecentre.OgpShareServer;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.swing.AbstractButton;
import javax.swing.JTabbedPane;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Assume;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * A "use local connection" frame from the Add Frame dialog reads a card over OgpPcanPort, whose
 * stand-in pcan_jni library (stubs/pcan/build.sh) relays OGP to a card shared by OgpShareServer.
 */
public class OgpCanGearFrameTest
{
	/**
	 * A card with one STRING param at OID 0x0105; the test expects to read its value "CanCard"
	 * back over the CAN path.
	 */
	private static final String CARD = "<card slot='1' online='true' status='0' statustext='OK'><params>"
		+ "<param oid='0x0105' name='Product' type='STRING' value='CanCard' access='0'/></params>"
		+ "<statsmenu name='Status'/><configmenu name='Config'/></card>";

	@Test
	public void localConnectionReadsSharedCard() throws Exception
	{
		// Skips rather than fails when the native library file is absent, because the port cannot
		// work without it.
		Assume.assumeTrue("stand-in pcan_jni not built",
			new File("stubs/pcan/build/" + System.mapLibraryName("pcan_jni")).isFile());
		int port;
		// Binding port 0 lets the system pick a free loopback port; the socket closes at once so
		// the share server can bind the same number.
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			port = probe.getLocalPort();
		}
		Element card = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new InputSource(new StringReader(CARD))).getDocumentElement();
		OgpShareServer server = new OgpShareServer(port);
		GearFrame frame = null;
		// the stand-in library's frame address, and the dialog's frame discovery kept on loopback
		String[] props = {"PCAN_STANDIN_PORT", "" + port, "slp.address", "127.0.0.1", "slp.port", "" + port, "slp.wait", "100"};
		for (int i = 0; i < props.length; i += 2)
		{
			System.setProperty(props[i], props[i + 1]);
		}
		try
		{
			// Slot 1 is the slot the loop below polls.
			server.shareDevice(1, new XMLDevice(1, new DummyGearFrame("source"), card));
			AddFrameDialog dialog = new AddFrameDialog("Local", null, true, false);
			// Picks the second tab of the first tabbed pane that the depth-first search meets.
			find(dialog, JTabbedPane.class, null).setSelectedIndex(1);
			find(dialog, AbstractButton.class, "use local connection").doClick();
			find(dialog, AbstractButton.class, "OK").doClick();
			// Takes the first of the dialog's connection settings; if there were none, next()
			// would throw here.
			ConnectionSettings cs = dialog.getConnectionSettings().iterator().next();
			dialog.dispose();
			frame = DashboardSettings.getFrameConnectionManager().openConnection(cs);
			Param<?> name = null;
			// Polls every 200 ms for up to 30 s, because the device appears and initializes
			// asynchronously; if the param never shows, name stays null and the assertion reports
			// null.
			for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200))
			{
				Device device = frame.getDevices().get(1);
				name = (device != null && device.isInitialized()) ? device.getParam(OIDUtils.getFrom(0x0105)) : null;
				if (name != null)
				{
					break;
				}
			}
			assertEquals("CanCard", name == null ? null : name.getValueAsString());
		}
		finally
		{
			if (frame != null)
			{
				frame.closeGearFrame(0);
			}
			// Closes the port's instance when it reports itself unavailable, so the port does not
			// stay held after the test.
			if (!OgpPcanPort.isPortAvailable())
			{
				OgpPcanPort.instance().close();
			}
			server.close();
			// Clears the same keys set above, so later tests in this JVM see none of them.
			for (int i = 0; i < props.length; i += 2)
			{
				System.clearProperty(props[i]);
			}
		}
	}

	/**
	 * Depth-first search that returns the first component of the given type, or null. When text is
	 * given, the match is cast to AbstractButton and its trimmed label compared, so text must be
	 * null for other types such as JTabbedPane.
	 */
	private static <T extends Component> T find(Container parent, Class<T> type, String text)
	{
		for (Component c : parent.getComponents())
		{
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText().trim())))
			{
				return type.cast(c);
			}
			T found = (c instanceof Container) ? find((Container) c, type, text) : null;
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}
}
