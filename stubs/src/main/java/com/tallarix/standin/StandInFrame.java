// Plain stand-in for a frame of cards (hardware these machines lack): loads a frame file with the
// program's own datasafe.FileGearFrame and serves its cards over OGP/TCP (and optionally JSON and SLP).
package com.tallarix.standin;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.util.XMLUtils;
import com.tallarix.gear.datasafe.FileGearFrame;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.GearFrameListener;
import com.tallarix.gear.ogp.CommonOids;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamListener;
import com.tallarix.gear.sharecentre.FrameShareServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <pre>
 * StandInFrame [--port N]... [--max-connections N] [--json-port N] [--slp-port N] [frame.xml]
 * </pre>
 * Every card of the frame file sits at its slot (slot 0 = frame controller) on each OGP port given
 * (default 5253). Clients connect to 127.0.0.1 at that port.
 */
public class StandInFrame
{
	public static final int DEFAULT_PORT = 5253;
	public static final String DEFAULT_FRAME = "stubs/frame/frame.xml";

	public static void main(String[] args) throws Exception
	{
		String frameFile = DEFAULT_FRAME;
		List<Integer> ports = new ArrayList<Integer>();
		int maxConnections = 0;
		int jsonPort = 0;
		int slpPort = 0;
		try
		{
			for (int i = 0; i < args.length; i++)
			{
				String a = args[i];
				if (a.equals("--port"))
					ports.add(Integer.parseInt(args[++i]));
				else if (a.equals("--max-connections"))
					maxConnections = Integer.parseInt(args[++i]);
				else if (a.equals("--json-port"))
					jsonPort = Integer.parseInt(args[++i]);
				else if (a.equals("--slp-port"))
					slpPort = Integer.parseInt(args[++i]);
				else if (a.startsWith("-"))
					throw new IllegalArgumentException(a);
				else
					frameFile = a;
			}
		}
		catch (RuntimeException e)
		{
			System.err.println("usage: StandInFrame [--port N]... [--max-connections N] [--json-port N] [--slp-port N] [frame.xml]");
			System.err.println("  --port N             OGP/TCP port, may be given more than once (default " + DEFAULT_PORT + ")");
			System.err.println("  --max-connections N  refuse unforced connects beyond N clients (default 0: no limit)");
			System.err.println("  --json-port N        also serve the cards as a JSON frame (opengear-json) on port N");
			System.err.println("  --slp-port N         answer SLP requests for the frame on UDP 127.0.0.1:N");
			System.err.println("  frame.xml            frame file (default " + DEFAULT_FRAME + ")");
			System.exit(2);
		}
		if (ports.isEmpty())
			ports.add(DEFAULT_PORT);

		File file = new File(frameFile);
		ConnectionSettings cs = new ConnectionSettings("MANUAL");
		cs.setPersistentSetting("equipmentType", "opengear");
		cs.setPersistentSetting("connectionType", "TEST");
		cs.setPersistentSetting("node-name", "Frame");
		cs.setPersistentSetting("file", file.getAbsolutePath());
		final FileGearFrame frame = new FileGearFrame(cs);
		if (!frame.isOnline())
		{
			System.err.println("Cannot load frame file " + file + ": " + frame.getStatusText());
			System.exit(1);
		}
		String frameName = frame.getName();
		String frameId = frame.getSourceID();

		final List<StandInOgpShareServer> servers = new ArrayList<StandInOgpShareServer>();
		Map<Integer, Map<Integer, Integer>> externalChoices = readExternalChoices(file);
		for (int port : ports)
		{
			StandInOgpShareServer server = new StandInOgpShareServer(port, maxConnections, frameName, frameId, externalChoices);
			server.setSendOGDFile(false);
			try
			{
				server.start();
			}
			catch (IOException e)
			{
				System.err.println("Cannot listen on port " + port + ": " + e.getMessage());
				System.exit(1);
			}
			for (Device d : frame.getDevices())
				server.shareDevice(d.getSlot(), d);
			servers.add(server);
		}
		// A reloaded frame file brings new devices; serve them at their slots too.
		frame.addGearFrameListener(new GearFrameListener()
		{
			public void statusChanged(GearFrame f, int status, String message)
			{
			}

			public void frameClosed(GearFrame f, int closeReason)
			{
			}

			public void deviceAdded(GearFrame f, Device device)
			{
				for (StandInOgpShareServer server : servers)
					server.shareDevice(device.getSlot(), device);
			}

			public void deviceRemoved(GearFrame f, Device device)
			{
				for (StandInOgpShareServer server : servers)
					server.unshareDevice(device);
			}
		});

		if (jsonPort > 0)
			shareJson(frame, jsonPort);

		if (slpPort > 0)
		{
			StandInSlpResponder slp = new StandInSlpResponder(InetAddress.getLoopbackAddress(), slpPort);
			slp.addService(ports.get(0), frameName, frameId, "opengear");
			if (jsonPort > 0)
				slp.addService(jsonPort, frameName + " (JSON)", frameId + "-json", "opengear-json");
			slp.start();
		}

		System.out.println("Stand-in frame \"" + frameName + "\" from " + file);
		for (Device d : frame.getDevices())
			System.out.println("  slot " + d.getSlot() + ": " + d.getDeviceName());
		System.out.println("OGP on 127.0.0.1 port(s) " + ports + (maxConnections > 0 ? ", at most " + maxConnections + " connections" : "")
				+ (jsonPort > 0 ? "; JSON on port " + jsonPort : "") + (slpPort > 0 ? "; SLP on UDP port " + slpPort : ""));
	}

	/**
	 * Serves the frame through the program's JsonShareServer; its password follows the controller's
	 * master password (0xFE02) while the URM state (0xFE01) is 2 (locked).
	 */
	private static void shareJson(GearFrame frame, int port)
	{
		final FrameShareServer json = new FrameShareServer(frame, port, FrameShareServer.ShareProtocol.JSON);
		Device controller = frame.getDevice(0);
		if (controller == null || controller.getParams() == null)
			return;
		final Param<?> urm = controller.getParams().get(OIDUtils.getFrom(CommonOids.MFC_URM_STATE));
		final Param<?> password = controller.getParams().get(OIDUtils.getFrom(CommonOids.MFC_MASTER_PASSWORD));
		if (urm == null || password == null)
			return;
		ParamListener update = new ParamListener()
		{
			public void paramChanged(Param<?> p)
			{
				boolean locked = urm.getElementCount() > 0 && urm.getValue(0) instanceof Number
						&& ((Number) urm.getValue(0)).intValue() == GearFrame.URM_ENABLED;
				json.setPassword(locked && password.getElementCount() > 0 ? password.getValueAsString(0).replace("\0", "") : null);
			}
		};
		urm.addParamListener(update);
		password.addParamListener(update);
		update.paramChanged(urm);
	}

	/** Per slot, the int params declared with constrainttype="EXTERNAL" and their constraintid. */
	private static Map<Integer, Map<Integer, Integer>> readExternalChoices(File file) throws Exception
	{
		Map<Integer, Map<Integer, Integer>> result = new HashMap<Integer, Map<Integer, Integer>>();
		Document doc = XMLUtils.getSecuredDocumentBuilderFactoryImpl().newDocumentBuilder().parse(file);
		NodeList cards = doc.getElementsByTagName("card");
		for (int i = 0; i < cards.getLength(); i++)
		{
			Element card = (Element) cards.item(i);
			NodeList params = card.getElementsByTagName("param");
			for (int j = 0; j < params.getLength(); j++)
			{
				Element p = (Element) params.item(j);
				if (!"EXTERNAL".equals(p.getAttribute("constrainttype")) || !p.hasAttribute("constraintid"))
					continue;
				Integer oid = OIDUtils.getFrom(p.getAttribute("oid")).getOldOID();
				Integer eo = OIDUtils.getFrom(p.getAttribute("constraintid")).getOldOID();
				if (oid == null || eo == null)
					continue;
				Integer slot = Integer.valueOf(card.getAttribute("slot"));
				Map<Integer, Integer> m = result.get(slot);
				if (m == null)
				{
					m = new HashMap<Integer, Integer>();
					result.put(slot, m);
				}
				m.put(oid, eo);
			}
		}
		return result;
	}
}
