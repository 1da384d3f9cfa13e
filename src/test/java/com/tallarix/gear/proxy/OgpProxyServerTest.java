/*
 * Before each test, opens a frame from test-frame.xml, shares its slot 1 through OgpShareServer on
 * one free port, runs OgpProxyServer on another, and connects an OgpProxyConnection to the proxy.
 * The tests open proxy ports to a frame address, send a value request for 0x0201 and wait for the
 * reply. They check the reply's content, the port listener, an unreachable target that does not
 * end the session, and ProxySocket's message framing. tearDown shuts down the proxy, the share
 * server and the frame, in that order.
 */
package com.tallarix.gear.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.datasafe.FileGearFrame;
import com.tallarix.gear.ogp.OgpPacket;
import com.tallarix.gear.ogp.OgpPort;
import com.tallarix.gear.ogp.ParamValueRequest;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.sharecentre.OgpShareServer;

import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A proxy client (OgpProxyConnection) talks through OgpProxyServer to a frame: a card of
 * test-frame.xml shared by OgpShareServer on a free loopback port.
 */
public class OgpProxyServerTest
{
	private FileGearFrame frame;
	private OgpShareServer frameServer;
	private OgpProxyServer proxy;
	private OgpProxyConnection connection;
	private int framePort;

	@Before
	public void setUp() throws Exception
	{
		ConnectionSettings cs = new ConnectionSettings("MANUAL");
		cs.setPersistentSetting("file", new File(getClass().getResource("/test-frame.xml").toURI()).getPath());
		frame = new FileGearFrame(cs);
		framePort = freePort();
		frameServer = new OgpShareServer(framePort);
		frameServer.shareDevice(1, frame.getDevices().get(1));
		int proxyPort = freePort();
		proxy = new OgpProxyServer(proxyPort);
		proxy.startServer();
		connection = new OgpProxyConnection("127.0.0.1", proxyPort);
	}

	@After
	public void tearDown() throws Exception
	{
		proxy.shutdown();
		frameServer.close();
		frame.closeGearFrame(0);
	}

	@Test
	public void proxySocketReturnsSecondBufferedMessageWithoutNewData() throws Exception
	{
		ProxySocket sock = new ProxySocket();
		// Two length-prefixed messages, each a 4-byte length of 1 followed by one byte.
		DataOutputStream out = new DataOutputStream(sock.getOutputStream());
		out.writeInt(1);
		out.write(7);
		out.writeInt(1);
		out.write(8);
		out.flush();
		// Both messages are written before either is read, so the second read must come from data
		// left buffered by the first.
		assertArrayEquals(new byte[] {7}, sock.readFromOutput());
		assertArrayEquals(new byte[] {8}, sock.readFromOutput());
		sock.close();
	}

	@Test
	public void relaysRequestToFrameAndReplyBack() throws Exception
	{
		List<OgpPort> changed = new CopyOnWriteArrayList<OgpPort>();
		// The listener may be called from another thread, so the list it fills is a concurrent
		// one.
		OgpProxyPort port = connection.open("127.0.0.1", framePort, changed::add);
		OgpPacket reply = askGain(port, 10000);
		assertNotNull("no reply through the proxy", reply);
		// Source 0x11 is the address askGain sends the request to.
		assertEquals(0x11, reply.getSource());
		// Offset 4 of the reply must hold the value 42.
		assertEquals(42, reply.readShort(4));
		assertTrue("the port's listener heard of its connect", changed.contains(port));
	}

	@Test
	public void unreachableFrameGetsNoReplyAndSessionGoesOn() throws Exception
	{
		// A freshly freed port has nothing listening, so no reply comes within 1.5 s, and the same
		// connection must still relay to the frame afterwards.
		assertNull(askGain(connection.open("127.0.0.1", freePort()), 1500));
		assertNotNull(askGain(connection.open("127.0.0.1", framePort), 10000));
	}

	/**
	 * Asks slot 1 for the value of 0x0201 through the port; returns the reply, or null if none
	 * came within the time.
	 */
	private OgpPacket askGain(OgpProxyPort port, long millis) throws Exception
	{
		// init starts opening the port; the same deadline bounds both the wait to open and the
		// wait for the reply.
		port.init();
		long end = System.currentTimeMillis() + millis;
		while (!port.isOpen() && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
		assertTrue(port.isOpen());
		ParamValueRequest request = new ParamValueRequest(OIDUtils.getFrom(0x0201));
		port.write(new OgpPacket(0, 0x11, request.getMsgType(), request.getContent()));
		try
		{
			while (System.currentTimeMillis() < end)
			{
				OgpPacket packet = port.read(100);
				// Replies carry the request type with bit 0x80 set, and any other packet is
				// skipped.
				if (packet != null && packet.getType() == (request.getMsgType() | 0x80))
				{
					return packet;
				}
			}
			return null;
		}
		finally
		{
			// The port is closed on every path, including when no reply came.
			port.close();
		}
	}

	private static int freePort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}
}
