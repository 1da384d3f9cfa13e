// Replacement for the maker's connection library, which cannot be had: written from this project's callers.
package com.tallarix.common.connection.slp;

import com.tallarix.common.connection.ConnectionSettings;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The asking side of SLP: sends a SrvRqst, collects SrvRply answers for a while (a multicast
 * request is sent again halfway, listing the responders already heard), then asks each found URL's
 * responder for its attributes with an AttrRqst.
 */
public final class SlpClient
{
	private static final Logger log = LoggerFactory.getLogger(SlpClient.class);
	private static final long DEFAULT_WAIT_MS = 2000;
	private static final int ATTR_WAIT_MS = 1000;

	private SlpClient()
	{
	}

	/** The request target: system property slp.address, default the SLP multicast group. */
	public static String getTargetAddress()
	{
		return System.getProperty(SlpMessage.ADDRESS_PROPERTY, SlpMessage.DEFAULT_GROUP);
	}

	/** The SLP port: system property slp.port, default 427. */
	public static int getPort()
	{
		return Integer.getInteger(SlpMessage.PORT_PROPERTY, SlpMessage.DEFAULT_PORT);
	}

	/** How long replies are collected: system property slp.wait (ms), default 2000. */
	public static long getWaitMs()
	{
		return Long.getLong(SlpMessage.WAIT_PROPERTY, DEFAULT_WAIT_MS);
	}

	/**
	 * Asks target for services of serviceType and returns one settings object per URL found.
	 * Network failures end the search early; what was found so far is returned.
	 *
	 * @param firstOnly stop collecting at the first reply
	 */
	public static List<ConnectionSettings> find(String serviceType, InetAddress target, int port, long waitMs, boolean firstOnly)
	{
		List<ConnectionSettings> result = new ArrayList<ConnectionSettings>();
		boolean multicast = target.isMulticastAddress();
		Map<String, InetAddress> found = new LinkedHashMap<String, InetAddress>();
		try (DatagramSocket socket = multicast ? new MulticastSocket() : new DatagramSocket())
		{
			int xid = ThreadLocalRandom.current().nextInt(1, 0x10000);
			Set<String> responders = new LinkedHashSet<String>();
			send(socket, SlpMessage.srvRqst(xid, serviceType, "", multicast), target, port);
			long now = System.currentTimeMillis();
			long end = now + waitMs;
			long resendAt = multicast ? now + waitMs / 2 : Long.MAX_VALUE;
			byte[] buf = new byte[65535];
			while ((now = System.currentTimeMillis()) < end)
			{
				if (now >= resendAt)
				{
					resendAt = Long.MAX_VALUE;
					send(socket, SlpMessage.srvRqst(xid, serviceType, String.join(",", responders), true), target, port);
					continue;
				}
				socket.setSoTimeout((int) Math.max(1, Math.min(end, resendAt) - now));
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try
				{
					socket.receive(p);
				}
				catch (SocketTimeoutException e)
				{
					continue;
				}
				SlpMessage reply = decode(p);
				if (reply == null || reply.function != SlpMessage.SRV_RPLY || reply.xid != xid || reply.errorCode != 0)
					continue;
				responders.add(p.getAddress().getHostAddress());
				for (String url : reply.urls)
				{
					if (!found.containsKey(url))
						found.put(url, p.getAddress());
				}
				if (firstOnly && !found.isEmpty())
					break;
			}
			for (Map.Entry<String, InetAddress> e : found.entrySet())
			{
				Map<String, String> attrs = requestAttributes(socket, e.getKey(), e.getValue(), port);
				result.add(SlpMessage.toConnectionSettings(e.getKey(), attrs, e.getValue().getHostAddress()));
			}
		}
		catch (IOException e)
		{
			log.info("SLP search at " + target + ":" + port + " failed: " + e);
		}
		return result;
	}

	/** The attributes of url, asked of responder; empty when it does not answer. */
	private static Map<String, String> requestAttributes(DatagramSocket socket, String url, InetAddress responder, int port) throws IOException
	{
		int xid = ThreadLocalRandom.current().nextInt(1, 0x10000);
		send(socket, SlpMessage.attrRqst(xid, url), responder, port);
		long end = System.currentTimeMillis() + ATTR_WAIT_MS;
		byte[] buf = new byte[65535];
		long now;
		while ((now = System.currentTimeMillis()) < end)
		{
			socket.setSoTimeout((int) Math.max(1, end - now));
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try
			{
				socket.receive(p);
			}
			catch (SocketTimeoutException e)
			{
				break;
			}
			SlpMessage reply = decode(p);
			if (reply != null && reply.function == SlpMessage.ATTR_RPLY && reply.xid == xid)
				return reply.errorCode == 0 ? SlpMessage.parseAttributes(reply.attributes) : new LinkedHashMap<String, String>();
		}
		return new LinkedHashMap<String, String>();
	}

	private static void send(DatagramSocket socket, SlpMessage m, InetAddress to, int port) throws IOException
	{
		byte[] data = m.encode();
		socket.send(new DatagramPacket(data, data.length, to, port));
	}

	private static SlpMessage decode(DatagramPacket p)
	{
		try
		{
			return SlpMessage.decode(p.getData(), p.getOffset(), p.getLength());
		}
		catch (IOException e)
		{
			return null;
		}
	}
}
