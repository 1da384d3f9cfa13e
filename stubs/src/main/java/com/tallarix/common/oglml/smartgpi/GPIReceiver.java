// Plain stand-in for the OGLML engine's GPI receiver: written from this project's callers.
package com.tallarix.common.oglml.smartgpi;

import com.tallarix.common.connection.util.GenericConnection;
import com.tallarix.common.connection.util.GenericServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Receives text GPI commands over TCP, one per line: "GPI trigger" or "GPI trigger:state". Each
 * triggers the GPI on the service; the reply is "ACK" or "NAK".
 */
public class GPIReceiver implements GenericConnection.ICommandProcessor
{
	private final GPIService service;

	public GPIReceiver(GPIService service)
	{
		this.service = service;
	}

	/** A server (not started) that feeds the GPI commands it receives on the port to the service. */
	public static GenericServer createGPIServer(int port, GPIService service)
	{
		return new GenericServer(port, new GPIReceiver(service));
	}

	public void connected(Socket socket, DataInputStream dis, DataOutputStream dos)
	{
	}

	public boolean readAndProcessCommand(Socket socket, DataInputStream dis, DataOutputStream dos) throws IOException
	{
		String line = readLine(dis);
		if (line == null)
		{
			return false;
		}
		line = line.trim();
		if (line.isEmpty())
		{
			return true;
		}
		boolean ok = false;
		if (line.regionMatches(true, 0, "GPI", 0, 3))
		{
			String arg = line.substring(3).trim();
			String gpi = arg;
			String state = null;
			int colon = arg.indexOf(':');
			if (colon >= 0)
			{
				gpi = arg.substring(0, colon).trim();
				state = arg.substring(colon + 1).trim();
			}
			ok = service != null && !gpi.isEmpty() && service.triggerGPI(gpi, state);
		}
		dos.write((ok ? "ACK\r\n" : "NAK\r\n").getBytes(StandardCharsets.UTF_8));
		dos.flush();
		return true;
	}

	public void disconnected(Socket socket)
	{
	}

	private static String readLine(DataInputStream dis) throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int b;
		while ((b = dis.read()) != -1)
		{
			if (b == '\n')
			{
				break;
			}
			if (b != '\r')
			{
				buf.write(b);
			}
		}
		if (b == -1 && buf.size() == 0)
		{
			return null;
		}
		return new String(buf.toByteArray(), StandardCharsets.UTF_8);
	}
}
