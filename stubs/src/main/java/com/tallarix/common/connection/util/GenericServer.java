// Replacement for the maker's connection library, which cannot be had: written from this project's callers.
package com.tallarix.common.connection.util;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A TCP server: one thread accepts clients and each client gets its own thread, which calls the
 * command processor's connected, then readAndProcessCommand until it returns false or throws, then
 * disconnected.
 */
public class GenericServer
{
	private static final Logger log = LoggerFactory.getLogger(GenericServer.class);
	private static final long RETRY_MS = 5000;

	private final int port;
	private final GenericConnection.ICommandProcessor processor;
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
	private ServerSocket serverSocket = null;
	private Thread retryThread = null;
	private Thread acceptThread = null;
	private volatile boolean stopped = false;

	public GenericServer(int port, GenericConnection.ICommandProcessor processor)
	{
		this.port = port;
		this.processor = processor;
	}

	public int getPort()
	{
		return port;
	}

	/**
	 * Binds the port and starts accepting clients. Does nothing when already listening.
	 *
	 * @throws IOException when the port cannot be bound
	 */
	public synchronized void start() throws IOException
	{
		stopped = false;
		if (serverSocket != null)
			return;
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		try
		{
			ss.bind(new InetSocketAddress(port));
		}
		catch (IOException e)
		{
			ss.close();
			throw e;
		}
		serverSocket = ss;
		acceptThread = new Thread(() -> acceptLoop(ss), "GenericServer " + port);
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	/**
	 * Starts now if the port is free, otherwise keeps trying in the background until it is or the
	 * server is stopped.
	 */
	public synchronized void startWithRetry()
	{
		stopped = false;
		try
		{
			start();
			return;
		}
		catch (IOException e)
		{
			log.info("Port " + port + " not available yet, retrying: " + e.getMessage());
		}
		if (retryThread != null)
			return;
		retryThread = new Thread(() ->
		{
			while (true)
			{
				try
				{
					Thread.sleep(RETRY_MS);
				}
				catch (InterruptedException e)
				{
					// checked below
				}
				synchronized (GenericServer.this)
				{
					if (stopped || serverSocket != null)
					{
						retryThread = null;
						return;
					}
					try
					{
						start();
						retryThread = null;
						return;
					}
					catch (IOException e)
					{
						// try again later
					}
				}
			}
		}, "GenericServer retry " + port);
		retryThread.setDaemon(true);
		retryThread.start();
	}

	/**
	 * Stops accepting new clients (and any bind retries); connected clients stay. Returns once the
	 * port is free: a socket closed while a thread waits in accept is released only when that
	 * thread leaves it.
	 */
	public synchronized void stop()
	{
		stopped = true;
		if (retryThread != null)
			retryThread.interrupt();
		if (serverSocket != null)
		{
			try
			{
				serverSocket.close();
			}
			catch (IOException e)
			{
				// closing anyway
			}
			serverSocket = null;
			try
			{
				acceptThread.join();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Stops the server and closes every client connection. */
	public void destroyConnection()
	{
		stop();
		for (Socket s : clients)
		{
			try
			{
				s.close();
			}
			catch (IOException e)
			{
				// closing anyway
			}
		}
	}

	public boolean isRunning()
	{
		return serverSocket != null;
	}

	private void acceptLoop(ServerSocket ss)
	{
		while (!ss.isClosed())
		{
			final Socket s;
			try
			{
				s = ss.accept();
			}
			catch (IOException e)
			{
				if (!ss.isClosed())
					log.warn("Accept failed on port " + port, e);
				break;
			}
			clients.add(s);
			Thread t = new Thread(() -> serve(s), "GenericServer client " + s.getRemoteSocketAddress());
			t.setDaemon(true);
			t.start();
		}
	}

	private void serve(Socket s)
	{
		try
		{
			DataInputStream dis = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			DataOutputStream dos = new DataOutputStream(s.getOutputStream());
			processor.connected(s, dis, dos);
			while (!s.isClosed() && processor.readAndProcessCommand(s, dis, dos))
			{
				// keep serving
			}
		}
		catch (IOException | RuntimeException e)
		{
			if (!s.isClosed())
				log.debug("Client " + s.getRemoteSocketAddress() + " dropped: " + e);
		}
		finally
		{
			clients.remove(s);
			try
			{
				processor.disconnected(s);
			}
			finally
			{
				try
				{
					s.close();
				}
				catch (IOException e)
				{
					// closing anyway
				}
			}
		}
	}
}
