package com.tallarix.gear.ogp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * IVirtualSocket over an ordinary java.net.Socket.
 */
public class VirtualSocketWrapper implements IVirtualSocket
{
	private final Socket socket;

	public VirtualSocketWrapper(Socket socket)
	{
		this.socket = socket;
	}

	@Override
	public InputStream getInputStream() throws IOException
	{
		return socket.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		return socket.getOutputStream();
	}

	@Override
	public void close() throws IOException
	{
		socket.close();
	}

	@Override
	public boolean isClosed()
	{
		return socket.isClosed();
	}
}
