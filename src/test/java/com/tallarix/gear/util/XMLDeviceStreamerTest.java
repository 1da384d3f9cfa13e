/*
 * Loads two-card-frame.xml through a MANUAL FileGearFrame, takes device 1 and starts its XML
 * streamer on a free port. A client then reads "Welcome" and seven lines, and checks three of the
 * stat lines among them. After that it sets Gain to 43 and expects exactly one new line. The
 * streamer and frame are closed, and the port is bound once more to show it was released.
 */
package com.tallarix.gear.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.gear.datasafe.FileGearFrame;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.OIDUtils;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A TCP client of the stat streamer gets a greeting, one XML line per param of the device, then a
 * line for each changed param.
 */
public class XMLDeviceStreamerTest
{
	@Test
	public void clientReceivesOneStatLinePerParamAndChanges() throws Exception
	{
		ConnectionSettings cs = new ConnectionSettings("MANUAL");
		cs.setPersistentSetting("file", new File(getClass().getResource("/two-card-frame.xml").toURI()).getPath());
		FileGearFrame frame = new FileGearFrame(cs);
		Device card = frame.getDevices().get(1);
		int port;
		// A free port is found by binding port 0 and closing the socket, then handed to the
		// streamer.
		try (ServerSocket probe = new ServerSocket(0))
		{
			port = probe.getLocalPort();
		}
		IMustBeClosed streamer = XMLDeviceStreamer.createDeviceStreamer(card, port, this);
		try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port))
		{
			// With a 5 s read timeout, a missing line ends the test with an exception instead of
			// hanging.
			client.setSoTimeout(5000);
			InputStream in = client.getInputStream();
			assertEquals("Welcome", readLine(in));
			List<String> lines = new ArrayList<String>();
			// The seven lines are gathered first because the test checks only that they contain
			// certain lines, not their order.
			for (int i = 0; i < 7; i++)
			{
				lines.add(readLine(in));
			}
			assertTrue(lines.toString(), lines.contains("<stat name=\"Gain\" oid=\"0x0201\" value=\"42\"/>"));
			assertTrue(lines.toString(), lines.contains("<stat name=\"Mode\" oid=\"0x0202\" value=\"On\" numeric=\"1\"/>"));
			assertTrue(lines.toString(), lines.contains("<stat name=\"Data Safe[1]\" oid=\"0xFF06[1]\" value=\"1\"/>"));

			// requestChange on param 0x0201 should make the streamer push the new value as the
			// next line.
			card.getParam(OIDUtils.getFrom(0x0201)).requestChange(43);
			assertEquals("<stat name=\"Gain\" oid=\"0x0201\" value=\"43\"/>", readLine(in));
		}
		finally
		{
			streamer.close();
			frame.closeGearFrame(0);
		}
		// the port is free again once the streamer stops listening (a connect could meet itself on an ephemeral port)
		new ServerSocket(port, 1, InetAddress.getLoopbackAddress()).close();
	}

	private static String readLine(InputStream in) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		// Reads bytes up to a carriage return, which is dropped, and casts each byte to one char.
		// If the stream ends first, the test fails and reports the text read so far.
		for (int c = in.read(); c != '\r'; c = in.read())
		{
			if (c < 0)
			{
				throw new AssertionError("stream ended after " + sb);
			}
			sb.append((char) c);
		}
		return sb.toString();
	}
}
