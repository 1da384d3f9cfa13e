// Replacement for the maker's connection library, which cannot be had: written from this project's callers.
package com.tallarix.common.connection.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Holder of {@link ICommandProcessor}, the per-client handler of a {@link GenericServer}.
 */
public final class GenericConnection
{
	private GenericConnection()
	{
	}

	/**
	 * Handles the clients of a {@link GenericServer}; each client is served on its own thread.
	 */
	public interface ICommandProcessor
	{
		/** A client has connected. */
		void connected(Socket socket, DataInputStream dis, DataOutputStream dos);

		/**
		 * Called again and again for a connected client.
		 *
		 * @return false to close the connection
		 */
		boolean readAndProcessCommand(Socket socket, DataInputStream dis, DataOutputStream dos) throws IOException;

		/** The client is gone (or is being dropped). */
		void disconnected(Socket socket);
	}
}
