// Plain stand-in for a frame's SLP service agent: answers SrvRqst and AttrRqst for
// "service:broadcast-equipment" on a UDP port of 127.0.0.1, reusing the SLP stub's SlpMessage.
package com.tallarix.standin;

import com.tallarix.common.connection.slp.SlpMessage;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Offers each frame service as a URL ({@code service:broadcast-equipment://127.0.0.1:port}) with the
 * attributes DetectedFrameList and OgpSlpGearFrame read (node-name, node-id, equipmentType).
 */
public class StandInSlpResponder implements Runnable
{
	private final DatagramSocket socket;
	private final String host;
	private final Map<String, Map<String, String>> services = new LinkedHashMap<String, Map<String, String>>();

	public StandInSlpResponder(InetAddress address, int port) throws IOException
	{
		socket = new DatagramSocket(new InetSocketAddress(address, port));
		host = address.getHostAddress();
	}

	/** Offers a service on this host at port, e.g. equipmentType "opengear" or "opengear-json". */
	public void addService(int port, String nodeName, String nodeId, String equipmentType)
	{
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		attributes.put("node-name", nodeName);
		attributes.put("node-id", nodeId);
		attributes.put("equipmentType", equipmentType);
		services.put(SlpMessage.FRAME_SERVICE_TYPE + "://" + host + ":" + port, attributes);
	}

	public void start()
	{
		Thread t = new Thread(this, "stand-in SLP responder");
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void run()
	{
		byte[] buf = new byte[65535];
		while (!socket.isClosed())
		{
			try
			{
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				SlpMessage request;
				try
				{
					request = SlpMessage.decode(p.getData(), p.getOffset(), p.getLength());
				}
				catch (IOException e)
				{
					continue;
				}
				SlpMessage answer = null;
				if (request.function == SlpMessage.SRV_RQST && !request.isInPRList(host)
						&& SlpMessage.FRAME_SERVICE_TYPE.equalsIgnoreCase(request.serviceType))
				{
					List<String> urls = new ArrayList<String>(services.keySet());
					answer = SlpMessage.srvRply(request, urls);
				}
				else if (request.function == SlpMessage.ATTR_RQST && services.containsKey(request.url))
				{
					answer = SlpMessage.attrRply(request, services.get(request.url));
				}
				if (answer != null)
				{
					byte[] data = answer.encode();
					socket.send(new DatagramPacket(data, data.length, p.getSocketAddress()));
				}
			}
			catch (IOException e)
			{
				if (!socket.isClosed())
					System.out.println("SLP responder: " + e);
			}
		}
	}

	public void close()
	{
		socket.close();
	}
}
